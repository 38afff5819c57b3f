package com.pelsavio.manager.core.rest.object.bif;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The server part of a feedback report entry: the product type, name/value data the plug-ins add
 * and the XML fragments they contribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BIFServer {

    /**
     * A named value that a plug-in reports, such as its license mode.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PluginData {
        @XmlAttribute(name = "name")
        private String name;
        @XmlAttribute(name = "value")
        private String value;

        public PluginData() {
        }

        public PluginData(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlElement(name = "ProductType")
    private String productType;

    @XmlElement(name = "PluginData")
    private List<PluginData> bifPluginDataList = new ArrayList<>();

    @XmlAnyElement
    private List<Element> pluginFeedbackData = new ArrayList<>();

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public List<PluginData> getBifPluginDataList() {
        return bifPluginDataList;
    }

    public void addToBifPluginDataList(PluginData pluginData) {
        bifPluginDataList.add(pluginData);
    }

    public List<Element> getPluginFeedbackData() {
        return pluginFeedbackData;
    }

    /**
     * Adds a plug-in's feedback, given as one XML element without declaration.
     *
     * @throws IllegalArgumentException when the text is not one well-formed element
     */
    public void appendPluginFeedbackData(String xmlFragment) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            Element element = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlFragment))).getDocumentElement();
            pluginFeedbackData.add(element);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Plug-in feedback is not an XML element", e);
        }
    }
}
