/*
 * Holds the five values of the information query, set once in the constructor; Gson writes version
 * and uuid under their own names and the rest under their annotated keys.
 */
package com.belmelia.comunidade.data.request.InfoResidencia.informar;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the residence information of the identity registered from this device.
 */
public class InformarRequest {
    private int version;
    private String uuid;
    @SerializedName("package")
    private String appPackage;
    @SerializedName("app_version")
    private int appVersion;
    @SerializedName("device_id")
    private String deviceId;

    public InformarRequest(int version, String uuid, String appPackage, int appVersion, String deviceId) {
        this.version = version;
        this.uuid = uuid;
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
    }
}
