/*
 * Builds a classification from an XML node: text fields, one LandmarkClassificacaoLn per
 * "details/detail" element, and an icon. Details are parsed first into a temporary list and only
 * those with at least one data entry are kept, in document order. The icon is loaded during
 * construction, while the images of the landmarks inside the details are loaded only later, on
 * demand.
 */
package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LandmarkClassificacao implements Serializable {
    private String id;
    private String title;
    private String description;
    private ImageFile icon;
    /**
     * Starts empty, so both constructors give a non-null list and the node constructor can append
     * to it.
     */
    private List<LandmarkClassificacaoLn> detail = new ArrayList<LandmarkClassificacaoLn>();

    public LandmarkClassificacao() {
    }

    public LandmarkClassificacao(Node node) {
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setDescription(ProcessXml.get(node, "description"));

        NodeList mainNodes = ProcessXml.getNodeList(node, "details/detail");
        Node subNode;
        List<LandmarkClassificacaoLn> details = new ArrayList<LandmarkClassificacaoLn>();
        for (int i=0; i < mainNodes.getLength(); i++) {
            details.add(new LandmarkClassificacaoLn(mainNodes.item(i)));
        }
        // With three details holding 2, 0 and 1 landmarks, only the first and third are kept.
        for (LandmarkClassificacaoLn d : details) {
            if (d.getData().size() > 0){
                detail.add(d);
            }
        }

        // Use the first file that has an id as icon
        mainNodes = ProcessXml.getNodeList(node, "file");
        if (mainNodes != null && mainNodes.getLength() > 0) {
            for (int i=0; i < mainNodes.getLength(); i++) {
                subNode = mainNodes.item(i);
                icon = new ImageFile(subNode);
                if (icon.getId() != null) {
                    // Loading happens here, at parse time, and only for the chosen file.
                    icon.load();
                    break;
                }
                // Reset so that a file without an id is never kept; if no file has one, icon ends
                // null.
                icon = null;
            }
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

    public ImageFile getIcon() {
        return icon;
    }

    public void setIcon(ImageFile icon) {
        this.icon = icon;
    }

    public List<LandmarkClassificacaoLn> getDetail() {
        return detail;
    }

    public void setDetail(List<LandmarkClassificacaoLn> detail) {
        this.detail = detail;
    }

}
