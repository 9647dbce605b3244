package com.belmelia.comunidade.utils;

/**
 * Wraps an HTML fragment from the server in a whole UTF-8 document.
 */
public class HtmlUtils {

    public static String wrap(String html) {
        return "<html><head><meta charset=\"utf-8\"/></head><body>" + (html == null ? "" : html) + "</body></html>";
    }
}
