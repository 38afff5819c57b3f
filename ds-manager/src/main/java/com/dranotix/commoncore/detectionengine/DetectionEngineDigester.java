/*
 * Turns one detection rule's XML into a Rule. parseRule builds a DOM from the reader, checks the
 * root, copies the name, description, causal info, expression, parameters and expected result, and
 * passes the Action element to parseAction. parseAction resolves the element type through the map
 * given here or the global registry, and strict decides whether an unknown type fails the parse.
 * Children are found by child, and every malformed value ends the parse with a SAXException.
 */
package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.util.StringUtilities;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads detection rules from their XML (the form {@link Rule#toXML} writes; see {@link Rule}).
 */
public class DetectionEngineDigester {

    private final Map<String, SecurityConfigurationElementAssignmentAction.ElementType> elementTypes;
    private final boolean strict;

    /**
     * @param elementTypes the element types by name; null for the registered ones
     * @param strict true to refuse a rule whose action names an unknown element type (else the
     *            rule gets an unregistered type of that name, so that it can be shown and saved
     *            again)
     */
    public DetectionEngineDigester(Map<String, SecurityConfigurationElementAssignmentAction.ElementType> elementTypes, boolean strict) {
        this.elementTypes = elementTypes;
        this.strict = strict;
    }

    /**
     * @throws SAXException when the text is not a rule
     */
    public Rule parseRule(Reader reader) throws SAXException, IOException {
        Document document;
        try {
            document = StringUtilities.getSecureDocumentBuilder().getDocumentBuilder().parse(new InputSource(reader));
        } catch (ParserConfigurationException e) {
            // Wrapping lets callers handle every parse failure as a SAXException.
            throw new SAXException(e);
        }
        Element root = document.getDocumentElement();
        if (root == null || !"Rule".equals(root.getTagName())) {
            throw new SAXException("Not a detection rule: the root element must be Rule");
        }
        Rule rule = new Rule();
        // DOM getAttribute returns an empty string for an absent attribute, so a rule without a
        // name or description gets empty ones.
        rule.setName(root.getAttribute("name"));
        rule.setDescription(root.getAttribute("description"));
        Element causal = child(root, "CausalInfo");
        if (causal != null) {
            rule.setCausalInfo(causal.getTextContent());
        }
        Element condition = child(root, "Condition");
        if (condition != null) {
            Element evaluate = child(condition, "Evaluate");
            if (evaluate != null) {
                String expression = evaluate.getAttribute("expression");
                // An empty expression attribute becomes null, so Rule.validate later reports the
                // missing expression.
                rule.setConditionEvaluateExpressionName(expression.isEmpty() ? null : expression);
                NodeList params = evaluate.getChildNodes();
                // A Parameter without an index takes one past the previous index: index="3"
                // followed by an unindexed Parameter gives 4, and Rule fills the unset indexes
                // before it with null.
                int next = 0;
                for (int i = 0; i < params.getLength(); i++) {
                    Node n = params.item(i);
                    if (!(n instanceof Element) || !"Parameter".equals(((Element) n).getTagName())) {
                        continue;
                    }
                    Element p = (Element) n;
                    int index = next;
                    if (p.hasAttribute("index")) {
                        try {
                            index = Integer.parseInt(p.getAttribute("index").trim());
                            if (index < 0) {
                                // This SAXException is not a NumberFormatException, so it passes
                                // the catch unchanged; negative and non-numeric indexes both end
                                // the parse.
                                throw new SAXException("Bad parameter index " + p.getAttribute("index"));
                            }
                        } catch (NumberFormatException e) {
                            throw new SAXException("Bad parameter index " + p.getAttribute("index"));
                        }
                    }
                    // Only "true", in any case, marks a null parameter; otherwise the element text
                    // is kept, which is empty for an element with no content.
                    boolean isNull = "true".equalsIgnoreCase(p.getAttribute("null"));
                    rule.addConditionEvaluateExpressionParameter(index, isNull ? null : p.getTextContent());
                    next = index + 1;
                }
            }
            Element expected = child(condition, "ExpectedResult");
            if (expected != null) {
                ExpectedResult er = new ExpectedResult();
                // The null attribute wins over boolean when both are present, and any null value
                // other than "true" expects a non-null result; with neither attribute the
                // ExpectedResult holds no expectation.
                if (expected.hasAttribute("null")) {
                    if (Boolean.parseBoolean(expected.getAttribute("null").trim())) {
                        er.setExpectNull();
                    } else {
                        er.setExpectNotNull();
                    }
                } else if (expected.hasAttribute("boolean")) {
                    er.setExpectBoolean(Boolean.valueOf(expected.getAttribute("boolean").trim()));
                }
                rule.setConditionExpectedResult(er);
            }
        }
        Element action = child(root, "Action");
        if (action != null) {
            rule.setAction(parseAction(action));
        }
        return rule;
    }

    /**
     * Only the assignment action is accepted, and a missing type attribute is read as that action.
     * Absent attributes leave the action's defaults: assign true, no TBUID, no id.
     */
    private Action parseAction(Element action) throws SAXException {
        String type = action.getAttribute("type");
        if (!type.isEmpty() && !SecurityConfigurationElementAssignmentAction.XML_TYPE.equals(type)) {
            throw new SAXException("Unknown detection rule action " + type);
        }
        SecurityConfigurationElementAssignmentAction a = new SecurityConfigurationElementAssignmentAction();
        String typeName = action.getAttribute("elementType");
        if (!typeName.isEmpty()) {
            // With a map given, a name missing from it is not looked up in the registry here,
            // though unregistered still returns a registered type of that name when one exists.
            SecurityConfigurationElementAssignmentAction.ElementType elementType = elementTypes != null ? elementTypes.get(typeName)
                    : SecurityConfigurationElementAssignmentAction.ElementType.get(typeName);
            if (elementType == null) {
                if (strict) {
                    throw new SAXException("Unknown element type " + typeName);
                }
                elementType = SecurityConfigurationElementAssignmentAction.ElementType.unregistered(typeName);
            }
            a.setElementType(elementType);
        }
        if (action.hasAttribute("assign")) {
            // Any value except "false" (trimmed, any case) means assign, so assign="no" also
            // assigns.
            a.setAssign(!"false".equalsIgnoreCase(action.getAttribute("assign").trim()));
        }
        if (action.hasAttribute("tbuid")) {
            a.setTBUID(action.getAttribute("tbuid"));
        }
        if (action.hasAttribute("id")) {
            try {
                a.setId(Integer.valueOf(action.getAttribute("id").trim()));
            } catch (NumberFormatException e) {
                throw new SAXException("Bad element id " + action.getAttribute("id"));
            }
        }
        return a;
    }

    /**
     * Searches direct children only and returns the first match, so a second CausalInfo, or one
     * nested deeper, is ignored.
     */
    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
