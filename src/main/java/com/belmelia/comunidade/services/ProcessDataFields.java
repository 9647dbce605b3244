package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of a request type (a fields/field element). fieldValue is the value the server sent;
 * values are the answers the user gives, which a Request is built from. options (id -> title, in
 * order) are the answers a choice field offers.
 */
public class ProcessDataFields implements Serializable {
    private String id;
    private String title;
    private String tag;
    private String type;
    private String fieldValue;
    private List<String> values = new ArrayList<>();
    private boolean mandatory;
    private Map<String, String> options = new LinkedHashMap<>();

    public ProcessDataFields(Node node) {
        id = ProcessXml.get(node, "id");
        title = ProcessXml.get(node, "title");
        tag = ProcessXml.get(node, "tag");
        type = ProcessXml.get(node, "type");
        fieldValue = ProcessXml.get(node, "value");
        if (!fieldValue.isEmpty())
            values.add(fieldValue);
        mandatory = "s".equalsIgnoreCase(ProcessXml.get(node, "mandatory"));
        NodeList optionNodes = ProcessXml.getNodeList(node, "options/option");
        for (int i = 0; i < optionNodes.getLength(); i++)
            options.put(ProcessXml.get(optionNodes.item(i), "id"), ProcessXml.get(optionNodes.item(i), "title"));
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getTag() { return tag; }
    public String getType() { return type; }
    public String getFieldValue() { return fieldValue; }
    public List<String> getValues() { return values; }
    public boolean isMandatory() { return mandatory; }
    public Map<String, String> getOptions() { return options; }

    public void setValue(String value) {
        values = new ArrayList<>();
        values.add(value);
    }
}
