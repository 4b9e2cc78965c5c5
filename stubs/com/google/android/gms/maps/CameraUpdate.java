// Stand-in for the Google Maps SDK (a renderer that cannot run here): keeps markers, camera and listeners so the app's map code runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
