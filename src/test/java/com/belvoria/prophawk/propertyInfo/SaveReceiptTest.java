/*
 * Tests the receipt page and the camera screen it starts. The Lens shadow replaces Robolectric's
 * Camera, and its static flags change how the camera behaves: none makes open return null, and
 * later makes takePicture need a running preview, stop that preview and deliver the JPEG through
 * the main looper. Each test that sets a flag clears it in a finally block, because static fields
 * outlive a single test. A receipt is saved by filling the amount and location, choosing Take
 * Photo, running MyCamera from the intent that was started, handing its result back to the home
 * activity, and then running the upload service and checking the stored receipts row.
 */
package com.belvoria.prophawk.propertyInfo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.camera.MyCamera;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaveReceiptTest.Lens.class)
public class SaveReceiptTest {
    /** The host's camera: hands the JPEG callback a picture as a device does (Robolectric's own gives no bytes). */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * When set, open returns null, so the camera screen runs as on a device without a camera.
         */
        static boolean none;

        @Implementation
        protected static Camera open() {
            // When none is unset, open uses Robolectric's own camera.
            return none ? null : ShadowCamera.open();
        }

        /** Set: as a device's camera, a shot stops the preview, fails while none runs, and its JPEG arrives later. */
        static boolean later;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Without later, the JPEG callback runs at once, inside takePicture, with the bytes
            // from Owned.jpeg.
            if (!later) {
                jpeg.onPictureTaken(Owned.jpeg(), null);
                return;
            }
            // In later mode a shot needs a running preview; the shot stops that preview, so a
            // second tap before it restarts throws here.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            stopPreview();
            // The JPEG is posted to the main looper, so it arrives only when that looper runs
            // after takePicture has returned.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(Owned.jpeg(), null));
        }
    }

    @Test
    public void receiptWithACameraPhotoIsStoredWithAmountAndLocation() throws Exception {
        Owned o = new Owned();
        View v = o.tap("Receipt App").getView();
        Flow.click(v, R.id.ripple_login);
        // Saving before the fields are filled shows the alert and does not start a photo.
        assertEquals("Please fill all fields first", Flow.waitAlert());
        EditText amount = (EditText) v.findViewById(R.id.amount);
        amount.setText("42.5");
        // Text with three decimals is rejected as a whole, so the field keeps the earlier "42.5".
        amount.setText("42.555");
        assertEquals("42.5", amount.getText().toString());
        Flow.type(v, R.id.location, "Lumber Yard, Austin");
        Flow.click(v, R.id.ripple_login);
        // Item 0 of the Photo dialog is Take Photo, which starts the camera for a result.
        Owned.photo(0);

        // MyCamera is built from the same intent the home activity started, and the result is
        // later returned against that intent.
        ShadowActivity.IntentForResult shot = shadowOf(o.home).getNextStartedActivityForResult();
        MyCamera camera = Robolectric.buildActivity(MyCamera.class, shot.intent).setup().get();
        Flow.click(camera.findViewById(R.id.button1));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // Waits until the first shot is written out as a single non-empty file.
        Flow.until(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        Flow.idle(5);
        // a second shot within the same second is kept as its own picture, and OK tapped at once still returns it
        Flow.click(camera.findViewById(R.id.button1));
        Flow.click(camera.findViewById(R.id.ok));
        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("imagePath");
        File[] shots = dir.listFiles();
        // The two sides are compared as sets because File.listFiles returns files in no guaranteed
        // order; the size check below rules out duplicate paths.
        assertEquals(new HashSet<>(Arrays.asList(shots[0].getPath(), shots[1].getPath())), new HashSet<>(paths));
        assertEquals(2, paths.size());
        // Delivers the camera's result intent to the home activity, as if the camera screen had
        // finished.
        shadowOf(o.home).receiveResult(shot.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        // Runs the upload service; its toast counts the photos sent with the receipt.
        assertEquals("Receipt saved with 2 photos", Owned.upload());
        JsonObject r = o.rows("receipts").get(0);
        assertEquals("42.5", r.get("amount").getAsString());
        assertEquals("Lumber Yard, Austin", r.get("location").getAsString());
        // Fetches the stored image from the URL made of the prophawk.image_url property plus the
        // saved path, and compares the downloaded bytes with Owned.jpeg.
        assertArrayEquals(Owned.jpeg(), Owned.fetch(System.getProperty("prophawk.image_url") + r.getAsJsonArray("images").get(0).getAsString()));
    }

    @Test
    public void aDeviceWithoutACameraOpensAndLeavesTheCameraScreen() {
        // With no camera, the screen must get through setup, surface teardown and the full
        // lifecycle without throwing.
        Lens.none = true;
        try {
            ActivityController<MyCamera> c = Robolectric.buildActivity(MyCamera.class).setup();
            SurfaceView s = c.get().findViewById(R.id.hi);
            // Calls surfaceDestroyed on each registered callback, as when the surface goes away,
            // before the activity is paused.
            for (SurfaceHolder.Callback cb : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(s.getHolder());
            c.pause().stop().destroy();
        } finally {
            Lens.none = false;
        }
    }

    @Test
    public void aReceiptPageRecreatedByTheSystemStillSavesForItsProperty() throws Exception {
        Owned o = new Owned();
        o.tap("Receipt App");
        // The amount and location are typed into the recreated page, so the save must still know
        // its property.
        View v = StatusInfoTest.recreate(o.home).getView();
        Flow.type(v, R.id.amount, "18");
        Flow.type(v, R.id.location, "Hardware store");
        Flow.click(v, R.id.ripple_login);
        Owned.photo(0);
        // A JPEG written straight to disk stands in for the camera, and its path goes back under
        // the "imagePath" key that MyCamera's result uses.
        File shot = Owned.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Receipts"), "r.jpg");
        shadowOf(o.home).receiveResult(shadowOf(o.home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imagePath", new ArrayList<>(Arrays.asList(shot.getPath()))));
        // The toast uses the singular "photo" when the count is 1.
        assertEquals("Receipt saved with 1 photo", Owned.upload());
        assertEquals("18", o.rows("receipts").get(0).get("amount").getAsString());
    }

    @Test
    public void tapsBeforeAShotArrivesNeitherCrashNorLoseIt() {
        // In later mode, a second tap before the JPEG arrives finds the preview stopped.
        Lens.later = true;
        MyCamera.previewing = false; // as in a fresh process; set back below, as leaving the screen does
        try {
            MyCamera camera = Robolectric.buildActivity(MyCamera.class).setup().get();
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
            // Counts the files already in the directory, so the checks below are relative to what
            // it held before.
            int before = dir.listFiles() == null ? 0 : dir.listFiles().length;
            Flow.click(camera.findViewById(R.id.button1));
            // The second tap comes before the first JPEG is delivered; the test expects no crash
            // and exactly one new file.
            Flow.click(camera.findViewById(R.id.button1));
            Flow.until(() -> dir.listFiles() != null && dir.listFiles().length == before + 1);
            // OK right after the next capture tap returns the saved shot; the late one is still saved
            Flow.click(camera.findViewById(R.id.button1));
            Flow.click(camera.findViewById(R.id.ok));
            // Only the shot already saved is returned.
            assertEquals(1, shadowOf(camera).getResultIntent().getStringArrayListExtra("imagePath").size());
            // The shot that was still pending when OK was tapped is written to disk afterwards.
            Flow.until(() -> dir.listFiles().length == before + 2);
        } finally {
            Lens.later = false;
            MyCamera.previewing = false;
        }
    }
}
