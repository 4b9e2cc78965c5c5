/*
 * Exercises the admin Bid Managment screen against three bids inserted before each test on a
 * random distant date. Alpha and Beta are "Waiting To Bid", and Gamma is "Was Purchased By" with a
 * bidder picture. `tile` clicks a status tile and waits for the new list, and `rows` reads
 * House_Address from each list item. `edit` opens a row's edit form, and `field`, `choice` and
 * `chosen` find that form's rows by their exact title. The tests cover status, trustee and text
 * filtering, leaving a freshly added screen at once, and saving and reopening edits.
 */
package com.belvoria.prophawk.bidManagment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BidManagementTest {
    HomeActivity home;
    BidManagement list;
    /**
     * Between 5000 and 104999 days ahead, so only this test's three bids fall on the date.
     */
    LocalDate date = LocalDate.now().plusDays(5000 + new Random().nextInt(100000));
    JsonObject alpha, beta, gamma;

    @Before
    public void open() {
        alpha = bid("11 Alpha St", "TR1", "Waiting To Bid");
        beta = bid("22 Beta St", "TR2", "Waiting To Bid");
        gamma = bid("33 Gamma St", "TR1", "Was Purchased By");
        gamma.addProperty("Purchased_ByPic", "uploads/bidder.jpg");
        home = Flow.home("admin", "admin123");
        list = (BidManagement) Flow.menu(home, "Bid Managment");
        Flow.until(() -> list.listView.getAdapter() != null);
    }

    JsonObject bid(String address, String trustee, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", String.valueOf(Flow.backend().nextId("bids")));
        // Keys and values alternate in this array, and the loop below reads them two at a time.
        String[] kv = {"Auction_ID", "3", "Table_Name", "bids", "Auction_Date", date.toString(), "House_Address", address, "trustee", trustee,
                "status", status, "Auctioneer_ID", "2", "TS", "TS-" + address, "OB", "100000", "Drive_Status", "completed",
                "Bidder_Lat", "30.2", "Bidder_Long", "-97.7", "Comments", ""};
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        Flow.backend().table("bids").add(o);
        return o;
    }

    /**
     * Clicks the grid tile at position i and waits until the list adapter is replaced, then idles
     * 100 ms.
     */
    void tile(int i) {
        ListAdapter before = list.listView.getAdapter();
        Flow.click(list.gridView.getAdapter().getView(i, null, list.gridView), R.id.ripple_login);
        Flow.until(() -> list.listView.getAdapter() != before);
        Flow.idle(100);
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) out.add(((HashMap<?, ?>) list.listView.getItemAtPosition(i)).get("House_Address").toString());
        return out;
    }

    /**
     * The form counts as ready once its ripple save control is visible. Returning earlier would
     * read half-built fields.
     */
    EditBidManagement edit(int row) {
        list.listView.performItemClick(null, row, 0);
        Flow.idle(50);
        EditBidManagement e = (EditBidManagement) Flow.top(home);
        Flow.until(() -> e.rippleLayout.getVisibility() == View.VISIBLE);
        return e;
    }

    /**
     * Finds the container row whose title text matches exactly, and fails the test when no row
     * matches.
     */
    static View field(View form, String title) {
        ViewGroup rows = form.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) return rows.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    static Spinner choice(View form, String title) {
        return field(form, title).findViewById(R.id.spinner);
    }

    static Object chosen(View form, String title) {
        // Spinner items are maps, and the shown label is their "name" entry.
        return ((HashMap<?, ?>) choice(form, title).getSelectedItem()).get("name");
    }

    void pickDate() {
        Flow.click(list.getView(), R.id.date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
    }

    @Test
    public void listForADateByStatusNarrowedByTrusteeAndSearch() {
        // Opens an edit form and comes back before choosing the date, so the list must still work
        // after a return.
        edit(0);
        home.onBackPressed();
        pickDate();
        // Tile 0 lists the two "Waiting To Bid" bids.
        tile(0);
        assertEquals("[11 Alpha St, 22 Beta St]", rows().toString());
        Spinner trustee = list.trusteeSpinner;
        // Trustee position 2 is Barrett Daffin, which holds only Beta (TR2).
        assertEquals("Barrett Daffin", ((HashMap<?, ?>) trustee.getItemAtPosition(2)).get("name"));
        trustee.setSelection(2);
        Flow.idle(100);
        assertEquals("[22 Beta St]", rows().toString());
        String row = Flow.texts(list.listView.getAdapter().getView(0, null, list.listView));
        assertTrue(row, row.contains("Trustee : Barrett Daffin"));
        // Tapping tile 3 the first time gives an empty list, and tapping it again lists Gamma.
        tile(3);
        assertEquals("[]", rows().toString());
        tile(3);
        assertEquals("[33 Gamma St]", rows().toString());
        tile(0);
        SearchView sv = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        sv.setIconified(false);
        sv.setQuery("alpha", false);
        Flow.idle(100);
        assertEquals("[11 Alpha St]", rows().toString());
        list.listView.performItemClick(null, 0, 0);
        Flow.idle(50);
        // The row found by the query opens the edit form for Alpha's ID.
        assertEquals(alpha.get("ID").getAsString(), ((EditBidManagement) Flow.top(home)).bid_id);
    }

    @Test
    public void trusteeAndSearchKeepEachOtherAndLeavingBeforeTheMenuIsBuilt() {
        pickDate();
        tile(0);
        SearchView sv = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        list.trusteeSpinner.setSelection(2);
        Flow.idle(100);
        sv.setIconified(false);
        sv.setQuery("alpha", false);
        Flow.idle(100);
        assertEquals("alpha", sv.getQuery().toString());
        assertEquals("[11 Alpha St]", rows().toString());
        // Selecting the trustee already chosen must still apply it and replace the query result
        // with Beta.
        list.trusteeSpinner.setSelection(2);
        Flow.idle(100);
        assertEquals(2, list.trusteeSpinner.getSelectedItemPosition());
        assertEquals("[22 Beta St]", rows().toString());

        // A new list screen is added and popped at once. It must resume and then stop being
        // resumed without error.
        BidManagement fresh = new BidManagement();
        home.addFragment(fresh, true);
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(fresh.isResumed());
        home.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(!fresh.isResumed());
    }

    @Test
    public void editFormSavesAChangeAndOpensImages() {
        // A picture row tied to Beta gives the form's Pictures row something to open.
        JsonObject pic = new JsonObject();
        pic.addProperty("bid_id", beta.get("ID").getAsString());
        pic.addProperty("Table_Name", "bids");
        Flow.backend().table("pictures").add(pic);
        pickDate();
        tile(0);
        // Row 1 is Beta, after Alpha.
        EditBidManagement e = edit(1);
        View f = e.getView();
        assertEquals("Hays County Auction", chosen(f, "Auction"));
        assertEquals("Capitol Bid Services", chosen(f, "Auctioneer"));
        assertEquals("Completed", chosen(f, "Drive Status"));
        assertEquals("Waiting To Bid", chosen(f, "Status"));
        // Taken from the clock so the saved OB value differs between runs.
        String ob = String.valueOf(System.nanoTime() % 1000000);
        ((EditText) field(f, "OB").findViewById(R.id.editText)).setText(ob);
        choice(f, "Skip").setSelection(1);
        choice(f, "Status").setSelection(3);
        Flow.click(e.rippleLayout);
        assertEquals("Bid updated", Flow.waitAlert());
        // After the save, Beta's stored `type` reads "waiting to bid".
        assertEquals("waiting to bid", beta.get("type").getAsString());
        Flow.click(field(f, "Pictures"), R.id.ripple_login);
        Flow.settle();
        assertTrue(Flow.top(home) instanceof DriveReport);

        home.onBackPressed();
        Flow.settle();
        home.onBackPressed();
        Flow.settle();
        // After going back twice, tile 3 now lists Beta along with Gamma.
        tile(3);
        assertEquals("[22 Beta St, 33 Gamma St]", rows().toString());
        f = edit(0).getView();
        assertEquals(ob, ((EditText) field(f, "OB").findViewById(R.id.editText)).getText().toString());
        assertEquals("Yes", chosen(f, "Skip"));
        assertEquals("Sold", chosen(f, "Status"));
        home.onBackPressed();
        // The bidder-picture row opens a dialog whose content view is an ImageView.
        Flow.click(field(edit(1).getView(), "Bidder Picture"), R.id.ripple_login);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }
}
