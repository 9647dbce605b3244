package com.belmelia.comunidade.data.GeoJson;

/**
 * A GeoJSON feature: the device location with the registration as its properties (or none).
 */
public class Feature {
    private final String type = "Feature";
    private final Geometry geometry;
    private final ConfigRequest properties;

    public Feature(Geometry geometry, ConfigRequest properties) {
        this.geometry = geometry;
        this.properties = properties;
    }
}
