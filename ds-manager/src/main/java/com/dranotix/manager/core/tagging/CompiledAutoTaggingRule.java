/*
 * Turns an auto tag rule row into an object that decides, in memory through match or in SQL
 * through addToCriteria, which taggable objects the rule tags. Two static registries, each guarded
 * by its own lock, map criteria types to plug-in rule factories and tagging types to property
 * matcher factories. compile either builds this class for type 1 or hands the row to the
 * registered factory. The constructor copies the row, resolves the run-as administrator into
 * userInfo and canTag, fills the host set through reloadSecurity, and for type 1 parses the
 * criteria into the index-aligned lists similarProperties and similarValues. reloadSecurity may be
 * called again later to refresh the host set.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * An auto tag rule (a row of autotagrules) made ready to match objects. It knows the computers the
 * rule is for (its "For" host filter), whether the administrator it runs as may tag, and the tags
 * it adds and removes.
 * <p>
 * The core compiles rules of criteria type 1, "similar objects": their CriteriaXML lists example
 * objects and the property sets they must share with the objects to tag:
 *
 * <pre>
 * &lt;same id="123"&gt;&lt;property name="HostID" value="5"/&gt;...&lt;/same&gt;&lt;same id="124"/&gt;
 * &lt;propertyset key="reason"/&gt;&lt;propertyset key="host"/&gt;
 * </pre>
 *
 * A &lt;same&gt; without &lt;property&gt; children takes the values of the example object with
 * that ID (of the rule's type, its TypeMask), read when the rule is compiled. Plug-ins register a
 * {@link TaggingRuleFactory} for their criteria types and subclass this class.
 */
public class CompiledAutoTaggingRule implements ITaggingRule {

    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(CompiledAutoTaggingRule.class);

    /**
     * Reserved for the core: registerTaggingRuleFactory refuses it, and compile handles it before
     * looking at the registry.
     */
    public static final int CRITERIA_TYPE_SIMILAR = 1;

    /**
     * Makes the compiled rule of an auto tag rule of one criteria type.
     */
    public abstract static class TaggingRuleFactory {
        /**
         * Called by compile with compile's own arguments, and its result, including null, is
         * returned unchanged.
         */
        public abstract CompiledAutoTaggingRule createRule(AutoTagRule autoTagRule, List<HostGroup> allHostGroups,
                List<SecurityProfile> allSecurityProfiles, Map<Integer, Administrator> administratorIDToAdministrator, TNSession session)
                throws Exception;
    }

    /**
     * Decides whether an object's property matches a value of an example, for the objects of one
     * tagging type whose properties are not compared as text.
     */
    public interface PropertyMatcherFactory {
        /**
         * @return null to compare the property as text
         */
        PropertyMatcher createMatcher(String property, String exampleValue);
    }

    public interface PropertyMatcher extends java.io.Serializable {
        /**
         * Gives the verdict for the one property and example value the matcher was created for.
         */
        boolean matches(ITagableObject object);
    }

    /**
     * Keeps the namespace so that deregisterAllRuleFactories can drop every factory of one plug-in
     * at once.
     */
    private static final class FactoryRegistration {
        final Namespace namespace;
        final TaggingRuleFactory factory;

        FactoryRegistration(Namespace namespace, TaggingRuleFactory factory) {
            this.namespace = namespace;
            this.factory = factory;
        }
    }

    /**
     * Both maps are read and written only while synchronized on the map itself.
     */
    private static final Map<Integer, FactoryRegistration> ruleFactories = new LinkedHashMap<Integer, FactoryRegistration>();
    private static final Map<Integer, PropertyMatcherFactory> propertyMatcherFactories = new HashMap<Integer, PropertyMatcherFactory>();

    /**
     * @throws IllegalArgumentException when another factory compiles the criteria type
     */
    public static void registerTaggingRuleFactory(Namespace namespace, int criteriaType, TaggingRuleFactory factory) throws IllegalArgumentException {
        synchronized (ruleFactories) {
            // A duplicate is refused rather than replaced, so the first factory for a type stays
            // until its namespace is deregistered.
            if (criteriaType == CRITERIA_TYPE_SIMILAR || ruleFactories.containsKey(criteriaType)) {
                throw new IllegalArgumentException("A tagging rule factory for criteria type " + criteriaType + " is already registered");
            }
            ruleFactories.put(criteriaType, new FactoryRegistration(namespace, factory));
        }
    }

    public static void deregisterAllRuleFactories(Namespace namespace) {
        synchronized (ruleFactories) {
            // Only registrations whose namespace equals the given one are removed, and the others
            // keep their criteria types.
            ruleFactories.values().removeIf(r -> r.namespace.equals(namespace));
        }
    }

    /**
     * @param taggingType - the tagging type whose properties the factory compares
     */
    public static void registerPropertyMatcherFactory(int taggingType, PropertyMatcherFactory factory) {
        synchronized (propertyMatcherFactories) {
            // Passing null removes the registration, so matchSimilar and its callers fall back to
            // text comparison for that type.
            if (factory == null) {
                propertyMatcherFactories.remove(taggingType);
            } else {
                propertyMatcherFactories.put(taggingType, factory);
            }
        }
    }

    /**
     * A null result means the type's properties are compared as text.
     */
    static PropertyMatcherFactory getPropertyMatcherFactory(int taggingType) {
        synchronized (propertyMatcherFactories) {
            return propertyMatcherFactories.get(taggingType);
        }
    }

    /**
     * Compiles an auto tag rule: criteria type 1 by the core, others by the factory registered for
     * them.
     *
     * @return null when no factory compiles the rule's criteria type
     */
    public static CompiledAutoTaggingRule compile(AutoTagRule rule, List<HostGroup> allHostGroups, List<SecurityProfile> allSecurityProfiles,
            Map<Integer, Administrator> administrators, TNSession session) throws Exception {
        if (rule.getCriteriaType() == CRITERIA_TYPE_SIMILAR) {
            return new CompiledAutoTaggingRule(rule, allHostGroups, allSecurityProfiles, administrators, session);
        }
        TaggingRuleFactory factory;
        // Only the lookup runs under the lock, and createRule is called after the lock is
        // released.
        synchronized (ruleFactories) {
            FactoryRegistration registration = ruleFactories.get(rule.getCriteriaType());
            factory = registration == null ? null : registration.factory;
        }
        // An unknown criteria type yields null rather than an exception, so callers must check for
        // it.
        return factory == null ? null : factory.createRule(rule, allHostGroups, allSecurityProfiles, administrators, session);
    }

    // ------------------------------------------------------------------------------------------------

    protected final Integer id;
    protected final String name;
    /** the criteria type */
    protected final int type;
    /** the tagging types the rule applies to */
    protected final int typeMask;
    protected final int priority;
    protected final boolean future;
    protected final boolean deleteOnComplete;
    protected final Integer addTagSetID;
    protected final Integer removeTagSetID;
    protected final Integer commentID;
    protected final UserInfo userInfo;
    /** whether the administrator the rule runs as may tag */
    protected boolean canTag;
    protected final int forHostType;
    protected final Long forSmartFolderID;
    protected final Integer forHostGroupID;
    protected final Integer forSecurityProfileID;
    protected final Integer forHostID;
    /** true when the rule is for all computers */
    protected boolean allHostIDsValid;
    /** the computers the rule is for, when not all */
    protected Set<Integer> validHostIDs = new HashSet<Integer>();

    /** for criteria type 1: the properties the objects must share with an example */
    protected List<String> similarProperties = new ArrayList<String>();
    /** for criteria type 1: each example's values of the properties */
    protected List<List<String>> similarValues = new ArrayList<List<String>>();
    /** for criteria type 1: the property sets named */
    protected List<SelectionUtilities.PropertySet> similarPropertySets = new ArrayList<SelectionUtilities.PropertySet>();

    public CompiledAutoTaggingRule(AutoTagRule rule, List<HostGroup> allHostGroups, List<SecurityProfile> allSecurityProfiles,
            Map<Integer, Administrator> administratorIDToAdministrator, TNSession session) throws Exception {
        this.id = rule.getAutoTagRuleID();
        this.name = rule.getName();
        this.type = rule.getCriteriaType();
        this.typeMask = rule.getTypeMask();
        this.priority = rule.getPriority();
        this.future = rule.getRunOnFuture();
        this.deleteOnComplete = rule.getDeleteOnComplete();
        this.addTagSetID = rule.getAddTagSetID();
        this.removeTagSetID = rule.getRemoveTagSetID();
        this.commentID = rule.getCommentID();
        this.forHostType = rule.getForHostType();
        this.forSmartFolderID = rule.getForSmartFolderID();
        this.forHostGroupID = rule.getForHostGroupID();
        this.forSecurityProfileID = rule.getForSecurityProfileID();
        this.forHostID = rule.getForHostID();
        Integer runAs = rule.getRunAsAdministratorID();
        // With no run-as administrator the rule has no user info and may always tag.
        if (runAs == null) {
            userInfo = null;
            canTag = true;
        } else {
            // The map may be null. An administrator missing from it still gets a UserInfo, with an
            // empty name, but cannot tag, and neither can an inactive one.
            Administrator administrator = administratorIDToAdministrator == null ? null : administratorIDToAdministrator.get(runAs);
            userInfo = administrator == null ? new UserInfo(runAs, "") : new UserInfo(runAs, administrator.getUsername());
            canTag = administrator != null && administrator.getActive();
        }
        // Must come after the for-host fields above are assigned, because reloadSecurity reads
        // them.
        reloadSecurity(allHostGroups, allSecurityProfiles, session);
        // Only type 1 criteria are parsed here, and other types leave the three similar lists
        // empty.
        if (type == CRITERIA_TYPE_SIMILAR) {
            compileSimilar(rule.getCriteriaXML(), session);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Criteria type 1
    // ------------------------------------------------------------------------------------------------

    static Document parseCriteria(String criteriaXML) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The criteria is a run of sibling elements, so it is wrapped in one root to form a single
        // well-formed document. A null criteria becomes an empty root. Any DOCTYPE makes parsing
        // fail, and entity references are not expanded.
        return builder.parse(new InputSource(new StringReader("<xml>" + (criteriaXML == null ? "" : criteriaXML) + "</xml>")));
    }

    /**
     * Walks every element in document order at any depth, matching the tag name without regard to
     * case, so <same> and <SAME> are both found.
     */
    private static List<Element> elements(Document document, String name) {
        List<Element> found = new ArrayList<Element>();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node node = all.item(i);
            if (node instanceof Element && name.equalsIgnoreCase(((Element) node).getTagName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private void compileSimilar(String criteriaXML, TNSession session) throws Exception {
        Document document = parseCriteria(criteriaXML);
        // The type mask serves as the one tagging type for looking up property sets and reading
        // examples.
        int taggingType = typeMask;
        for (Element set : elements(document, "propertyset")) {
            // An unknown key is logged and skipped, so the rule still compiles with the remaining
            // sets.
            SelectionUtilities.PropertySet propertySet = SelectionUtilities.getPropertySet(taggingType, set.getAttribute("key"));
            if (propertySet != null) {
                similarPropertySets.add(propertySet);
            } else {
                log.warn("Auto tag rule " + id + " names the unknown property set " + set.getAttribute("key"));
            }
        }
        // The order of this list fixes the index of each value in every example. If no set is
        // recognised it is empty, and matchSimilar then matches nothing.
        similarProperties = SelectionUtilities.getProperties(similarPropertySets);
        List<Number> toRead = new ArrayList<Number>();
        for (Element same : elements(document, "same")) {
            // Unlike elements(), this lookup is case-sensitive, so <Property> children count as
            // none and the example is read by its ID instead.
            NodeList children = same.getElementsByTagName("property");
            if (children.getLength() == 0) {
                String exampleID = same.getAttribute("id");
                try {
                    // The ID is trimmed before parsing, so " 42 " becomes 42. A missing id
                    // attribute reads as "" and, like any other non-numeric ID, is logged and
                    // skipped.
                    toRead.add(Long.valueOf(exampleID.trim()));
                } catch (NumberFormatException ex) {
                    log.warn("Auto tag rule " + id + " names the example " + exampleID);
                }
                continue;
            }
            Map<String, String> values = new HashMap<String, String>();
            for (int i = 0; i < children.getLength(); i++) {
                Element property = (Element) children.item(i);
                // A missing value attribute is kept as null, which getSimilarWhere turns into IS
                // NULL, whereas value="" stays the empty string.
                values.put(property.getAttribute("name"), property.hasAttribute("value") ? property.getAttribute("value") : null);
            }
            List<String> example = new ArrayList<String>();
            // The values are reordered to follow similarProperties. Names outside the sets are
            // dropped, and set properties the element lacks become null. Example: properties
            // [HostID, Reason] with children Reason="x" and Other="y" give [null, "x"].
            for (String property : similarProperties) {
                example.add(values.get(property));
            }
            similarValues.add(Collections.unmodifiableList(example));
        }
        // Queued IDs are read only when the type has a selection helper and isT0 is false for it;
        // otherwise they are dropped without a log entry.
        if (!toRead.isEmpty() && SelectionUtilities.getSelectionHelperOrNull(taggingType) != null && !SelectionUtilities.isT0(taggingType)) {
            for (ITagableObject example : SelectionUtilities.getObjectsByID(taggingType, toRead, session)) {
                // The values are taken now, so later changes to an example object do not affect
                // the rule until it is compiled again.
                similarValues.add(SelectionUtilities.getValues(example, similarProperties));
            }
        }
    }

    /**
     * The criteria XML of a "similar objects" rule: the examples with their values of the sets'
     * properties, and the sets.
     */
    public static String buildSimilarCriteriaXML(List<? extends ITagableObject> examples, java.util.Collection<SelectionUtilities.PropertySet> propertySets) {
        // Writes every example with explicit property children, so compileSimilar needs no
        // database read for it. If the sets yield no properties, each <same> is left empty and
        // compileSimilar reads it back by ID. The sets come after the examples, and compileSimilar
        // finds them by name, whatever their order.
        com.pelsavio.ds.utils.io.XMLWriter xml = new com.pelsavio.ds.utils.io.XMLWriter(false);
        List<String> properties = SelectionUtilities.getProperties(propertySets);
        for (ITagableObject example : examples) {
            xml.writeStartElement("same");
            xml.writeAttributeString("id", String.valueOf(example.getID()));
            for (String property : properties) {
                xml.writeStartElement("property");
                xml.writeAttributeString("name", property);
                String value = example.getStringValueForProperty(property);
                // The value attribute is left out for null, and compileSimilar reads that back as
                // null.
                if (value != null) {
                    xml.writeAttributeString("value", value);
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
        }
        for (SelectionUtilities.PropertySet set : propertySets) {
            xml.writeStartElement("propertyset");
            xml.writeAttributeString("key", set.getKey());
            xml.writeEndElement();
        }
        return xml.toString();
    }

    private boolean matchSimilar(ITagableObject object) {
        // Without this check, an example with no properties would leave the per-property loop
        // below never failing, so every object would match.
        if (similarProperties.isEmpty()) {
            return false;
        }
        // The factory is looked up by the object's own type. With none, each example is compared
        // as text by SelectionUtilities.isSimilar.
        PropertyMatcherFactory matchers = getPropertyMatcherFactory(object.getTagableObjectType());
        for (List<String> example : similarValues) {
            if (matchers == null) {
                if (SelectionUtilities.isSimilar(object, similarProperties, example)) {
                    return true;
                }
                continue;
            }
            boolean all = true;
            for (int i = 0; i < similarProperties.size() && all; i++) {
                // A matcher is created for each property of each example on every call. Where
                // createMatcher gives null, that property is compared as text with Objects.equals,
                // so a null example value matches only a null object value. The loop stops at the
                // first mismatch.
                PropertyMatcher matcher = matchers.createMatcher(similarProperties.get(i), example.get(i));
                all = matcher == null ? java.util.Objects.equals(object.getStringValueForProperty(similarProperties.get(i)), example.get(i))
                        : matcher.matches(object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------
    // ITaggingRule
    // ------------------------------------------------------------------------------------------------

    /**
     * Whether the rule applies to objects of the tagging type.
     */
    public boolean appliesToType(int taggingType) {
        // Every bit of taggingType must be in the mask. Example: mask 6 (binary 110) accepts type
        // 2, since 6&2=2, and refuses type 1, since 6&1=0.
        return (typeMask & taggingType) == taggingType;
    }

    /**
     * Whether the administrator the rule runs as may tag the computer's objects and the rule is
     * for the computer.
     */
    protected boolean canWithHost(Integer hostID) {
        return canTag && (allHostIDsValid || (hostID != null && validHostIDs.contains(hostID)));
    }

    @Override
    public boolean match(ITagableObject object, InterpreterContext interpreterContext, TNSession session) throws SQLException {
        // Objects without a host skip the host filter and need only canTag. Criteria types other
        // than 1 never match here.
        if (!appliesToType(object.getTagableObjectType())) {
            return false;
        }
        Integer hostID = object.getHostID();
        if (hostID != null) {
            if (!canWithHost(hostID)) {
                return false;
            }
        } else if (!canTag) {
            return false;
        }
        if (type == CRITERIA_TYPE_SIMILAR) {
            return matchSimilar(object);
        }
        return false;
    }

    @Override
    public Integer getNewTagSetID(Integer baseTagSetID, TNSession session) throws SQLException {
        // The tag set change is fully delegated, using this rule's add and remove tag sets.
        return TaggingUtilities.updateTagSetID(baseTagSetID, addTagSetID, removeTagSetID, session);
    }

    @Override
    public Integer getAbsoluteMatchCount() {
        return null;
    }

    @Override
    public void addToCriteria(Criteria crit, String objectTable, String objectPrimaryKeyColumn, Types.Type objectPKType, String tagSetColumn,
            boolean matchAll, ITNSession session) throws Exception {
        Where where = null;
        if (type == CRITERIA_TYPE_SIMILAR) {
            where = getSimilarWhere();
        }
        // When the rule is not for all computers, the object table's HostID is limited to the set
        // read by reloadSecurity.
        if (!allHostIDsValid) {
            Where hosts = new Where(objectTable, "HostID", Where.IN, Types.INTEGER, validHostIDs.toArray());
            where = where == null ? hosts : new Where(where, Where.AND, hosts);
        }
        // A rule of another criteria type that is for all computers adds no condition at all.
        if (where == null) {
            return;
        }
        if (matchAll) {
            // the objects the rule does not apply to: those not among the ones it does
            crit.and(new Where(objectTable, objectPrimaryKeyColumn, Where.NOT_IN,
                    com.dranotix.persistence1.Select.SelectHelper.create(objectTable, objectPrimaryKeyColumn, where)));
        } else {
            // Otherwise the condition is added as it stands, with AND.
            crit.and(where);
        }
    }

    /**
     * The condition "shares the properties with an example" of a type 1 rule; for rules that have
     * no examples, a condition no object meets.
     */
    protected Where getSimilarWhere() {
        Where any = null;
        // Builds an OR across the examples, each an AND across the properties. Example: properties
        // [HostID, Reason] and examples ["5","x"] and ["7",null] give (CAST(HostID)='5' AND
        // CAST(Reason)='x') OR (CAST(HostID)='7' AND Reason IS NULL).
        for (List<String> example : similarValues) {
            Where all = null;
            for (int i = 0; i < similarProperties.size(); i++) {
                String value = example.get(i);
                Where equal = value == null ? new Where(similarProperties.get(i), Where.IS_NULL)
                        : new Where(new ColumnAsText(similarProperties.get(i)), Where.EQUAL, Types.VARCHAR, value);
                all = all == null ? equal : new Where(all, Where.AND, equal);
            }
            // An example yields no condition only when there are no properties, and it is then
            // skipped.
            if (all != null) {
                any = any == null ? all : new Where(any, Where.OR, all);
            }
        }
        return any != null ? any : new Where("TagSetID", Where.IN, Types.INTEGER, new Object[0]);
    }

    /**
     * A column read as text, as the examples' values are kept: CAST(column AS VARCHAR).
     */
    private static final class ColumnAsText implements com.dranotix.persistence1.ISqlExpressionBuilder {
        private final String column;

        ColumnAsText(String column) {
            this.column = column;
        }

        @Override
        public String toSQL(com.dranotix.persistence1.db.DBInstance dbInstance) throws SQLException {
            StringBuilder sql = new StringBuilder("CAST(");
            // The column is written without a table name.
            new com.dranotix.persistence1.SqlColumnPart(null, column).appendSQL(sql, dbInstance);
            return sql.append(" AS VARCHAR(4000))").toString();
        }

        @Override
        public List<Where> getWhereList() {
            return null;
        }

        @Override
        public boolean isEmpty() {
            // Reporting non-empty keeps the expression in the generated SQL. addTables adds
            // nothing, so no table is brought in by this expression.
            return false;
        }

        @Override
        public void addTables(HashSet<String> tables) {
        }
    }

    @Override
    public Integer getCommentID() {
        return commentID;
    }

    @Override
    public List<String> getFnBodies() {
        return null;
    }

    @Override
    public Integer getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getTypeMask() {
        return typeMask;
    }

    public boolean isDeleteOnComplete() {
        return deleteOnComplete;
    }

    @Override
    public Integer getOrder() {
        // The rule's priority serves as its order.
        return priority;
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public boolean isFuture() {
        return future;
    }

    @Override
    public boolean isUsesBeanshell() {
        return false;
    }

    /**
     * Reads the computers the rule is for again.
     */
    @Override
    public void reloadSecurity(List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, TNSession session) throws SQLException {
        // Both ALL_HOSTS and NONE make the rule valid for every computer, and the host set is
        // cleared.
        if (forHostType == HostFilter.ALL_HOSTS || forHostType == HostFilter.NONE) {
            allHostIDsValid = true;
            validHostIDs = new HashSet<Integer>();
            return;
        }
        // From here until the final assignment, allHostIDsValid is already false while
        // validHostIDs still holds the previous set.
        allHostIDsValid = false;
        // The filter is given the tenant's system context, taken from the session's tenant info.
        HostFilter filter = new HostFilter(forHostType, forSmartFolderID, forHostGroupID, forSecurityProfileID, forHostID,
                Tenants.getTenantSystemContext(session.getTenantInfo()));
        Criteria criteria = new Criteria();
        // Only HostID is populated, since nothing else is used from the hosts read.
        criteria.addPropertyToPopulate("HostID");
        filter.appendToCriteria(criteria, "hosts", "HostID", hostGroups, securityProfiles, true, session);
        Set<Integer> ids = new HashSet<Integer>();
        for (Host host : HostPeer.doSelectWithHiddenNoExtensions(criteria, session)) {
            ids.add(host.getHostID());
        }
        // The new set is swapped in only after the query has finished.
        validHostIDs = ids;
    }

    @Override
    public void preMatch(ITagableObject object, TNSession session) throws SQLException {
    }

    @Override
    public void preMatchComplete(TNSession session) throws SQLException {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + name + ", criteria " + type + ", types " + typeMask + "]";
    }
}
