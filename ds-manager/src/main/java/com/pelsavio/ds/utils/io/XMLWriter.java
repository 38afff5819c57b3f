package com.pelsavio.ds.utils.io;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for XML io.
 */
public class XMLWriter {

    /**
     * less than symbol for escaping xml
     */
    protected static final char lt = '<';
    /**
     * greater than symbol for escaping xml
     */
    protected static final char gt = '>';
    /**
     * amp symbol (ampersand) for escaping xml
     */
    protected static final char amp = '&';
    /**
     * quote symbol " for escaping xml
     */
    protected static final char quot = '"';
    /**
     * quote symbol ' for escaping xml
     */
    protected static final char squot = '\'';
    /**
     * writer to output XML to
     */
    private StringWriter writer;
    /**
     * attributes
     */
    private StringBuilder attributes;
    /**
     * name stack
     */
    private java.util.Stack<String> nodes;
    /**
     * is the current tag open
     */
    private boolean tagOpen;
    /**
     * does current tag contain character data
     */
    private boolean tagEmpty;
    /**
     * marker set when we output an element as a string
     */
    private boolean tagString;
    /**
     * add whitespace to format can be turned off (e.g., know that you are
     * overriding string values, so whitespace is important
     */
    private boolean format;

    /**
     * Initializes a new instance of the XMLWriter class.
     */
    public XMLWriter() {
        this(true);
    }

    /**
     * Initializes a new instance of the XMLWriter class.
     */
    public XMLWriter(boolean format) {
        writer = new StringWriter();

        nodes = new Stack<>();
        tagOpen = false;
        tagEmpty = false;
        this.format = format;
    }


    /**
     * Write start element.
     *
     * @param name the name
     */
    public void writeStartElement(String name) {
        // Any pending attributes and the '>' of the parent are flushed first, so they never end up
        // on this new element. format() runs before the push, so the indent equals the parent
        // depth; at depth 2 it writes CRLF and two tabs.
        closeTagIfOpen();
        tagOpen = true;
        format();
        writer.write(lt);
        writer.write(name);
        // writeEndElement pops this name. tagEmpty stays true until content is written, which
        // selects the self-closing "/>" form.
        nodes.add(name);
        tagEmpty = true;
    }

    /**
     * Writes dom node attr and its children if any.
     *
     * @param node the node
     */
    public void writeDomNode(Node node) {
        // Any open tag is closed even when the node is null.
        closeTagIfOpen();
        if (node == null) {
            return;
        }
        format();
        writeNode(node);
    }


    /**
     * Write Dom Node.
     *
     * @param node the node
     */
    private void writeNode(Node node) {
        // Only text, CDATA section, element and document nodes produce output. Comments and other
        // node types are dropped.
        switch (node.getNodeType()) {
            case Node.TEXT_NODE: {
                closeTagIfOpen();
                tagEmpty = false;
                writer.write(XMLWriter.escapeXML(node.getNodeValue()));
                tagString = true;
                break;
            }
            case Node.ELEMENT_NODE: {
                writeStartElement(node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Attr attr = (Attr) attrs.item(i);
                        // Attributes must be buffered before the children are written, because the
                        // first child closes the start tag.
                        writeAttributeString(attr.getNodeName(), attr.getValue());
                    }
                }
                // Recursion depth follows the DOM depth.
                NodeList children = node.getChildNodes();
                if (children != null) {
                    int childrenLength = children.getLength();
                    for (int i = 0; i < childrenLength; i++) {
                        writeNode(children.item(i));
                    }
                }
                writeEndElement();
                break;
            }
            case Node.DOCUMENT_NODE: {
                NodeList children = node.getChildNodes();
                if (children != null) {
                    int numChildren = children.getLength();
                    for (int i = 0; i < numChildren; i++) {
                        writeNode(children.item(i));
                    }
                }
                break;
            }
            case Node.CDATA_SECTION_NODE: {
                writeCDATAString(node.getNodeValue());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Write attribute string.
     *
     * @param attribute the attribute
     * @param value     the value
     */
    public void writeAttributeString(String attribute, String value) {
        // The buffer is flushed into whichever tag closes next. Call this only after
        // writeStartElement and before any content.
        if (attributes == null) {
            attributes = new StringBuilder();
        }
        attributes.append(" ");
        attributes.append(attribute);
        attributes.append("=");
        attributes.append('"');
        // The value is escaped; the attribute name is written as given.
        attributes.append(XMLWriter.escapeXML(value));
        attributes.append('"');
    }

    /**
     * Write end element.
     */
    public void writeEndElement() {
        // Surplus end calls on an empty stack are ignored.
        if (nodes.empty()) {
            return;
        }
        // If the node has subnodes, then make sure
        // to write the closing tag. Otherwise, we're already
        // in the end tag

        String name = nodes.pop();
        if (name != null) {
            // Nothing was written since the start tag, so the attributes are flushed here and "/>"
            // closes the tag.
            if (tagEmpty) {
                writeAttributes();
                writer.write("/>");
            } else {
                // After text content no line break is added, so no whitespace enters the value.
                // Otherwise format() runs after the pop, so the closing tag gets the same indent
                // as its start tag.
                if (!tagString) {
                    format();
                }
                writer.write("</");
                writer.write(name);
                writer.write(gt);
            }
            // Resetting these makes the enclosing element's end call write a full closing tag.
            tagEmpty = false;
            tagOpen = false;
            tagString = false;
        }
    }

    /**
     * Write string.
     *
     * @param value the value
     */
    public void writeString(String value) {
        closeTagIfOpen();
        tagEmpty = false;
        writer.write(XMLWriter.escapeXML(value));
        // Makes the following end tag stay on the same line as the text.
        tagString = true;
    }

    /**
     * Write string as CDATA.
     *
     * @param value the value
     */
    public void writeCDATAString(String value) {
        // The value is placed inside the CDATA section unescaped.
        String CDATAvalue = "<![CDATA[" + value + "]]>";
        closeTagIfOpen();
        tagEmpty = false;
        writer.write(CDATAvalue);
        tagString = true;
    }

    /**
     * Write element string.
     *
     * @param name  the name
     * @param value the value
     */
    public void writeElementString(String name, String value) {
        writeStartElement(name);
        writeString(value);
        writeEndElement();
    }

    /**
     * Write end document.
     */
    public void writeEndDocument() {
        // Closes every open element, innermost first.
        while (nodes.size() > 0) {
            writeEndElement();
        }
    }

    /**
     * To String
     */
    @Override
    public String toString() {
        return writer.toString();
    }

    /**
     * To string with default header
     *
     * @return the XML prefixed with an XML declaration
     */
    public String toStringWithDefaultHeader() {

        // No encoding is declared in this header.
        return "<?xml version=\"1.0\" ?>" + writer.toString();
    }

    /**
     * Gets xml as UTF8 byte array
     *
     * @return the UTF-8 encoded XML with an XML declaration
     */
    public byte[] getUTF8XML() throws CharacterCodingException {
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + writer.toString();
        // A new encoder reports unmappable or malformed input, such as a lone surrogate, as a
        // CharacterCodingException rather than replacing it.
        CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
        CharBuffer cbuf = CharBuffer.wrap(xmlString);
        ByteBuffer buffer = encoder.encode(cbuf);
        // Copies exactly limit() bytes, because the buffer's capacity may be larger than the
        // encoded length.
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes, 0, buffer.limit());
        return bytes;
    }

    /**
     * Gets the writer the XML data is written to
     *
     * @return the writer
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * Write inner contents of a node
     * Contents are not escaped, nor do they include CDATA tags
     *
     * @param s string of XML Data.
     */
    public void writeInnerContent(String s) {
        // Raw markup is written as is. tagString is left unset, so the closing tag is still
        // indented.
        closeTagIfOpen();
        writer.write(s);
        tagEmpty = false;
    }

    /**
     * Closes the current tag if it is currently open.
     */
    private void closeTagIfOpen() {
        if (tagOpen) {
            // Attributes have to be written before the '>' that ends the start tag.
            writeAttributes();
            tagOpen = false;
            writer.write(gt);
        }
    }

    /**
     * Add any attributes to the tag that is currently open
     */
    private void writeAttributes() {
        if (attributes != null) {
            writer.write(attributes.toString());
            attributes.setLength(0);
        }
    }

    /**
     * Formats the output by adding whitespace
     */
    private void format() {
        if (format) {
            writer.write("\r\n");
            // One tab is written per element currently on the stack.
            for (int i = 0; i < nodes.size(); i++) {
                writer.write("\t");
            }
        }
    }

    /**
     * Escape any chars that could cause problems in xml.
     *
     * @param raw not escaped string.
     * @return escaped string.
     */
    public static String escapeXML(String raw) {
        // A null value becomes an empty string, so a null attribute value is written as "".
        if (raw == null) return "";
        int length = raw.length();
        // Capacity is a guess at 1.5 times the length, for example 15 for 10 characters.
        StringBuilder s = new StringBuilder(Math.round(length * 1.5f));
        char thisChar;

        for (int count = 0; count < length; count++) {
            thisChar = raw.charAt(count);
            switch (thisChar) {
                case '"':
                    s.append("&quot;");
                    break;
                case gt:
                    s.append("&gt;");
                    break;
                case lt:
                    s.append("&lt;");
                    break;
                case squot:
                    s.append("&apos;");
                    break;
                case amp:
                    s.append("&amp;");
                    break;
                default:
                    s.append(thisChar);
            }
        }
        return s.toString();
    }


    /**
     * "&amp;" is replaced last, so "&amp;lt;" yields "&lt;" rather than "<". Unlike escapeXML,
     * null input is not accepted.
     */
    public static String unescapeXML(String xmlEscaped) {
        // "    &quot;
        // >	&gt;
        // <	&lt;
        // '	&apos;
        // &	&amp;
        return xmlEscaped.replaceAll("&quot;", "\"")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&apos;", "'")
                .replaceAll("&amp;", "&");

    }

}
