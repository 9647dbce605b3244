package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.connect.XmlUtils;

import java.io.File;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one landmark parsed from XML: text fields and coordinates as strings, the owning line's id
 * and up to four file descriptors (icon, image, short image and locucao), each from the first file
 * under its element. Nothing is loaded at parse time. getIcon, getImage and getShortimageFile
 * start a load on their first call, and the two byte getters then read the file into memory and
 * cache the bytes. The loaded flags record that a load was started, so each of those three files
 * has load called at most once per object.
 */
public class LandmarkData implements Serializable {
    private String id;
    private String title;
    private String subtitle;
    private String sinopse;
    private String description;

    public String getClasseId() {
        return classeId;
    }

    public void setClasseId(String classeId) {
        this.classeId = classeId;
    }

    public String getClasseTitle() {
        return classeTitle;
    }

    public void setClasseTitle(String classeTitle) {
        this.classeTitle = classeTitle;
    }

    /**
     * Only set through setClasseIcon; neither constructor fills it.
     */
    public byte[] getClasseIcon() {
        return classeIcon;
    }

    public void setClasseIcon(byte[] classeIcon) {
        this.classeIcon = classeIcon;
    }

    /**
     * classeId comes from the owning line's id, while classeTitle is read from the "classetitle"
     * element of this landmark's own node.
     */
    private String classeId;
    private String classeTitle;
    private byte[] classeIcon;
    private byte[] icon;
    private byte[] image;
    private ImageFile iconFile;
    private ImageFile imageFile;
    private ImageFile shortimageFile;
    private ImageFile locucao;
    private String latitude;
    private String longitude;
    /**
     * Set to true before load is called, so a load that fails is not started again by the getter.
     */
    private boolean iconLoaded = false;
    private boolean imageLoaded = false;
    private boolean shortLoaded = false;

    public LandmarkData() {
    }

    /**
     * classificacao must be non-null, since its getId is read.
     */
    public LandmarkData(Node node, LandmarkClassificacaoLn classificacao) {
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setSubtitle(ProcessXml.get(node, "subtitle"));
        setSinopse(ProcessXml.get(node, "sinopse"));
        setDescription(ProcessXml.get(node, "description"));
        setLatitude(ProcessXml.get(node, "latitude"));
        setLongitude(ProcessXml.get(node, "longitude"));

        setClasseId(classificacao.getId());

        NodeList fileNodes;
        fileNodes = ProcessXml.getNodeList(node, "icon/file");
        // When an element has no file, its descriptor stays null.
        if (fileNodes != null && fileNodes.getLength() > 0) {
            iconFile = new ImageFile(fileNodes.item(0));
        }
        fileNodes = ProcessXml.getNodeList(node, "image/file");
        if (fileNodes != null && fileNodes.getLength() > 0) {
            imageFile = new ImageFile(fileNodes.item(0));
        }
        fileNodes = ProcessXml.getNodeList(node, "shortimage/file");
        if (fileNodes != null && fileNodes.getLength() > 0) {
            shortimageFile = new ImageFile(fileNodes.item(0));
        }
        fileNodes = ProcessXml.getNodeList(node, "locucao/file");
        if (fileNodes != null && fileNodes.getLength() > 0) {
            locucao = new ImageFile(fileNodes.item(0));
        }
        setClasseTitle(ProcessXml.get(node, "classetitle"));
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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSinopse() {
        return sinopse;
    }

    public void setSinopse(String sinopse) {
        this.sinopse = sinopse;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public byte[] getIcon() {
        // Needs iconFile to be set, which means the node had an icon/file element; the first call
        // starts load().
        if (!iconLoaded) {
            iconLoaded = true;
            iconFile.load();
        }
        // The file is read only while no bytes are cached and the descriptor reports it is loaded;
        // once read, later calls return the same cached array without touching the file.
        if (icon == null && iconFile.isLoaded())
            icon = XmlUtils.readFile(new File(iconFile.getFilePath()));
        return icon;
    }

    /**
     * Bytes set here are returned as they are, since the read runs only while icon is null, though
     * the first getIcon call still loads the file.
     */
    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getImage() {
        if (!imageLoaded) {
            imageLoaded = true;
            // The image uses load(1), unlike the icon's load(), and needs imageFile to be set.
            imageFile.load(1);
        }
        // As with the icon, the bytes are read once and cached after the descriptor reports it is
        // loaded.
        if (image == null && imageFile.isLoaded())
            image = XmlUtils.readFile(new File(imageFile.getFilePath()));
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public ImageFile getIconFile() {
        return iconFile;
    }

    public void setIconFile(ImageFile iconFile) {
        this.iconFile = iconFile;
    }

    public ImageFile getShortimageFile() {
        // Unlike the byte getters, this one tolerates a missing descriptor and returns null; it
        // returns the descriptor, not bytes.
        if (shortimageFile != null && !shortLoaded) {
            shortLoaded = true;
            shortimageFile.load(1);
        }
        return shortimageFile;
    }

    public void setShortimageFile(ImageFile shortimageFile) {
        this.shortimageFile = shortimageFile;
    }

    /**
     * Returns the descriptor without starting a load, unlike getImage.
     */
    public ImageFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(ImageFile imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * The locucao file is never loaded by this class; callers get only the descriptor.
     */
    public ImageFile getLocucao() {
        return locucao;
    }

    public void setLocucao(ImageFile locucao) {
        this.locucao = locucao;
    }

}
