/*
 * Exercises the walk-through checklist for a property the user owns, from its contact form through
 * the yes/no question page to the PDF report it produces. The helpers answer the latest dialog,
 * open the form and wait for its fields, and read those three fields. Both pages are also rebuilt
 * through StatusInfoTest.recreate to check that they keep their property and questions.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {
    static void answer(String text) {
        // A null text presses the negative button, leaving the question without a reason; any
        // other text is typed and confirmed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(R.id.edittext)).setText(text);
        d.getButton(text == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(20);
    }

    static Walkthrough open(Owned o) {
        Walkthrough w = (Walkthrough) o.tap("Walk Through");
        // editTexts is only set once the form is built, so the wait keeps fields from reading a
        // null list.
        Flow.until(() -> w.editTexts != null);
        return w;
    }

    static String[] fields(Walkthrough w) {
        String[] out = new String[3];
        for (int i = 0; i < 3; i++) out[i] = w.editTexts.get(i).getText().toString();
        return out;
    }

    @Test
    public void answersAreStoredTheReportOpensAndTheDetailsPageShowsAgain() throws Exception {
        Owned o = new Owned();
        Walkthrough w = open(o);
        // Name and email arrive filled in while the phone is empty, so the first submit is
        // refused.
        assertEquals(Arrays.asList("Carl Contractor", "contractor@example.com", ""), Arrays.asList(fields(w)));
        Flow.click(w.getView(), R.id.ripple_login);
        assertEquals("Please fill all fields info first", Flow.waitAlert());
        w.editTexts.get(2).setText("512-555-0142");
        Flow.click(w.getView(), R.id.ripple_login);
        Flow.until(() -> Flow.top(o.home) instanceof WalkthroughtQuestion);

        WalkthroughtQuestion q = (WalkthroughtQuestion) Flow.top(o.home);
        assertEquals(7, q.views.size());
        // Switching the second question prompts for a reason; cancelling leaves it without one,
        // and submit then names that question.
        Flow.click(q.views.get(1).findViewById(R.id.switchbutton));
        answer(null);
        Flow.click(q.getView(), R.id.ripple_login);
        assertEquals("Please provide the reason of no for question \"Is the lock box in place?\"", Flow.waitAlert());
        // Two more switches bring the reason prompt back so it can be answered.
        Flow.click(q.views.get(1).findViewById(R.id.switchbutton));
        Flow.click(q.views.get(1).findViewById(R.id.switchbutton));
        answer("Missing from the front door");
        Flow.click(q.views.get(4).findViewById(R.id.reasonofNo));
        answer("Overgrown");
        Flow.click(q.views.get(6).findViewById(R.id.reasonofNo));
        answer("Needs a locksmith");
        Flow.click(q.getView(), R.id.ripple_login);
        // Submitting returns to the details page and starts a viewing intent for the generated
        // report.
        Flow.until(() -> Flow.top(o.home) instanceof PropertyDetails);

        Intent report = shadowOf(o.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        // ISO-8859-1 maps every byte to one character, so the raw PDF bytes can be searched as
        // text.
        String pdf = new String(Owned.fetch(report.getDataString()), StandardCharsets.ISO_8859_1);
        for (String line : new String[]{"Is the lock box in place?: No - Missing from the front door", "Are the utilities on?: Yes",
                "Describe the yard condition: Overgrown", "Comments: Needs a locksmith", "phone: 512-555-0142"})
            assertTrue(line, pdf.contains(line));
        // Opening the form again shows the phone number that was just submitted.
        assertEquals(Arrays.asList("Carl Contractor", "contractor@example.com", "512-555-0142"), Arrays.asList(fields(open(o))));
    }

    @Test
    public void checklistPagesComeBackWithTheirPropertyAndQuestions() {
        Owned o = new Owned();
        open(o);
        Walkthrough w = (Walkthrough) StatusInfoTest.recreate(o.home);
        Flow.until(() -> w.editTexts != null);
        // The rebuilt form must still know its property and load the same prefilled contact
        // fields.
        assertEquals("Carl Contractor", fields(w)[0]);
        w.editTexts.get(2).setText("512-555-0199");
        Flow.click(w.getView(), R.id.ripple_login);
        Flow.until(() -> Flow.top(o.home) instanceof WalkthroughtQuestion);
        WalkthroughtQuestion q = (WalkthroughtQuestion) StatusInfoTest.recreate(o.home);
        assertEquals(7, q.views.size());
        // to another page and back: the page's view is set up again
        o.home.addFragment(new Fragment(), false);
        Flow.idle(50);
        o.home.onBackPressed();
        Flow.idle(50);
        // Still seven, so setting the view up again does not add the questions to views a second
        // time.
        assertEquals(7, q.views.size());
    }
}
