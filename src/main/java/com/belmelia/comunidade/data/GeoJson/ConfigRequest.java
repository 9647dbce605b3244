/*
 * Holds nineteen registration strings, all final and without getters, so each value is set once by
 * the constructor and a changed registration needs a new object.
 */
package com.belmelia.comunidade.data.GeoJson;

/**
 * The user's registration, sent as the properties of an appreg feature.
 */
public class ConfigRequest {
    /**
     * No field is checked, so any of them may hold null or an empty string as the caller gave it.
     */
    private final String nome;
    private final String customer;
    private final String morada;
    private final String telefone;
    private final String email;
    private final String password;
    private final String userid;
    private final String codpostal;
    private final String locpostal;
    private final String datan;
    private final String socio;
    private final String militante;
    private final String estrutura;
    private final String field1;
    private final String field2;
    private final String field3;
    private final String field4;
    private final String device;
    private final String deviceid;

    /**
     * All nineteen parameters are strings, so two arguments in swapped order still compile and
     * each value is silently stored under the other's field; keep calls in this exact order, from
     * nome through deviceid.
     */
    public ConfigRequest(String nome, String customer, String morada, String telefone, String email,
                         String password, String userid, String codpostal, String locpostal, String datan,
                         String socio, String militante, String estrutura, String field1, String field2,
                         String field3, String field4, String device, String deviceid) {
        this.nome = nome;
        this.customer = customer;
        this.morada = morada;
        this.telefone = telefone;
        this.email = email;
        this.password = password;
        this.userid = userid;
        this.codpostal = codpostal;
        this.locpostal = locpostal;
        this.datan = datan;
        this.socio = socio;
        this.militante = militante;
        this.estrutura = estrutura;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.device = device;
        this.deviceid = deviceid;
    }
}
