/*
 * Tests the Utilities page of a fixed property. Its list has three sections: an electric row, a
 * water row, and a section whose first child is the lock box row, which holds a serial-number
 * spinner, a save button and a remove button. The first test assigns a box and then removes it,
 * rebuilding the lock box row from the adapter each time because the adapter's data changes after
 * each save. The second test makes the lockboxassignedtouser handler answer with a 500 error and
 * checks that a recreated page still lists the utility rows.
 */
package com.belvoria.prophawk.propertyInfo;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PropertyUtilityTest {
    /** The "Lock Box No" row of the page as the adapter renders it now. */
    static View lockBoxRow(ListView l) {
        // Position 2 is the third section, and child 0 of its container is the lock box row. A new
        // view is built on every call, so it reflects the adapter's current data and not a stale
        // row.
        View section = l.getAdapter().getView(2, null, l);
        return ((android.view.ViewGroup) section.findViewById(R.id.container)).getChildAt(0);
    }

    @Test
    public void assigningAndRemovingALockBoxChangesThePage() {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyUtility u = (PropertyUtility) Props.action(home, Props.details(home, "2901 Bluebonnet Ave"), "Utilities");
        ListView l = (ListView) u.getView().findViewById(R.id.listview);
        // All checks need the three sections, so the test waits for the count to reach 3.
        Flow.until(() -> l.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("ELECTRIC\nProvider\nAustin Energy\nAccount No\nAE-40005", "WATER\nProvider\nAustin Water\nAccount No\nAW-70005"),
                Props.rows(l).subList(0, 2));
        View row = lockBoxRow(l);
        assertEquals("Not Available", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ripple_remove).getVisibility());

        // Saving with no serial chosen stops at the "Please fill all fields!" alert.
        Flow.click(row, R.id.save_lock_box_btn);
        assertEquals("Please fill all fields!", Flow.waitAlert());

        Spinner serials = (Spinner) row.findViewById(R.id.spinner_serial_num);
        // Keeps the text of the serial at position 1, so it can be matched against the toast and
        // the row's description.
        String serial = (String) serials.getAdapter().getItem(1);
        serials.setSelection(1);
        Flow.click(row, R.id.save_lock_box_btn);
        // Waits for both the toast naming the serial and a freshly built row whose description
        // shows that serial.
        Flow.until(() -> ("Lock box " + serial + " assigned").equals(ShadowToast.getTextOfLatestToast())
                && ((TextView) lockBoxRow(l).findViewById(R.id.desc)).getText().toString().equals(serial));
        View assigned = lockBoxRow(l);
        assertEquals(View.VISIBLE, assigned.findViewById(R.id.ripple_remove).getVisibility());
        Spinner left = (Spinner) assigned.findViewById(R.id.spinner_serial_num);
        // Once a serial is assigned, the rebuilt row's spinner no longer offers it.
        for (int i = 0; i < left.getAdapter().getCount(); i++) assertTrue(!serial.equals(left.getAdapter().getItem(i)));

        // Removing resets the description to "Not Available" and shows a "removed" toast for the
        // same serial.
        Flow.click(assigned, R.id.ripple_remove);
        Flow.until(() -> ((TextView) lockBoxRow(l).findViewById(R.id.desc)).getText().toString().equals("Not Available"));
        assertEquals("Lock box " + serial + " removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedPageShowsEvenWhenTheLockBoxListFails() throws Exception {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyDetails d = Props.details(home, "2901 Bluebonnet Ave");
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        // The handler throws an HttpError with status 500 and a failure body in place of a normal
        // reply.
        h.put("lockboxassignedtouser", r -> { throw new Backend.HttpError(500, Backend.fail("Server busy")); });
        try {
            Props.action(home, d, "Utilities");
            // The list is read from the recreated fragment, not from the page the tap opened.
            ListView l = (ListView) StatusInfoTest.recreate(home).getView().findViewById(R.id.listview);
            Flow.until(() -> l.getAdapter().getCount() == 3);
            assertEquals("WATER\nProvider\nAustin Water\nAccount No\nAW-70005", Props.rows(l).get(1));
        } finally {
            // Puts the original handlers back even if the test fails.
            h.putAll(kept);
        }
    }
}
