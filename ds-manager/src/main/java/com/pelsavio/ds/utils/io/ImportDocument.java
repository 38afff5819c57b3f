package com.pelsavio.ds.utils.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An ImportDocument is meant to be a lazy, less verbose alternative to doing XPath expressions on imported XML documents. An ImportDocument
 * has methods for the most commonly-used XPath operations we require during imports. The XML Document is processed lazily: an
 * ImportDocument only builds up the indexes that are actually needed for imports; it does not pre-process the entire XML document.
 * 
 */
public class ImportDocument {
    /**
     * Shared immutable instance returned when nothing matches; item always returns null.
     */
    public static class EmptyNodeList implements NodeList {
        private static final EmptyNodeList INSTANCE = new EmptyNodeList();

        static EmptyNodeList getInstance() {
            return INSTANCE;
        }

        EmptyNodeList() {
        }

        @Override
        public Node item(int index) {
            return null;
        }

        @Override
        public int getLength() {
            return 0;
        }
    }

    /**
     * Wraps the list without copying it. item uses List.get, so an out-of-range index throws
     * IndexOutOfBoundsException rather than returning null as a DOM NodeList would.
     */
    public static class ElementListWrapper implements NodeList {
        private List<Element> elementList;

        ElementListWrapper(List<Element> elementList) {
            this.elementList = elementList;
        }

        @Override
        public Node item(int index) {
            return elementList.get(index);
        }

        @Override
        public int getLength() {
            return elementList.size();
        }
    }

    /**
     * Static, so it applies to every ImportDocument at once.
     */
    static boolean debugMode = false;
    private Document document;
    // Used when elements must be found by tag name
    private Map<String, List<Element>> elementsByTagName;
    // Used when elements must be found by tag and content
    private Map<String, Map<String, List<Element>>> similarElementMap;
    /**
     * Created on first content query and keyed by identity; caches each matched element's direct
     * text so it is computed once across all name substrings.
     */
    private Map<Element, String> elementToValueMap;
    // Used when elements must be found by attribute name and value.
    private Map<String, Map<String, Map<String, List<Element>>>> elementsByNameAndAttributeValue;

    /**
     * Extra sanity checks aren't run unless debugMode is set to true. This slows things down so should be turned off in production.
     * 
     * @param debug
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Every index is built lazily against the document as it is when first queried. Later changes
     * are reflected only through elementValueUpdated and elementAttributeValueUpdated. The
     * tag-name index is never refreshed, so elements added or removed afterwards do not appear.
     */
    public ImportDocument(Document document) {
        this.document = document;
        this.elementsByTagName = new HashMap<String, List<Element>>();
        this.similarElementMap = new HashMap<String, Map<String, List<Element>>>();
        this.elementsByNameAndAttributeValue = new HashMap<String, Map<String, Map<String, List<Element>>>>();
    }

    /**
     * Static and uncached. Returns the first matching descendant in document order, or null when
     * there is none.
     */
    public static Element selectSingleElement(Element contextElement, String elementName) {
        NodeList nodeList = contextElement.getElementsByTagName(elementName);
        Element selectedElement = null;
        if (nodeList.getLength() > 0) {
            selectedElement = (Element) nodeList.item(0);
        }
        return selectedElement;
    }

    /**
     * Select elements with a given tag name. Equivalent to 'xpathlist://element'.
     * 
     * @param tagName
     *            name of element to search for.
     */
    public NodeList selectElementsWithTagName(String tagName) {
        List<Element> elements = getElementListForTagName(tagName);
        // The cached list is copied so callers cannot change the index through the returned list.
        return new ElementListWrapper(new ArrayList<Element>(elements));
    }

    /**
     * Get the elements with the given tag name. Equivalent to 'xpathlist://element'.
     * 
     * @param tagName
     */
    private List<Element> getElementListForTagName(String tagName) {
        List<Element> elements = elementsByTagName.get(tagName);
        if (elements == null) {
            // getElementsByTagName returns a live list; copying it into an ArrayList snapshots the
            // matches at first use for this tag.
            NodeList nodeList = document.getElementsByTagName(tagName);
            int nodeListLength = nodeList.getLength();
            elements = new ArrayList<Element>(nodeListLength);
            for (int i = 0; i < nodeListLength; i++) {
                Element element = (Element) nodeList.item(i);
                elements.add(element);
            }
            elementsByTagName.put(tagName, elements);
        }
        return elements;
    }

    /**
     * Select elements with a given tag name and parent tag name. Equivalent to 'xpath://elementParent/element'.
     * 
     * @param parentTagName
     *            name of the element that contains the desired elements.
     * @param tagName
     *            name of element to search for.
     */
    public NodeList selectElementsWithParentAndTagName(String parentTagName, String tagName) {
        List<Element> elements = getElementListForTagName(tagName);
        List<Element> matchingElements = new ArrayList<Element>();
        int elementsSize = elements.size();
        for (int i = 0; i < elementsSize; i++) {
            Element element = elements.get(i);
            Node parentNode = element.getParentNode();
            // Only the immediate parent's name is compared, not any ancestor's.
            if (StringUtils.equals(parentNode.getNodeName(), parentTagName)) {
                matchingElements.add(element);
            }
        }
        // No copy needed because matchingElements is built fresh on each call.
        return new ElementListWrapper(matchingElements);
    }

    /**
     * Get a list of elements with the given attribute name/attribute value combination. Equivalent to
     * 'xpath://elementName[@attributeName="desiredAttributeValue"]'.
     * 
     * @param elementName
     *            element name to search attributes of.
     * @param attributeName
     *            attribute name that must be present on the element.
     * @param desiredAttributeValue
     *            attribute value that must be present on the element.
     * @return a node list of elements matching the criteria or an empty node list if no matches.
     */
    public NodeList selectElementNodesWithAttributeValue(String elementName, String attributeName, String desiredAttributeValue) {
        List<Element> elementList = getElementsWithAttributeValue(elementName, attributeName, desiredAttributeValue);
        if (elementList == null) {
            return EmptyNodeList.getInstance();
        }
        return new ElementListWrapper(new ArrayList<Element>(elementList));
    }

    /**
     * Get a list of elements with the given attribute name/attribute value combination.
     * 
     * @param elementName
     *            element name to search attributes of.
     * @param attributeName
     *            attribute name that must be present on the element.
     * @param desiredAttributeValue
     *            attribute value that must be present on the element.
     * @return elements matching the criteria or null if none match.
     */
    private List<Element> getElementsWithAttributeValue(String elementName, String attributeName, String desiredAttributeValue) {
        Map<String, Map<String, List<Element>>> attrNamesForElementName = elementsByNameAndAttributeValue.get(elementName);
        if (attrNamesForElementName == null) {
            attrNamesForElementName = new HashMap<String, Map<String, List<Element>>>();
            elementsByNameAndAttributeValue.put(elementName, attrNamesForElementName);
        }

        Map<String, List<Element>> attrValsForAttributeName = attrNamesForElementName.get(attributeName);

        // The first query for an element and attribute pair indexes every value of that attribute
        // at once, so later queries with other values are plain map lookups.
        if (attrValsForAttributeName == null) {
            attrValsForAttributeName = new HashMap<String, List<Element>>();
            attrNamesForElementName.put(attributeName, attrValsForAttributeName);

            List<Element> elementList = getElementListForTagName(elementName);
            for (Element element : elementList) {
                // getAttribute returns "" for a missing attribute, so elements without it are
                // grouped under "" and a desired value of "" matches them.
                String attributeValue = element.getAttribute(attributeName);
                List<Element> elementsWithValue = attrValsForAttributeName.get(attributeValue);
                if (elementsWithValue == null) {
                    elementsWithValue = new ArrayList<Element>(2);
                    attrValsForAttributeName.put(attributeValue, elementsWithValue);
                }
                elementsWithValue.add(element);
            }
        }

        // Returns the cached list itself, or null when no element has the value; public callers
        // copy it before handing it out.
        return attrValsForAttributeName.get(desiredAttributeValue);
    }

    /**
     * Get a list of elements with 2 given attribute name/attribute value combinations. Equivalent to 'xpath://elementName[@attributeName1=
     * "desiredAttributeValue1"] [@attributeName2="desiredAttributeValue2"]'.
     * 
     * @param elementName
     *            element name to search attributes of.
     * @param attributeName1
     * @param desiredAttributeValue1
     * @param attributeName2
     * @param desiredAttributeValue2
     * @return list of elements with both attributes present as requested, or an empty node list if no elements match.
     */
    public NodeList selectElementNodesWithAttributesAndValues(String elementName, String attributeName1, String desiredAttributeValue1,
            String attributeName2, String desiredAttributeValue2) {
        // Only the first attribute is indexed; the second is checked by a linear scan over the
        // elements that matched the first.
        List<Element> elementList = getElementsWithAttributeValue(elementName, attributeName1, desiredAttributeValue1);
        if (elementList == null) {
            return EmptyNodeList.getInstance();
        }
        List<Element> foundElementList = new ArrayList<Element>(2);
        int elementListSize = elementList.size();

        for (int i = 0; i < elementListSize; i++) {
            Element element = elementList.get(i);
            String attributeValue2 = element.getAttribute(attributeName2);
            // desiredAttributeValue2 must not be null. A missing second attribute reads as "" and
            // matches only "".
            if (desiredAttributeValue2.equals(attributeValue2)) {
                foundElementList.add(element);
            }
        }
        return new ElementListWrapper(foundElementList);
    }

    /**
     * Select elements with a given content and whose name contains a string.
     * 
     * @param elementNameContains
     * @param elementContent
     */
    public NodeList selectElementsWithContent(String elementNameContains, String elementContent) {
        // Names are matched by substring, not equality, so "Name" matches both Name and hostName.
        // Each distinct substring builds its own index over all elements on first use.
        Map<String, List<Element>> contentMap = similarElementMap.get(elementNameContains);
        if (contentMap == null) {
            contentMap = new HashMap<String, List<Element>>();
            similarElementMap.put(elementNameContains, contentMap);
            NodeList nodeList = document.getElementsByTagName("*");
            int nodeListLength = nodeList.getLength();

            // Created on the first content query and shared by every later substring index.
            if (elementToValueMap == null) {
                // Pre-allocate the size of the map so it's less likely we'll have to resize it.
                elementToValueMap = new IdentityHashMap<Element, String>(nodeListLength / 16);
            }

            for (int i = 0; i < nodeListLength; ++i) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String elementName = element.getNodeName();
                    if (elementName.indexOf(elementNameContains) >= 0) {
                        // The cached value is reused across substring indexes, so
                        // elementValueUpdated must keep it in step with the document.
                        String elementValue = elementToValueMap.get(element);
                        if (elementValue == null) {
                            elementValue = getElementValue(element);
                            elementToValueMap.put(element, elementValue);
                        }

                        List<Element> matchingElements = contentMap.get(elementValue);
                        if (matchingElements == null) {
                            matchingElements = new ArrayList<Element>();
                            contentMap.put(elementValue, matchingElements);
                        }
                        matchingElements.add(element);
                    }
                }
            }
        }

        List<Element> foundElementList = contentMap.get(elementContent);
        if (foundElementList == null) {
            return EmptyNodeList.getInstance();
        } else {
            return new ElementListWrapper(new ArrayList<Element>(foundElementList));
        }
    }

    /**
     * Only direct Text children are joined; CDATA sections and text inside child elements are left
     * out, e.g. <a>x<b>y</b>z</a> gives xz.
     */
    private static String getElementValue(Element element) {
        StringBuilder sb = new StringBuilder();
        // Concatenate the direct text children of the element.
        NodeList childNodes = element.getChildNodes();
        int nodeListLength = childNodes.getLength();
        for (int j = 0; j < nodeListLength; j++) {
            Node child = childNodes.item(j);
            if (child.getNodeType() == Node.TEXT_NODE) {
                sb.append(child.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * To be called whenever an element value is changed.
     * 
     * @param elem
     * @param newValue
     */
    public void elementValueUpdated(Element elem, String newValue) {
        // Nothing to update until a content query has built the value cache.
        if (elementToValueMap == null) {
            return;
        }
        String oldValue = elementToValueMap.get(elem);
        // This comparison is null-safe; an unchanged value leaves every index as it is.
        if (StringUtils.equals(oldValue, newValue)) {
            return;
        }
        String elementName = elem.getNodeName();
        for (Map.Entry<String, Map<String, List<Element>>> possiblePlaces : similarElementMap.entrySet()) {
            // Every substring index whose key occurs in this element's name holds the element, so
            // each one must move it from the old value's list to the new one.
            if (elementName.indexOf(possiblePlaces.getKey()) >= 0) {
                Map<String, List<Element>> valueToElementListMap = possiblePlaces.getValue();
                List<Element> listWithElement = valueToElementListMap.get(oldValue);
                if (listWithElement != null) {
                    listWithElement.remove(elem);
                }
                listWithElement = valueToElementListMap.get(newValue);
                if (listWithElement == null) {
                    listWithElement = new ArrayList<Element>();
                    valueToElementListMap.put(newValue, listWithElement);
                }
                listWithElement.add(elem);
            }
        }
        // Updated last, so the next call sees newValue as the old value to remove.
        elementToValueMap.put(elem, newValue);
    }

    /**
     * To be called whenever an attribute value changes.
     * 
     * @param elem
     * @param attributeName
     * @param oldAttributeValue
     * @param newAttributeValue
     */
    public void elementAttributeValueUpdated(Element elem, String attributeName, String oldAttributeValue, String newAttributeValue) {
        // Only updates an attribute index that is already built; if none exists, the first later
        // query builds it from the current document. The caller must pass the real old value, or
        // the element stays in a stale list.
        String elementName = elem.getNodeName();

        Map<String, Map<String, List<Element>>> attrNamesForElementName = elementsByNameAndAttributeValue.get(elementName);
        if (attrNamesForElementName == null) {
            return;
        }
        Map<String, List<Element>> attrValsForAttributeName = attrNamesForElementName.get(attributeName);
        if (attrValsForAttributeName == null) {
            return;
        }

        // A null oldAttributeValue or newAttributeValue means the attribute is absent; like getAttribute, such elements are
        // indexed under "" in attrValsForAttributeName.
        oldAttributeValue = StringUtils.defaultString(oldAttributeValue);
        newAttributeValue = StringUtils.defaultString(newAttributeValue);
        // If both oldAttributeValue and newAttributeValue are equal, then it is exactly the same, so nothing needs to be changed in
        // attrValsForAttributeName.
        // If neither oldAttributeValue and newAttributeValue is null and both are different, elem needs to move from list of oldAttributeValue
        // in attrValsForAttributeName to list of newAttributeValue.
        if (oldAttributeValue != null) {
            List<Element> elementList = attrValsForAttributeName.get(oldAttributeValue);
            if (elementList != null) {
                elementList.remove(elem);
            }
        }

        // When the old and new values are equal, the element is removed and added again, so it
        // moves to the end of that list.
        List<Element> elementList = attrValsForAttributeName.get(newAttributeValue);
        if (elementList == null) {
            elementList = new ArrayList<Element>(2);
            elementList.add(elem);
            attrValsForAttributeName.put(newAttributeValue, elementList);
        } else {
            elementList.add(elem);
        }
        return;
    }

    /**
     * The specified list should contain exactly the same Elements as are found using the specified xpath. This is a sanity check.
     * 
     * @param listToCheck
     * @param againstXpath
     */
    public void checkConsistency(NodeList listToCheck, String againstXpath) {
        // A no-op unless debugMode is set; mismatches are only printed to stderr and never thrown.
        if (!debugMode) {
            return;
        }

        NodeList xpathNodes = null;
        try {
            xpathNodes = XPathHelper.selectNodeList(document, againstXpath);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return;
        }

        int nodeListLength = xpathNodes.getLength();
        int nodeList2Length = listToCheck.getLength();
        if (nodeListLength != nodeList2Length) {
            System.err.println("List length mismatch");
        }

        // Both lists are reduced to identity sets, so order and duplicates are ignored apart from
        // the length check above.
        Map<Element, String> ids1 = new IdentityHashMap<Element, String>(nodeListLength);
        Map<Element, String> ids2 = new IdentityHashMap<Element, String>(nodeList2Length);

        for (int i = 0; i < nodeListLength; ++i) {
            Element elem = (Element) xpathNodes.item(i);
            ids1.put(elem, "");
        }
        for (int i = 0; i < nodeList2Length; ++i) {
            Element elem = (Element) listToCheck.item(i);
            ids2.put(elem, "");
        }

        for (Element elem : ids1.keySet()) {
            if (!ids2.containsKey(elem)) {
                System.err.println("element " + elem + " in XPath list but not list to check. XPath is " + againstXpath);
            }
        }

        for (Element elem : ids2.keySet()) {
            if (!ids1.containsKey(elem)) {
                System.err.println("element " + elem + " in list to check but not XPath list. XPath is " + againstXpath);
            }
        }
    }

}
