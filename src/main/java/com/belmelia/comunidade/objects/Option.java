package com.belmelia.comunidade.objects;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;

/**
 * One answer option of a question, read from an options/option element.
 */
public class Option {
    private String id;
    private String title;

    public Option(Node node) {
        id = ProcessXml.get(node, "id");
        title = ProcessXml.get(node, "title");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
