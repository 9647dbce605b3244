package com.belmelia.comunidade.data;

/**
 * One row of the WEBSERVICE_SYNC queue: a call made while offline, to be replayed later.
 */
public class Webservice {
    private long id;
    private String name;
    private String params;
    private boolean sync;
    private long date;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public boolean isSync() { return sync; }
    public void setSync(boolean sync) { this.sync = sync; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
}
