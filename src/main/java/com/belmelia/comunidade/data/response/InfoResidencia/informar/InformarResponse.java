package com.belmelia.comunidade.data.response.InfoResidencia.informar;

import com.belmelia.comunidade.data.ResidenciaInfo;

import java.util.Map;

/**
 * The residence information: the query time (seconds since the epoch, as text) and the entries
 * to show, by key.
 */
public class InformarResponse {
    private int status;
    private String query_date;
    private Map<String, ResidenciaInfo> data;

    public int getStatus() { return status; }
    public String getQuery_date() { return query_date; }
    public Map<String, ResidenciaInfo> getData() { return data; }
}
