/*
 * Immutable map item that holds a property's position, its marker icon and its id; the renderer
 * reads the icon, and the click handler reads the id to open the details.
 */
package com.belvoria.prophawk.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PropertyItem implements ClusterItem {
    private final LatLng mPosition;
    private final BitmapDescriptor icon;
    private final String property_id;
    public PropertyItem(LatLng latLng,BitmapDescriptor _icon,String property_id)
    {
        mPosition=latLng;
        icon=_icon;
        this.property_id=property_id;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getProperty_id() {
        return property_id;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
