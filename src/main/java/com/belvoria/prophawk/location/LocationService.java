/*
 * Runs as a foreground service that records location while a timecard is active. onCreate starts
 * location updates, from GPS if it is enabled or else the best enabled provider. It also starts a
 * single-thread executor that runs saveInfo at once and then interval seconds after each run ends.
 * The listener adds the distance between fixes to the shared LocationStore singleton. saveInfo
 * appends an entry with the last known position, the time and the accumulated distance, then posts
 * all pending entries; on success it clears them and subtracts the distance it sent. Both paths
 * reload and persist the store through AMA, and a server clock_out for the current timecard drops
 * the saved state and stops the service.
 */
package com.belvoria.prophawk.location;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.UtilLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationService extends Service {

    LocationStore locationStore;
    LocationManager locationManager;
    /**
     * Delay in seconds between the end of one saveInfo run and the start of the next, so a slow
     * request pushes back the following upload.
     */
    public static int interval=30;// 30sec
    public static int TIME_INTERVAL = 5;
    MyLocationListener listener;
    Timer t;
    ScheduledThreadPoolExecutor executor_;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startLocationListen()
    {
        locationManager= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getBestProvider with true returns only an enabled provider, or null when none is
        // enabled.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_LOW);


        String provider = locationManager.getBestProvider(criteria, true);

        listener = new MyLocationListener();

        TimeUnit timeUnit = TimeUnit.SECONDS;

        // Without either location permission the service stops before registering updates or
        // starting the executor, so no uploads run.
        if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return ;
        }


        // If no provider is available, no updates are registered but the upload schedule still
        // starts and posts last known locations; listener callbacks arrive on the main thread,
        // where onCreate runs, and need at least 15 metres of movement.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME_INTERVAL, 15, listener);
        else {
            String fallbackProvider = locationManager.getBestProvider(criteria, true);
            if (fallbackProvider != null)
                locationManager.requestLocationUpdates(fallbackProvider, TIME_INTERVAL, 15, listener);
        }
        // One thread means saveInfo runs never overlap, and an initial delay of 0 makes the first
        // attempt immediate.
        executor_ = new ScheduledThreadPoolExecutor(1);
        executor_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                saveInfo();
            }
        },0,interval,timeUnit );
    }

    private void saveInfo()
    {
        // Reloads the persisted store first, and the instance is fetched afterwards so this run
        // works on whatever the reload left in place.
        AMA.getLocationObject(LocationService.this);
        locationStore = LocationStore.getInstance();
        // With no active timecard, nothing is logged or sent.
        if(locationStore.timecardID==null)
        {
            return;
        }

        // With no position available, the whole run is skipped, including the resending of earlier
        // unsent entries.
        Location location = UtilLocation.getLastKnownLoaction(false,this);

        if(location==null)
        {
            return;
        }

        HashMap<String,String> h = new HashMap<>();
        h.put("Initiated_GPS_Lat",Double.toString(location.getLatitude()));
        h.put("Initiated_GPS_Lng",Double.toString(location.getLongitude()));
        h.put("Time",AMA.getCurrentTime(null));
        // The distance is captured before the request, so a success subtracts only this amount and
        // metres added meanwhile stay: for example, 120 is sent and 30 arrives during the request,
        // so 150 - 120 leaves 30 for the next run.
        final float sent = locationStore.distance;
        h.put("Distance",String.valueOf(sent));
        h.put("TimecardID",locationStore.timecardID);
        // Entries build up until a post succeeds, so after failures the next request carries every
        // unsent entry together as one JSON array.
        locationStore.locations.add(h);

        RequestParams params =new RequestParams();
        params.put("logs",new Gson().toJson(locationStore.locations));
        params.put("purpose","tracking");

        // the request runs on the executor thread, which has no looper of its own
        if(Looper.myLooper()==null)
        {
            Looper.prepare();
        }
        // SyncHttpClient blocks this executor thread until the handler below has finished, so the
        // callbacks complete before the next scheduled run.
        SyncHttpClient client = new SyncHttpClient();
        // The stored user_id is sent as the Authorization header value.
        client.addHeader("Authorization",locationStore.user_id);
        client.post(API.getAbsoluteUrl("saveTimeCard"),params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                System.out.println(new String(responseBody));
                // The log is cleared only on success, so failed entries are kept for retry;
                // distance is changed under the same lock the listener uses.
                locationStore.locations.clear();
                synchronized (locationStore) {
                    locationStore.distance -= sent;
                }
                AMA.setLocationObject(LocationService.this);
                try
                {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    // Only a clock_out flag naming the current timecard ends tracking: the saved
                    // preference and the in-memory store are dropped, a notification is shown, and
                    // stopSelf leads to onDestroy.
                    if(jsonObject.optBoolean("clock_out"))
                    {
                        if(jsonObject.optString("Timecard_ID").equals(LocationStore.getInstance().timecardID))
                        {
                            AMA.RemovePreference("locationInfo",LocationService.this);
                            LocationStore.remove();
                            AMA.showNotification(LocationService.this,"You are clocked out by admin!","AMA",1);
                            stopSelf();
                        }

                    }
                }
                catch (Exception e)
                {
                    // A body that is not JSON is printed and ignored; the log was already cleared
                    // and saved above.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // On failure the entries and distance stay in the store and are persisted for the
                // next attempt.
                AMA.showErrorRequestFailed(responseBody,error);
                AMA.setLocationObject(LocationService.this);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Service","Inside service class");
        locationStore = LocationStore.getInstance();
        startLocationListen();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        CustomNotification();
        // START_STICKY lets the system recreate the service after it is killed; onCreate then
        // restarts listening and uploads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow stops the upload thread and interrupts any run in progress.
        if(executor_!=null)
        executor_.shutdownNow();
        if(locationManager!=null){
            // removeUpdates is called only while a location permission is still held.
            if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(listener);
        }

        if(t!=null)
        t.cancel();
    }

    public void CustomNotification() {

        // From Android 8.0 a channel must exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("location", "Location", NotificationManager.IMPORTANCE_MIN));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "location");
        builder.setSmallIcon(R.mipmap.ic_launcher);

        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        // Foreground status, with notification id 100, keeps updates and uploads running while the
        // app is in the background.
        startForeground(100,builder.build());

    }



    public class MyLocationListener implements LocationListener{

        /**
         * Each fix adds its straight-line distance in metres from the previous fix to both the
         * unsent distance and the running total; the first fix after the store is created only
         * sets oldLoc.
         */
        @Override
        public void onLocationChanged(Location location) {
            AMA.getLocationObject(LocationService.this);
            locationStore = LocationStore.getInstance();
            if(locationStore.oldLoc!=null)
            {
                float temp_dst = location.distanceTo(locationStore.oldLoc);
                synchronized (locationStore) {
                    locationStore.distance+=temp_dst;
                    locationStore.total_distance+=temp_dst;
                }
            }
            // oldLoc is replaced on every fix and the store is persisted, so the next fix, even
            // after a reload, measures from here.
            locationStore.oldLoc=location;
            AMA.setLocationObject(LocationService.this);

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }





}
