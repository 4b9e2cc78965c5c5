/*
 * Drives the Bid Live screen in Robolectric as the logged-in agent and checks what it lists and
 * what its bid details record. `open()` sets the shared `home` and `live` fields, so it must run
 * before `search` or `rows`. `search` picks an auction and taps search, and `rows` reads the first
 * text line of each list row. The tests cover the auction and date listing, the trustee and text
 * filters, and the detail tiles for start and stop times, comments, purchases and the profile PDF.
 * They also check how these features combine.
 */
package com.belvoria.prophawk.bidLive;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BidLiveTest {
    HomeActivity home;
    BidLive live;

    /**
     * Waits until the auction dropdown holds exactly three entries, because `search` matches
     * auctions by their item text and would find nothing in an empty or partly filled list.
     */
    BidLive open() {
        home = Flow.home("agent", "agent123");
        live = (BidLive) Flow.menu(home, "Bid Live");
        Flow.until(() -> live.dropDown.getAdapter() != null && live.dropDown.getAdapter().getCount() == 3);
        return live;
    }

    /**
     * Every item equal to the given name is selected, and the last match wins. The call returns
     * the new rows only after the list adapter has been replaced and 50 ms of idle time have
     * passed.
     */
    List<String> search(String auction) {
        for (int i = 0; i < live.dropDown.getCount(); i++)
            if (live.dropDown.getItemAtPosition(i).equals(auction)) live.dropDown.setSelection(i);
        // The current adapter is captured before the click so the wait can tell when a reply has
        // installed a new one, even if that reply holds the same rows.
        Object old = live.listView.getAdapter();
        Flow.click(live.getView(), R.id.ripple_login);
        Flow.until(() -> live.listView.getAdapter() != old);
        Flow.idle(50);
        return rows();
    }

    /**
     * Each row view is built from the adapter and keeps only its first text line. For example, a
     * row whose text begins "1402 Elm Ridge Dr, Austin, TX 78704\n…" yields just that address.
     */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView lv = live.listView;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(Flow.texts(lv.getAdapter().getView(i, null, lv)).split("\n")[0]);
        return out;
    }

    @Test
    public void bidsOfAnAuctionAndDateListWithFiguresAndNarrowByTrusteeAndSearch() {
        open();
        // With today's date, the Travis County auction lists these two addresses in this order.
        assertEquals("[1402 Elm Ridge Dr, Austin, TX 78704, 88 Cedar Bend Ln, Austin, TX 78745]", search("Travis County Foreclosure").toString());
        // The first row's full text carries the property figures and names beyond its address
        // line.
        String row = Flow.texts(live.listView.getAdapter().getView(0, null, live.listView));
        assertTrue(row, row.contains("1000 Guadalupe St") && row.contains("Max Bid : 210000") && row.contains("Owner Name : Maria Lopez")
                && row.contains("Trustee : Quality Loan Service"));

        Spinner trustee = live.trusteeSpinner;
        // Spinner items are maps keyed by "name", and position 0 is the "All" entry.
        assertEquals("All", ((java.util.HashMap<?, ?>) trustee.getItemAtPosition(0)).get("name"));
        trustee.setSelection(2);
        Flow.idle(100);
        assertEquals("[88 Cedar Bend Ln, Austin, TX 78745]", rows().toString());

        // The trustee filter is reset to "All" so that only the text query decides the next
        // result.
        trustee.setSelection(0);
        Flow.idle(100);
        // The search view is found by walking the whole window tree rather than through the
        // toolbar menu.
        SearchView sv = find(home.getWindow().getDecorView());
        sv.setIconified(false);
        sv.setQuery("elm ridge", false);
        Flow.idle(100);
        assertEquals("[1402 Elm Ridge Dr, Austin, TX 78704]", rows().toString());

        Flow.click(live.getView(), R.id.date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate next = LocalDate.now().plusDays(1);
        // DatePickerDialog months are zero-based, so the month value is lowered by one. For
        // example, March (3) is passed as 2.
        d.updateDate(next.getYear(), next.getMonthValue() - 1, next.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        // Tomorrow's Travis County auction holds a single bid, and the Hays County auction holds
        // none.
        assertEquals("[3301 Oak Shadow Way, Austin, TX 78731]", search("Travis County Foreclosure").toString());
        assertEquals("[]", search("Hays County Auction").toString());
    }

    @Test
    public void bidDetailsRecordTimesCommentPurchaseAndOpenTheProfileSheet() throws Exception {
        open();
        search("Travis County Foreclosure");
        live.listView.performItemClick(null, 1, 0);
        Flow.idle(50);
        // Clicking list position 1 opens the detail screen for the bid with ID 102. That bid's
        // backend object is read again after each action below to see what was stored.
        BidInfo info = (BidInfo) Flow.top(home);
        JsonObject bid = Flow.backend().find("bids", "ID", "102");
        assertTrue(Flow.texts(info.getView()).contains("88 Cedar Bend Ln"));

        // Detail tiles are addressed by grid position: 0 records the start time and 1 records the
        // stop time.
        tap(info, 0);
        assertTrue(Flow.waitAlert().startsWith("Bid start time recorded"));
        tap(info, 1);
        assertTrue(Flow.waitAlert().startsWith("Bid stop time recorded"));
        assertEquals("3", bid.get("propertyStatus").getAsString());
        // The stored timestamps are compared as strings, and the stop time must not sort before
        // the start time.
        assertTrue(bid.get("Bid_Stop_Time").getAsString().compareTo(bid.get("Bid_Start_Time").getAsString()) >= 0);

        // Tile 2 puts a comment form in the first child of `subll`. Submitting it empty must raise
        // the fill-in alert.
        tap(info, 2);
        View form = info.subll.getChildAt(0);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Please fill comment field first!", Flow.waitAlert());
        // A random UUID makes the comment unique, so the stored value can only come from this run.
        String comment = "Bidder asked " + UUID.randomUUID();
        Flow.type(form, R.id.editText, comment);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Comment saved", Flow.waitAlert());
        assertEquals(comment, bid.get("Comments").getAsString());

        // Tile 3 puts up the purchase form. Submitting it without a name is refused before any
        // image is checked.
        tap(info, 3);
        form = info.subll.getChildAt(0);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Please fill purchaser name", Flow.waitAlert());
        File img = Flow.pick(home, form, "buyer-");
        String buyer = "Buyer " + UUID.randomUUID();
        Flow.type(form, R.id.editText, buyer);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Purchase recorded: " + buyer, Flow.waitAlert());
        // The uploaded picture is fetched back from the image server and must match the picked
        // file byte for byte.
        try (InputStream in = new URL(API.IMAGE_URL + bid.get("Purchased_ByPic").getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(img.toPath()), in.readAllBytes());
        }
        ((CheckBox) form.findViewById(R.id.checkbox)).setChecked(true);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Purchase recorded: We bought", Flow.waitAlert());
        assertEquals("on", bid.get("we_bought").getAsString());
        // The stored picture path is saved, and then a new image is picked on the current form.
        // Tiles 2 and 3 then rebuild the form, and the later submit must leave the path unchanged.
        String pic = bid.get("Purchased_ByPic").getAsString();
        Flow.pick(home, form, "buyer-");
        tap(info, 2);
        tap(info, 3);
        form = info.subll.getChildAt(0);
        Flow.type(form, R.id.editText, buyer);
        Flow.click(form, R.id.ripple_login);
        assertEquals("Purchase recorded: " + buyer, Flow.waitAlert());
        assertEquals(pic, bid.get("Purchased_ByPic").getAsString());

        // Tile 4 starts an ACTION_VIEW intent for the bid's profile PDF.
        tap(info, 4);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(API.IMAGE_URL + "pdf/bids/102.pdf", view.getDataString());
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            // ISO-8859-1 maps each byte to exactly one character, so the "%PDF" header and the
            // address text can be matched on the raw bytes.
            String pdf = new String(in.readAllBytes(), "ISO-8859-1");
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("88 Cedar Bend Ln"));
        }
    }

    @Test
    public void searchBeforeTheAuctionsArriveListsTheDaysBidsAndTheirDetailsOpen() {
        home = Flow.home("agent", "agent123");
        // Holding the backend's monitor while the screen opens and the search button is clicked
        // makes the search run before any auction has been chosen.
        synchronized (Flow.backend()) { // the auction list's answer waits until the search is tapped
            live = (BidLive) Flow.menu(home, "Bid Live");
            Flow.click(live.getView(), R.id.ripple_login);
        }
        Flow.until(() -> live.listView.getAdapter() != null);
        Flow.settle();
        // Without a chosen auction, the search lists five bids for the day.
        assertEquals(5, rows().size());
        live.listView.performItemClick(null, 0, 0);
        Flow.idle(50);
        tap((BidInfo) Flow.top(home), 4);
        // Tapping tile 4 starts an intent but leaves the detail screen on top.
        assertTrue(Flow.top(home) instanceof BidInfo);
    }

    @Test
    public void aRowOpensWithItsOwnAuctionAndTrusteeAndSearchKeepEachOther() {
        // The date lies between 5000 and 104999 days ahead, so the two bids inserted here are the
        // only ones on that day.
        LocalDate day = LocalDate.now().plusDays(5000 + new Random().nextInt(100000));
        // One bid is inserted without an auctioneer name and one with a name, both under auction 1
        // and trustee TR1.
        for (String name : new String[]{null, "Loud Auctioneers"}) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", String.valueOf(Flow.backend().nextId("bids")));
            o.addProperty("Auction_ID", "1");
            o.addProperty("Auction_Date", day.toString());
            o.addProperty("House_Address", (name == null ? "5 Quiet" : "6 Loud") + " Ln");
            o.addProperty("trustee", "TR1");
            if (name != null) o.addProperty("Auctioneer_Name", name);
            Flow.backend().table("bids").add(o);
        }
        open();
        search("Travis County Foreclosure");
        SearchView sv = searchView();
        sv.setIconified(false);
        sv.setQuery("elm ridge", false);
        Flow.idle(100);
        assertEquals("[1402 Elm Ridge Dr, Austin, TX 78704]", rows().toString());
        // Choosing trustee position 2 while the query "elm ridge" is set must keep that selection
        // and show the Cedar Bend row.
        live.trusteeSpinner.setSelection(2);
        Flow.idle(100);
        assertEquals(2, live.trusteeSpinner.getSelectedItemPosition());
        assertEquals("[88 Cedar Bend Ln, Austin, TX 78745]", rows().toString());

        // Changing the dropdown without searching again must not change which bid a row opens: row
        // 0 still opens bid 1.
        live.dropDown.setSelection(2);
        live.listView.performItemClick(null, 0, 0);
        Flow.idle(50);
        assertEquals("1", ((BidInfo) Flow.top(home)).info.get("ID"));
        home.onBackPressed();
        Flow.idle(50);
        live.trusteeSpinner.setSelection(0);

        Flow.click(live.getView(), R.id.date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        // Picking the inserted day lists both inserted bids, whether or not they have an
        // auctioneer name.
        assertEquals("[5 Quiet Ln, 6 Loud Ln]", search("Travis County Foreclosure").toString());
        sv = searchView();
        sv.setIconified(false);
        sv.setQuery("loud", false);
        Flow.idle(100);
        assertEquals("[6 Loud Ln]", rows().toString());
    }

    /**
     * Reaches the search view through the toolbar's search menu item.
     */
    SearchView searchView() {
        return (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Builds the grid item view at the given position and clicks its ripple control. This is how
     * the detail tiles are triggered.
     */
    static void tap(BidInfo info, int item) {
        Flow.click(info.gridView.getAdapter().getView(item, null, info.gridView), R.id.ripple_login);
    }

    /**
     * Searches the view tree depth first and returns the first SearchView found, or null when the
     * tree holds none.
     */
    static SearchView find(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView s = find(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
