package com.belmelia.comunidade.utils;

import android.app.Activity;
import android.view.View;

import com.belmelia.comunidade.R;

/**
 * The screens show a loading panel (id loadingPanel) until their content is ready.
 */
public class LoadingPanelUtil {

    public static void hidePanel(Activity activity) {
        View panel = activity.findViewById(R.id.loadingPanel);
        if (panel != null)
            panel.setVisibility(View.GONE);
    }
}
