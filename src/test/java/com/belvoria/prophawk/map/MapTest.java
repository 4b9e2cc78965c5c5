/*
 * Robolectric tests of the Map fragment opened from the Property On Map menu. They cover marker
 * colours, fitting the camera to the markers, a marker tap opening PropertyDetails, properties
 * arriving before the map is ready, place search far from any property, and the prompt when
 * location is off. open() signs in as admin, enables GPS and stores a current last-known fix
 * before opening the menu, so the fragment's first load sees that position. Each SEED row holds a
 * property id, latitude, longitude and colour string, and at() finds a marker by its exact
 * coordinates.
 */
package com.belvoria.prophawk.map;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.propertyInfo.PropertyDetails;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.PlatformFilter.class)
public class MapTest {
    /** The platform's Filter hands performFiltering the text as a String; Robolectric's hands the Editable itself. */
    @Implements(Filter.class)
    public static class PlatformFilter extends ShadowFilter {
        @Implementation
        @Override
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // toString turns the typed Editable into a String before filtering, and a null
            // constraint stays null.
            super.filter(constraint == null ? null : constraint.toString(), listener);
        }
    }

    static final String[][] SEED = {{"1", "30.2501", "-97.7612", "#4551DB"}, {"2", "30.2113", "-97.7934", "#F95176"},
            {"3", "30.3408", "-97.7627", "#E5B61E"}, {"4", "30.1879", "-97.7501", "#540068"}, {"5", "30.2658", "-97.7201", "#2C9342"}};

    static LocationManager location() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Map open(double lat, double lng) {
        HomeActivity home = Flow.home("admin", "admin123");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return (Map) Flow.menu(home, "Property On Map");
    }

    static Marker at(List<Marker> markers, String lat, String lng) {
        for (Marker m : markers)
            if (m.getPosition().latitude == Double.parseDouble(lat) && m.getPosition().longitude == Double.parseDouble(lng)) return m;
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    @Test
    public void nearbyPropertiesAreColouredByStatusFittedAndOpenTheirDetails() {
        Map map = open(30.25, -97.76);
        Flow.until(() -> map.mMap != null && !map.mMap.getMarkers().isEmpty());
        List<Marker> markers = map.mMap.getMarkers();
        // Each bound starts at the opposite extreme of its range, so the first marker sets all
        // four bounds.
        double s = 90, n = -90, w = 180, e = -180;
        for (Marker m : markers) {
            s = Math.min(s, m.getPosition().latitude);
            n = Math.max(n, m.getPosition().latitude);
            w = Math.min(w, m.getPosition().longitude);
            e = Math.max(e, m.getPosition().longitude);
        }
        LatLng centre = map.mMap.getCameraPosition().target;
        // The camera target must be the centre of the markers' bounding box. With only the SEED
        // markers, latitudes 30.1879 and 30.3408 give 30.26435.
        assertEquals((s + n) / 2, centre.latitude, 1e-9);
        assertEquals((w + e) / 2, centre.longitude, 1e-9);
        for (String[] p : SEED)
            assertEquals(p[0], map.getMarkerIcon(p[3]).hue, at(markers, p[1], p[2]).getIcon().hue, 0.01);

        // Tapping the third seed property's marker must open PropertyDetails with p_id "3".
        map.mMap.tapMarker(at(markers, SEED[2][1], SEED[2][2]));
        Flow.idle(50);
        assertEquals("3", ((PropertyDetails) Flow.top(map.getActivity())).getArguments().getString("p_id"));
    }

    @Test
    public void propertiesThatArriveBeforeTheMapIsReadyShowWhenItIs() {
        HomeActivity home = (HomeActivity) open(30.25, -97.76).getActivity();
        Flow.settle();
        // A second Map fragment is added on top after the first one has settled, and its map-ready
        // callback is the one held back below.
        Map map = new Map();
        home.addFragment(map, true);
        home.getSupportFragmentManager().executePendingTransactions();
        // a slow renderer: the map's "ready" is held back until the list has arrived
        List<Message> ready = new ArrayList<>();
        // Walks the main looper's pending queue through its private mMessages and next fields. It
        // copies each message whose callback class name contains SupportMapFragment, and
        // Message.obtain keeps the target and callback after the originals are removed.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getName().contains("SupportMapFragment")) ready.add(Message.obtain(m));
        // Removing those callbacks lets the property list arrive while the map is not yet ready.
        for (Message m : ready) m.getTarget().removeCallbacks(m.getCallback());
        Flow.settle();
        // mMap is still null here, so the list has come in before the map could draw it.
        assertEquals(null, map.mMap);
        // Running the held callbacks makes the map ready. at() throws for any seed marker that is
        // then missing.
        for (Message m : ready) m.getCallback().run();
        for (String[] p : SEED) at(map.mMap.getMarkers(), p[1], p[2]);
    }

    @Test
    public void farFromPropertiesPickingASearchedPlaceLoadsThoseAroundItWithTheStar() {
        // A fix at 0,0 is far from every seed property, so the first load finds none and alerts.
        Map map = open(0, 0);
        assertEquals("No properties found near this location", Flow.waitAlert());
        AutoCompleteTextView box = (AutoCompleteTextView) map.getView().findViewById(R.id.auto_complete);
        // The host's part: the window manager shows the activity's window and gives it focus.
        Object root = box.getRootView().getParent();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        // Lets the visibility and focus changes run, so the box can show its suggestion popup once
        // text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        box.requestFocus();
        box.setText("cedar bend");
        // Typing goes through PlatformFilter. The popup must offer exactly one suggestion, and its
        // row 0 is then clicked through the private mPopup field, as a tap on it would be.
        Flow.until(box::isPopupShowing);
        assertEquals(1, box.getAdapter().getCount());
        ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).performItemClick(0);
        // Picking the place reloads properties around it. The third seed property's marker then
        // gets the star drawable, and the box holds the picked place's full text.
        Flow.until(() -> at(map.mMap.getMarkers(), SEED[2][1], SEED[2][2]).getIcon().resourceId == R.drawable.star);
        assertEquals("5120 Cedar Bend Rd, Austin, TX 78731", box.getText().toString());
        // The first seed property's marker must not get the star.
        assertNotEquals(R.drawable.star, at(map.mMap.getMarkers(), SEED[0][1], SEED[0][2]).getIcon().resourceId);
    }

    @Test
    public void locationOffOffersSettings() {
        HomeActivity home = Flow.home("admin", "admin123");
        // Location is switched off on the shadow before the menu opens, so the map sees it from
        // the start.
        shadowOf(location()).setLocationEnabled(false);
        Flow.menu(home, "Property On Map");
        Flow.until(() -> Flow.alert() != null);
        // The alert's positive button is clicked next, and it must start the system location
        // settings activity.
        assertTrue(Flow.alert().startsWith("Please enable location"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
