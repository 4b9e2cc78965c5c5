// Stand-in for the Maps clustering utility (its map renderer cannot run here): renders every item as a marker through the renderer hook, so the app's icon and click code runs.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final HashMap<Marker, T> rendered = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return false;
    }

    public void render(List<T> items) {
        for (Marker marker : new ArrayList<>(rendered.keySet())) {
            marker.remove();
        }
        rendered.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            rendered.put(map.addMarker(options), item);
        }
    }

    public T getClusterItem(Marker marker) {
        return rendered.get(marker);
    }
}
