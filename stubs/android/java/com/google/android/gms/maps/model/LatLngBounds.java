// Stand-in for Google Play services maps' LatLngBounds, with only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Middle of the box; a box crossing the 180th meridian (west > east) is handled. */
    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        if (southwest.longitude > east) {
            east += 360;
        }
        double longitude = (southwest.longitude + east) / 2;
        if (longitude >= 180) {
            longitude -= 360;
        }
        return new LatLng(latitude, longitude);
    }
}
