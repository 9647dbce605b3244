package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a field descriptor (id, title, tag, type) with a list of string values, built either from
 * an XML node or from given values. From XML, values come from the "values/value" elements, with a
 * single "value" child as the fallback when there are none.
 */
public class FieldValue implements Serializable {
    private String id;
    private String tag;
    private String title;
    private String type;
    /**
     * Initialised here so the single-value constructor can append through getValues.
     */
    private List<String> values = new ArrayList<String>();

    public FieldValue(Node node) {
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setTag(ProcessXml.get(node, "tag"));
        setType(ProcessXml.get(node, "type"));

        NodeList nodeList = ProcessXml.getNodeList(node, "values/value");
        values = new ArrayList<String>();

        for (int i=0; i < nodeList.getLength(); i++) {
            // An empty value element adds ""; a first child whose node value is null, such as a
            // nested element, adds nothing. For <value>A</value><value/> the list is ["A", ""].
            String text = nodeList.item(i).getChildNodes().getLength() > 0 ? nodeList.item(i).getChildNodes().item(0).getNodeValue() : "";
            if (text != null) {
                values.add(text);
            }
        }

        // The fallback adds exactly one entry, whatever ProcessXml.get returns for "value".
        if (nodeList.getLength() == 0){
            values.add(ProcessXml.get(node, "value"));
        }
    }

    public FieldValue(String id, String title, String tag, String value, String type) {
        this.id = id;
        this.title = title;
        this.tag = tag;
        this.type = type;
        getValues().add(value);
    }

    public FieldValue(String id, String title, String tag, List<String> value, String type) {
        this.id = id;
        this.title = title;
        this.tag = tag;
        this.type = type;
        // The caller's list is stored as given, so later changes to it show up in this object.
        setValues(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> value) {
        this.values = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
