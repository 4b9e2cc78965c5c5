/*
 * Checks a drive-list bid's detail screen with a location fix set through `Drives`. One test marks
 * one bid complete from the list and skips another reached through its map marker. It then checks
 * that the current filter finds nothing and the completed filter shows both. The other test
 * uploads a captioned photo for bid 106 and checks it in the picture table and the Drive Report
 * grid. It also checks the profile sheet PDF.
 */
package com.belvoria.prophawk.driveList;

import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.propertyInfo.Owned;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BidDetailTest {
    @Test
    public void skippedAndCompleteAreRecordedAndThenShowAsCompleted() {
        Drives.location(true, 30.25, -97.76);
        HomeActivity home = Flow.home("agent", "agent123");
        DriveList f = (DriveList) Flow.menu(home, "Drive List");
        Flow.until(() -> f.driveListView.listView.getAdapter() != null);
        ListView list = f.driveListView.listView;
        // Dropdown position 2 is chosen before opening 77 Riverbend Rd.
        Drives.reload(list, () -> f.dropDown.setSelection(2));

        Drives.open(list, "77 Riverbend Rd");
        BidDetail detail = (BidDetail) Flow.top(home);
        assertTrue(Flow.texts(detail.getView()).contains("77 Riverbend Rd"));
        Drives.tap(detail, "Complete");
        assertEquals("Bid marked as complete", Flow.waitAlert());
        home.onBackPressed();
        Flow.idle(50);

        Flow.click(f.getView(), R.id.mapBtn);
        Marker kyle = null;
        // The marker is matched on an exact latitude of 30.23. If several markers match, the last
        // one is kept.
        for (Marker m : f.driveListMapView.mMap.getMarkers()) if (m.getPosition().latitude == 30.23) kyle = m;
        f.driveListMapView.mMap.tapMarker(kyle);
        assertTrue(Flow.texts(Drives.infoWindow(f.driveListMapView)).contains("15 Mesquite Loop"));
        Drives.infoWindow(f.driveListMapView).performClick();
        Flow.idle(50);
        Drives.tap(Flow.top(home), "Skipped");
        assertEquals("Bid skipped", Flow.waitAlert());
        home.onBackPressed();
        Flow.idle(50);

        // After one bid is completed and one skipped, the current-bids button finds none, while
        // the completed button lists both.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        assertEquals("No bids found for this auction and dates", Flow.waitAlert());
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertTrue(Drives.rows(list), Drives.rows(list).contains("77 Riverbend Rd") && Drives.rows(list).contains("15 Mesquite Loop"));
    }

    @Test
    public void picturesUploadedForTheBidShowInItsDriveReportAndTheProfileSheetOpens() throws Exception {
        Drives.location(true, 30.25, -97.76);
        HomeActivity home = Flow.home("agent", "agent123");
        DriveList f = (DriveList) Flow.menu(home, "Drive List");
        Flow.until(() -> f.driveListView.listView.getAdapter() != null);
        Drives.open(f.driveListView.listView, "3301 Oak Shadow Way");
        BidDetail detail = (BidDetail) Flow.top(home);

        Drives.tap(detail, "Picture App");
        assertEquals("1 picture uploaded", Drives.photo(home, Flow.top(home), "Porch and front door"));
        JsonObject pic = null;
        // The uploaded picture is found by its caption in the pictures table and must belong to
        // bid 106.
        for (JsonElement e : Flow.backend().table("pictures")) if (e.toString().contains("Porch and front door")) pic = e.getAsJsonObject();
        assertEquals("106", pic.get("bid_id").getAsString());
        assertEquals(detail, Flow.top(home));

        Drives.tap(detail, "Drive Report");
        // The report grid text must hold the stored picture path followed by a comma.
        assertTrue(Drives.grid(Flow.top(home)).contains(pic.get("path").getAsString() + ","));
        home.onBackPressed();
        Flow.idle(50);

        Drives.tap(detail, "Roddy Profile Sheet");
        String url = shadowOf(home).getNextStartedActivity().getDataString();
        assertEquals(API.IMAGE_URL + "pdf/bids/106.pdf", url);
        // The fetched PDF, decoded byte for byte, must contain the bid's address field.
        assertTrue(new String(Owned.fetch(url), "ISO-8859-1").contains("House_Address: 3301 Oak Shadow Way"));
    }
}
