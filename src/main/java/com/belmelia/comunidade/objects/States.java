package com.belmelia.comunidade.objects;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;

/**
 * One of the customer's request states (a states/state element of getstatesbycustomer): title
 * and colour. Travels to the status pages as JSON.
 */
public class States {
    private String title;
    private String color;

    public States(Node node) {
        title = ProcessXml.get(node, "title");
        color = ProcessXml.get(node, "color");
    }

    public String getTitle() { return title; }
    public String getColor() { return color; }
}
