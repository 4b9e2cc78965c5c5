/*
 * Drives the property search page inside HomeActivity under Robolectric, using the Props and Flow
 * helpers to open it, read list columns and wait on the main looper. The tests cover paging on
 * scroll, the status filter spinner combined with the address search, the service menu shown to a
 * user with no properties, and what failed or empty server answers leave in the list. Endpoint
 * handlers are swapped per test and put back in a finally block, so later tests see the original
 * endpoints.
 */
package com.belvoria.prophawk.propertyInfo;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.bidLive.BidLive;
import com.belvoria.prophawk.driveList.DriveList;
import com.belvoria.prophawk.propertyInfo.adapter.GetOllStatusAdapter;
import com.belvoria.prophawk.rowdy_bid_live.RowdyBidLive;
import com.belvoria.prophawk.rowdy_drive_list.FlsDriveList;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void listPagesOnScrollAndNarrowsByStatusAndAddress() {
        Search s = Props.open(Flow.home("admin", "admin123"));
        ListView list = Props.list(s);
        assertEquals(10, list.getAdapter().getCount());
        // Selecting the last of the ten loaded rows scrolls to the end, which asks for the next
        // page; the count only grows once that answer arrives.
        list.setSelection(9);
        Flow.until(() -> list.getAdapter().getCount() > 10);
        // Equal sizes mean the appended page repeats no property_id already shown.
        assertEquals(list.getAdapter().getCount(), new HashSet<>(Props.column(s, "property_id")).size());

        Spinner filter = (Spinner) s.getView().findViewById(R.id.filter_spinner);
        assertEquals("All", ((com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter) filter.getAdapter()).getSelectedItemName(0));
        // Position 0 is "All"; position 5 is expected to leave only rows whose status is "Sold".
        filter.setSelection(5);
        Flow.until(() -> !Props.column(s, "status_name").isEmpty() && new HashSet<>(Props.column(s, "status_name")).equals(new HashSet<>(Arrays.asList("Sold"))));
        assertTrue(Props.column(s, "property_location_address").containsAll(Arrays.asList("1419 Hackberry St", "2901 Bluebonnet Ave")));

        // The lower-case query must still match the capitalised address, and the status filter
        // stays applied, so exactly one row is left.
        Props.search(s, "bluebonnet");
        Flow.until(() -> Props.column(s, "property_location_address").equals(Arrays.asList("2901 Bluebonnet Ave")));
        // Changing the status while the query is kept must empty the list rather than reset it;
        // the adapter class is still expected afterwards.
        filter.setSelection(1);
        Flow.until(() -> Props.column(s, "property_location_address").isEmpty());
        assertTrue(list.getAdapter() instanceof com.belvoria.prophawk.propertyInfo.adapter.PropertyListAdapter);
    }

    @Test
    public void userWithoutPropertiesGetsTheServiceMenu() {
        // A new user row with no properties, so the page shows its service menu instead of a
        // property list and hides the filter.
        JsonObject u = new JsonObject();
        u.addProperty("user_id", "5001");
        u.addProperty("username", "newcomer5001");
        u.addProperty("email", "newcomer5001@example.com");
        u.addProperty("password", "pw5001");
        u.addProperty("type", "user");
        Flow.backend().table("users").add(u);
        HomeActivity home = Flow.home("newcomer5001", "pw5001");
        Search s = Props.open(home);
        assertEquals(View.GONE, s.getView().findViewById(R.id.filter_container).getVisibility());
        List<String> items = Arrays.asList(s.items);
        // Headings show only their label, and the ripple that opens an entry is hidden on them.
        for (String heading : new String[]{"Acme Texas Foreclosure", "Other Services"}) {
            View row = Props.list(s).getAdapter().getView(items.indexOf(heading), null, Props.list(s));
            assertEquals(heading, View.VISIBLE, row.findViewById(R.id.label).getVisibility());
            assertEquals(heading, View.GONE, row.findViewById(R.id.ripple_login).getVisibility());
        }
        // Each entry is paired with the page class it must push; the back press after each check
        // returns to the menu before the next entry is tried.
        Object[][] opens = {{"Add Property You Own", AddPropertyFragment.class}, {"Auction Bids", BidLive.class},
                {"Auction Drive List", DriveList.class}, {"Acme FLS Auction Bids", RowdyBidLive.class}, {"Acme FLS Drive List", FlsDriveList.class}};
        for (Object[] o : opens) {
            ListView list = Props.list(s);
            ListAdapter grid = list.getAdapter();
            Flow.click(grid.getView(items.indexOf(o[0]), null, list), R.id.ripple_login);
            Flow.idle(50);
            Fragment top = Flow.top(home);
            assertEquals(o[1], top.getClass());
            home.onBackPressed();
            Flow.idle(50);
        }
        // For a user without properties this entry opens no page and answers with an alert
        // instead.
        ListView list = Props.list(s);
        Flow.click(list.getAdapter().getView(items.indexOf("Take Photos Of Properties You Own"), null, list), R.id.ripple_login);
        assertEquals("To get started, load up a property you own", Flow.alert());
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        Search s = Props.open(Flow.home("admin", "admin123"));
        ListView list = Props.list(s);
        // kept is a copy taken before the override, so putAll in the finally block brings the
        // original handler back even if the scroll throws.
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        h.put("getuserproperties", r -> { throw new Backend.HttpError(500, Backend.fail("Server busy")); });
        try {
            list.setSelection(9);
            Flow.settle();
        } finally {
            h.putAll(kept);
        }
        // The failed page adds nothing to the ten rows already shown.
        assertEquals(10, list.getAdapter().getCount());
        // Scrolling away and back to the last row asks for the page again; page must read 2, so
        // the failed attempt did not advance the page counter.
        list.setSelection(0);
        list.setSelection(9);
        Flow.until(() -> list.getAdapter().getCount() > 10);
        assertEquals(2, s.page);
    }

    @Test
    public void aSearchThatMatchesNothingEmptiesTheList() {
        Search s = Props.open(Flow.home("admin", "admin123"));
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        // A failure answer for the search must empty the list rather than keep the previous rows.
        h.put("getuserproperties", r -> Backend.fail("No property matches"));
        try {
            Props.search(s, "zzz");
            Flow.settle();
        } finally {
            h.putAll(kept);
        }
        assertEquals(0, Props.list(s).getAdapter().getCount());
        // Clearing the query brings back the first page of ten rows.
        Props.search(s, "");
        Flow.until(() -> Props.list(s).getAdapter().getCount() == 10);
    }

    @Test
    public void aStatusRowWhoseListCannotBeReadStopsItsProgressAndSaysWhy() throws Exception {
        Search s = Props.open(Flow.home("admin", "admin123"));
        // One status row built by hand, enough for the adapter to render position 0 with its
        // button.
        JSONObject statuses = new JSONObject("{\"properties\":[{\"Status_ID\":\"1\",\"Status_Name\":\"Purchased\"}]}");
        View row = new GetOllStatusAdapter(s.getActivity(), statuses).getView(0, null, Props.list(s));
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        h.put("homepage", r -> Backend.fail("No properties in this status"));
        try {
            Flow.click(row, R.id.btn_status);
            assertEquals("No properties in this status", Flow.waitAlert());
            // Search.progressBar is a static field read directly here; the failure path must leave
            // it hidden.
            assertEquals(View.GONE, Search.progressBar.getVisibility());
        } finally {
            // Removing first means that if kept held no homepage handler, none is left behind;
            // putAll then restores one that existed.
            h.remove("homepage");
            h.putAll(kept);
        }
    }
}
