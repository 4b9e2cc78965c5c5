/*
 * Checks which actions the property details page offers each user by tapping every grid button and
 * naming the page it opens. The contractor's grid yields six pages and the admin's yields twelve.
 * Several buttons open StatusInfo pages, so the helper appends each page's url to tell them apart.
 * The contractor test also checks the header texts and the placeholder image before tapping.
 */
package com.belvoria.prophawk.propertyInfo;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PropertyDetailsTest {
    /** Taps every action of the grid and names the page each one opened. */
    static List<String> opened(HomeActivity home, PropertyDetails d) {
        // Taps the buttons in adapter order and presses back after each one, so the details grid
        // is on top again for the next tap. The idle waits give each page time to appear and then
        // to be popped.
        List<String> out = new ArrayList<>();
        GridView grid = (GridView) d.getView().findViewById(R.id.listview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Flow.click(grid.getAdapter().getView(i, null, grid), R.id.ripple_login);
            Flow.idle(300);
            Fragment top = Flow.top(home);
            String name = top.getClass().getSimpleName();
            // A StatusInfo page is named with its url, for example
            // "StatusInfo:getPropertyOccupancyInfo"; other pages use only their class name.
            if (top instanceof StatusInfo) name += ":" + ((StatusInfo) top).url;
            out.add(name);
            home.onBackPressed();
            Flow.idle(100);
        }
        return out;
    }

    @Test
    public void contractorGetsTheSiteActions() {
        HomeActivity home = Flow.home("contractor", "build123");
        PropertyDetails d = Props.details(home, "820 Juniper Ridge Dr");
        // The header shows the address in upper case, even though the property was found by its
        // mixed-case address.
        assertEquals("820 JUNIPER RIDGE DR", ((TextView) d.getView().findViewById(R.id.text_name)).getText().toString());
        assertEquals("Under Renovation", ((TextView) d.getView().findViewById(R.id.text_status)).getText().toString());
        assertTrue(((TextView) d.getView().findViewById(R.id.text_desc)).getText().toString().startsWith("Property Status : Under Renovation\nEstimate Profit : "));
        ImageView image = d.getView().findViewById(R.id.image);
        Flow.until(() -> image.getDrawable() != null);
        // The image is awaited before it is checked; a drawable with intrinsic width 160 is taken
        // as the placeholder picture.
        assertEquals("the placeholder picture", 160, image.getDrawable().getIntrinsicWidth());
        assertEquals(Arrays.asList("Walkthrough", "PictureApp", "SaveReceipt", "Inspection", "PropertyUtility",
                "StatusInfo:getPropertyOccupancyInfo"), opened(home, d));
    }

    @Test
    public void otherUsersGetEveryInformationPage() {
        HomeActivity home = Flow.home("admin", "admin123");
        PropertyDetails d = Props.details(home, "5120 Cedar Bend Rd");
        assertEquals("Listed", ((TextView) d.getView().findViewById(R.id.text_status)).getText().toString());
        assertEquals(Arrays.asList("Walkthrough", "PictureApp", "SaveReceipt", "Inspection", "StatusInfo:getPropertyStatusInfo",
                "PropertyUtility", "StatusInfo:getPropertyFinancialInfo", "StatusInfo:getPropertyConstructionInfo",
                "StatusInfo:getPropertyFilesInfo", "StatusInfo:getPropertyEscrowInfo", "StatusInfo:getPropertyOccupancyInfo",
                "DriveReport"), opened(home, d));
    }
}
