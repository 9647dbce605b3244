package com.belmelia.comunidade.globals;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The UI settings of the stored customer information.
 */
public class Structure {
    private final Document application;

    Structure(Document application) {
        this.application = application;
    }

    /**
     * The setting with that key, or null when the customer has none.
     */
    public Config getConfig(String key) {
        Node node = ProcessXml.getNode(application, "/data/configs/config[@key='" + key + "']");
        return node == null ? null : new Config(node);
    }
}
