// Stand-in for Google Play services maps' MarkerOptions, with only the members the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean draggable;

    public MarkerOptions position(LatLng latlng) {
        this.position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    /** Stored only; the stand-in map has no marker dragging. */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
