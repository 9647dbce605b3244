/*
 * Holds one status record as plain strings with getters and setters. The no-argument constructor
 * leaves every field null for filling through setters. The four-argument constructor sets type,
 * description, datacreation and usertype and leaves auxtext, statetitle and statecolor null until
 * their setters are called.
 */
package com.belmelia.comunidade.objects;

public class StatusEntry {
    private String type;
    private String auxtext;
    private String statetitle;
    private String statecolor;
    private String description;
    private String datacreation;
    private String usertype;

    public StatusEntry(){
    }

    public StatusEntry(String type, String description, String datacreation, String usertype) {
        this.type = type;
        this.description = description;
        this.datacreation = datacreation;
        this.usertype = usertype;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAuxtext() {
        return auxtext;
    }

    public void setAuxtext(String auxtext) {
        this.auxtext = auxtext;
    }

    public String getStatetitle() {
        return statetitle;
    }

    public void setStatetitle(String statetitle) {
        this.statetitle = statetitle;
    }

    public String getStatecolor() {
        return statecolor;
    }

    public void setStatecolor(String statecolor) {
        this.statecolor = statecolor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDatacreation() {
        return datacreation;
    }

    public void setDatacreation(String datacreation) {
        this.datacreation = datacreation;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
}
