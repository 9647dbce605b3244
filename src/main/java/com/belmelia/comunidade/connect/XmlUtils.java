package com.belmelia.comunidade.connect;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds request bodies and converts file bytes to and from text that can sit inside an XML element.
 */
public class XmlUtils {

    /**
     * One child of the Data root per key. Values of the first table are escaped; values of the
     * second are whole texts (such as an XML document) and are wrapped in CDATA.
     */
    public static String toXml(Hashtable<String, String> table, Hashtable<String, String> table2) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data>\n");
        for (Map.Entry<String, String> entry : table.entrySet()) {
            sb.append("\t<").append(entry.getKey()).append(">").append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append(">\n");
        }
        if (table2 != null) {
            for (Map.Entry<String, String> entry : table2.entrySet()) {
                sb.append("\t<").append(entry.getKey()).append("><![CDATA[")
                        .append(entry.getValue().replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></").append(entry.getKey()).append(">\n");
            }
        }
        sb.append("</Data>\n");
        return sb.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String serialize(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] deserialize(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * The whole file, or an empty array when it can't be read.
     */
    public static byte[] readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1)
                offset += read;
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
