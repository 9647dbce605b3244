/*
 * Fills a question summary from a flat list of DOM nodes by switching on each element's tag name
 * and calling the matching setter. Non-element nodes, such as whitespace text, are skipped, and
 * unknown tags are ignored. Fields whose tag never appears keep their defaults: null strings,
 * false flags and a time limit of 0. A tag that appears twice leaves the value of its last
 * occurrence.
 */
package com.belmelia.comunidade.objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuestionHeader {

    public QuestionHeader(NodeList nodeList) {
        Node node;
        for (int i=0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            // Text and comment nodes between elements would otherwise reach the switch with names
            // such as "#text".
            if (!(node instanceof Element)){
                continue;
            }

            switch(node.getNodeName()){
                case "areaid":
                    // Each case takes the element's first child node value, so every matched
                    // element is expected to hold a text child.
                    setAreaid(node.getFirstChild().getNodeValue());
                    break;
                case "areaname":
                    setAreaname(node.getFirstChild().getNodeValue());
                    break;
                case "questionid":
                    setQuestionid(node.getFirstChild().getNodeValue());
                    break;
                case "questionname":
                    setQuestionname(node.getFirstChild().getNodeValue());
                    break;
                case "urgent":
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so
                    // "TRUE" gives true while "1" or "yes" give false.
                    setUrgent(Boolean.parseBoolean(node.getFirstChild().getNodeValue()));
                    break;
                case "longrun":
                    setLongrun(Boolean.parseBoolean(node.getFirstChild().getNodeValue()));
                    break;
                case "timelimit":
                    // Integer.parseInt needs a plain decimal integer; text such as "30s" throws
                    // NumberFormatException out of the constructor.
                    setTimelimit(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    break;
                case "difficulty":
                    setDifficulty(node.getFirstChild().getNodeValue());
                    break;
            }
        }
    }

    /**
     * Fields are package-private, so classes in the same package can read them without the
     * getters.
     */
    int timelimit = 0;
    String areaid;
    String areaname;
    String questionid;
    String questionname;
    String difficulty;
    boolean urgent;
    boolean longrun;

    public String getAreaid() {
        return areaid;
    }

    public void setAreaid(String areaid) {
        this.areaid = areaid;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public String getQuestionid() {
        return questionid;
    }

    public void setQuestionid(String questionid) {
        this.questionid = questionid;
    }

    public String getQuestionname() {
        return questionname;
    }

    public void setQuestionname(String questionname) {
        this.questionname = questionname;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isLongrun() {
        return longrun;
    }

    public void setLongrun(boolean longrun) {
        this.longrun = longrun;
    }

    public int getTimelimit() {
        return timelimit;
    }

    public void setTimelimit(int timelimit) {
        this.timelimit = timelimit;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }


}
