/*
 * Holds the token and code to confirm plus the sender's identity, all set in the constructor;
 * annotated fields go out under their SerializedName keys.
 */
package com.belmelia.comunidade.data.request.InfoResidencia.validar;

import com.google.gson.annotations.SerializedName;

/**
 * Confirms the code the user received by SMS for a registration token.
 */
public class ValidarRequest {
    private int version;
    private String uuid;
    private String token;
    private int code;
    @SerializedName("package")
    private String appPackage;
    /**
     * This is a long here, where the other requests use an int; Gson writes both as a plain JSON
     * number.
     */
    @SerializedName("app_version")
    private long appVersion;
    @SerializedName("device_id")
    private String deviceId;

    public ValidarRequest(int version, String uuid, String token, int code, String appPackage,
                          long appVersion, String deviceId) {
        this.version = version;
        this.uuid = uuid;
        this.token = token;
        this.code = code;
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
    }
}
