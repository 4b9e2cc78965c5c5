// Stand-in for the Maps clustering utility (its map renderer cannot run here): renders every item as a marker through the renderer hook, so the app's icon and click code runs.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
