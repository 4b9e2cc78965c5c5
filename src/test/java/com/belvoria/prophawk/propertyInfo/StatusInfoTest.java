/*
 * Checks the pages reached from a property's details screen, whose rows come from the server:
 * their listed rows, a file row opening its PDF, editing financial values, and what a page shows
 * after the system destroys and rebuilds it. page opens one action by its label and returns the
 * rendered rows once an adapter is set. recreate imitates process death for whichever page is on
 * top, so a test can compare a page before and after.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusInfoTest {
    static List<String> page(HomeActivity home, PropertyDetails d, String label) {
        // The adapter is only set once the server answer is in, so the wait has to come before the
        // rows are read.
        ListView l = (ListView) Props.action(home, d, label).getView().findViewById(R.id.listview);
        Flow.until(() -> l.getAdapter() != null);
        return Props.rows(l);
    }

    /** The top page as the system brings it back after process death, once its answers are in: a new instance of its
     *  class with its arguments (through a parcel) and saved state, in place of the old one. */
    public static Fragment recreate(HomeActivity home) {
        // Settling first lets pending answers land, so the saved state is taken from a fully
        // loaded page.
        Flow.settle();
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment f = Flow.top(home);
        Fragment.SavedState state = fm.saveFragmentInstanceState(f);
        // Sending the arguments through a parcel, rather than handing over the same Bundle, gives
        // the new instance only what survives writing and reading, as after process death.
        Parcel p = Parcel.obtain();
        p.writeBundle(f.getArguments());
        // Reading must start at the beginning of the parcel, where writeBundle put the data.
        p.setDataPosition(0);
        Fragment g = Fragment.instantiate(home, f.getClass().getName(), p.readBundle(f.getClass().getClassLoader()));
        p.recycle();
        // Set before g is added, so g starts from the old page's saved state.
        g.setInitialSavedState(state);
        // The old page is popped first so the rebuilt one takes its place on top instead of
        // stacking over it.
        fm.popBackStackImmediate();
        home.addFragment(g, false);
        Flow.idle(50);
        return g;
    }

    @Test
    public void aPageRecreatedByTheSystemLoadsItsRowsAgain() {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyDetails d = Props.details(home, "77 Mesquite Trl");
        page(home, d, "Escrow");
        ListView l = (ListView) recreate(home).getView().findViewById(R.id.listview);
        Flow.until(() -> l.getAdapter() != null);
        // The rebuilt Escrow page must fetch its rows again and show the same first row.
        assertEquals("Title Company\nCapitol Title Co.", Props.rows(l).get(0));
        home.onBackPressed();
        page(home, d, "Financial");
        // The edit menu on the Financial page opens its form; after rebuilding, that form must
        // fill its three fields again.
        shadowOf(home).clickMenuItem(R.id.action_edit);
        Flow.idle(50);
        LinearLayout fields = (LinearLayout) recreate(home).getView().findViewById(R.id.container);
        Flow.until(() -> fields.getChildCount() == 3);
    }

    @Test
    public void pagesShowTheirRowsAndAFileRowOpensItsLink() {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyDetails d = Props.details(home, "77 Mesquite Trl");
        assertEquals(Arrays.asList("Title Company\nCapitol Title Co.", "Escrow Officer\nDana Reyes", "Escrow No\nESC-19-004",
                "Closing Date\n2019-09-30"), page(home, d, "Escrow"));
        home.onBackPressed();
        assertEquals("Status\nUnder Contract", page(home, d, "Status").get(0));
        home.onBackPressed();
        assertEquals(Arrays.asList("Title Commitment\nOpen"), page(home, d, "Files"));
        ListView l = (ListView) Flow.top(home).getView().findViewById(R.id.listview);
        // Tapping the file row's ripple must start a viewing intent for the file's PDF address.
        Flow.click(l.getAdapter().getView(0, null, l), R.id.ripple_login);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/pdf/property_files/4.pdf"));
    }

    @Test
    public void editedFinancialsShowWhenTheFinancialPageLoadsAgain() {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyDetails d = Props.details(home, "3345 Magnolia Way");
        assertTrue(page(home, d, "Financial").contains("Purchase Price\n139000"));
        shadowOf(home).clickMenuItem(R.id.action_edit);
        Flow.idle(50);
        LinearLayout fields = (LinearLayout) Flow.top(home).getView().findViewById(R.id.container);
        Flow.until(() -> fields.getChildCount() == 3);
        EditText sale = (EditText) fields.getChildAt(0).findViewById(R.id.editText);
        EditText hard = (EditText) fields.getChildAt(1).findViewById(R.id.editText);
        // The sale price changes from run to run, e.g. a nanoTime ending in 357 gives 240357, so
        // the reloaded page can only pass by showing the value just saved.
        String price = String.valueOf(240000 + System.nanoTime() % 1000);
        sale.setText(price);
        hard.setText("41000");
        Flow.click(Flow.top(home).getView(), R.id.ripple_login);
        // A different EditText in the first slot shows the form was rebuilt after the save
        // answered.
        Flow.until(() -> fields.getChildAt(0).findViewById(R.id.editText) != sale);
        // Two back presses leave the form and the Financial page; page then loads Financial again
        // from the server.
        home.onBackPressed();
        home.onBackPressed();
        Flow.idle(50);
        List<String> rows = page(home, d, "Financial");
        assertTrue(rows.contains("Sale Price\n" + price));
        assertTrue(rows.contains("Hard Cost\n41000"));
        // Worked with price 240357: 240357 - 139000 - 41000 - 1000 = 59357 is the expected profit.
        assertTrue(rows.contains("Estimate Profit\n" + (Integer.parseInt(price) - 139000 - 41000 - 1000)));
    }

    @Test
    public void financialEditNeedsEveryValue() {
        HomeActivity home = Flow.home("admin", "admin123");
        page(home, Props.details(home, "1732 Sage Brush Ct"), "Financial");
        shadowOf(home).clickMenuItem(R.id.action_edit);
        Flow.idle(50);
        View edit = Flow.top(home).getView();
        LinearLayout fields = (LinearLayout) edit.findViewById(R.id.container);
        Flow.until(() -> fields.getChildCount() == 3);
        ((EditText) fields.getChildAt(1).findViewById(R.id.editText)).setText(" ");
        Flow.click(edit, R.id.ripple_login);
        assertEquals("Please fill Hard cost value", Flow.waitAlert());
        assertEquals("19000", Flow.backend().find("properties", "property_id", "8").get("hard_costs").getAsString());
    }
}
