/*
 * Mutable pair of a display name and its Descendant; the constructor stores the label as the name
 * and the info as the descendant through the setters.
 */
package com.belmelia.comunidade.layouts;

import com.belmelia.comunidade.data.response.hierarchy.Descendant;

public class HierarchyString {
    private String name;
    private Descendant descendant;

    public HierarchyString(String label, Descendant info) {
        setName(label);
        setDescendant(info);
    }

    public Descendant getDescendant() {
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
