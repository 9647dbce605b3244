// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// XML helpers on the JDK's javax.xml: safe parsing, child look-ups, escaping and a tiny writer.
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

final class Xml {
    private Xml() { }

    /** Parses a document (no DTDs, no external entities); null when the text is not XML. */
    static Document parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("\uFEFF")) t = t.substring(1);
        if (t.isEmpty()) return null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler()); // report by exception, without printing
            return db.parse(new ByteArrayInputStream(t.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Text of each direct child of the root (CDATA included), keyed by lower-cased tag name. */
    static Map<String, String> params(Document doc) {
        Map<String, String> m = new LinkedHashMap<>();
        if (doc == null) return m;
        for (Element c : children(doc.getDocumentElement(), null))
            m.put(c.getTagName().toLowerCase(), c.getTextContent());
        return m;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        if (parent == null) return l;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
                l.add((Element) n);
        return l;
    }

    static Element child(Element parent, String tag) {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Text of the first child with that tag, trimmed; "" when absent. */
    static String text(Element parent, String tag) {
        Element c = child(parent, tag);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String attr(Element e, String name) { return e == null ? "" : e.getAttribute(name); }

    static String esc(String v) {
        if (v == null) return "";
        StringBuilder b = new StringBuilder(v.length() + 8);
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Appends {@code <tag>escaped value</tag>} for each tag/value pair. */
    static StringBuilder el(StringBuilder b, String... tagValue) {
        for (int i = 0; i + 1 < tagValue.length; i += 2)
            b.append('<').append(tagValue[i]).append('>').append(esc(tagValue[i + 1])).append("</").append(tagValue[i]).append('>');
        return b;
    }

    /** Same, wrapped in {@code <wrap>..</wrap>}. */
    static StringBuilder wrap(StringBuilder b, String wrap, String... tagValue) {
        return el(b.append('<').append(wrap).append('>'), tagValue).append("</").append(wrap).append('>');
    }

    /** {@code <files><file><id>ID</id></file></files>}, or {@code <files/>} for no id. */
    static StringBuilder files(StringBuilder b, String id) {
        if (id == null || id.isEmpty()) return b.append("<files/>");
        return el(b.append("<files><file>"), "id", id).append("</file></files>");
    }
}
