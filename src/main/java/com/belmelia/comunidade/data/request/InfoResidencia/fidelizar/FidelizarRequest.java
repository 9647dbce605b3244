/*
 * Carries one identity registration as plain, unchecked fields; Gson writes each field under its
 * own name or under the SerializedName given for it.
 */
package com.belmelia.comunidade.data.request.InfoResidencia.fidelizar;

import com.google.gson.annotations.SerializedName;

/**
 * Registers the user's identity for the residence information; dates in seconds since the epoch.
 */
public class FidelizarRequest {
    private int version;
    private String uuid;
    /**
     * The Java names stay in camel case, while the keys sent are the snake case names given in
     * each annotation.
     */
    @SerializedName("data_nascimento")
    private long dataNascimento;
    @SerializedName("bilhete_identidade")
    private String bilheteIdentidade;
    @SerializedName("numero_grupo")
    private String numeroGrupo;
    @SerializedName("numero_eleitor")
    private String numeroEleitor;
    @SerializedName("device_id")
    private String deviceId;
    /**
     * package is a Java keyword and cannot name a field, so the field is appPackage and the
     * annotation restores the key.
     */
    @SerializedName("package")
    private String appPackage;
    @SerializedName("app_version")
    private int appVersion;
    @SerializedName("unix_time")
    private long unixTime;

    /**
     * Three strings in a row, bilheteIdentidade, numeroGrupo and numeroEleitor, share a type, so a
     * swapped argument still compiles and is sent under the wrong key.
     */
    public FidelizarRequest(int version, String uuid, long dataNascimento, String bilheteIdentidade,
                            String numeroGrupo, String numeroEleitor, String deviceId, String appPackage,
                            int appVersion, long unixTime) {
        this.version = version;
        this.uuid = uuid;
        this.dataNascimento = dataNascimento;
        this.bilheteIdentidade = bilheteIdentidade;
        this.numeroGrupo = numeroGrupo;
        this.numeroEleitor = numeroEleitor;
        this.deviceId = deviceId;
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.unixTime = unixTime;
    }

    public long getDataNascimento() { return dataNascimento; }
    public String getBilheteIdentidade() { return bilheteIdentidade; }
    public String getNumeroGrupo() { return numeroGrupo; }
    public String getNumeroEleitor() { return numeroEleitor; }
}
