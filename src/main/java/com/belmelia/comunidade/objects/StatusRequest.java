package com.belmelia.comunidade.objects;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;

/**
 * One of the user's requests as getrequestsbyrequester lists it (a requests/request element):
 * its server id, creation date ("yyyy-MM-dd HH:mm:ss.SSS"), type title and current state with
 * the state's colour. Travels to the status pages as JSON.
 */
public class StatusRequest {
    private String rid;
    private String datecreation;
    private String type;
    private String state;
    private String statecolor;

    public StatusRequest(Node node) {
        rid = ProcessXml.get(node, "rid");
        datecreation = ProcessXml.get(node, "datecreation");
        type = ProcessXml.get(node, "type");
        state = ProcessXml.get(node, "state");
        statecolor = ProcessXml.get(node, "statecolor");
    }

    public String getRid() { return rid; }
    public String getDatecreation() { return datecreation; }
    public String getType() { return type; }
    public String getState() { return state; }
    public String getStatecolor() { return statecolor; }
}
