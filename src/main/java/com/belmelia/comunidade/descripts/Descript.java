package com.belmelia.comunidade.descripts;

import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.services.ImageFile;

import org.w3c.dom.Node;

/**
 * One promotional entry of the loaddescripts reply (a descript element): int1 is its display time
 * in seconds (none when empty), charfield1 its link and image1 its image.
 */
public class Descript {
    private Integer int1;
    private String charField1;
    private ImageFile image1;

    /**
     * Throws NumberFormatException when int1 is not a number.
     */
    public Descript(Node node) {
        String seconds = ProcessXml.get(node, "int1").trim();
        int1 = seconds.isEmpty() ? null : Integer.valueOf(seconds);
        charField1 = ProcessXml.get(node, "charfield1");
        Node file = ProcessXml.getNode(node, "image1/file");
        image1 = file == null ? null : new ImageFile(file);
    }

    public Integer getInt1() {
        return int1;
    }

    public String getCharField1() {
        return charField1;
    }

    public ImageFile getImage1() {
        return image1;
    }
}
