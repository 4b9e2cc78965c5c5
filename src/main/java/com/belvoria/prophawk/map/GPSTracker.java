/*
 * One-shot location source. The constructor takes the newest last-known fix from the GPS and
 * network providers; with none, it asks each enabled provider for a single update delivered on the
 * main thread, stored by onLocationChanged. canGetLocation reports whether a fix exists, and the
 * coordinate getters need one.
 */
package com.belvoria.prophawk.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class GPSTracker implements LocationListener {

    private Location location;

    public GPSTracker(Context context) {
        // Without fine location permission it returns with no fix and no update requested, so
        // canGetLocation stays false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // The newer timestamp wins: a GPS fix five minutes old loses to a network fix one
                // minute old.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        if (location == null) {
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Each enabled provider may answer, and a later answer overwrites an earlier
                    // one; the main looper delivers callbacks on the UI thread.
                    locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                }
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Call only after canGetLocation returns true; with no fix this throws.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
