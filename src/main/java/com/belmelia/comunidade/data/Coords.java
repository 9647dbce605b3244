/*
 * Immutable holder of one position fix: three doubles set once in the constructor and read back
 * through getters, with no setters.
 */
package com.belmelia.comunidade.data;

/**
 * The last known location, stored as JSON in the preferences.
 */
public class Coords {
    private double latitude;
    private double longitude;
    private double altitude;

    /**
     * The argument order is latitude, longitude, altitude, unlike Geometry, which takes longitude
     * first.
     */
    public Coords(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
}
