/*
 * Mutable holder with only setters and getters; no constructor is declared, so a new instance
 * starts with null strings and zero numbers until the caller fills it field by field.
 */
package com.belmelia.comunidade.data;

/**
 * One saved mor'aqui location code (a MORAQUI_LIST row). The id is the local row id; the guid is
 * the server's id once synced.
 */
public class Moraqui {
    /**
     * The local row id is kept here as text, not as a number.
     */
    private String id;
    private String guid;
    private String label;
    private String code;
    /**
     * Unset coordinates read as 0.0, the same as a real point on the equator at the prime
     * meridian, so a zero pair alone does not show that the position was never set.
     */
    private double latitude;
    private double longitude;
    private long order;
    private long dateCreation;
    private long dateSave;
    private int sync;
    private int deleted;
    private int withLabel;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public long getOrder() { return order; }
    public void setOrder(long order) { this.order = order; }
    public void setDateCreation(long dateCreation) { this.dateCreation = dateCreation; }
    public long getDateSave() { return dateSave; }
    public void setDateSave(long dateSave) { this.dateSave = dateSave; }
    public void setSync(int sync) { this.sync = sync; }
    public void setDeleted(int deleted) { this.deleted = deleted; }
    public void setWithLabel(int withLabel) { this.withLabel = withLabel; }
}
