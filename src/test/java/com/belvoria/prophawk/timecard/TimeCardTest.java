/*
 * Robolectric tests cover the timecard screen and LocationService: clocking in, tracking, and
 * clocking out with mileage. The Os shadow reports the services started through the application as
 * running until one is stopped. The @Before method clears LocationStore and signs in with GPS
 * enabled at a fixed fix. clockIn records a timecard in the fake backend and returns that record,
 * and drive runs the started service and feeds it two GPS fixes. Later steps read the record's
 * track and mileage.
 */
package com.belvoria.prophawk.timecard;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.location.LocationService;
import com.belvoria.prophawk.location.LocationStore;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimeCardTest.Os.class)
public class TimeCardTest {
    /** The OS's part: a started service counts as running until it is stopped. */
    @Implements(ActivityManager.class)
    public static class Os extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int max) {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Once any stop has been recorded, every started service is forgotten, so the list is
            // empty after the first stop.
            if (app.getNextStoppedService() != null) app.clearStartedServices();
            List<ActivityManager.RunningServiceInfo> out = new ArrayList<>();
            // Each started intent becomes one RunningServiceInfo that carries only its component.
            for (Intent i : app.getAllStartedServices()) {
                ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
                s.service = i.getComponent();
                out.add(s);
            }
            return out;
        }
    }

    /**
     * Both fields are set again by signIn before each test.
     */
    HomeActivity home;
    LocationManager lm;

    @Before
    public void signIn() {
        // Clears the LocationStore singleton so a timecard id or stored points from an earlier
        // test don't carry over.
        LocationStore.remove();
        home = Flow.home("contractor", "build123");
        lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(30.2501, -97.7612));
    }

    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current wall-clock time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    View open() {
        View v = Flow.menu(home, "Timecard").getView();
        // The category adapter is set only once the categories have loaded; clockIn depends on it.
        Flow.until(() -> ((Spinner) v.findViewById(R.id.category)).getAdapter() != null);
        return v;
    }

    /** Clocks in at the contractor's property found by typing part of its address; returns the stored timecard. */
    JsonObject clockIn(View v) {
        ((Spinner) v.findViewById(R.id.category)).setSelection(1);
        // The partial text must bring up suggestions, and only the full suggestion text is
        // accepted as an address.
        AutoCompleteTextView address = v.findViewById(R.id.bidAddress);
        address.setText("oak holl");
        Flow.until(() -> address.getAdapter() != null && address.getAdapter().getCount() > 0);
        assertEquals("1204 Oak Hollow Dr, Austin", address.getAdapter().getItem(0));
        address.setText((String) address.getAdapter().getItem(0));
        Flow.click(v, R.id.clockin);
        // The timecard id appears in LocationStore once the server has accepted the clock-in.
        Flow.until(() -> LocationStore.getInstance().timecardID != null);
        return Flow.backend().find("timecards", "Timecard_ID", LocationStore.getInstance().timecardID);
    }

    @Test
    public void clockInRecordsTheStartAndStartsTracking() {
        View v = open();
        JsonObject t = clockIn(v);
        // Category position 1 is stored as Work_Category_ID 2, and the start latitude comes from
        // the last known GPS fix.
        assertEquals("2", t.get("user_id").getAsString());
        assertEquals("1", t.get("Property_ID").getAsString());
        assertEquals("2", t.get("Work_Category_ID").getAsString());
        assertEquals("30.2501", t.get("Initiated_GPS_Lat").getAsString());
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, v.findViewById(R.id.clockoutview).getVisibility());
    }

    @Test
    public void clockInNeedsAnAddressAndLocation() {
        View v = open();
        Flow.click(v, R.id.clockin);
        assertEquals("Please fill address field first!", Flow.waitAlert());
        AutoCompleteTextView address = v.findViewById(R.id.bidAddress);
        // Typed text that was not picked from the suggestions is still refused.
        address.setText("oak holl");
        Flow.click(v, R.id.clockin);
        assertEquals("Please fill address field first!", Flow.waitAlert());
        Flow.until(() -> address.getAdapter() != null && address.getAdapter().getCount() > 0);
        address.setText((String) address.getAdapter().getItem(0));
        // With no last known fix the clock-in does nothing: no service, no clock-out view and no
        // alert is checked.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Flow.click(v, R.id.clockin);
        Flow.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(View.GONE, v.findViewById(R.id.clockoutview).getVisibility());
        // With both GPS and network off, the screen asks the user to enable location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Flow.click(v, R.id.clockin);
        assertEquals("Please enable location services to continue.", Flow.waitAlert());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void serviceTracksUntilAnAdminClocksOut() {
        // The backend interval is 1 only while clocking in and is put back to 30 in finally, even
        // if clockIn fails.
        Flow.backend().db.addProperty("timecard_interval", 1);
        JsonObject t;
        try {
            t = clockIn(open());
        } finally {
            Flow.backend().db.addProperty("timecard_interval", 30);
        }
        ServiceController<LocationService> sc = drive(t, 30.2601);
        Flow.until(() -> t.get("Mileage").getAsFloat() > 0);
        // Moving 0.01 degrees of latitude is about 1108.57 metres (checked within 1).
        assertEquals(1108.57, t.get("Mileage").getAsFloat(), 1);
        assertEquals("30.2601", last(t).get("Initiated_GPS_Lat").getAsString());

        // Setting Clock_Out_Time on the backend record to "admin" makes the service stop itself
        // and post notification 1.
        t.addProperty("Clock_Out_Time", "admin");
        assertEquals("location", shadowOf(sc.get()).getLastForegroundNotification().getChannelId());
        assertTrue(shadowOf(sc.get()).getLastForegroundNotification().getSmallIcon() != null);
        Flow.until(() -> shadowOf(sc.get()).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("You are clocked out by admin!", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        sc.destroy();
    }

    @Test
    public void trackingRunsWithEveryProviderOff() {
        JsonObject t = clockIn(open());
        // Even with every provider off, the service still records at least one track point.
        for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
        ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()).create().startCommand(0, 1);
        Flow.until(() -> t.getAsJsonArray("track").size() > 0);
        sc.destroy();
    }

    /** The OS runs the started service; the device then moves north from 30.2501 to the given latitude. */
    ServiceController<LocationService> drive(JsonObject t, double lat) {
        // Builds the service from the intent that clock-in started, then creates and starts it
        // like the OS would.
        ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()).create().startCommand(0, 1);
        // The first track point is uploaded and the pending locations are flushed before the test
        // moves the device.
        Flow.until(() -> t.getAsJsonArray("track").size() > 0 && LocationStore.getInstance().locations.isEmpty());
        Location b = at(lat, -97.7612);
        // One second of elapsed realtime puts the second fix after the first, whose value is left
        // at its default.
        b.setElapsedRealtimeNanos(1000000000L);
        shadowOf(lm).simulateLocation(at(30.2501, -97.7612));
        shadowOf(lm).simulateLocation(b);
        // Returns only after the service has taken the target fix as its last location.
        Flow.until(() -> LocationStore.getInstance().oldLoc != null && LocationStore.getInstance().oldLoc.getLatitude() == lat);
        return sc;
    }

    static JsonObject last(JsonObject t) {
        // Returns the newest point of the record's track array.
        return t.getAsJsonArray("track").get(t.getAsJsonArray("track").size() - 1).getAsJsonObject();
    }

    @Test
    public void clockOutIsRestoredThenStoredWithTheMileage() {
        JsonObject t = clockIn(open());
        ServiceController<LocationService> sc = drive(t, 30.2601);
        // Reopening the screen restores the running timecard's address, category and clock-out
        // view.
        View v = open();
        assertEquals(View.VISIBLE, v.findViewById(R.id.clockoutview).getVisibility());
        assertEquals("1204 Oak Hollow Dr, Austin", ((EditText) v.findViewById(R.id.bidAddress)).getText().toString());
        assertEquals(1, ((Spinner) v.findViewById(R.id.category)).getSelectedItemPosition());

        Flow.click(v, R.id.ripple_login);
        assertEquals("Please provide description first!", Flow.waitAlert());
        Flow.type(v, R.id.editText, "Replaced the lock");
        Flow.click(v, R.id.ripple_login);
        // 1108.57 metres divided by 1609.34 gives 0.69 miles.
        assertEquals("Total mileage 0.69 miles", Flow.waitAlert());
        assertEquals("Replaced the lock", t.get("Work_Description").getAsString());
        assertEquals(1108.57, t.get("Total_Mileage").getAsFloat(), 1);
        assertTrue(!HomeActivity.isMyServiceRunning(LocationService.class, home));
        // After clock-out the service no longer counts as running and the address field is
        // cleared.
        assertEquals("", ((EditText) v.findViewById(R.id.bidAddress)).getText().toString());
        sc.destroy();
    }

    @Test
    public void aSecondClockInOnTheSameScreenKeepsItsOwnPointsAndMileage() {
        View v = open();
        JsonObject t = clockIn(v);
        ServiceController<LocationService> sc = drive(t, 30.2601);
        Flow.type(v, R.id.editText, "Replaced the lock");
        Flow.click(v, R.id.ripple_login);
        assertEquals("Total mileage 0.69 miles", Flow.waitAlert());
        sc.destroy();
        Flow.settle();

        JsonObject t2 = clockIn(v);
        sc = drive(t2, 30.2701);
        Flow.type(v, R.id.editText, "Fixed the gate");
        Flow.click(v, R.id.ripple_login);
        // The second drive covers 0.02 degrees, about 2217.1 metres or 1.38 miles, and the first
        // record keeps its own 1108.57.
        assertEquals("Total mileage 1.38 miles", Flow.waitAlert());
        assertEquals(2217.1, t2.get("Total_Mileage").getAsFloat(), 1);
        assertEquals(1108.57, t.get("Total_Mileage").getAsFloat(), 1);
        sc.destroy();
    }
}
