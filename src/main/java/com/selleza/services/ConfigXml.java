/*
 * Static helpers over DOM documents for config.xml. They parse text with DOCTYPE declarations
 * refused, serialize a document back to text, select elements by XPath, read trimmed text, and
 * convert an element to and from a nested map. toMap and fill are rough inverses: toMap serves the
 * JSON view, and fill writes alias fields.
 */
package com.selleza.services;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a device's config.xml; an element's JSON form is a map of its attributes and
 * children, a child without children being its text.
 */
public final class ConfigXml {
    private ConfigXml() {
    }

    /**
     * Throws IllegalArgumentException for text that is not XML.
     */
    public static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parsing fail, which also rules out entity declarations.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every parse failure, including the DOCTYPE refusal, surfaces as
            // IllegalArgumentException; the XML restore turns this into a 400.
            throw new IllegalArgumentException("Config is not valid XML: " + e.getMessage(), e);
        }
    }

    public static String write(Document document) {
        try {
            StringWriter writer = new StringWriter();
            // Serializes with a default identity transformer and its default output settings.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Element> elements(Node node, String xpath) {
        try {
            // Creates a new XPath for each call. A match that is not an element fails the cast
            // below and is reported as IllegalArgumentException.
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
            List<Element> elements = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
            return elements;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String text(Node node, String xpath) {
        List<Element> found = elements(node, xpath);
        // Returns only the first match, trimmed. Nothing matched gives null; an empty element
        // gives an empty string.
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    public static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            // Attributes are added first, so a child with the same name as an attribute overwrites
            // it in the map.
            map.put(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
        }
        for (Element child : elements(element, "*")) {
            // Leaf children become their untrimmed text and others become nested maps. Repeated
            // child names keep only the last, so two <item> children yield one "item" entry.
            map.put(child.getTagName(), elements(child, "*").isEmpty() ? child.getTextContent() : toMap(child));
        }
        return map;
    }

    /**
     * Replaces the element's children with the map's entries; the element's attributes stay.
     */
    @SuppressWarnings("unchecked")
    public static void fill(Element element, Map<String, ?> map) {
        // Only element children are removed; text and comment nodes between them stay.
        elements(element, "*").forEach(element::removeChild);
        map.forEach((name, value) -> {
            // Keys that match an existing attribute are skipped, so attribute entries that toMap
            // produced are not written back as children.
            if (element.hasAttribute(name)) {
                return;
            }
            Element child = element.getOwnerDocument().createElement(name);
            if (value instanceof Map) {
                fill(child, (Map<String, ?>) value);
            } else {
                child.setTextContent(value == null ? "" : value.toString());
            }
            element.appendChild(child);
        });
    }
}
