/*
 * Walks the Inspection flow of a fresh Owned property: the Inspection button on its details page
 * opens a grid of categories, and picking a category opens either a grid of sub-categories or a
 * QuoteFill form. The tests compare the "Name" entries of each grid and the field titles of each
 * form against fixed lists. The helpers names, pick and form all act on the fragment on top of the
 * Owned home activity, so every pick must be followed by reading the fragment it returns. One test
 * swaps backend handlers so that quote loads fail, then restores them in a finally block; another
 * rebuilds each page through StatusInfoTest.recreate before reading it.
 */
package com.belvoria.prophawk.propertyInfo;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.propertyInfo.adapter.GridAdapterQuotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InspectionTest {
    /**
     * Reads each grid item's "Name" value in adapter order. It waits for the adapter first because
     * the adapter is set after the view exists, and the cast to GridAdapterQuotes ties this helper
     * to that adapter type.
     */
    static List<String> names(Fragment f) {
        GridView g = (GridView) f.getView().findViewById(R.id.listview);
        Flow.until(() -> g.getAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(((GridAdapterQuotes) g.getAdapter()).getItem(i).get("Name"));
        return out;
    }

    /**
     * Finds the row's position by its name and builds that row's view through the adapter. It then
     * clicks the row's R.id.ripple_login target and returns whichever fragment is on top of the
     * home activity afterwards.
     */
    static Fragment pick(Owned o, Fragment f, String name) {
        GridView g = (GridView) f.getView().findViewById(R.id.listview);
        int i = names(f).indexOf(name);
        Flow.click(g.getAdapter().getView(i, null, g), R.id.ripple_login);
        Flow.idle(50);
        return Flow.top(o.home);
    }

    /**
     * The cast requires the picked page to be a quote form; each field view in q.views gives its
     * R.id.title text, in list order.
     */
    static List<String> form(Fragment f) {
        QuoteFill q = (QuoteFill) f;
        Flow.until(() -> q.views != null);
        List<String> out = new ArrayList<>();
        for (android.view.View v : q.views) out.add(((TextView) v.findViewById(R.id.title)).getText().toString());
        return out;
    }

    @Test
    public void categoriesLeadThroughSubCategoriesToTheirQuoteForms() {
        Owned o = new Owned();
        Fragment cats = o.tap("Inspection");
        assertEquals(Arrays.asList("Interior", "Exterior", "Roof", "HVAC", "Pool"), names(cats));
        Fragment subs = pick(o, cats, "Interior");
        assertEquals(Arrays.asList("Kitchen", "Bathrooms"), names(subs));
        Fragment kitchen = pick(o, subs, "Kitchen");
        assertEquals(Arrays.asList("Cabinets", "Countertops"), names(kitchen));
        assertEquals(Arrays.asList("Countertop length (ft)", "Material"), form(pick(o, kitchen, "Countertops")));
        // Three back presses pop the Countertops form, the Kitchen grid and the Interior grid, so
        // cats is on top again and can be reused.
        for (int i = 0; i < 3; i++) o.home.onBackPressed();
        Flow.idle(50);
        assertEquals(Arrays.asList("Landscaping", "Siding"), names(pick(o, cats, "Exterior")));
        o.home.onBackPressed();
        Flow.idle(50);
        assertEquals(Arrays.asList("Roof squares", "Roof type"), form(pick(o, cats, "Roof")));
        o.home.onBackPressed();
        Flow.idle(50);
        // Pool opens neither a grid nor a form; the only result is the alert text.
        pick(o, cats, "Pool");
        assertEquals("No quote items for this category yet", Flow.waitAlert());
    }

    @Test
    public void aQuoteListAnsweredWithoutItsListShowsWhy() throws Exception {
        Owned o = new Owned();
        Fragment cats = o.tap("Inspection");
        names(cats);
        // h is the live handler map and kept is a copy taken before any change, so the finally
        // block can put every overwritten handler back.
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        try {
            h.put("getSubQuote", r -> Backend.fail("Quotes are being updated"));
            h.put("getSubSubQuote", r -> Backend.fail("Quotes are being updated"));
            pick(o, cats, "Interior");
            assertEquals("Quotes are being updated", Flow.waitAlert());
            o.home.onBackPressed();
            // Restoring only getSubQuote lets the Interior grid load while getSubSubQuote still
            // fails, so the same message now appears one level lower, on Kitchen.
            h.put("getSubQuote", kept.get("getSubQuote"));
            pick(o, pick(o, cats, "Interior"), "Kitchen");
            assertEquals("Quotes are being updated", Flow.waitAlert());
            for (int i = 0; i < 3; i++) o.home.onBackPressed();
            Flow.idle(50);
            // An HTML body in place of the expected reply makes the category load show the generic
            // "Please try again" alert, not a server message.
            h.put("getQuote", r -> "<html>Service Unavailable</html>");
            o.tap("Inspection");
            assertEquals("Please try again", Flow.waitAlert());
        } finally {
            // Puts the original handlers back even when an assertion fails, so later tests see the
            // normal backend.
            h.putAll(kept);
        }
    }

    @Test
    public void quotePagesRecreatedByTheSystemKeepTheirPropertyAndCategories() {
        Owned o = new Owned();
        o.tap("Inspection");
        // Every page is rebuilt before it is read or tapped, so the expected names show that the
        // property and the chosen category survive recreation.
        pick(o, StatusInfoTest.recreate(o.home), "Interior");
        Fragment subs = StatusInfoTest.recreate(o.home);
        assertEquals(Arrays.asList("Kitchen", "Bathrooms"), names(subs));
        pick(o, subs, "Kitchen");
        Fragment kitchen = StatusInfoTest.recreate(o.home);
        assertEquals(Arrays.asList("Cabinets", "Countertops"), names(kitchen));
        pick(o, kitchen, "Countertops");
        assertEquals(Arrays.asList("Countertop length (ft)", "Material"), form(StatusInfoTest.recreate(o.home)));
    }
}
