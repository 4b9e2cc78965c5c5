/*
 * Tests the contractor's Check Transfer form. `open` waits for the form's view to become visible,
 * and `text` reads an EditText. One test fills every field, checks the amount format, attaches a
 * picked image, submits, and checks that the stored check and uploaded image match the input. The
 * other test shows that a partly filled form is refused and nothing is stored.
 */
package com.belvoria.prophawk.check;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckTransferTest {
    static View open(HomeActivity home) {
        View v = Flow.menu(home, "Check Transfer").getView();
        Flow.until(() -> v.getVisibility() == View.VISIBLE);
        return v;
    }

    static String text(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }

    @Test
    public void completeCheckIsStoredWithItsImage() throws Exception {
        HomeActivity home = Flow.home("contractor", "build123");
        View v = open(home);
        ((Spinner) v.findViewById(R.id.company)).setSelection(1);
        ((Spinner) v.findViewById(R.id.checksFrom)).setSelection(2);
        Flow.click(v, R.id.date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is March, so the date field shows "2024-03-05".
        d.updateDate(2024, 2, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> text(v, R.id.date).equals("2024-03-05"));
        // Gives a value such as "4821.25" from the clock, so the stored check can be found by its
        // amount.
        String amount = (System.nanoTime() % 100000) + ".25";
        Flow.type(v, R.id.amount, amount);
        // Adding a third decimal digit must be refused, leaving the earlier two-decimal amount in
        // the field.
        Flow.type(v, R.id.amount, amount + "5");
        assertEquals(amount, text(v, R.id.amount));

        File img = Flow.pick(home, v, "check-");

        Flow.click(v, R.id.ripple_login);
        assertEquals("Check transferred successfully", Flow.waitAlert());
        // A successful send clears the amount field.
        assertEquals("", text(v, R.id.amount));
        JsonObject c = Flow.backend().find("checks", "Check_Amount", amount);
        // Company position 1 is stored as ID 2, and "checks from" position 2 is stored as
        // From_Bidder_ID 2.
        assertEquals("2", c.get("Company_ID").getAsString());
        assertEquals("3", c.get("Bidder_ID").getAsString());
        assertEquals("2", c.get("From_Bidder_ID").getAsString());
        assertEquals("2024-03-05", c.get("Check_Date").getAsString());
        try (InputStream in = new URL(API.IMAGE_URL + c.get("image").getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(img.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void incompleteFormIsNotSent() {
        View v = open(Flow.home("contractor", "build123"));
        // Only the amount is filled, so the send must be refused before anything reaches the
        // backend.
        Flow.type(v, R.id.amount, "15");
        Flow.click(v, R.id.ripple_login);
        assertEquals("Please fill all fields first", Flow.waitAlert());
        assertTrue(Flow.backend().find("checks", "Check_Amount", "15") == null);
    }
}
