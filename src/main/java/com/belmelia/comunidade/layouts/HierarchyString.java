package com.belmelia.comunidade.layouts;

import com.belmelia.comunidade.data.response.hierarchy.Descendant;

/**
 * Pairs a display name with the Descendant it stands for. The constructor goes through the setters
 * and checks neither value, so both may be null.
 */
public class HierarchyString {
    private String name;
    private com.belmelia.comunidade.data.response.hierarchy.Descendant descendant;

    public HierarchyString(String label, com.belmelia.comunidade.data.response.hierarchy.Descendant info) {
        setName(label);
        setDescendant(info);
    }

    public com.belmelia.comunidade.data.response.hierarchy.Descendant getDescendant() {
        return descendant;
    }

    public void setDescendant(Descendant descendant) {
        this.descendant = descendant;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
