/*
 * Builds one question from an XML DOM node, reading text fields through ProcessXml.get and nested
 * images and options through ProcessXml.getNodeList. All parsing happens in the constructor, and
 * the getters and setters then expose the stored values. The answered flag is kept as a boolean
 * derived from a text code.
 */
package com.belmelia.comunidade.objects;

import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.services.ImageFile;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Question {
    private String id;
    private String title;
    private String description;
    private String difficulty;
    private boolean isAnswered;
    private int timeLimit;
    private ImageFile backgroundImage;
    private ImageFile topImage;
    private List<Option> options;

    public Question(Node node){
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setDescription(ProcessXml.get(node, "description"));
        // Empty "timelimit" text gives 0; any other text is parsed as an integer, so "45" becomes
        // 45 and non-numeric text throws NumberFormatException out of the constructor.
        setTimeLimit("".equals(ProcessXml.get(node, "timelimit")) ? 0 : Integer.valueOf(ProcessXml.get(node, "timelimit")));
        setDifficulty(ProcessXml.get(node, "difficulty"));
        setIsAnswered(ProcessXml.get(node, "isanswered"));

        NodeList nodeList;
        // Only the first file under each image element is used; when there is none, the image
        // field stays null.
        nodeList = ProcessXml.getNodeList(node, "backgroundimage/file");
        if (nodeList != null && nodeList.getLength() > 0){
            setBackgroundImage(new ImageFile(nodeList.item(0)));
        }
        nodeList = ProcessXml.getNodeList(node, "topimage/file");
        if (nodeList != null && nodeList.getLength() > 0){
            setTopImage(new ImageFile(nodeList.item(0)));
        }

        // Options are appended in document order; with no option elements the list is never
        // created, so getOptions returns null rather than an empty list.
        nodeList = ProcessXml.getNodeList(node, "options/option");
        if (nodeList != null && nodeList.getLength() > 0){
            if (options == null){
                options = new ArrayList<Option>();
            }
            for (int i=0; i < nodeList.getLength(); i++) {
                options.add(new Option(nodeList.item(i)));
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

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public ImageFile getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(ImageFile backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public ImageFile getTopImage() {
        return topImage;
    }

    public void setTopImage(ImageFile topImage) {
        this.topImage = topImage;
    }

    public boolean getIsAnswered() {
        return isAnswered;
    }

    /**
     * Only the exact text "S" sets the flag; any other text, including null or "s", gives false.
     */
    public void setIsAnswered(String sIsAnswered) {
        isAnswered = "S".equals(sIsAnswered);
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

}
