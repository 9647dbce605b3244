/*
 * Adapts HierarchyString options to a spinner. ArrayAdapter inflates both the closed view and each
 * dropdown row from one layout, then setName overwrites the row text with the option's getName, so
 * the label does not depend on HierarchyString.toString.
 */
package com.belmelia.comunidade.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.layouts.HierarchyString;

import java.util.ArrayList;

/**
 * Options of one hierarchy level for a spinner; each row is a TextView with the option's name.
 */
public class HierarchyAdapter extends ArrayAdapter<HierarchyString> {

    public HierarchyAdapter(Context context, ArrayList<HierarchyString> options) {
        // With no separate dropdown resource set, ArrayAdapter uses this layout for the dropdown
        // rows too.
        super(context, R.layout.hierarchy_spinner_dropdown_item, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast needs the layout's root view to be a TextView.
     */
    private View setName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
