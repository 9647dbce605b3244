package com.belmelia.comunidade.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.services.ServiceData;

/**
 * Colours of a screen section ("principal", "pedidos", "settings", "invalid", ...) from the
 * customer structure: configs "<section>.titlecolor" and "<section>.labelcolor". A service's own
 * colour wins for its titles. Without a setting the layout's colour stays.
 */
public class ColorUtils {

    public static int getColor(String color, int defaultColor) {
        if (color == null || color.trim().isEmpty())
            return defaultColor;
        try {
            return Color.parseColor(Utils.setCardinalInColor(color.trim()));
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public static int getColor(String color) {
        return getColor(color, Color.TRANSPARENT);
    }

    public static void setTitleColor(TextView view, ServiceData father, String section) {
        String color = father != null && !father.getColor().isEmpty() ? father.getColor() : getSectionColor(section, "titlecolor");
        if (color != null)
            view.setTextColor(getColor(color, view.getCurrentTextColor()));
    }

    public static void setLabelColor(TextView view, ServiceData father, String section) {
        String color = getSectionColor(section, "labelcolor");
        if (color != null)
            view.setTextColor(getColor(color, view.getCurrentTextColor()));
    }

    /**
     * Every text label under root, not the input fields.
     */
    public static void setLabelColorDeep(View root, ServiceData father, String section) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                setLabelColorDeep(group.getChildAt(i), father, section);
        } else if (root instanceof TextView && !(root instanceof EditText)) {
            setLabelColor((TextView) root, father, section);
        }
    }

    static String getSectionColor(String section, String name) {
        Config config = Globals.getStructure() == null ? null : Globals.getStructure().getConfig(section + "." + name);
        return config == null || config.isDefault() ? null : config.getColorValue();
    }
}
