/*
 * Runs the FLS auction bid list and its per-property pages against the endpoint handlers that Flow
 * exposes. open stores the home, opens the page from its menu, picks a county and all months, and
 * waits for the first page of twenty rows. rows, reload, row and button then read the list, wait
 * for a new adapter, open a row's bid info and press one of its grid buttons. The tests cover
 * paging, favourites, search across pause and resume, comments, PDF sheets, the purchase analysis
 * form and card-paid title orders, several of them under failing or late answers.
 */
package com.belvoria.prophawk.rowdy_bid_live;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.driveReport.FlsDriveReport;
import com.belvoria.prophawk.driveReport.OrderPics;
import com.belvoria.prophawk.login.NewUser;
import com.belvoria.prophawk.purchase_analysis.PurchaseAnalysis;
import com.belvoria.prophawk.rowdy_drive_list.SearchValueFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowdyBidLiveTest {
    /**
     * Set by open and read by every helper, so each test calls open first.
     */
    HomeActivity home;
    RowdyBidLive live;

    void open(HomeActivity h) {
        home = h;
        live = (RowdyBidLive) Flow.menu(home, "Roddy FLS Auctions Bid Live");
        // The pickers can only be used once both option lists have arrived; the list itself loads
        // only after a property and a month are applied.
        Flow.until(() -> live.dropDownList != null && live.monthDropDownList != null);
        pick(R.id.property, "harr");
        pick(R.id.month_spinner, null);
        Flow.until(() -> live.adapter != null && live.adapter.getCount() == 20);
    }

    /**
     * A null search taps the all-items menu action; otherwise the query filters the options, the
     * first match is picked, and apply returns to the list.
     */
    void pick(int field, String search) {
        Flow.click(live.getView(), field);
        Flow.idle(50);
        SearchValueFragment f = (SearchValueFragment) Flow.top(home);
        if (search == null) {
            shadowOf(home).clickMenuItem(R.id.action_all);
        } else {
            ((SearchView) f.getView().findViewById(R.id.searchView)).setQuery(search, false);
            Flow.idle(50);
            ListView lv = f.getView().findViewById(R.id.listview);
            lv.performItemClick(null, 0, 0);
        }
        Flow.click(f.getView(), R.id.apply);
        Flow.idle(50);
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < live.listView.getAdapter().getCount(); i++)
            out.add(((java.util.HashMap<?, ?>) live.listView.getAdapter().getItem(i)).get("House_Address").toString());
        return out;
    }

    /**
     * Waits for a different adapter object, so it only ends when the change installs a new
     * adapter; the wait compares identities, not contents.
     */
    void reload(Runnable change) {
        Object old = live.listView.getAdapter();
        change.run();
        Flow.until(() -> live.listView.getAdapter() != old);
    }

    RowdyBidInfo row(int i) {
        live.listView.performItemClick(null, i, 0);
        Flow.idle(50);
        return (RowdyBidInfo) Flow.top(home);
    }

    void button(RowdyBidInfo info, String title) {
        GridView g = info.gridView;
        // The grid lists info.values in order, so a title's index there is its cell position.
        Flow.click(g.getAdapter().getView(java.util.Arrays.asList(info.values).indexOf(title), null, g), R.id.ripple_login);
        Flow.idle(50);
    }

    @Test
    public void countiesAndMonthsLoadPageByPageFavouritesAndSearchGoThroughTheServer() {
        // A freshly registered and paid account, so the favourite added below is the only one it
        // has.
        Login login = NewUser.register(NewUser.unique("fls"), "secret12");
        NewUser.pay(login);
        open(NewUser.home(login));
        assertEquals("9461 Oak Hollow Dr", rows().get(0));
        // Scrolling to the last of twenty rows loads the next page, seven more rows in this data.
        live.listView.setSelection(19);
        Flow.until(() -> live.adapter.getCount() == 27);

        View heart = live.adapter.getView(3, null, live.listView).findViewById(R.id.favorite);
        heart.performClick();
        Flow.until(() -> favourite("104"));
        // Checking the box reloads the list with favourites only, here the single row just marked.
        reload(() -> live.checkBox.setChecked(true));
        assertEquals("[825 Post Oak Pl]", rows().toString());

        reload(() -> live.checkBox.setChecked(false));
        View bar = home.getWindow().getDecorView();
        // The search field sits in the action bar, so it is reached through the window's decor
        // view.
        Flow.click(bar, R.id.search_button);
        reload(() -> Flow.type(bar, R.id.search_src_text, "sycamore"));
        assertEquals("[4397 Sycamore Trl, 7243 Sycamore Trl, 620 Sycamore Trl, 9964 Sycamore Trl]", rows().toString());
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(home), "controller")).pause().resume();
        Flow.idle(200);
        reload(() -> live.checkBox.setChecked(true));
        reload(() -> live.checkBox.setChecked(false));
        assertEquals(4, rows().size());
    }

    /** Answers an endpoint of the backend stand-in with h until the returned step puts its own handler back. */
    static Runnable answer(String endpoint, Backend.Handler h) {
        java.util.Map<String, Backend.Handler> m = Flow.handlers();
        // put returns the handler registered before, possibly null, which the returned step writes
        // back.
        Backend.Handler own = m.put(endpoint, h);
        return () -> m.put(endpoint, own);
    }

    @Test
    public void aFailedNextPageLoadsOnTheNextScroll() throws Exception {
        open(Flow.home("agent", "agent123"));
        Runnable back = answer("flsbidlivenew", r -> { throw new Backend.HttpError(500, Backend.fail("Server busy")); });
        try {
            live.listView.setSelection(19);
            Flow.settle();
        } finally {
            back.run();
        }
        // The first twenty rows stay; scrolling away and back to the end asks for the page again
        // and gets the seven rows.
        assertEquals(20, live.adapter.getCount());
        live.listView.setSelection(0);
        Flow.idle(50);
        live.listView.setSelection(19);
        Flow.until(() -> live.adapter.getCount() == 27);
    }

    boolean favourite(String id) {
        for (JsonElement e : Flow.backend().db.getAsJsonArray("fls_favorites")) {
            JsonObject f = e.getAsJsonObject();
            // A match needs both the current AMA.User_ID and the id, so another user's favourite
            // of the same row does not count.
            if (f.get("user_id").getAsString().equals(AMA.User_ID) && f.get("id").getAsString().equals(id)) return true;
        }
        return false;
    }

    @Test
    public void bidInfoSendsCommentsOpensTheDriveReportAndTheProfileSheet() throws Exception {
        open(Flow.home("agent", "agent123"));
        RowdyBidInfo info = row(0);
        button(info, "Comments");
        // An empty comment is refused with an alert; the saved one is then read back from the
        // server row with id 101.
        Flow.click(info.subll.findViewById(R.id.ripple_login));
        assertEquals("Please fill comment field first!", Flow.waitAlert());
        Flow.type(info.subll, R.id.editText, "Roof needs work");
        Flow.click(info.subll.findViewById(R.id.ripple_login));
        assertEquals("Comment saved", Flow.waitAlert());
        assertEquals("Roof needs work", Flow.backend().find("fls_properties", "id", "101").get("Comments").getAsString());

        button(info, "Roddy Profile Sheet");
        Intent pdf = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(API.IMAGE_URL + "pdf/fls_auctions/101.pdf", pdf.getDataString());
        // The sheet opens as a viewing intent under API.IMAGE_URL, and the file it points to must
        // contain the row's address.
        assertTrue(new String(new URL(pdf.getDataString()).openStream().readAllBytes()).contains("9461 Oak Hollow Dr"));

        button(info, "Drive Report");
        Flow.until(() -> Flow.top(home) instanceof FlsDriveReport && Flow.texts(Flow.top(home).getView()).contains("pictures"));
    }

    @Test
    public void purchaseAnalysisLoadsSavesAndTheListRowShowsTheNewFigures() {
        open(Flow.home("agent", "agent123"));
        button(row(1), "Purchase Analysis");
        PurchaseAnalysis pa = (PurchaseAnalysis) Flow.top(home);
        View v = pa.getView();
        // This figure appearing shows the stored analysis has loaded; the commission spinner must
        // then show the stored rate.
        Flow.until(() -> Flow.texts(v).contains("217000"));
        Spinner commission = v.findViewById(R.id.commission);
        assertEquals("4.5", ((java.util.HashMap<?, ?>) commission.getSelectedItem()).get("name"));

        Flow.type(v, R.id.salesPrice, "");
        Flow.click(v, R.id.ripple_login);
        assertEquals("Please enter a valid sales price", Flow.waitAlert());

        Flow.type(v, R.id.salesPrice, "250000");
        // Saving returns to the list, whose row 1 must show the recalculated figures, and the
        // server row must hold the commission picked at position 6.
        commission.setSelection(6);
        Flow.click(v, R.id.ripple_login);
        Flow.until(() -> Flow.top(home) == live);
        String row = Flow.texts(live.adapter.getView(1, null, live.listView));
        assertTrue(row, row.contains("Sales Price : 250000\nMax Bid : 196965\nRental Bid : 2060"));
        assertEquals("6.0", Flow.backend().find("purchase_analyses", "id", "102").get("Commission").getAsString());
    }

    @Test
    public void purchaseAnalysisWithoutDataOrLeftBeforeTheSaveAnswers() throws Exception {
        open(Flow.home("agent", "agent123"));
        // A failure answer means no stored analysis, so the form opens with an empty sales price.
        Runnable back = answer("getpurchaseanalysis", r -> Backend.fail("Property not found"));
        try {
            button(row(1), "Purchase Analysis");
            Flow.settle();
        } finally {
            back.run();
        }
        assertEquals("", ((android.widget.EditText) Flow.top(home).getView().findViewById(R.id.salesPrice)).getText().toString());
        // Two back presses leave the analysis form and the bid info page, returning to the list.
        home.onBackPressed();
        home.onBackPressed();
        Flow.idle(50);

        button(row(2), "Purchase Analysis");
        View v = Flow.top(home).getView();
        Flow.settle();
        Flow.type(v, R.id.salesPrice, "260000");
        Flow.click(v, R.id.ripple_login);
        // Leaving right after tapping save: the save must still reach the server and update row 2
        // of the list.
        home.onBackPressed();
        Flow.settle();
        assertEquals("260000", Flow.backend().find("purchase_analyses", "id", "103").get("Sales_Price").getAsString());
        assertTrue(Flow.texts(live.adapter.getView(2, null, live.listView)).contains("Sales Price : 260000"));
    }

    OrderPics orderTitle(int rowIndex) {
        button(row(rowIndex), "Title Info");
        // For a row without title notes, the Title Info button offers an order; its positive
        // button opens the order page.
        Flow.until(() -> Flow.alert() != null);
        assertEquals("Order Title info for the property.", Flow.alert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        return (OrderPics) Flow.top(home);
    }

    @Test
    public void titleNotesShowOnTheirColourAndATitleOrderPaysOnlyWithACardToken() {
        open(Flow.home("agent", "agent123"));
        button(row(0), "Title Info");
        TitleInfo t = (TitleInfo) Flow.top(home);
        Flow.until(() -> Flow.texts(t.getView()).contains("Clear title"));
        // The note's card must take the expected colour, and no order offer appears for a row that
        // has notes.
        assertEquals(0xFF2E7D32, ((android.support.v7.widget.CardView) t.getView().findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor());
        assertEquals(null, Flow.alert());
        home.onBackPressed();
        home.onBackPressed();
        Flow.idle(50);

        OrderPics order = orderTitle(3);
        assertTrue(Flow.texts(order.getView()).contains("Title info order: 50$"));
        Flow.fillCard(order.getView());
        Flow.click(order.getView(), R.id.ripple_login);
        // With the default Stripe.gateway the payment is refused and no title order is stored.
        assertEquals("Card payments are not available", Flow.waitAlert());
        assertEquals(null, Flow.backend().find("title_orders", "user_id", AMA.User_ID));

        Stripe.Gateway unpaid = Stripe.gateway;
        // A gateway returning a unique token lets the order go through; the original is restored
        // in finally so later tests pay as before.
        Stripe.gateway = card -> new Token(NewUser.unique("tok_"));
        try {
            Flow.click(order.getView(), R.id.ripple_login);
            assertTrue(Flow.waitAlert().startsWith("Thank you, your title info is ordered"));
        } finally {
            Stripe.gateway = unpaid;
        }
        assertEquals("104", Flow.backend().find("title_orders", "user_id", AMA.User_ID).get("property_id").getAsString());
    }

    @Test
    public void aTitleOrderWithTheSavedCardIsDeclined() {
        open(Flow.home("contractor", "build123"));
        OrderPics order = orderTitle(4);
        assertTrue(Flow.texts(order.getView()).contains("Visa ending in 4242"));
        // ripple_old_pay pays with the card on file; the server declines it and stores no order.
        Flow.click(order.getView(), R.id.ripple_old_pay);
        assertEquals("Your saved card was declined, please pay with a new card", Flow.waitAlert());
        assertEquals(null, Flow.backend().find("title_orders", "user_id", AMA.User_ID));
    }

    @Test
    public void titleInfoLeftBeforeItsAnswerAndATitleOrderWithoutAnAnswer() throws Exception {
        open(Flow.home("contractor", "build123"));
        RowdyBidInfo info = row(4);
        GridView g = info.gridView;
        Flow.click(g.getAdapter().getView(java.util.Arrays.asList(info.values).indexOf("Title Info"), null, g), R.id.ripple_login);
        // Running pending transactions puts TitleInfo on top at once, so the back press comes
        // before its answer arrives.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Flow.top(home) instanceof TitleInfo);
        home.onBackPressed();
        Flow.settle();
        // The late answer must neither move away from bid info nor show an alert.
        assertEquals(info, Flow.top(home));
        assertEquals(null, Flow.alert());
        home.onBackPressed();
        Flow.idle(50);

        OrderPics order = orderTitle(4);
        // The endpoint throws an Error instead of answering; the order page must stay on top and
        // no order be stored.
        Runnable back = answer("orderTitleInfo", r -> { throw new Error("connection dropped"); });
        try {
            Flow.click(order.getView(), R.id.ripple_old_pay);
            Flow.settle();
        } finally {
            back.run();
        }
        assertEquals(order, Flow.top(home));
        assertEquals(null, Flow.backend().find("title_orders", "user_id", AMA.User_ID));
    }
}
