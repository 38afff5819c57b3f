/*
 * Converts between NSX-V API answer bodies and DOM trees, and builds request XML text. parse turns
 * a body into a Document; children, all and text read elements from it; escape and element write
 * values into XML; parseErrors chains parse, all and text to turn an error answer into NSXError
 * values. The methods are static and share no state. parse returns null on bad input and the
 * readers treat a null document or parent as empty, so calls chain without null checks.
 */
package com.dranotix.manager.core.virtualization.vmware;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading and writing the XML of the NSX-V API.
 */
final class NSXXml
{
    private NSXXml()
    {
    }

    /** Parses an answer; null when it is empty or not XML. No DTDs or outside entities. */
    static Document parse(String xml)
    {
        // Bodies that do not start with "<" after trimming, such as plain text, return null
        // without a parse attempt.
        if (xml == null || xml.trim().isEmpty() || !xml.trim().startsWith("<"))
        {
            return null;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A body with any DOCTYPE fails to parse and so yields null. If the factory rejects
            // this feature, the exception is caught below and every call returns null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception ex)
        {
            // Malformed XML is reported the same way as an empty body.
            return null;
        }
    }

    /** The direct child elements of the element with the name. */
    static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<>();
        if (parent == null)
        {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            // Only direct element children count, and the tag name must match exactly, including
            // any prefix.
            if (n instanceof Element && name.equals(((Element) n).getTagName()))
            {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Every element with the name, at any depth. */
    static List<Element> all(Document document, String name)
    {
        List<Element> result = new ArrayList<>();
        if (document == null)
        {
            return result;
        }
        // Elements at every depth are returned in document order, so each error in a list is
        // found.
        NodeList nodes = document.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** The trimmed text of the first child element with the name, or null. */
    static String text(Element parent, String name)
    {
        List<Element> c = children(parent, name);
        // Only the first match is read, and its text content includes the text of nested elements.
        return c.isEmpty() ? null : c.get(0).getTextContent().trim();
    }

    /** Text for an element, with the XML special characters escaped. */
    static String escape(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Each special character becomes its entity, for example "a<b" becomes "a&lt;b".
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** &lt;name&gt;value&lt;/name&gt;, escaped. */
    static String element(String name, Object value)
    {
        // The name is written as given and not escaped. For example, element("id", 5) gives
        // "<id>5</id>", and a null value gives an empty element.
        return "<" + name + ">" + escape(value == null ? "" : value.toString()) + "</" + name + ">";
    }

    /**
     * The errors of an NSX-V error answer: &lt;error&gt;&lt;details&gt;..&lt;/details&gt;
     * &lt;errorCode&gt;210&lt;/errorCode&gt;&lt;/error&gt; (one or a list).
     */
    static List<INSXRequest.NSXError> parseErrors(String body)
    {
        List<INSXRequest.NSXError> errors = new ArrayList<>();
        // A body that is not XML gives a null document, so the loop runs zero times and the list
        // is empty.
        Document doc = parse(body);
        for (Element error : all(doc, "error"))
        {
            String code = text(error, "errorCode");
            String details = text(error, "details");
            try
            {
                // A missing or non-numeric code becomes 0, so "210" gives 210 and "abc" gives 0.
                // Details are null when that element is absent.
                errors.add(new INSXRequest.NSXError(code == null ? 0 : Integer.parseInt(code), details));
            }
            catch (NumberFormatException ex)
            {
                errors.add(new INSXRequest.NSXError(0, details));
            }
        }
        return errors;
    }
}
