package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One field of a request type (a fields/field element). fieldValue is the value the server sent;
 * values are the answers the user gives, which a Request is built from.
 */
public class ProcessDataFields implements Serializable {
    private String id;
    private String title;
    private String tag;
    private String type;
    private String fieldValue;
    private List<String> values = new ArrayList<>();

    public ProcessDataFields(Node node) {
        id = ProcessXml.get(node, "id");
        title = ProcessXml.get(node, "title");
        tag = ProcessXml.get(node, "tag");
        type = ProcessXml.get(node, "type");
        fieldValue = ProcessXml.get(node, "value");
        if (!fieldValue.isEmpty())
            values.add(fieldValue);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getTag() { return tag; }
    public String getType() { return type; }
    public String getFieldValue() { return fieldValue; }
    public List<String> getValues() { return values; }

    public void setValue(String value) {
        values = new ArrayList<>();
        values.add(value);
    }
}
