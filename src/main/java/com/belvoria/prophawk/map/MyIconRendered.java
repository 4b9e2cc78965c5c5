package com.belvoria.prophawk.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each property marker with the icon stored on its item and never merges nearby markers, so
 * every property stays a separate marker at any zoom.
 */
public class MyIconRendered extends DefaultClusterRenderer<PropertyItem> {

    public MyIconRendered(Context context, GoogleMap map,
                          ClusterManager<PropertyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(PropertyItem item,
                                               MarkerOptions markerOptions) {

        // The item's own icon is set before the default setup.
        markerOptions.icon(item.getIcon());
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<PropertyItem> cluster) {
        return false;
    }
}
