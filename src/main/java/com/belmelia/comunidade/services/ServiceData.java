package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One service of the customer's main menu (a services/service element of the customer
 * information). The type names the screen it opens.
 */
public class ServiceData implements Serializable {
    private String id;
    private String title;
    private String type;
    private String color;
    private List<ImageFile> imageFiles;
    // estado services only: the module whose requests are listed, and the detail icon's colour
    private String moduleid;
    private String detailiconcolor;

    public ServiceData(Node node) {
        id = ProcessXml.get(node, "id");
        title = ProcessXml.get(node, "title");
        type = ProcessXml.get(node, "type");
        color = ProcessXml.get(node, "color");
        moduleid = ProcessXml.get(node, "moduleid");
        detailiconcolor = ProcessXml.get(node, "detailiconcolor");
        NodeList files = ProcessXml.getNodeList(node, "files/file");
        if (files.getLength() > 0) {
            imageFiles = new ArrayList<>();
            for (int i = 0; i < files.getLength(); i++)
                imageFiles.add(new ImageFile(files.item(i)));
        }
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public String getColor() { return color; }
    public List<ImageFile> getImageFiles() { return imageFiles; }
    public String getModuleid() { return moduleid; }
    public String getDetailiconcolor() { return detailiconcolor; }
}
