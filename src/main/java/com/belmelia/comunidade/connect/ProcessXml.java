package com.belmelia.comunidade.connect;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * XPath reads over the server's XML replies. A null node or a path that matches nothing gives ""
 * from get, null from getNode and an empty list from getNodeList, so callers need no checks.
 */
public class ProcessXml {

    public static Document getDocumentFromXmlString(String xml) {
        if (xml == null)
            return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text content of the first node the path matches.
     */
    public static String get(Node node, String xpath) {
        Node found = getNode(node, xpath);
        return found == null ? "" : found.getTextContent();
    }

    public static Node getNode(Node node, String xpath) {
        if (node == null)
            return null;
        try {
            // XPath objects are not thread-safe, so each call makes its own.
            return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
        } catch (Exception e) {
            return null;
        }
    }

    public static NodeList getNodeList(Node node, String xpath) {
        if (node != null) {
            try {
                return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new NodeList() {
            public Node item(int index) { return null; }
            public int getLength() { return 0; }
        };
    }
}
