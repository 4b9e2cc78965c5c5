// Stand-in for the Google Maps SDK (a renderer that cannot run here): keeps markers, camera and listeners so the app's map code runs.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
