package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;

/**
 * One interest area of the loadareas reply (an area element).
 */
public class InterestEntry {
    private String id;

    public InterestEntry(Node node) {
        id = ProcessXml.get(node, "id");
    }

    public String getId() {
        return id;
    }
}
