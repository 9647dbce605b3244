package com.belmelia.comunidade.globals;

import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.services.ImageFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One UI setting of the customer structure (a configs/config element): an image file, the name
 * of a bundled drawable, a plain value, or "default" for the app's own look.
 */
public class Config {
    private String type;
    private String value;
    private ImageFile file;

    public Config(Node node) {
        type = ((Element) node).getAttribute("type");
        value = ProcessXml.get(node, "value");
        Node fileNode = ProcessXml.getNode(node, "file");
        if (fileNode != null)
            file = new ImageFile(fileNode);
    }

    public boolean isDefault() { return "default".equals(type); }
    public boolean isFile() { return "file".equals(type); }
    public boolean isResource() { return "resource".equals(type); }
    public String getValue() { return value; }
    public String getColorValue() { return value.isEmpty() ? null : value; }
    public ImageFile getFile() { return file; }
}
