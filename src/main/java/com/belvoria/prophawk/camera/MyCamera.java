/*
 * Full-screen camera screen that shows a portrait preview, saves each captured JPEG to a
 * timestamped file under the public Pictures/MyCameraApp folder and, on OK, returns the saved
 * paths as the "imagePath" extra. The static previewing flag is shared by onCreate, onResume and
 * the surface callbacks: the camera is opened only while it is false, and surfaceDestroyed
 * releases the camera and clears it so the next onResume reopens it. Each capture stops the
 * preview, so the JPEG callback restarts it through resetCam. An orientation listener, enabled in
 * onResume and disabled in onPause, turns the two buttons to match how the device is held.
 */
package com.belvoria.prophawk.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvoria.prophawk.R;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyCamera extends Activity implements SurfaceHolder.Callback {
    File file;
    SurfaceView surfaceView;
    Camera camera1;
    private Bitmap finalBitmap = null;
    SurfaceHolder surfaceHolder;
    /**
     * Static, so the value outlives this activity instance; whenever it is false, onCreate and
     * onResume open the camera again.
     */
    public static boolean previewing;
    ImageView btn_capture;
    ImageView btn_ok;
    /**
     * Starts at -1, which matches no orientation constant, so the first sensor reading always
     * counts as a change and sets the button rotation.
     */
    private int mOrientation = -1;
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Set when the starting intent carries a "high" extra; then no picture size is chosen and the
     * camera's own setting stays.
     */
    boolean highResolutionFlag;
    /**
     * Absolute paths of pictures written successfully so far, returned in order of capture.
     */
    private ArrayList<String> imageList;
    private final ExecutorService saver = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera);
        imageList = new ArrayList<>();
        if (getIntent() != null && getIntent().getStringExtra("high") != null)
            highResolutionFlag = true;
        else
            highResolutionFlag = false;



        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceView = (SurfaceView) findViewById(R.id.hi);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        btn_capture = (ImageView) findViewById(R.id.button1);
        btn_ok = (ImageView) findViewById(R.id.ok);
        String time = GetUTCdatetimeAsString();

        // With the yyyy-MM-dd HH:mm:ss format, characters 11 and 12 are the two-digit UTC hour; it
        // is only logged.
        String hour = time.substring(11, 13);

        Log.v("time", hour);

        System.out.println(hour);

        if (!previewing) {
            camera1 = Camera.open();
            if (camera1 != null) {

                try {
                    Camera.Parameters parameters = camera1.getParameters();
                    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

                    List<String> supported = parameters.getSupportedFocusModes();
                    if (supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    if (!highResolutionFlag) {
                        // Pick the smallest supported size that is at least 640 wide.
                        for (int i = sizes.size() - 1; i >= 0; i--) {
                            Camera.Size aSize = sizes.get(i);
                            if (aSize.width >= 640) {
                                parameters.setPictureSize(aSize.width, aSize.height);

                                camera1.setParameters(parameters);
                                break;
                            }
                            Log.i("PictureSize", "Supported Size. Width: " + aSize.width
                                    + "height : " + aSize.height);
                        }
                    }
                    // Turns the preview 90 degrees so it appears upright on a portrait screen.
                    camera1.setDisplayOrientation(90);
                    camera1.setPreviewDisplay(surfaceHolder);
                    camera1.startPreview();

                    previewing = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        btn_capture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (camera1 != null) {
                    // Saving is done in the JPEG callback; the shutter and raw callbacks do
                    // nothing. A tap before the last shot has restarted the preview is ignored.
                    try {
                        camera1.takePicture(myShutterCallback,
                                myPictureCallback_RAW, myPictureCallback_JPG);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list is still returned when no picture was taken, so the caller always
                // gets the extra. It waits for the shots still being written.
                try {
                    // Saves run one after another, so this empty task ends after the last of them.
                    saver.submit(() -> { }).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (imageList == null)
                    imageList = new ArrayList<>();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("imagePath", imageList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Returns null when the folder can't be created. Names have millisecond resolution.
     */
    private static File getOutputMediaFile() {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    /**
     * Taking a picture stops the preview, so this reattaches the surface and starts it again so
     * another shot can be taken.
     */
    void resetCam() {
        camera1.setDisplayOrientation(90);
        try {
            camera1.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera1.startPreview();
        previewing = true;
    }

    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] arg0, Camera arg1) {

        }
    };

    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera arg1) {

            try {
                // Save the JPEG off the UI thread, one shot after another.
                saver.execute(new Runnable() {
                    @Override
                    public void run() {
                        File pictureFile = getOutputMediaFile();
                        if (pictureFile == null) {
                            return;
                        }
                        try {
                            FileOutputStream fos = new FileOutputStream(pictureFile);
                            fos.write(data);
                            fos.close();
                            imageList.add(pictureFile.getAbsolutePath());
                            System.out.println("Images Are " + imageList);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                });
                resetCam();
            } finally {
                resetCam();
            }

        }

    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


        // The preview has to be stopped before the surface is reattached and parameters are
        // applied after a surface change.
        if (previewing) {
            camera1.stopPreview();
            previewing = false;
        }

        if (camera1 != null) {

            try {
                camera1.setPreviewDisplay(surfaceHolder);
                Camera.Parameters parameters = camera1.getParameters();

                List<String> supported = parameters.getSupportedFocusModes();
                if (supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera1.setParameters(parameters);
                camera1.startPreview();
                previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera so it can be opened again, and clears previewing so the next
        // onResume reopens it.
        if (camera1 != null) {
            camera1.stopPreview();
            camera1.release();
        }
        camera1 = null;
        previewing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!previewing) {
            camera1 = Camera.open();
            if (camera1 != null) {
                try {
                    camera1.setDisplayOrientation(90);
                    camera1.setPreviewDisplay(surfaceHolder);
                    camera1.startPreview();
                    previewing = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Created once and reused across resumes.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {

                    int orientationTemp = mOrientation;

                    // Sensor degrees go into four 90-degree buckets centred on 0, 90, 180 and 270:
                    // e.g. 300 → LANDSCAPE_NORMAL, 100 → LANDSCAPE_INVERTED, 180 →
                    // PORTRAIT_INVERTED.
                    if (orientation >= 315 || orientation < 45) {
                        if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    } else if (orientation < 315 && orientation >= 225) {
                        if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    } else if (orientation < 225 && orientation >= 135) {
                        if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        }
                    } else {
                        if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                        }
                    }

                    // Buttons are animated only when the bucket changes, not on every sensor
                    // reading.
                    if (orientationTemp != mOrientation)
                        changeRotation(mOrientation, orientationTemp);

                }
            };
        }
        // The listener is enabled only when the device has a sensor that can report orientation.
        if (mOrientationEventListener.canDetectOrientation() == true) {
            mOrientationEventListener.enable();
        }




    }

    /**
     * Formats the current time with DATEFORMAT in UTC, regardless of the device time zone.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saver.shutdown();
    }

    private void changeRotation(int mOrientation, int orientationTemp) {


        // Each button is animated from its current rotation to the target angle: 270 for inverted
        // landscape, 90 for landscape, 180 for inverted portrait and 0 for upright portrait.
        switch (mOrientation) {
            case ORIENTATION_LANDSCAPE_INVERTED:

                ObjectAnimator.ofFloat(btn_capture, "rotation", btn_capture.getRotation(), 270).start();
                ObjectAnimator.ofFloat(btn_ok, "rotation", btn_capture.getRotation(), 270).start();


                break;
            case ORIENTATION_LANDSCAPE_NORMAL:
                ObjectAnimator.ofFloat(btn_capture, "rotation", btn_capture.getRotation(), 90).start();
                ObjectAnimator.ofFloat(btn_ok, "rotation", btn_capture.getRotation(), 90).start();

                break;
            case ORIENTATION_PORTRAIT_INVERTED:
                ObjectAnimator.ofFloat(btn_capture, "rotation", btn_capture.getRotation(), 180).start();
                ObjectAnimator.ofFloat(btn_ok, "rotation", btn_capture.getRotation(), 180).start();

                break;
            case ORIENTATION_PORTRAIT_NORMAL:

                ObjectAnimator.ofFloat(btn_capture, "rotation", btn_capture.getRotation(), 0).start();
                ObjectAnimator.ofFloat(btn_ok, "rotation", btn_capture.getRotation(), 0).start();

                break;
        }
    }


    /**
     * Decodes the drawable resource, rotates it by angle degrees with a matrix and wraps the new
     * bitmap in a drawable; filtering is on to smooth the rotated pixels.
     */
    private Drawable getRotatedImage(int drawableId, int angle) {
        Resources resources = getResources();
        Bitmap original = BitmapFactory.decodeResource(resources, drawableId);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix,
                true);

        return new BitmapDrawable(rotated);
    }


}
