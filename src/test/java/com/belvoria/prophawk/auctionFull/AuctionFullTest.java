/*
 * Drives AuctionFullActivity in a tablet configuration, opened from the home drawer's "Auction
 * Full" entry. The field a is set by open and used by every helper, so each test calls open first.
 * The ids helper lists PropId values in order, and row builds a fresh view for one id. The pick
 * helper selects a spinner value, date picks a day counted from today in the date picker, and
 * reload presses search and waits until the adapter object is replaced.
 */
package com.belvoria.prophawk.auctionFull;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class AuctionFullTest {
    /**
     * The activity under test. The time-zone test swaps in a second instance, and after that the
     * helpers act on the new one.
     */
    AuctionFullActivity a;

    void open() {
        HomeActivity home = Flow.home("agent", "agent123");
        Flow.menu(home, "Auction Full");
        a = Robolectric.buildActivity(AuctionFullActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Flow.until(() -> a.findViewById(R.id.filterContainer).getVisibility() == View.VISIBLE);
    }

    AuctionListAdapter adapter() {
        // The ListView wraps its adapter in a HeaderViewListAdapter, and getWrappedAdapter reaches
        // the AuctionListAdapter underneath.
        return (AuctionListAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.list_auction_full)).getAdapter()).getWrappedAdapter();
    }

    List<String> ids() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) out.add(adapter().getItem(i).optString("PropId"));
        return out;
    }

    View row(String id) {
        // Callers pass an id that is currently listed, and its position comes from ids().indexOf.
        return adapter().getView(ids().indexOf(id), null, (ViewGroup) a.findViewById(R.id.list_auction_full));
    }

    String text(View v, int id) {
        return Flow.texts(v.findViewById(id)).trim();
    }

    void pick(int spinner, String value) {
        Spinner s = (Spinner) a.findViewById(spinner);
        // Items are compared with equals, so the value must match an item exactly. The 50 ms idle
        // then lets the selection filter the list.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(value)) s.setSelection(i);
        Flow.idle(50);
    }

    void reload() {
        AuctionListAdapter old = adapter();
        Flow.click(a.findViewById(R.id.search_btn));
        // Search installs a new adapter, so a changed reference shows that the reload has
        // finished.
        Flow.until(() -> adapter() != old);
    }

    @Test
    public void auctionsOfAPickedDateListWithFiguresAndNarrowLocally() {
        open();
        assertEquals("[101, 102, 103, 104, 105]", ids().toString());
        View r = row("103");
        assertEquals("2210 Willow Creek Blvd, Round Rock, TX 78664", text(r, R.id.address));
        assertEquals("Clear Recon", text(r, R.id.trustee));
        assertEquals("231000", text(r, R.id.purchase));
        // A row with no sold price shows "---".
        assertEquals("---", text(r, R.id.sold));

        Flow.type(a.getWindow().getDecorView(), R.id.searchBox, "WILLOW");
        // Typing in the search box narrows the loaded rows at once. The upper-case "WILLOW" still
        // finds Willow Creek.
        assertEquals("[103]", ids().toString());
        Flow.type(a.getWindow().getDecorView(), R.id.searchBox, "");
        pick(R.id.txt_spinner, "Barrett Daffin");
        // The trustee and place filters combine: Barrett Daffin leaves 102 and 105, and the Hays
        // place narrows that to 105. Setting both back to All restores all five rows.
        assertEquals("[102, 105]", ids().toString());
        pick(R.id.txt_auction_place, "Hays County Courthouse 11:00 AM");
        assertEquals("[105]", ids().toString());
        pick(R.id.txt_spinner, "All");
        pick(R.id.txt_auction_place, "All");
        assertEquals(5, ids().size());

        date(2);
        reload();
        // Two days out the backend has only 108, and the date label shows the picked day in ISO
        // form.
        assertEquals("[108]", ids().toString());
        assertEquals(LocalDate.now().plusDays(2).toString(), text(a.getWindow().getDecorView(), R.id.dateTxt));

        String none = date(40);
        Flow.click(a.findViewById(R.id.search_btn));
        // A day with no auctions shows an alert naming the date, empties the list and hides the
        // filter bar.
        assertEquals("No auctions found for " + none, Flow.waitAlert());
        assertEquals(0, adapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.filterContainer).getVisibility());
    }

    String date(int days) {
        Flow.click(a.findViewById(R.id.relative_calendar));
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().plusDays(days);
        // Date picker months are zero-based, hence the minus one.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        return day.toString();
    }

    @Test
    public void rowActionsRecordTimersSoldPriceCommentAndSavedColours() {
        open();
        View r = row("105");
        r.findViewById(R.id.start).performClick();
        assertTrue(Flow.waitAlert().startsWith("Bid start time recorded"));
        JsonObject bid = Flow.backend().find("bids", "ID", "105");
        // The variable bid holds the backend row itself, so later reads see each update. Start
        // sets propertyStatus 2 and shows the stop button, and stop sets it to 3.
        assertEquals("2", bid.get("propertyStatus").getAsString());
        assertEquals(View.VISIBLE, row("105").findViewById(R.id.stop).getVisibility());
        row("105").findViewById(R.id.stop).performClick();
        assertTrue(Flow.waitAlert().startsWith("Bid stop time recorded"));
        assertEquals("3", bid.get("propertyStatus").getAsString());

        // The price changes per run, so the sold value checked below can only come from this
        // update.
        String price = String.valueOf(100000 + System.nanoTime() % 90000);
        r = row("105");
        // A touch-down event on the sold area, rather than a click, opens the row's editable price
        // field.
        r.findViewById(R.id.relativeSold).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        Flow.type(r, R.id.sold_edt_txt, price);
        AuctionListAdapter old = adapter();
        r.findViewById(R.id.btn_update).performClick();
        Flow.until(() -> adapter() != old);
        // Scans every showing dialog for the message, since the latest dialog need not be this
        // one.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(x -> x.isShowing()
                && x.findViewById(android.R.id.message) instanceof TextView && "Bid updated".equals(((TextView) x.findViewById(android.R.id.message)).getText().toString())));
        // The sold figure is shown with two decimal places.
        assertEquals(price + ".00", text(row("105"), R.id.sold));

        row("105").findViewById(R.id.apn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String comment = "Check title " + UUID.randomUUID();
        // The comment dialog's text field is reached by walking its views to the first EditText.
        first(dialog.getWindow().getDecorView()).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Bid updated", Flow.waitAlert());
        assertEquals(comment, bid.get("Comments").getAsString());

        r = row("104");
        r.findViewById(R.id.country).performClick();
        // One tap on the country marker paints the row 0xFFF93A3A. After saving and reloading, the
        // colour stays and the start button is hidden.
        assertEquals(0xFFF93A3A, ((ColorDrawable) r.findViewById(R.id.linear_item).getBackground()).getColor());
        Flow.click(a.findViewById(R.id.saveBtn));
        assertEquals("1 bid status saved", Flow.waitAlert());
        reload();
        assertEquals(0xFFF93A3A, ((ColorDrawable) row("104").findViewById(R.id.linear_item).getBackground()).getColor());
        assertEquals(View.GONE, row("104").findViewById(R.id.start).getVisibility());
    }

    @Test
    public void aRowReboundAfterABlackOneShowsGreyTextAndThePickedDateShowsInAnyZone() {
        open();
        View r = row("101");
        // Three taps reach the state in which the address text is white.
        for (int i = 0; i < 3; i++) r.findViewById(R.id.country).performClick();
        assertEquals(0xFFFFFFFF, ((TextView) r.findViewById(R.id.address)).getCurrentTextColor());
        // Rebinding the same view to row 102 must reset the address text to grey 0xFF616161
        // instead of keeping the white.
        adapter().getView(ids().indexOf("102"), r, (ViewGroup) a.findViewById(R.id.list_auction_full));
        assertEquals(0xFF616161, ((TextView) r.findViewById(R.id.address)).getCurrentTextColor());

        TimeZone zone = TimeZone.getDefault();
        // a zone whose day differs from GMT+4's at this moment
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneOffset.ofHours(4)).getHour() < 16 ? "GMT-12:00" : "GMT+14:00"));
        try {
            a = Robolectric.buildActivity(AuctionFullActivity.class).setup().get();
            // The day picked as tomorrow must show unchanged on the label under the shifted
            // default zone.
            assertEquals(date(1), text(a.getWindow().getDecorView(), R.id.dateTxt));
        } finally {
            // Restores the zone even after a failure, since the default zone is shared by all
            // later tests.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Depth-first search that returns the first EditText found, or null when there is none.
     */
    static EditText first(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = first(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
