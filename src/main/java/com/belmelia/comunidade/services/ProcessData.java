package com.belmelia.comunidade.services;

import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One request type (a requests/request element), as listed in the customer information and as
 * the getrequeststype reply gives it in full, with its consent text, card state and fields.
 */
public class ProcessData implements Serializable {
    private String id;
    private String title;
    private String color;
    private List<ImageFile> imageFiles = new ArrayList<>();
    private String isAuthorization;
    private String msgAuthorization;
    private String currentRequestApprovedType;
    private String resultMsg;
    private String pdfID;
    private List<ProcessDataFields> fields = new ArrayList<>();

    public ProcessData(Node node) {
        id = ProcessXml.get(node, "id");
        title = ProcessXml.get(node, "title");
        color = ProcessXml.get(node, "color");
        isAuthorization = ProcessXml.get(node, "isauthorization");
        msgAuthorization = ProcessXml.get(node, "msgauthorization");
        currentRequestApprovedType = ProcessXml.get(node, "currentrequestapprovedtype");
        resultMsg = ProcessXml.get(node, "resultmsg");
        pdfID = ProcessXml.get(node, "pdfid");
        NodeList files = ProcessXml.getNodeList(node, "files/file");
        for (int i = 0; i < files.getLength(); i++)
            imageFiles.add(new ImageFile(files.item(i)));
        NodeList fieldNodes = ProcessXml.getNodeList(node, "fields/field");
        for (int i = 0; i < fieldNodes.getLength(); i++)
            fields.add(new ProcessDataFields(fieldNodes.item(i)));
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getColor() { return color; }
    public List<ImageFile> getImageFiles() { return imageFiles; }
    public String getIsAuthorization() { return isAuthorization; }
    public String getMsgAuthorization() { return msgAuthorization; }
    public String getCurrentRequestApprovedType() { return currentRequestApprovedType; }
    public String getResultMsg() { return resultMsg; }
    public String getPdfID() { return pdfID; }
    public List<ProcessDataFields> getFields() { return fields; }
}
