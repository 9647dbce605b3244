package com.belmelia.comunidade.data.response.InfoResidencia.validar;

/**
 * Reply to a code validation; status 200 means the code was right.
 */
public class ValidarResponse {
    private int status;

    public int getStatus() { return status; }
}
