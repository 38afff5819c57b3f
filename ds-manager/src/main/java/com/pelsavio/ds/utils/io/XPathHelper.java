/*
 * Evaluates XPath expressions against DOM nodes and returns either a node set or a single node.
 * Each method creates a fresh factory and XPath object and compiles the expression on every call,
 * so calls share no state. An invalid expression surfaces as XPathExpressionException from
 * compile.
 */
package com.pelsavio.ds.utils.io;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {

    /**
     * This overload is chosen at compile time when the argument's static type is Document, and the
     * expression is evaluated with the document as its context node.
     */
    public static NodeList selectNodeList(Document doc,String searchExpression) throws XPathExpressionException{
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        XPathExpression xPathExpression = xPath.compile(searchExpression);
        NodeList nodeList = (NodeList)xPathExpression.evaluate(doc, XPathConstants.NODESET);
        return nodeList;
    }

    public static NodeList selectNodeList(Node node,String searchExpression) throws XPathExpressionException{
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        XPathExpression xPathExpression = xPath.compile(searchExpression);
        NodeList nodeList = (NodeList)xPathExpression.evaluate(node, XPathConstants.NODESET);
        return nodeList;
    }

    /**
     * Evaluating with NODE returns only the first matching node in document order.
     */
    public static Node selectSingleNode(Node node,String searchExpression) throws XPathExpressionException{
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        XPathExpression xPathExpression = xPath.compile(searchExpression);
        Node e = (Node)xPathExpression.evaluate(node, XPathConstants.NODE);
        return e;
    }

    /**
     * Chosen over the Node overload when the argument's static type is Element; otherwise it does
     * the same work.
     */
    public static Node selectSingleNode(Element element,String searchExpression) throws XPathExpressionException{
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        XPathExpression xPathExpression = xPath.compile(searchExpression);
        Node e = (Node)xPathExpression.evaluate(element, XPathConstants.NODE);
        return e;
    }
}
