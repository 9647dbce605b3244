package com.belmelia.comunidade.data.GeoJson;

/**
 * A GeoJSON point; coordinates in GeoJSON order: longitude, latitude, altitude.
 */
public class Geometry {
    private final String type = "Point";
    private final double[] coordinates;

    public Geometry(double longitude, double latitude, double altitude) {
        coordinates = new double[]{longitude, latitude, altitude};
    }
}
