/*
 * Builds one classification line from an XML node: text fields, an icon taken from the first file
 * that has an id, and one LandmarkData for each "locais/local" element. Each LandmarkData receives
 * this line and copies its id as its classe id. The parent LandmarkClassificacao keeps a line only
 * when this data list ends up non-empty.
 */
package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LandmarkClassificacaoLn implements Serializable {
    private String id;
    private String title;
    private String description;
    private String iconnumbered;
    private String numbercolor;
    private ImageFile icon;
    /**
     * Starts empty, so a line parsed without local elements reports size 0 and is dropped by its
     * parent.
     */
    private List<LandmarkData> data = new ArrayList<LandmarkData>();

    public LandmarkClassificacaoLn() {
    }

    public LandmarkClassificacaoLn(Node node) {
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setDescription(ProcessXml.get(node, "description"));
        setIconnumbered(ProcessXml.get(node, "iconnumbered"));
        setNumbercolor(ProcessXml.get(node, "numbercolor"));

        // Use the first file that has an id as icon
        NodeList mainNodes = ProcessXml.getNodeList(node, "file");
        Node subNode;
        if (mainNodes != null && mainNodes.getLength() > 0) {
            for (int i=0; i < mainNodes.getLength(); i++) {
                subNode = mainNodes.item(i);
                // Each candidate is built from its node and loaded only when it has an id.
                this.icon = new ImageFile(subNode);
                if (icon.getId() != null) {
                    icon.load();
                    break;
                }
                // Cleared so that, when no file has an id, the icon ends null rather than holding
                // the last candidate.
                icon = null;
            }
        }

        // setId runs at the top of the constructor, so the id is in place before each LandmarkData
        // reads it through getId; moving that call below this loop would leave every classe id
        // null.
        NodeList localNodes = ProcessXml.getNodeList(node, "locais/local");
        for (int j=0; j < localNodes.getLength(); j++) {
            LandmarkData ld = new LandmarkData(localNodes.item(j), this);
            this.data.add(ld);
        }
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconnumbered() {
        return iconnumbered;
    }

    public void setIconnumbered(String iconnumbered) {
        this.iconnumbered = iconnumbered;
    }

    public List<LandmarkData> getData() {
        return data;
    }

    public void setData(List<LandmarkData> data) {
        this.data = data;
    }

    public String getNumbercolor() {
        return numbercolor;
    }

    public void setNumbercolor(String numbercolor) {
        this.numbercolor = numbercolor;
    }

    public ImageFile getIcon() {
        return icon;
    }

    public void setIcon(ImageFile icon) {
        this.icon = icon;
    }

}
