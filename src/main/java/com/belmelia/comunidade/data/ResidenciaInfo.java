package com.belmelia.comunidade.data;

/**
 * One entry of the residence information: type "text", "date" (value in seconds since the epoch)
 * or an image.
 */
public class ResidenciaInfo {
    private String label;
    private String type;
    private String value;

    public String getLabel() { return label; }
    public String getType() { return type; }
    public String getValue() { return value; }
}
