/*
 * Runs a full-screen camera screen that lets the user take several photos and hands their file
 * paths back to the caller. Each press of the capture button asks the CameraView for a picture.
 * The listener passes the JPEG bytes to onPicture, which queues a write on a single background
 * thread, records the path in imageList and shows the file in the preview. The OK button waits for
 * that queue to drain, then returns the list as the "imagePath" extra and finishes. The camera is
 * started, stopped and destroyed with the activity's resume, pause and destroy callbacks.
 */
package com.belvoria.prophawk.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.belvoria.prophawk.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewCamera extends AppCompatActivity {


    ImageView btn_capture;
    Button btn_ok;
    private ImageView imageView;
    /**
     * Absolute paths of the written shots, in capture order. The saver thread fills it, and it is
     * returned to the caller when OK is pressed; a path is added only after its bytes were fully
     * written.
     */
    private ArrayList<String> imageList = new ArrayList<>();
    /**
     * A single worker thread, so writes run in submission order and the OK button can wait for all
     * of them by queueing an empty task.
     */
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    /**
     * True from a capture request until its picture arrives in onPicture; capturePhoto ignores
     * presses while it is set.
     */
    private boolean mCapturingPicture;

    private CameraView camera;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Must come before setContentView, as window features cannot be requested once content is
         // set.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_camera);

        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);

        // This later call replaces the verbose level, so only errors are logged.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_ERROR);
        btn_capture =  (ImageView) findViewById(R.id.button1);
        imageView = (ImageView) findViewById(R.id.imageView);
        btn_ok = (Button)findViewById(R.id.ok);

        camera = findViewById(R.id.camera);
        camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom!
        camera.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER); // Tap to focus!


        camera.addCameraListener(new CameraListener() {




            @Override
            public void onCameraOpened(CameraOptions options) {

            }

            @Override
            public void onPictureTaken(byte[] jpeg) {

                onPicture(jpeg);

            }

            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);
            }
        });

        btn_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(camera != null) {
                    capturePhoto();
                }
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for the shots still being written
                try {
                    // Saves run one after another, so this empty task ends after the last of them.
                    saver.submit(() -> { }).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(imageList == null){
                    imageList = new ArrayList<String>();
                }
                Intent intent = new Intent();
                // Key under which the caller reads the list of paths.
                intent.putStringArrayListExtra("imagePath",imageList);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }



    /**
     * Clears the capture guard first, so the next press can shoot while this picture is still
     * being written.
     */
    private void onPicture(byte[] data) {
        mCapturingPicture = false;



        // Write the JPEG off the UI thread, one shot after another, then show it in the preview
        saver.execute(new Runnable() {
            @Override
            public void run() {
                // A null file means the folder could not be created; the shot is then dropped and
                // its path never reaches imageList.
                File pictureFile = getOutputMediaFile();

                if (pictureFile == null) {

                    return;
                }

                try {



                    FileOutputStream fos = new FileOutputStream(pictureFile);

                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                    // Added only after close succeeds, so a failed write leaves no path behind.
                    imageList.add(pictureFile.getAbsolutePath());
                    // Picasso's into must target the view from the main thread, hence the post
                    // back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.get().load(pictureFile).fit().centerCrop().into(imageView);
                        }
                    });
                    
                    System.out.println("Images Are "+imageList);
                } catch (Exception e) {
                    
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Starts at most one capture at a time; a second press before onPicture runs does nothing.
     */
    private void capturePhoto() {

        if (mCapturingPicture) return;

        mCapturingPicture = true;
        camera.capturePicture();
        }

    @Override
    protected void onResume() {
        super.onResume();
        camera.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.destroy();
        // Writes already queued still run after shutdown, but the executor accepts no new tasks.
        saver.shutdown();
    }

    /**
     * Reads the image bounds first without decoding pixels, then decodes using a sample size taken
     * from the smaller of the width and height ratios, and re-encodes the result as JPEG at
     * quality 80. For a 4000x3000 file and a 1000x1000 target, ratiox is 4 and ratioy is 3, so the
     * sample size is 3. Both required sizes must be non-zero because they are divisors; a file
     * smaller than the target gives ratio 0, which the decoder treats as no downsampling.
     */
    public static byte[] decodeFile(int requiredWidth, int requiredHeight, String path) {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o2);

        int w1 = o2.outWidth;
        int h1 = o2.outHeight;

        int ratiox = (w1 / requiredWidth);
        int ratioy = (h1 / requiredHeight);
        int ratio = Math.min(ratiox, ratioy);

        o2.inJustDecodeBounds = false;
        o2.inSampleSize = ratio;
        o2.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeFile(path, o2);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        bmp.recycle();
        return baos.toByteArray();
    }


    /**
     * Builds a path in the MyCameraApp folder under the external storage root, creating the folder
     * if needed and returning null when that fails. The name comes from the current time in
     * milliseconds, as in IMG_<millis>.jpg; the file itself is not created here.
     */
    public static File getOutputMediaFile() {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/MyCameraApp");
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String fname = String.valueOf(System.currentTimeMillis());
        // create a media file name
        File mediaFile = new File(myDir.getPath() + File.separator + "IMG_" + fname + ".jpg");

        return mediaFile;
    }
}
