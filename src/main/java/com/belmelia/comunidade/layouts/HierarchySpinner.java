/*
 * Spinner that also carries a list of Descendant entries and a label string, both plain fields
 * that callers set and read. Its four constructors only forward to the matching Spinner
 * constructors, so both fields start as null.
 */
package com.belmelia.comunidade.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belmelia.comunidade.data.response.hierarchy.Descendant;

import java.util.List;

public class HierarchySpinner extends Spinner {

    /**
     * Holds the caller's list reference. This class never reads it except to return it, so any
     * link between these entries and the spinner's adapter rows is kept by the caller.
     */
    private List<Descendant> descendantList;
    private String label;

    public HierarchySpinner(Context context) {
        super(context);
    }

    public HierarchySpinner(Context context, int mode) {
        super(context, mode);
    }

    public HierarchySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HierarchySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public List<Descendant> getDescendantList() {
        return descendantList;
    }

    public void setDescendantList(List<Descendant> descendantList) {
        this.descendantList = descendantList;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
