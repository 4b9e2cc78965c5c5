/*
 * Unit checks for AMA helpers: email validation, joining labelled values with per-entry
 * separators, distance formatting, tolerant JSON parsing, and saving and restoring the
 * LocationStore singleton through the "locationInfo" preference. setUp drops the singleton before
 * each test so no location state carries across tests.
 */
package com.belvoria.prophawk.Utils;

import android.content.Context;
import android.location.Location;

import com.belvoria.prophawk.location.LocationStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AMATest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LocationStore.remove();
    }

    @Test
    public void emailCheck() {
        assertTrue(AMA.isValidEmail("ann.lee@example.com"));
        assertFalse(AMA.isValidEmail("ann.lee@"));
        assertFalse(AMA.isValidEmail("ann lee@example.com"));
        assertFalse(AMA.isValidEmail(""));
        // Empty and null input must both give false rather than throwing.
        assertFalse(AMA.isValidEmail(null));
    }

    @Test
    public void attributeStringJoinsLabelsAndValues() {
        HashMap<String, String> map = new HashMap<>();
        map.put("estProfit", "12000");
        map.put("az", "150000");
        String text = AMA.getAttributeString(context, map, Arrays.asList("estProfit", "az", "ac"),
                Arrays.asList("Estimate Profit", "List Price", "List Date"), Arrays.asList("\n", "\n\n", "\n"));
        // Each label is joined to its value with " : " and followed by its own separator. The key
        // "ac" is missing from the map, so List Date ends with an empty value. The blank line
        // after List Price comes from its "\n\n" separator.
        assertEquals("Estimate Profit : 12000\nList Price : 150000\n\nList Date : ", text);
    }

    @Test
    public void distanceInFeetThenMiles() {
        // 100 m is 328.08 ft, shown as a whole number. 1609.344 m is exactly one mile, and 20000 m
        // is 12.427 miles, rounded to two decimals.
        assertEquals("328 ft", AMA.stringifyDistance(100f));
        assertEquals("1.00 miles", AMA.stringifyDistance(1609.344f));
        assertEquals("12.43 miles", AMA.stringifyDistance(20000f));
    }

    @Test
    public void badJsonGivesNull() {
        // Non-JSON text and null must both give null instead of throwing.
        assertNull(AMA.getJson("<html>error</html>"));
        assertNull(AMA.getJson(null));
        assertEquals("1", AMA.getJson("{\"user_id\":\"1\"}").optString("user_id"));
    }

    @Test
    public void locationStoreSurvivesSaveAndLoad() {
        LocationStore store = LocationStore.getInstance();
        store.timecardID = "77";
        store.user_id = "5";
        store.total_distance = 1234.5f;
        store.sposition = 2;
        Location loc = new Location("gps");
        loc.setLatitude(34.05);
        loc.setLongitude(-118.25);
        store.oldLoc = loc;
        HashMap<String, String> log = new HashMap<>();
        log.put("TimecardID", "77");
        store.locations.add(log);
        // Saves the whole store. The fields are then changed in memory, so the load must overwrite
        // them.
        AMA.setLocationObject(context);

        store.timecardID = null;
        store.p_name = "changed";
        store.total_distance = 0f;
        store.oldLoc = null;
        store.locations.clear();
        AMA.getLocationObject(context);

        store = LocationStore.getInstance();
        assertEquals("77", store.timecardID);
        assertEquals("5", store.user_id);
        // p_name was null when saved, so loading must replace the "changed" value with null.
        // Fields are replaced, not merged.
        assertNull(store.p_name);
        assertEquals(1234.5f, store.total_distance, 0f);
        assertEquals(2, store.sposition);
        assertEquals(34.05, store.oldLoc.getLatitude(), 1e-9);
        assertEquals(-118.25, store.oldLoc.getLongitude(), 1e-9);
        assertEquals("77", store.locations.get(0).get("TimecardID"));

        // Dropping the singleton and loading again must rebuild it from the same saved preference.
        LocationStore.remove();
        AMA.getLocationObject(context);
        assertEquals("77", LocationStore.getInstance().timecardID);
    }

    @Test
    public void absentLocationPrefLeavesStoreUntouched() {
        // With the preference removed, loading must leave the in-memory store as it was.
        AMA.RemovePreference("locationInfo", context);
        LocationStore.getInstance().timecardID = "9";
        AMA.getLocationObject(context);
        assertEquals("9", LocationStore.getInstance().timecardID);
    }
}
