package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.detectionengine.scriptinterface.Version;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The action of a detection rule that recommends assigning (or unassigning) a security
 * configuration element, such as an intrusion prevention rule, to the computer. The element is
 * named by its type and its TBUID (the identifier that stays the same across security updates),
 * or by its id in this manager.
 */
public class SecurityConfigurationElementAssignmentAction extends Action {

    private static final long serialVersionUID = 1L;

    /** The name of the action in a rule's XML. */
    public static final String XML_TYPE = "SecurityConfigurationElementAssignment";

    /**
     * Checks the actions on one element type, beyond the common checks.
     */
    public abstract static class ActionValidator implements Serializable {
        private static final long serialVersionUID = 1L;

        public abstract void validate(SecurityConfigurationElementAssignmentAction action) throws ValidationException;
    }

    /**
     * A kind of security configuration element. The modules register their kinds when they load
     * (registerType); a kind is known by its name, which is also its text form.
     */
    public static final class ElementType implements Serializable {
        private static final long serialVersionUID = 1L;

        private static final Map<String, ElementType> registered = new LinkedHashMap<String, ElementType>();

        private final String name;
        private final int priority;
        private final Version minimumManagerVersion;
        private final ActionValidator validator;

        private ElementType(String name, int priority, Version minimumManagerVersion, ActionValidator validator) {
            this.name = name;
            this.priority = priority;
            this.minimumManagerVersion = minimumManagerVersion;
            this.validator = validator;
        }

        /**
         * Registers a kind of element, or returns the one already registered under the name.
         *
         * @param name the name, as rules' XML writes it
         * @param priority the order in which recommendations of the kinds are carried out (lower
         *            first)
         * @param minimumManagerVersion the manager version that understands rules on this kind;
         *            null for any
         * @param validator extra checks of the actions on this kind; null for none
         */
        public static synchronized ElementType registerType(String name, int priority, Version minimumManagerVersion, ActionValidator validator) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("An element type needs a name");
            }
            ElementType type = registered.get(name);
            if (type == null) {
                type = new ElementType(name, priority, minimumManagerVersion, validator);
                registered.put(name, type);
            }
            return type;
        }

        /**
         * A kind that is not (yet) registered, for reading rules on kinds of modules that are not
         * loaded; it equals the kind registered later under the same name.
         */
        static ElementType unregistered(String name) {
            ElementType known = get(name);
            return known != null ? known : new ElementType(name, Integer.MAX_VALUE, null, null);
        }

        /** The kind registered under the name, or null. */
        public static synchronized ElementType get(String name) {
            return name == null ? null : registered.get(name);
        }

        /** The registered kinds, by priority. */
        public static synchronized List<ElementType> getAll() {
            List<ElementType> all = new ArrayList<ElementType>(registered.values());
            Collections.sort(all, Comparator.comparingInt(ElementType::getPriority));
            return all;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }

        public Version getMinimumManagerVersion() {
            return minimumManagerVersion;
        }

        public ActionValidator getValidator() {
            return validator;
        }

        /** Keeps one instance per name when deserialized. */
        private Object readResolve() throws ObjectStreamException {
            ElementType known = get(name);
            return known != null ? known : this;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ElementType && name.equals(((ElementType) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private ElementType elementType;
    private boolean assign = true;
    private String tbuid;
    private Integer id;

    public SecurityConfigurationElementAssignmentAction() {
    }

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    /** True to recommend assigning the element, false to recommend unassigning it. */
    public boolean isAssign() {
        return assign;
    }

    public void setAssign(boolean assign) {
        this.assign = assign;
    }

    public String getTBUID() {
        return tbuid;
    }

    public void setTBUID(String tbuid) {
        this.tbuid = tbuid;
    }

    /** The element's id in this manager, when the rule names it that way; else null. */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The action needs an element type and the element's TBUID or id; the type's validator may
     * add checks.
     */
    @Override
    public void validate() throws ValidationException {
        if (elementType == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNoElementType"));
        }
        if ((tbuid == null || tbuid.trim().isEmpty()) && id == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNoElement"));
        }
        if (elementType.getValidator() != null) {
            elementType.getValidator().validate(this);
        }
    }

    @Override
    public void toXML(XMLWriter writer) {
        writer.writeStartElement("Action");
        writer.writeAttributeString("type", XML_TYPE);
        writer.writeAttributeString("elementType", elementType == null ? "" : elementType.getName());
        writer.writeAttributeString("assign", String.valueOf(assign));
        if (tbuid != null) {
            writer.writeAttributeString("tbuid", tbuid);
        }
        if (id != null) {
            writer.writeAttributeString("id", id.toString());
        }
        writer.writeEndElement();
    }

    @Override
    public String toString() {
        return (assign ? "assign " : "unassign ") + elementType + " " + (tbuid != null ? tbuid : String.valueOf(id));
    }
}
