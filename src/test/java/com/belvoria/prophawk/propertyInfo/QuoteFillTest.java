/*
 * Saves, reloads and clears the Roof quote form of a new property. The form holds a number field
 * and a spinner. After each step the test reopens the form through roof and compares both the
 * fields and the quote_values rows stored for the property.
 */
package com.belvoria.prophawk.propertyInfo;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QuoteFillTest {
    /**
     * Opens Roof from the category grid; calling form waits until the page's field views exist.
     */
    static QuoteFill roof(Owned o, Fragment cats) {
        QuoteFill q = (QuoteFill) InspectionTest.pick(o, cats, "Roof");
        InspectionTest.form(q);
        return q;
    }

    /**
     * Field 0 of the Roof form is the squares text field.
     */
    static EditText squares(QuoteFill q) { return (EditText) q.views.get(0).findViewById(R.id.editText); }

    /**
     * Field 1 of the Roof form is the type spinner.
     */
    static Spinner type(QuoteFill q) { return (Spinner) q.views.get(1).findViewById(R.id.spinner); }

    @Test
    public void savedQuoteShowsOnTheNextLoadAndClearEmptiesIt() {
        Owned o = new Owned();
        Fragment cats = o.tap("Inspection");
        QuoteFill q = roof(o, cats);
        assertEquals(View.VISIBLE, type(q).getVisibility());
        // The first field shows only its text box; its spinner is hidden.
        assertEquals(View.GONE, q.views.get(0).findViewById(R.id.spinner).getVisibility());
        squares(q).setText("24");
        type(q).setSelection(1);
        Flow.click(q.getView(), R.id.ripple_save);
        assertEquals("Quote saved", Flow.waitAlert());
        // Saving stores one row per field, so two rows for this form.
        assertEquals(2, o.rows("quote_values").size());

        q = roof(o, cats);
        assertEquals("24", squares(q).getText().toString());
        assertEquals(1, type(q).getSelectedItemPosition());
        // Row 1 holds the spinner's answer, and selecting position 1 stored the value "8".
        JsonObject metal = o.rows("quote_values").get(1);
        assertEquals("8", metal.get("value").getAsString());

        // Cancel asks for confirmation, and only its positive button clears the quote.
        Flow.click(q.getView(), R.id.ripple_cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Quote cleared", Flow.waitAlert());
        q = roof(o, cats);
        assertEquals("", squares(q).getText().toString());
        assertEquals(0, type(q).getSelectedItemPosition());
        // After clearing, the form shows empty defaults and no rows remain for the property.
        assertEquals(0, o.rows("quote_values").size());
    }
}
