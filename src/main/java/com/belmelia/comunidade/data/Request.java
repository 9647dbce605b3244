/*
 * Holds one request's metadata and a list of FieldValue entries, and turns those entries into an
 * XML document whose root data element holds a version element and one field element per entry.
 * send() builds that XML with image files embedded and hands it, with the metadata, to
 * DataComm.sendOcorrencia; save() and update() build it without file contents and pass it to
 * DBHelper, then take the returned string as the new id. setData() reads the same layout back into
 * FieldValue objects, while setFieldData() rebuilds the list from ProcessDataFields.
 */
package com.belmelia.comunidade.data;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.connect.XmlUtils;
import com.belmelia.comunidade.services.FieldValue;
import com.belmelia.comunidade.services.ProcessDataFields;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Request implements Serializable {

    private String id;
    private String type;
    private String title;
    private String description;
    private List<String> files;
    private Timestamp created;
    private Timestamp sentDate;
    private String typeName;
    private double latitude, longitude;

    private String serviceId;

    /**
     * Starts as an empty list, so build() and setData() can run before any fields are set.
     */
    private List<FieldValue> fields = new ArrayList<>();

    /**
     * Passes build(true), so image field values become inline file data rather than paths.
     */
    public void send() {
        DataComm.sendOcorrencia(App.getAppContext(), id, type, typeName, title, description, build(true), latitude, longitude, serviceId);
    }

    /**
     * The withFiles flag goes to DBHelper, not to build(), so the stored XML holds image paths as
     * plain values; id is overwritten with whatever createRequest returns.
     */
    public void save(boolean withFiles) {
        id = DBHelper.get().createRequest(
                type,
                typeName,
                title,
                description,
                build(false),
                files,
                latitude, longitude, withFiles, serviceId);
    }

    /**
     * Sends the current id and then replaces it with the value updateRequest returns, which may
     * differ from the id passed in.
     */
    public void update(boolean withFiles) {
        id = DBHelper.get().updateRequest(
                id,
                type,
                typeName,
                title,
                description,
                build(false),
                files,
                latitude, longitude, withFiles, serviceId);
    }

    /**
     * Builds the XML by string concatenation, escaping id, title, tag, type and plain values with
     * escapeXml10. withFiles only changes how values of fields whose type is "I" are written; all
     * other fields are written the same either way.
     */
    private String build(boolean withFiles) {
        StringBuffer builder = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<data>");
        builder.append("\t\t<version>");
        builder.append("1.5");
        builder.append("</version>\n");
        for (FieldValue fv : fields) {
            builder.append("\t<field>\n");
            builder.append("\t\t<id>");
            builder.append(StringEscapeUtils.escapeXml10(fv.getId()));
            builder.append("</id>\n");
            builder.append("\t\t<title>");
            builder.append(StringEscapeUtils.escapeXml10(fv.getTitle()));
            builder.append("</title>\n");
            builder.append("\t\t<tag>");
            builder.append(StringEscapeUtils.escapeXml10(fv.getTag()));
            builder.append("</tag>\n");
            builder.append("\t\t<type>");
            builder.append(StringEscapeUtils.escapeXml10(fv.getType()));
            builder.append("</type>\n");
            // For "I" fields, filecount is 0 when the list is empty or its first value is blank;
            // otherwise it is values.size(), which counts every entry, including nulls and paths
            // that are skipped below.
            if("I".equals(fv.getType())) {
                if(fv.getValues().isEmpty() || fv.getValues().get(0).trim().length() <= 0) {
                    builder.append("\t\t<filecount>");
                    builder.append(0);
                    builder.append("</filecount>\n");
                }else {
                    builder.append("\t\t<filecount>");
                    builder.append(fv.getValues().size());
                    builder.append("</filecount>\n");
                }
            }
            builder.append("\t\t<values>");
            builder.append("\n");
            // The index i grows only when a file is actually written, so the tag suffixes stay
            // consecutive; for example, values [missing.jpg, a.jpg] give a.jpg the tags fname0,
            // fmime0 and file0.
            int i = 0;
            for (String value : fv.getValues()) {
                // Null values are dropped in both branches and produce no value element.
                if(value == null) continue;
                if (withFiles && "I".equals(fv.getType())) {
                    // image fields carry the file contents inline, numbered per attachment
                    File file = new File(value);
                    // A path that does not exist on disk produces no value element and does not
                    // advance i.
                    if (file.exists()) {
                        byte[] buffer = XmlUtils.readFile(file);
                        builder.append("\t\t\t<value>\n");
                        builder.append("\t\t\t\t<fname");
                        builder.append(i);
                        builder.append(">");
                        builder.append(StringEscapeUtils.escapeXml10(file.getName()));
                        builder.append("</fname");
                        builder.append(i);
                        builder.append(">\n");

                        builder.append("\t\t\t\t<fmime");
                        builder.append(i);
                        builder.append(">");
                        // The MIME type is fixed, whatever the file's extension is.
                        builder.append("image/jpg");
                        builder.append("</fmime");
                        builder.append(i);
                        builder.append(">\n");


                        builder.append("\t\t\t\t<file");
                        builder.append(i);
                        builder.append(">");
                        // The bytes from XmlUtils.readFile are converted by XmlUtils.serialize and
                        // inserted without passing through escapeXml10.
                        builder.append(XmlUtils.serialize(buffer));
                        builder.append("</file");
                        builder.append(i);
                        builder.append(">\n");
                        builder.append("\t\t\t</value>\n");
                        i++;
                    }
                } else {
                    // Image paths also land here when withFiles is false, so the saved XML keeps
                    // the file locations.
                    builder.append("\t\t\t<value>");
                    builder.append(StringEscapeUtils.escapeXml10(value));
                    builder.append("</value>\n");
                }
            }
            builder.append("\t\t</values>");
            builder.append("\n");
            builder.append("\t</field>\n");
        }
        builder.append("</data>\n");

        return builder.toString();
    }

    /**
     * Selects every /data/field node and appends a FieldValue built from each one to the existing
     * list, which is not cleared first, so calling this twice duplicates the entries. The version
     * element is not read. If the XPath evaluation throws, the stack trace is printed and any
     * entries already added stay in place.
     */
    public void setData(String xml) {
        Document doc = ProcessXml.getDocumentFromXmlString(xml);

        XPath xPath = XPathFactory.newInstance().newXPath();
        String expression = "/data/field";
        try {
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Node node = nodeList.item(i);
                fields.add(new FieldValue(node));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Replaces the list with a fresh one and copies id, title, tag, values and type out of each
     * ProcessDataFields; the list passed in is not kept.
     */
    public void setFieldData(List<ProcessDataFields> fields) {
        this.fields = new ArrayList<>();
        for (ProcessDataFields field : fields) {
            this.fields.add(new FieldValue(field.getId(), field.getTitle(), field.getTag(), field.getValues(), field.getType()));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public Timestamp getSentDate() {
        return sentDate;
    }

    public void setSentDate(Timestamp sentDate) {
        this.sentDate = sentDate;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    public void setFields(List<FieldValue> fields) {
        this.fields = fields;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
