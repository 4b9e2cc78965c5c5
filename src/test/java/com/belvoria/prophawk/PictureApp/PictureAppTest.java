/*
 * Exercises the PictureApp photo page, reached from an Owned property screen. The open helper taps
 * "Take Photos", waits until the page is visible and sets a GPS last-known location of 30.25,
 * -97.75. The category helper picks a spinner row by name, and upload types a description, presses
 * save and returns the newest "pictures" row. Tests cover a camera shot through NewCamera, a
 * gallery pick, recreation by the system, a failed category load followed by an offline save, and
 * OK pressed early on the camera.
 */
package com.belvoria.prophawk.PictureApp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.UploadFiles;
import com.belvoria.prophawk.camera.NewCamera;
import com.belvoria.prophawk.check.spinnerAdapter.SpinnerAdapter;
import com.belvoria.prophawk.propertyInfo.Owned;
import com.belvoria.prophawk.propertyInfo.StatusInfoTest;
import com.google.gson.JsonObject;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureAppTest {
    /** Picking from a spinner as on a device: the selection lands on a laid-out row (Robolectric otherwise reports no row). */
    @Before
    public void realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }

    /**
     * Cleared after each test so later tests run with Robolectric's default spinner behaviour.
     */
    @After
    public void plainSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection"); }

    /**
     * Advances the main looper clock by 50 ms so that posted layout and selection callbacks run.
     */
    static void frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    static PictureApp open(Owned o) {
        PictureApp p = (PictureApp) o.tap("Take Photos");
        Flow.until(() -> p.getView().getVisibility() == View.VISIBLE);
        // The location is set once the page is visible and before any upload. The Latitude of
        // 30.25 in the uploaded row comes from here.
        locate(o);
        return p;
    }

    static void locate(Owned o) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(-97.75);
        shadowOf((LocationManager) o.home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static void category(PictureApp p, String name) {
        Spinner s = (Spinner) p.getView().findViewById(R.id.category);
        // Matches on the adapter's item name rather than its position. With duplicate names the
        // last match wins, because the loop keeps selecting.
        for (int i = 0; i < s.getCount(); i++) if (((SpinnerAdapter) s.getAdapter()).getSelectedItemName(i).equals(name)) s.setSelection(i);
        frame();
    }

    static JsonObject upload(Owned o, PictureApp p, String desc, String message) {
        Flow.type(p.getView(), R.id.desc, desc);
        Flow.click(p.getView(), R.id.ripple_login);
        // The message from Owned.upload must match the expected text, and the newest row is the
        // last one in the property's pictures list.
        assertEquals(message, Owned.upload());
        List<JsonObject> rows = o.rows("pictures");
        return rows.get(rows.size() - 1);
    }

    @Test
    public void cameraPhotoIsUploadedWithDescriptionCategoryAndPlace() {
        Owned o = new Owned();
        PictureApp p = open(o);
        // The backend supplies seven picture categories.
        assertEquals(7, ((Spinner) p.getView().findViewById(R.id.category)).getCount());
        Flow.click(p.getView(), R.id.image);
        // Choice 0 leads to the NewCamera activity being started, while choice 1 in the next test
        // leads to a file pick.
        Owned.photo(0);
        ShadowActivity.IntentForResult shot = shadowOf(o.home).getNextStartedActivityForResult();
        NewCamera camera = Robolectric.buildActivity(NewCamera.class, shot.intent).setup().get();
        Flow.click(camera.findViewById(R.id.button1));
        File dir = new File(Environment.getExternalStorageDirectory(), "MyCameraApp");
        // Waits for exactly one non-empty file in MyCameraApp, so this test needs that folder
        // empty when it starts.
        Flow.until(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        Flow.idle(50);
        Flow.click(camera.findViewById(R.id.ok));
        // The result lists the saved file under "imagePath". Handing it back to the home activity
        // sets the page's selected count.
        assertEquals(dir.listFiles()[0].getPath(), shadowOf(camera).getResultIntent().getStringArrayListExtra("imagePath").get(0));
        shadowOf(o.home).receiveResult(shot.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertEquals("1 Images selected", ((TextView) p.getView().findViewById(R.id.total)).getText().toString());
        category(p, "Kitchen");
        JsonObject pic = upload(o, p, "Kitchen before work", "1 picture uploaded");
        assertEquals("Kitchen", pic.get("category").getAsString());
        assertEquals("Kitchen before work", pic.get("description").getAsString());
        assertEquals("30.25", pic.get("Latitude").getAsString());
        assertTrue(pic.get("path").getAsString().startsWith("uploads/"));

        // Reopening must restore the last description and category. Position 2 is where "Kitchen"
        // sits in the category list.
        PictureApp again = open(o);
        frame();
        assertEquals("Kitchen before work", ((TextView) again.getView().findViewById(R.id.desc)).getText().toString());
        assertEquals(2, ((Spinner) again.getView().findViewById(R.id.category)).getSelectedItemPosition());

        // the details page now shows the uploaded photo (the camera frame is 320 px wide) instead of the placeholder
        ImageView image = o.reopen().getView().findViewById(R.id.image);
        Flow.until(() -> image.getDrawable() != null);
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void pickedPhotosAreUploadedUnderTheirOwnCategory() throws Exception {
        Owned o = new Owned();
        // Only the DCIM file is picked. The Pictures file exists so that the pick has more than
        // one candidate.
        File mine = Owned.write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "porch.jpg");
        Owned.write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "other.jpg");
        PictureApp p = open(o);
        Flow.click(p.getView(), R.id.image);
        Owned.photo(1);
        Flow.pick(o.home, mine);
        Flow.idle(50);
        assertEquals("1 Images selected", ((TextView) p.getView().findViewById(R.id.total)).getText().toString());
        category(p, "Other");
        // Choosing "Other" makes the free-text field's value the category saved with the upload.
        Flow.type(p.getView(), R.id.other_category_text, "Porch");
        assertEquals("Porch", upload(o, p, "Porch steps", "1 picture uploaded").get("category").getAsString());
    }

    @Test
    public void aPageRecreatedByTheSystemLoadsItsCategoriesAgain() {
        Owned o = new Owned();
        open(o);
        // After the system recreates the activity, the new top fragment must again show all seven
        // categories.
        PictureApp p = (PictureApp) StatusInfoTest.recreate(o.home);
        Flow.until(() -> p.getView().getVisibility() == View.VISIBLE);
        assertEquals(7, ((Spinner) p.getView().findViewById(R.id.category)).getCount());
    }

    @Test
    public void categoriesThatDoNotLoadAreReportedAndThePageStillSaves() throws Exception {
        Owned o = new Owned();
        // The variable h is the live handler map and kept is a copy of it, so the failing
        // getPictureCategory handler is undone in finally even when the assertion fails.
        java.util.Map<String, Backend.Handler> h = Flow.handlers(), kept = new HashMap<>(h);
        h.put("getPictureCategory", r -> Backend.fail("No picture categories"));
        try {
            o.tap("Take Photos");
            assertEquals("No picture categories", Flow.waitAlert());
        } finally {
            h.putAll(kept);
        }
        o.home.onBackPressed();
        // The page is opened while the backend is offline. Pressing save must then start the
        // UploadFiles service.
        Flow.offline(() -> o.tap("Take Photos"));
        PictureApp p = (PictureApp) Flow.top(o.home);
        locate(o);
        Flow.type(p.getView(), R.id.desc, "Roof");
        Flow.click(p.getView(), R.id.ripple_login);
        assertEquals(UploadFiles.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void okTappedBeforeTheShotArrivesClosesTheCameraAndTheShotIsStillSaved() {
        NewCamera camera = Robolectric.buildActivity(NewCamera.class).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "MyCameraApp");
        // Counts the files already present, so this test holds whether or not earlier tests left
        // shots in the folder.
        int before = dir.listFiles() == null ? 0 : dir.listFiles().length;
        Flow.click(camera.findViewById(R.id.button1));
        // OK is pressed straight after the shutter. The camera must still finish with RESULT_OK,
        // and one more file must appear.
        Flow.click(camera.findViewById(R.id.ok));
        Flow.until(() -> dir.listFiles() != null && dir.listFiles().length == before + 1);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }
}
