package com.dranotix.manager.core.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IMetadata;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * GDL: the small form language in which rules describe the settings (metadata) an administrator
 * may give them. A GDL fragment holds Control elements, each naming a metadata value with
 * name, a type (text, textarea, integer with min and max, checkbox, select with Option children,
 * radio with value, or a module's own type that the module expands first) and a default; and
 * optionally a Details element with text shown beside the form.
 */
public class GDLUtilities {

    protected static final Log log = LogFactory.getLog(GDLUtilities.class);

    /** The prefix of the request parameters that carry metadata values. */
    public static final String PARAMETER_PREFIX = "metadata_";

    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("text", "textarea", "integer", "checkbox", "select", "radio",
            "password", "level"));

    protected GDLUtilities() {
    }

    /**
     * The Control elements of the document, in document order.
     */
    protected static List<Element> getControls(Document gdl) {
        List<Element> controls = new ArrayList<>();
        if (gdl == null) {
            return controls;
        }
        NodeList all = gdl.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if ("control".equalsIgnoreCase(e.getTagName())) {
                controls.add(e);
            }
        }
        return controls;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equalsIgnoreCase(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Adds an option to a select control.
     */
    protected static void addOption(Element select, String text, String value) {
        Element option = select.getOwnerDocument().createElement("Option");
        option.setAttribute("value", value);
        option.setTextContent(text);
        select.appendChild(option);
    }

    /**
     * Readies the form for display: each control gets its current value (the provider's, else its
     * default) and its parameter name (metadata_&lt;prefix&gt;&lt;name&gt;), and is disabled when
     * the value may not be edited. namedControls receives each control name once (with the
     * prefix), radioGroups and radioGroupLengths each radio group and its number of buttons.
     */
    public static void prepairGDL(Document gdl, IMetadataValueProvider provider, List<String> namedControls, List<String> radioGroups,
            List<Integer> radioGroupLengths, String prefix) {
        String pre = prefix == null ? "" : prefix;
        Map<String, Integer> radios = new LinkedHashMap<>();
        for (Element control : getControls(gdl)) {
            String name = control.getAttribute("name");
            if (name.isEmpty()) {
                continue;
            }
            String fullName = pre + name;
            String value = provider == null ? null : provider.getMetadataValue(name);
            if (value == null) {
                value = control.getAttribute("default");
            }
            String type = control.getAttribute("type").toLowerCase();
            control.setAttribute("fieldName", PARAMETER_PREFIX + fullName);
            switch (type) {
                case "select":
                    for (Element option : children(control, "option")) {
                        if (value.equals(option.getAttribute("value"))) {
                            option.setAttribute("selected", "selected");
                        } else {
                            option.removeAttribute("selected");
                        }
                    }
                    break;
                case "checkbox":
                    if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                        control.setAttribute("checked", "checked");
                    } else {
                        control.removeAttribute("checked");
                    }
                    break;
                case "radio":
                    if (value.equals(control.getAttribute("value"))) {
                        control.setAttribute("checked", "checked");
                    } else {
                        control.removeAttribute("checked");
                    }
                    radios.merge(fullName, 1, Integer::sum);
                    break;
                default:
                    control.setAttribute("value", value);
                    break;
            }
            if (provider != null && !provider.isUserEditable(name)) {
                control.setAttribute("disabled", "disabled");
            }
            if (namedControls != null && !namedControls.contains(fullName)) {
                namedControls.add(fullName);
            }
        }
        for (Map.Entry<String, Integer> radio : radios.entrySet()) {
            if (radioGroups != null) {
                radioGroups.add(radio.getKey());
            }
            if (radioGroupLengths != null) {
                radioGroupLengths.add(radio.getValue());
            }
        }
    }

    /**
     * The Details element of the GDL as a document of its own, or null when there is none.
     */
    public static Document parseDetails(Document gdl) {
        if (gdl == null) {
            return null;
        }
        NodeList all = gdl.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if ("details".equalsIgnoreCase(e.getTagName())) {
                try {
                    Document details = newBuilder().newDocument();
                    details.appendChild(details.importNode(e, true));
                    return details;
                } catch (Exception ex) {
                    log.warn("Unable to copy the GDL details", ex);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Whether a control of the GDL edits the metadata value of the name.
     */
    public static boolean inUseInGDL(Document gdl, String name) {
        for (Element control : getControls(gdl)) {
            if (control.getAttribute("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the provider's values into the metadata the GDL has controls for, after checking each
     * against its control: an integer within min and max, a select or radio value among the
     * choices, a checkbox true or false. Unchanged values are not set again.
     *
     * @throws ValidationException for the first value that fails its control
     */
    public static void validateAndTranscribeMetadata(Document gdl, IMetadataValueProvider provider, List<? extends IMetadata> metadatas)
            throws ValidationException {
        if (gdl == null || metadatas == null) {
            return;
        }
        List<Element> controls = getControls(gdl);
        for (IMetadata metadata : metadatas) {
            List<Element> own = new ArrayList<>();
            for (Element control : controls) {
                if (control.getAttribute("name").equals(metadata.getName())) {
                    own.add(control);
                }
            }
            if (own.isEmpty() || (provider != null && !provider.isUserEditable(metadata.getName()))) {
                continue;
            }
            String value = provider == null ? null : provider.getMetadataValue(metadata.getName());
            if (value == null) {
                continue;
            }
            if (!isValidValue(own, value)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidMetadataValue", metadata.getName()));
            }
            if (!value.equals(metadata.getValue())) {
                metadata.setValue(value);
            }
        }
    }

    static boolean isValidValue(List<Element> controls, String value) {
        Element control = controls.get(0);
        String type = control.getAttribute("type").toLowerCase();
        switch (type) {
            case "integer": {
                long number;
                try {
                    number = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                String min = control.getAttribute("min");
                String max = control.getAttribute("max");
                try {
                    return (min.isEmpty() || number >= Long.parseLong(min)) && (max.isEmpty() || number <= Long.parseLong(max));
                } catch (NumberFormatException e) {
                    return true;
                }
            }
            case "checkbox":
                return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "1".equals(value) || "0".equals(value);
            case "select":
                for (Element option : children(control, "option")) {
                    if (value.equals(option.getAttribute("value"))) {
                        return true;
                    }
                }
                return false;
            case "radio":
                for (Element radio : controls) {
                    if (value.equals(radio.getAttribute("value"))) {
                        return true;
                    }
                }
                return false;
            default:
                String maxLength = control.getAttribute("maxlength");
                try {
                    return maxLength.isEmpty() || value.length() <= Integer.parseInt(maxLength);
                } catch (NumberFormatException e) {
                    return true;
                }
        }
    }

    /**
     * Checks a GDL fragment before it is stored: it parses, and each control has a known type and
     * names one of the metadata names.
     *
     * @throws ValidationException when it does not
     */
    public static void validateGDL(String gdl, Collection<String> names) throws ValidationException {
        if (gdl == null || gdl.trim().isEmpty()) {
            return;
        }
        Document document;
        try {
            document = newBuilder().parse(new InputSource(new StringReader("<GDL>" + gdl + "</GDL>")));
        } catch (Exception e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidGDL", e.getMessage()));
        }
        for (Element control : getControls(document)) {
            String name = control.getAttribute("name");
            String type = control.getAttribute("type").toLowerCase();
            if (name.isEmpty() || (names != null && !names.contains(name))) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidGDLControlName", name));
            }
            if (!TYPES.contains(type)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidGDLControlType", type));
            }
        }
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
