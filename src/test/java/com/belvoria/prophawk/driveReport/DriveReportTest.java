/*
 * Robolectric tests of the drive report screens, run against the backend that Flow.backend()
 * exposes. picture() inserts rows straight into its pictures table. This lets the first test check
 * that only rows for the opened property are listed, in insertion order, and that tapping one
 * opens a dialog holding an ImageView. The second test checks the alert after button2 on an
 * FlsDriveReport, and that leaving a second report at once still ends on Search.
 */
package com.belvoria.prophawk.driveReport;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.propertyInfo.Owned;
import com.google.gson.JsonObject;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriveReportTest {
    /**
     * Adds one picture row: the pictures table's next id (stored as a string), the given property,
     * user 2, and the path "uploads/" plus name.
     */
    static void picture(String propertyId, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(Flow.backend().nextId("pictures")));
        p.addProperty("property_id", propertyId);
        p.addProperty("user_id", "2");
        p.addProperty("path", "uploads/" + name);
        Flow.backend().table("pictures").add(p);
    }

    @Test
    public void thePropertysUploadedPicturesAreListedAndOpen() {
        Owned o = new Owned();
        picture(o.id, "front-" + o.id + ".jpg");
        picture(o.id, "garage-" + o.id + ".jpg");
        // This picture belongs to property 1 but its name still contains o.id. The expected count
        // of 2 therefore shows that listing goes by property_id, not by file name.
        picture("1", "elsewhere-" + o.id + ".jpg");
        DriveReport r = (DriveReport) o.tap("Pictures");
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) r.getView().findViewById(R.id.gridView);
        // Waits until the report has stored its image list, since the count text and the paths are
        // read from it.
        Flow.until(() -> r.imagelist != null);
        assertEquals("2 pictures", r.textView.getText().toString());
        // Indexes the original adapter rather than the header/footer wrapper, so positions 0 and 1
        // are the pictures themselves.
        ListAdapter a = grid.getOriginalAdapter();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) paths.add(r.imagelist.get(i).get("path"));
        assertEquals(Arrays.asList("uploads/front-" + o.id + ".jpg", "uploads/garage-" + o.id + ".jpg"), paths);
        // Clicking the image inside the second cell must leave the latest dialog showing, with an
        // ImageView as the first child of its content view.
        Flow.click(a.getView(1, null, grid), R.id.image);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void theReportAnswersAfterATapOnTheOrderedPicturesOrAfterTheUserLeft() {
        com.belvoria.prophawk.HomeActivity home = Flow.home("contractor", "build123");
        home.addFragment(FlsDriveReport.newInstance("133", "Bid"), false);
        home.getSupportFragmentManager().executePendingTransactions();
        FlsDriveReport r = (FlsDriveReport) Flow.top(home);
        Flow.click(r.getView(), R.id.button2);
        Flow.settle();
        assertTrue(Flow.waitAlert().startsWith("Our experts will go visit the properties"));
        assertEquals(0, r.gridView.getOriginalAdapter().getCount());

        // Second case: a report for 134 is added and backed out of straight away, and after
        // settling, Search must be on top.
        home.onBackPressed();
        home.addFragment(FlsDriveReport.newInstance("134", "Bid"), false);
        home.getSupportFragmentManager().executePendingTransactions();
        home.onBackPressed();
        Flow.settle();
        assertTrue(Flow.top(home) instanceof com.belvoria.prophawk.propertyInfo.Search);
    }
}
