package com.belmelia.comunidade.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the survey list: it builds its own view and tells its type (separator or item).
 */
public interface ParticipoQuestionsItem {
    View getView(LayoutInflater inflater, View view, ViewGroup parent);

    int getViewType();
}
