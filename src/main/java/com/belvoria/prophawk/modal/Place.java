/*
 * Plain holder for a place's id, name and map coordinates; toString returns the name, so text
 * adapters display it.
 */
package com.belvoria.prophawk.modal;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private String id;
    private String name;
    private LatLng latLng;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public String toString() {
        return name;
    }
}
