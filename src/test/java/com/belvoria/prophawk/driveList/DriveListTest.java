/*
 * Tests the agent's Drive List with a location fix set through `Drives`. `open` logs in, opens the
 * list and waits for its adapter, and `date` sets a from or to date through the date dialog. The
 * tests check the rows and matching map markers, how the filter buttons and dates change the list,
 * opening while the permission rationale applies, and the alerts shown without a location fix.
 */
package com.belvoria.prophawk.driveList;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveListTest {
    static DriveList open() {
        DriveList f = (DriveList) Flow.menu(Flow.home("agent", "agent123"), "Drive List");
        Flow.until(() -> f.driveListView.listView.getAdapter() != null);
        return f;
    }

    static void date(DriveList f, int id, LocalDate d) {
        Flow.click(f.getView(), id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one.
        dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(20);
    }

    @Test
    public void bidsOfThePickedAuctionShowWithDistanceOnTheListAndTheMap() {
        Drives.location(true, 30.25, -97.76);
        DriveList f = open();
        ListView list = f.driveListView.listView;
        String rows = Drives.rows(list);
        // Each row's text holds the address lines, the auction date with its time, and the
        // distance, and rows are joined by "|". The first row is 0.1 miles away.
        assertTrue(rows, rows.startsWith("1000 Guadalupe St, Austin, TX 78701\n1402 Elm Ridge Dr, Austin, TX 78704\n"
                + LocalDate.now() + " (10:00 AM)\n0.1 miles\n|"));
        assertTrue(rows, rows.contains("88 Cedar Bend Ln") && !rows.contains("Willow Creek"));

        Flow.click(f.getView(), R.id.mapBtn);
        Flow.idle(50);
        // The map button moves the pager to page 1.
        assertEquals(1, f.pager.getCurrentItem());
        List<Marker> markers = f.driveListMapView.mMap.getMarkers();
        assertEquals(list.getAdapter().getCount(), markers.size());
        for (int i = 0; i < markers.size(); i++) {
            HashMap<?, ?> bid = (HashMap<?, ?>) list.getAdapter().getItem(i);
            // Markers follow the list order. Each latitude, printed as a string such as "30.2",
            // must equal the row's Bidder_Lat.
            assertEquals(bid.get("Bidder_Lat"), String.valueOf(markers.get(i).getPosition().latitude));
        }
    }

    @Test
    public void currentCompletedAndTheDatesChangeTheList() {
        Drives.location(true, 30.25, -97.76);
        DriveList f = open();
        ListView list = f.driveListView.listView;
        Drives.reload(list, () -> f.dropDown.setSelection(1));
        assertTrue(Drives.rows(list).contains("519 Pecan Hollow Ct") && !Drives.rows(list).contains("Willow Creek"));

        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertTrue(Drives.rows(list).contains("2210 Willow Creek") && !Drives.rows(list).contains("Bluebonnet"));

        // Moving the from date back a day brings in the earlier 940 Bluebonnet bid.
        date(f, R.id.fromDate, LocalDate.now().minusDays(1));
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertTrue(Drives.rows(list).contains("2210 Willow Creek") && Drives.rows(list).contains("940 Bluebonnet"));

        // Moving the to date back a day drops 2210 Willow Creek and keeps 940 Bluebonnet.
        date(f, R.id.toDate, LocalDate.now().minusDays(1));
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertFalse(Drives.rows(list).contains("2210 Willow Creek"));
        assertTrue(Drives.rows(list).contains("940 Bluebonnet"));

        // With these dates, the current-bids button finds nothing, alerts and empties the list.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        assertEquals("No bids found for this auction and dates", Flow.waitAlert());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theListOpensWhileThePermissionRationaleApplies() {
        Drives.location(true, 30.25, -97.76);
        HomeActivity home = Flow.home("agent", "agent123");
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        DriveList f = (DriveList) Flow.menu(home, "Drive List");
        Flow.until(() -> f.driveListView.listView.getAdapter() != null);
        assertTrue(Drives.rows(f.driveListView.listView).contains("1402 Elm Ridge Dr"));
        // Even with the rationale shown, the map fragment must reach the resumed state.
        assertTrue(f.driveListMapView.isResumed());
    }

    @Test
    public void withoutALocationFixTheListAsksForIt() {
        Drives.location(false, null, null);
        DriveList f = (DriveList) Flow.menu(Flow.home("agent", "agent123"), "Drive List");
        assertEquals("Please enable location services to continue.", Flow.waitAlert());
        // Location is then turned on but no coordinates exist yet, so the button asks the user to
        // wait.
        Drives.location(true, null, null);
        Flow.click(f.getView(), R.id.btn);
        assertEquals("Please wait while we are getting your location.", Flow.waitAlert());
    }
}
