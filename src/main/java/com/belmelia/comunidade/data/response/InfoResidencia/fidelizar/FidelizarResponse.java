package com.belmelia.comunidade.data.response.InfoResidencia.fidelizar;

/**
 * Reply to a registration: a token to validate, valid for validade minutes.
 */
public class FidelizarResponse {
    private int status;
    private String token;
    private int validade;

    public int getStatus() { return status; }
    public String getToken() { return token; }
    public int getValidade() { return validade; }
}
