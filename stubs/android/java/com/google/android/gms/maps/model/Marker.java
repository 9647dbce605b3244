// Stand-in for Google Play services maps' Marker, with only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final Runnable onChange;
    private final String title;
    private volatile LatLng position;
    private volatile BitmapDescriptor icon;

    /**
     * Made by GoogleMap.addMarker: owner is the map's (thread-safe) marker list, which remove()
     * takes the marker out of; onChange is run (from any thread) after the marker moves or is
     * removed, so the map can redraw.
     */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
        onChange.run();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public String getTitle() {
        return title;
    }

    /** Takes the marker off its map; GoogleMap.getMarkers no longer lists it. */
    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
