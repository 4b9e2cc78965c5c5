/*
 * Robolectric tests drive the FLS auctions drive list, its map and its admin variant. The shared
 * helper open selects a county through the search picker and all months through a menu item, and
 * returns once the list has reloaded. address reads a property's address from the backend, so
 * tests never hard-code addresses. Each test sets the test location before signing in, then checks
 * rows, markers, server records and the screens that rows open. The last test changes a backend
 * row and a permission flag and restores both in finally.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveList.Drives;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlsDriveListTest {
    /** Opens the drive list and picks one county by searching the picker, and every month with select all. */
    static FlsDriveList open(HomeActivity home, String title, String county) {
        FlsDriveList f = (FlsDriveList) Flow.menu(home, title);
        // The month spinner can be opened only once monthDropDownList has been filled.
        Flow.until(() -> f.monthDropDownList != null);
        Flow.click(f.getView(), R.id.property);
        Flow.idle(50);
        View picker = Flow.top(home).getView();
        ((android.widget.SearchView) picker.findViewById(R.id.searchView)).setQuery(county.substring(0, 3), false);
        Flow.idle(50);
        ListView counties = (ListView) picker.findViewById(R.id.listview);
        assertEquals(1, counties.getAdapter().getCount());
        // A null view at position 0 selects the single remaining county.
        counties.performItemClick(null, 0, 0);
        Flow.click(picker, R.id.apply);
        Flow.idle(50);
        Flow.click(f.getView(), R.id.month_spinner);
        Flow.idle(50);
        // The action_all menu item selects every month in the open month picker.
        shadowOf(home).clickMenuItem(R.id.action_all);
        Flow.idle(20);
        // Drives.reload wraps the apply click and returns once the list has loaded again.
        Drives.reload(f.driveListView.listView, () -> Flow.click(Flow.top(home).getView(), R.id.apply));
        // The picked county is echoed in the property field, which proves the picker applied it.
        assertEquals(county, ((EditText) f.getView().findViewById(R.id.property)).getText().toString());
        return f;
    }

    @Test
    public void pickedCountiesAndMonthsLoadPageByPageOnTheListAndTheMap() {
        Drives.location(true, 29.76, -95.37);
        HomeActivity home = Flow.home("agent", "agent123");
        FlsDriveList f = open(home, "Roddy FLS Auctions Drive List", "Harris");
        ListView list = f.driveListView.listView;
        assertEquals(20, list.getAdapter().getCount());
        // Each of the 20 rows is an address ending in Houston, TX and a zip, then a distance with
        // one decimal in miles, and rows are joined by "|"; the row text doubles as the failure
        // message.
        assertTrue(Drives.rows(list), Drives.rows(list).matches("([^|]*, Houston, TX \\d+\n\\d+\\.\\d miles\n\\|){20}"));

        // Selecting the last row of the first 20 loads the next page, which brings the total to 27
        // (20 plus 7).
        list.setSelection(19);
        Flow.until(() -> list.getAdapter().getCount() == 27);

        Flow.click(f.getView(), R.id.mapBtn);
        Flow.idle(50);
        // One marker per loaded row; tapping marker 26 must show the info window of row 26 in
        // f.list, with its address and distance.
        List<Marker> markers = f.driveListMapView.mMap.getMarkers();
        assertEquals(27, markers.size());
        f.driveListMapView.mMap.tapMarker(markers.get(26));
        String address = f.list.get(26).get("property_address");
        String window = address + "\n" + f.list.get(26).get("distance") + " miles";
        assertTrue(Flow.texts(Drives.infoWindow(f.driveListMapView)).contains(window));
        // Clicking the info window opens the same property's bid detail with the full set of agent
        // buttons.
        Drives.infoWindow(f.driveListMapView).performClick();
        Flow.idle(50);
        assertTrue(Flow.texts(Flow.top(home).getView()).contains(window));
        assertEquals("Skipped,Complete,Picture App,Drive Report,Roddy Profile Sheet,Order Drive,", Drives.buttons(Flow.top(home)));
    }

    /**
     * Looks up the fls_properties row with the given id in the fake backend and returns its
     * property_address.
     */
    static String address(String id) {
        return Flow.backend().find("fls_properties", "id", id).get("property_address").getAsString();
    }

    /**
     * A heart tap writes or deletes the fls_favorites record on the server; the checkbox then
     * limits the list to favourites.
     */
    @Test
    public void heartsFavouritesOnlySearchAndCompletedChangeTheListThroughTheServer() {
        Drives.location(true, 32.78, -96.80);
        HomeActivity home = Flow.home("agent", "agent123");
        FlsDriveList f = open(home, "Roddy FLS Auctions Drive List", "Dallas");
        ListView list = f.driveListView.listView;
        String fav = address("129"), other = address("130");
        assertTrue(Drives.rows(list).contains(fav) && Drives.rows(list).contains(other));

        View row = list.getAdapter().getView(Drives.row(list, fav), null, list);
        Flow.click(row, R.id.favorite);
        Flow.until(() -> Flow.backend().find("fls_favorites", "id", "129") != null);
        // With only 129 hearted, the favourites filter keeps 129 and drops 130.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.checkbox));
        assertTrue(Drives.rows(list).contains(fav) && !Drives.rows(list).contains(other));
        row = list.getAdapter().getView(Drives.row(list, fav), null, list);
        Flow.click(row, R.id.favorite);
        Flow.until(() -> Flow.backend().find("fls_favorites", "id", "129") == null);
        // Once 129 is unhearted, the btn reload no longer lists it; the alerts it raises are
        // dismissed first.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        Flow.dismissAlerts();
        assertFalse(Drives.rows(list).contains(fav));

        // The checkbox is clicked again before the search, which is submitted with the APN of
        // property 130.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.checkbox));
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        Drives.reload(list, () -> search.setQuery(Flow.backend().find("fls_properties", "id", "130").get("apn").getAsString(), true));
        // Removing the distance line and the "|" separators leaves only the addresses, so exactly
        // one row, 130, must match.
        assertEquals(other + "\n", Drives.rows(list).replaceAll("\n[^\n]* miles\n", "\n").replace("|", ""));
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(home), "controller")).pause().resume();
        Flow.idle(50);
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        assertEquals(other + "\n", Drives.rows(list).replaceAll("\n[^\n]* miles\n", "\n").replace("|", ""));

        // btnTwo returns nothing for this search: an alert and an empty adapter.
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertEquals("No properties found", Flow.waitAlert());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theAdminListShowsOrderedDrivesWithTheAdminsButtonsAndReports() {
        Drives.location(true, 29.76, -95.37);
        HomeActivity home = Flow.home("admin", "admin123");
        FlsDriveList f = open(home, "Roddy FLS Auctions Admin Drive List", "Harris");
        ListView list = f.driveListView.listView;
        // The admin list shows properties that have ordered drives (105, 112) and leaves out 101.
        assertTrue(Drives.rows(list).contains(address("105")) && Drives.rows(list).contains(address("112")));
        assertFalse(Drives.rows(list).contains(address("101")));
        View row = list.getAdapter().getView(Drives.row(list, address("112")), null, list);
        // Admin rows hide the favourite heart, and the car icon opens a DriveReport.
        assertEquals(View.GONE, row.findViewById(R.id.favorite).getVisibility());
        Flow.click(row, R.id.car_icon);
        Flow.idle(50);
        assertTrue(Flow.top(home) instanceof DriveReport);
        Drives.grid(Flow.top(home));
        home.onBackPressed();
        Flow.idle(50);

        Drives.open(list, address("112"));
        BidDetail detail = (BidDetail) Flow.top(home);
        // Admins get only these three buttons, without Skipped, Profile Sheet or Order Drive.
        assertEquals("Complete,Picture App,Drive Report,", Drives.buttons(detail));
        Drives.tap(detail, "Picture App");
        assertEquals("1 picture uploaded", Drives.photo(home, Flow.top(home), "Drive-by of 112"));
        Drives.tap(detail, "Drive Report");
        assertTrue(Flow.top(home) instanceof DriveReport);
        assertTrue(Drives.grid(Flow.top(home)).contains("uploads/"));
        // Two back presses leave the report and then the detail.
        home.onBackPressed();
        home.onBackPressed();
        Flow.idle(50);

        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        row = list.getAdapter().getView(Drives.row(list, address("112")), null, list);
        // After the admin's upload, a btn reload shows 112's car icon drawn from the carfill
        // drawable.
        assertEquals(R.drawable.carfill, shadowOf(((ImageView) row.findViewById(R.id.car_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theMapWaitsForTheLocationAnswerSkipsAPropertyWithoutCoordinatesAndIsRecreated() {
        // Starts without a location and blanks property 128's latitude; both values are restored
        // in finally even if an assert fails.
        Drives.location(false, null, null);
        com.google.gson.JsonObject p = Flow.backend().find("fls_properties", "id", "128");
        String lat = p.get("lat").getAsString();
        p.addProperty("lat", "");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        try {
            HomeActivity home = Flow.home("agent", "agent123");
            pm.setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
            FlsDriveList f = open(home, "Roddy FLS Auctions Drive List", "Dallas");
            // While the permission rationale is pending, the map is never created.
            assertEquals(null, f.driveListMapView.mMap);
            pm.setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, false);
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(home), "controller")).pause().resume();
            Flow.idle(50);
            Drives.reload(f.driveListView.listView, () -> Flow.click(f.getView(), R.id.btn));
            // Property 128 is the first row, so its missing coordinates are tested on a row that
            // is surely loaded.
            assertEquals("128", f.list.get(0).get("id"));
            Flow.click(f.getView(), R.id.mapBtn);
            Flow.idle(50);
            List<Marker> markers = f.driveListMapView.mMap.getMarkers();
            // A row with an empty latitude gets no marker, so there is one fewer marker than there
            // are rows.
            assertEquals(f.list.size() - 1, markers.size());
            // The last marker still belongs to the last row, because the skipped row is at index
            // 0.
            f.driveListMapView.mMap.tapMarker(markers.get(markers.size() - 1));
            assertTrue(Flow.texts(Drives.infoWindow(f.driveListMapView)).startsWith(address(f.list.get(f.list.size() - 1).get("id")) + "\n"));
            home.recreate();
            Flow.idle(50);
            // recreate swaps in a new activity, which is read back from Robolectric's controller;
            // its top fragment is Search.
            Object again = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(home), "controller")).get();
            assertTrue(Flow.top((HomeActivity) again) instanceof com.belvoria.prophawk.propertyInfo.Search);
        } finally {
            p.addProperty("lat", lat);
            pm.setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }
}
