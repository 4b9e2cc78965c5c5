/*
 * An IntentService that uploads a batch of images together with request parameters, running its
 * work on the IntentService worker thread. onHandleIntent copies the params, url, user id and
 * image paths from the intent extras into fields, then calls uploadFiles. uploadFiles decodes each
 * image into the params and shows a progress notification. It then posts everything synchronously
 * with SyncHttpClient. The response callbacks update that same notification and show toasts
 * through the main looper. An extra that is absent leaves the value from an earlier intent in its
 * field, so a later intent can reuse earlier settings.
 */
package com.belvoria.prophawk.Utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.camera.NewCamera;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class UploadFiles extends IntentService {

    /**
     * 100 * 1000 * 1000 ns is 100 ms, the smallest gap between two progress notifications;
     * onProgress compares it against System.nanoTime differences.
     */
    private static final long MIN_UPDATE_INTERVAL = 100 * 1000 * 1000;
    private ArrayList<String> imagesPath;
    /**
     * Set when the service is constructed, so progress callbacks arriving within 100 ms of
     * creation are skipped like any other throttled update.
     */
    private long lastUpdateTime = System.nanoTime();
    private NotificationCompat.Builder mBuilder;
    RequestParams params;
    String url, user_id;

    NotificationManager mNotifyManager;
       /**
        * Every notify call uses this id, so the start, progress, success and failure states all
        * replace one notification instead of stacking.
        */
       int id =1;

    public UploadFiles() {
            super(UploadFiles.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // A null intent uploads nothing; only the log line below runs.
            if(intent!=null){
                if(intent.getSerializableExtra("params")!=null)
                    params = (RequestParams) intent.getSerializableExtra("params");
                if(intent.getStringExtra("url")!=null)
                    url = intent.getStringExtra("url");
                if(intent.getStringExtra("user_id")!=null)
                    user_id = intent.getStringExtra("user_id");
                if(intent.getSerializableExtra("imagePaths")!=null)
                    imagesPath = (ArrayList<String>) intent.getSerializableExtra("imagePaths");
                uploadFiles();
            }
            System.out.println("In on handle intent & url " + url);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            System.out.println("In on onCreate");
        }
        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            System.out.println("In on start");

        }
        /**
         * Each path is decoded to 640x480 bytes and added under the key "count" plus its index,
         * for example three paths give count0, count1 and count2, all with the file name
         * picture.jpg. If any image fails to decode or attach, the method returns before a
         * notification is shown or a request is sent.
         */
        private void uploadFiles() {
            showToast("Uploading images...");
            if (imagesPath != null) {
                Log.e("All Images",imagesPath.toString());
                for (int i = 0; i < imagesPath.size(); i++) {
                    byte[] defaultImageBytes = null;
                    try {
                        defaultImageBytes = NewCamera.decodeFile(640, 480, imagesPath.get(i));
                        this.params.put("count" + i, new ByteArrayInputStream(defaultImageBytes), "picture.jpg");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Invalid image file path", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle("Uploading")
                    .setContentText("Upload in progress")
                    .setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(id, mBuilder.build());

            // Gives this worker thread a Looper when it has none, before the response handler
            // below is created on it.
            if(Looper.myLooper()==null){
              Looper.prepare();
            }

            SyncHttpClient client = new SyncHttpClient();
            // The user_id extra is sent as the Authorization header value.
            client.addHeader("Authorization",user_id);
            // Timeout in milliseconds: 600000 ms is ten minutes, allowing for large multi-image
            // bodies.
            client.setTimeout(600000);
            // SyncHttpClient blocks until the request finishes, so the callbacks below run before
            // uploadFiles returns and the worker moves to the next queued intent.
            client.post(this, API.getAbsoluteUrl(url), this.params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    mBuilder.setContentText("Upload complete");
                    // Removes the progress bar
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(id, mBuilder.build());
                    // The server reply is parsed as JSON and its "msg" field is shown as a toast.
                    JSONObject object = AMA.getJson(new String(response));
                    showToast(object.optString("msg"));
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    AMA.showErrorRequestFailed(errorResponse, e);
                    mBuilder.setContentText("Upload failed");
                    // Removes the progress bar
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(id, mBuilder.build());
                }

                @Override
                public void onProgress(long progress, long total) {
                    super.onProgress(progress, total);
                    System.out.println("Progrss "+progress+" total "+total);
                    // Throttles notification updates: with the last update at time 0, callbacks at
                    // 30 ms and 80 ms are dropped and one at 120 ms goes through.
                    if (System.nanoTime() - lastUpdateTime < MIN_UPDATE_INTERVAL) {
                        return;
                    }
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    mBuilder.setProgress(100, (int) ((progress * 100) / total), false);
                    mNotifyManager.notify(id, mBuilder.build());
                    // The timestamp is reset only after an update is actually posted, so dropped
                    // callbacks do not push the next update back.
                    lastUpdateTime = System.nanoTime();
                }

            });
        }

    /**
     * Toasts must be shown from the main thread, so the message is posted to the main looper; this
     * method can be called from the worker thread.
     */
    void showToast(final String msg){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
