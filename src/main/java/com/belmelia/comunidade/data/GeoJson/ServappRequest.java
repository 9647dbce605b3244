package com.belmelia.comunidade.data.GeoJson;

/**
 * Body of the hierarchy (and servapp) request: who is asking, with which app version, and where.
 */
public class ServappRequest {
    private final String deviceid;
    private final String os;
    private final String device;
    private final String app;
    private final int version;
    private final Feature location;

    public ServappRequest(String deviceid, String os, String device, String app, int version, Feature location) {
        this.deviceid = deviceid;
        this.os = os;
        this.device = device;
        this.app = app;
        this.version = version;
        this.location = location;
    }
}
