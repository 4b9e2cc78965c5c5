/*
 * Returns the last known location from the first location provider that has one, with isEnabled
 * passed to getProviders to limit the search to enabled providers when true.
 */
package com.belvoria.prophawk.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class UtilLocation {
    public static Location getLastKnownLoaction(boolean isEnabled, Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(isEnabled);
        Location bestLocation = null;
        // The provider order returned by getProviders decides which fix wins, because accuracy and
        // age are not compared; null is returned when no provider has a fix.
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null) {
                return l;
            }
        }
        return bestLocation;
    }
}
