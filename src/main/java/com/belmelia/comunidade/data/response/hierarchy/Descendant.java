/*
 * Gson-mapped node of a recursive hierarchy. Each node carries a name, a label, a default flag, a
 * domain and a label for its children, and its descendants list holds nodes of the same type, so a
 * tree of any depth maps onto nested instances. Fields missing from the JSON stay null, including
 * descendants at a leaf.
 */
package com.belmelia.comunidade.data.response.hierarchy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Descendant {

    private String name;
    private String label;
    /**
     * The JSON key "default" is a reserved word in Java, so it is mapped onto _default; as a
     * Boolean it stays null when the key is absent.
     */
    @SerializedName("default")
    private Boolean _default;
    private String domain;
    /**
     * Declared as Object, so Gson accepts any JSON type here, such as a string, number or nested
     * object.
     */
    private Object sigla;
    @SerializedName("descendants_label")
    private String descendantsLabel;
    private List<Descendant> descendants = null;
    private String fidelizar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getDefault() {
        return _default;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Object getSigla() {
        return sigla;
    }

    public void setSigla(Object sigla) {
        this.sigla = sigla;
    }

    public String getDescendantsLabel() {
        return descendantsLabel;
    }

    public void setDescendantsLabel(String descendantsLabel) {
        this.descendantsLabel = descendantsLabel;
    }

    public List<Descendant> getDescendants() {
        return descendants;
    }

    public void setDescendants(List<Descendant> descendants) {
        this.descendants = descendants;
    }

    public String getFidelizar() {
        return fidelizar;
    }

    public void setFidelizar(String fidelizar) {
        this.fidelizar = fidelizar;
    }
}
