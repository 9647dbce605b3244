package com.belmelia.comunidade.objects;

/**
 * Settings of a request-status service: the module whose requests are shown (sent as moduleid)
 * and the colour of the list's detail icon. Travels to the status pages as JSON.
 */
public class StatusSettings {
    private String moduleid;
    private String detailiconcolor;

    public StatusSettings(String moduleid, String detailiconcolor) {
        this.moduleid = moduleid;
        this.detailiconcolor = detailiconcolor;
    }

    public String getModuleid() { return moduleid; }
    public String getDetailiconcolor() { return detailiconcolor; }
}
