/*
 * Builds, copies, deletes and orders smart folders, and turns their stored queries into
 * persistence Where clauses over the hosts table. Folder changes run inside one TNTransaction: a
 * tag or label root gets one HIERARCHICAL_TAG_CHILD per distinct value read by plain SQL, and
 * synchronizeSmartFolder later adds or drops those children as values change.
 * getCriteriaForSmartFolder climbs from a folder through its ancestors and ANDs each level's
 * groups, while getWhereForQuery maps each key to a column test or an IN/NOT IN subselect. The
 * remaining static methods supply display labels and values from a ResourceManager.
 */
package com.pelsavio.manager.core.smartfolders;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.hostobjects.HostTasks;
import com.dranotix.manager.core.upgradetasks.HostSummaryAgentVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.exceptions.ValidationException;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnectorPeer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Smart folders: the hosts a folder's query selects, the folder tree, and the folders made and
 * kept up to date for each value of an AWS tag or GCP label.
 * <p>
 * A folder's query is groups of conditions; the conditions of a group are joined by the group's
 * comparison, the groups by the folder's. A folder inside another selects only hosts that its
 * parent selects too, unless it is an independent child.
 */
public final class SmartFolderUtilities {
    private static final Log log = LogFactory.getLog(SmartFolderUtilities.class);

    /**
     * Table and column names used by most host-level clauses; HOSTS.HostID IS NOT NULL serves as
     * the clause that selects every host.
     */
    static final String HOSTS = "hosts";
    static final String HOSTID = "HostID";

    private SmartFolderUtilities() {
    }

    /**
     * The computer types of connector instances, as the computer type condition offers them: the
     * key is the connector instance type code and the connector, the label the kind of machine.
     */
    public enum ConnectorComputerTypeMapping {
        /**
         * The only mapping; its key joins the connector instance type code and the Google provider
         * code with a colon, the form that computerTypeWhere and getDisplayValueFromString look
         * up.
         */
        GCP_VM_INSTANCE(ConnectorProviderType.GOOGLE, "GCP VM Instance");

        private final ConnectorProviderType connectorProviderType;
        private final String label;

        ConnectorComputerTypeMapping(ConnectorProviderType connectorProviderType, String label) {
            this.connectorProviderType = connectorProviderType;
            this.label = label;
        }

        /**
         * Built on each call from the two type codes; forKey compares stored values against it.
         */
        public String getKey() {
            return CloudResourceType.DS_CONNECTOR_INSTANCE.getTypeCode() + ":" + connectorProviderType.getTypeCode();
        }

        public String getLabel() {
            return label;
        }

        public ConnectorProviderType getConnectorProviderType() {
            return connectorProviderType;
        }

        /**
         * Linear search over the constants; null tells callers the value is not a connector key,
         * so they treat it as a numeric cloud resource type code.
         */
        static ConnectorComputerTypeMapping forKey(String key) {
            for (ConnectorComputerTypeMapping mapping : values()) {
                if (mapping.getKey().equals(key)) {
                    return mapping;
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- folders

    /**
     * A new folder, not saved.
     */
    public static SmartFolder buildSmartFolder(String name, String queryJson, Model.Comparison comparison, String awsTagKey, String gcpLabelKey,
            Long parentSmartFolderID) {
        SmartFolder smartFolder = new SmartFolder();
        smartFolder.setName(name);
        // Null query and tag keys are stored as empty strings, so later isNotEmpty checks and JSON
        // parsing see no condition rather than null.
        smartFolder.setQueryJson(queryJson == null ? "" : queryJson);
        // A missing comparison defaults to AND, as a QueryGroup does for its own comparison.
        smartFolder.setQueryGroupComparison(comparison == null ? Model.Comparison.AND : comparison);
        smartFolder.setAwsTagKey(StringUtils.defaultString(awsTagKey));
        smartFolder.setGcpLabelKey(StringUtils.defaultString(gcpLabelKey));
        // IDs of zero or below count as no parent, so the folder is top-level.
        smartFolder.setParentSmartFolderID(parentSmartFolderID != null && parentSmartFolderID > 0 ? parentSmartFolderID : null);
        // Either key makes a tag root; copyFolder and createTagChild overwrite this type
        // afterwards.
        smartFolder.setType(isTagFolder(smartFolder) ? SmartFolder.Type.HIERARCHICAL_TAG_ROOT : SmartFolder.Type.STANDARD);
        return smartFolder;
    }

    /**
     * Saves a new folder, and for a tag or label folder its child folders.
     *
     * @return the new folder's ID
     */
    public static Long createSmartFolder(String name, String queryJson, Model.Comparison comparison, String awsTagKey, String gcpLabelKey,
            Long parentSmartFolderID, UserContext context) throws SQLException {
        // Save, audit and child creation share one transaction, and commit is reached only after
        // all of them return.
        try (TNTransaction transaction = context.beginTransaction()) {
            SmartFolder smartFolder = buildSmartFolder(name, queryJson, comparison, awsTagKey, gcpLabelKey, parentSmartFolderID);
            smartFolder.save(transaction);
            smartFolder.auditCreated(transaction);
            // Children are made only after the save, because each child stores the new folder's
            // generated ID as its parent.
            if (smartFolder.getType() == SmartFolder.Type.HIERARCHICAL_TAG_ROOT) {
                createHierarchicalChildFolders(smartFolder, transaction);
            }
            context.commit(transaction);
            return smartFolder.getSmartFolderID();
        }
    }

    /**
     * Copies a folder beside it (same parent), named as a copy, with copies of its own child
     * folders; the children of a tag folder are made again from the current tags.
     *
     * @return the copy's ID
     */
    public static Long duplicateSmartFolder(Long smartFolderID, UserContext context) throws SQLException {
        try (TNTransaction transaction = context.beginTransaction()) {
            SmartFolder original = SmartFolderPeer.retrieveByPK(smartFolderID, transaction);
            // The copy's name comes from the smartFolders.copyOf message in the user's locale,
            // formatted with the original name.
            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            SmartFolder copy = copyFolder(original, rm.format("smartFolders.copyOf", original.getName()), original.getParentSmartFolderID(),
                    transaction);
            context.commit(transaction);
            return copy.getSmartFolderID();
        }
    }

    /**
     * Recursive copy of one folder under parentID; returns the saved copy so callers can read its
     * new ID.
     */
    private static SmartFolder copyFolder(SmartFolder original, String name, Long parentID, TNTransaction transaction) throws SQLException {
        SmartFolder copy = buildSmartFolder(name, original.getQueryJson(), original.getQueryGroupComparison(), original.getAwsTagKey(),
                original.getGcpLabelKey(), parentID);
        // Keeps the original's type, which buildSmartFolder would otherwise recompute; an
        // INDEPENDENT_CHILD stays independent of its new parent.
        copy.setType(original.getType());
        copy.save(transaction);
        copy.auditCreated(transaction);
        // A copied tag root gets fresh children for the current values instead of copies of the
        // old ones.
        if (copy.getType() == SmartFolder.Type.HIERARCHICAL_TAG_ROOT) {
            createHierarchicalChildFolders(copy, transaction);
        }
        // Walks the original's children; its tag children are skipped because the copy already has
        // regenerated ones.
        for (SmartFolder child : getChildren(original.getSmartFolderID(), transaction)) {
            if (child.getType() != SmartFolder.Type.HIERARCHICAL_TAG_CHILD) {
                // Subfolders keep their own names; only the top copy gets the copy-of name.
                copyFolder(child, child.getName(), copy.getSmartFolderID(), transaction);
            }
        }
        return copy;
    }

    /**
     * Deletes a folder and every folder inside it.
     */
    public static void deleteSmartFolder(long smartFolderID, TNTransaction transaction) throws SQLException, ValidationException {
        // Descendants go first so no child is left pointing at a deleted parent; each deletion is
        // audited before the row is removed.
        SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, transaction);
        deleteAllChildrenOfSmartFolder(smartFolder, transaction);
        smartFolder.auditDeleted(transaction);
        smartFolder.delete(transaction);
    }

    /**
     * Deletes every folder inside the folder, at any depth.
     */
    public static void deleteAllChildrenOfSmartFolder(SmartFolder smartFolder, TNTransaction transaction) throws SQLException, ValidationException {
        // Depth-first: each child's subtree is removed before the child itself.
        for (SmartFolder child : getChildren(smartFolder.getSmartFolderID(), transaction)) {
            deleteAllChildrenOfSmartFolder(child, transaction);
            child.auditDeleted(transaction);
            child.delete(transaction);
        }
    }

    /**
     * Makes a child folder of a tag folder for each value that its AWS tag or GCP label has on
     * some computer.
     */
    public static void createHierarchicalChildFolders(SmartFolder smartFolder, TNTransaction transaction) throws SQLException {
        // getTagValues yields each value once, sorted, without null or empty, so the new children
        // have distinct names.
        for (String value : getTagValues(smartFolder, transaction)) {
            createTagChild(smartFolder, value, transaction);
        }
    }

    /**
     * Brings the children of a tag folder in line with the values the tag or label has now: a
     * folder for each new value, none for a value no computer has any more. Other folders are
     * left as they are.
     */
    public static void synchronizeSmartFolder(SmartFolder smartFolder, TNTransaction transaction) throws SQLException, ValidationException {
        // Only tag roots have generated children; for other folders nothing happens.
        if (!isTagFolder(smartFolder)) {
            return;
        }
        Set<String> values = getTagValues(smartFolder, transaction);
        Set<String> existing = new HashSet<String>();
        // Children are matched to values by folder name, which createTagChild sets to the value.
        for (SmartFolder child : getChildren(smartFolder.getSmartFolderID(), transaction)) {
            if (child.getType() != SmartFolder.Type.HIERARCHICAL_TAG_CHILD) {
                continue;
            }
            if (values.contains(child.getName())) {
                existing.add(child.getName());
            } else {
                // A child whose value is gone is removed together with everything inside it.
                deleteAllChildrenOfSmartFolder(child, transaction);
                child.auditDeleted(transaction);
                child.delete(transaction);
            }
        }
        // Example: values {a, b, c} with tag children a and d: d was deleted above, a is kept, and
        // b and c are created here.
        for (String value : values) {
            if (!existing.contains(value)) {
                createTagChild(smartFolder, value, transaction);
            }
        }
    }

    /**
     * The child's condition is the tag key with EQUALS and the value as secondary EQUALS; a parent
     * with both an AWS key and a GCP label key gives one group each, joined by OR below, so a host
     * with either matches.
     */
    private static void createTagChild(SmartFolder parent, String value, TNTransaction transaction) throws SQLException {
        List<QueryGroup> groups = new ArrayList<QueryGroup>();
        if (StringUtils.isNotEmpty(parent.getAwsTagKey())) {
            groups.add(new QueryGroup(Model.Comparison.AND,
                    new Query(Model.Key.AWS_TAG, Model.Operator.EQUALS, parent.getAwsTagKey(), Model.Operator.EQUALS, value)));
        }
        if (StringUtils.isNotEmpty(parent.getGcpLabelKey())) {
            groups.add(new QueryGroup(Model.Comparison.AND,
                    new Query(Model.Key.GCP_LABEL, Model.Operator.EQUALS, parent.getGcpLabelKey(), Model.Operator.EQUALS, value)));
        }
        // Empty tag keys keep the child from being a tag root itself; its selection is still ANDed
        // with the parent's because it is not an INDEPENDENT_CHILD.
        SmartFolder child = buildSmartFolder(value, QueryGroup.toJson(groups), Model.Comparison.OR, "", "", parent.getSmartFolderID());
        // Overrides the computed STANDARD type so synchronizeSmartFolder and copyFolder can tell
        // generated children from user-made ones.
        child.setType(SmartFolder.Type.HIERARCHICAL_TAG_CHILD);
        child.save(transaction);
        child.auditCreated(transaction);
    }

    private static boolean isTagFolder(SmartFolder smartFolder) {
        return StringUtils.isNotEmpty(smartFolder.getAwsTagKey()) || StringUtils.isNotEmpty(smartFolder.getGcpLabelKey());
    }

    /**
     * The values of the folder's AWS tag and GCP label on the tenant's instances, sorted.
     */
    static Set<String> getTagValues(SmartFolder smartFolder, TNSession session) throws SQLException {
        // The null-tolerant comparator lets null database values be added without a
        // NullPointerException; they and empty strings are removed at the end, and the TreeSet
        // merges AWS and GCP duplicates and sorts them.
        Set<String> values = new TreeSet<String>(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        if (StringUtils.isNotEmpty(smartFolder.getAwsTagKey())) {
            // The key is a bound parameter; only rows with exactly that key name count.
            values.addAll(selectStrings("SELECT DISTINCT Value FROM cloudinstancemetadata WHERE KeyName = ?", smartFolder.getAwsTagKey(), session));
        }
        if (StringUtils.isNotEmpty(smartFolder.getGcpLabelKey())) {
            values.addAll(selectStrings("SELECT DISTINCT Value FROM googlecomputeinstancelabels WHERE Key = ?", smartFolder.getGcpLabelKey(), session));
        }
        values.remove(null);
        values.remove("");
        return values;
    }

    /**
     * Returns the first column of every row of a one-parameter query; nulls are kept for the
     * caller to drop. The session's connection is not closed here.
     */
    private static List<String> selectStrings(String sql, String parameter, TNSession session) throws SQLException {
        List<String> result = new ArrayList<String>();
        Connection connection = session.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parameter);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    result.add(resultSet.getString(1));
                }
            }
        }
        return result;
    }

    /**
     * Direct children only; recursive callers walk deeper themselves.
     */
    private static List<SmartFolder> getChildren(Long smartFolderID, TNSession session) throws SQLException {
        return SmartFolderPeer.doSelect(new Criteria(new Where("ParentSmartFolderID", smartFolderID)), session);
    }

    // ---------------------------------------------------------------- tree

    /**
     * The folders as a tree under a root item, each level in name order; an item's ID is its
     * folder's ID.
     */
    public static TreeviewItem buildTree(TNSession session) throws SQLException {
        // Loads every folder of the session; sorting first means each parent receives its children
        // in name order, ignoring case, with null names sorted as empty.
        List<SmartFolder> smartFolders = SmartFolderPeer.doSelect(new Criteria(), session);
        Collections.sort(smartFolders, (a, b) -> StringUtils.defaultString(a.getName()).compareToIgnoreCase(StringUtils.defaultString(b.getName())));
        TreeviewItem root = new TreeviewItem();
        root.setRoot(true);
        root.setOpen(true);
        // Maps folder ID to its item so the second pass can attach children to parents regardless
        // of order.
        Map<Long, TreeviewItem> items = new LinkedHashMap<Long, TreeviewItem>();
        for (SmartFolder smartFolder : smartFolders) {
            TreeviewItem item = new TreeviewItem();
            item.setId(String.valueOf(smartFolder.getSmartFolderID()));
            item.setText(smartFolder.getName());
            items.put(smartFolder.getSmartFolderID(), item);
        }
        // Second pass: a folder whose parent ID is null or not among the loaded folders goes under
        // the root.
        for (SmartFolder smartFolder : smartFolders) {
            TreeviewItem parent = smartFolder.getParentSmartFolderID() == null ? null : items.get(smartFolder.getParentSmartFolderID());
            (parent == null ? root : parent).addChild(items.get(smartFolder.getSmartFolderID()));
        }
        return root;
    }

    /**
     * The requested folder when it exists, else the first folder of the tree, else null.
     */
    public static Long getValidSmartFolderID(Long smartFolderID, TreeviewItem treeRoot, List<SmartFolder> smartFolders) {
        // A requested ID counts only when it is among the given folders.
        if (smartFolderID != null && smartFolders != null) {
            for (SmartFolder smartFolder : smartFolders) {
                if (smartFolderID.equals(smartFolder.getSmartFolderID())) {
                    return smartFolderID;
                }
            }
        }
        if (treeRoot != null) {
            // Otherwise the first descendant with a numeric ID; the root and items without one are
            // passed over, and the empty check is needed because isNumeric accepts an empty
            // string.
            for (TreeviewItem item : treeRoot.getAllDescendants().getItems()) {
                if (item != treeRoot && StringUtils.isNumeric(item.getId()) && StringUtils.isNotEmpty(item.getId())) {
                    return Long.valueOf(item.getId());
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- criteria

    /**
     * The hosts that the folder selects, as criteria on the hosts table.
     */
    public static Criteria getCriteriaForSmartFolder(SmartFolder smartFolder, TNSession session) throws SQLException {
        // A fresh visited set per call guards the walk up the parent chain.
        Where where = getWhereForSmartFolder(smartFolder, session, new HashSet<Long>());
        return new Criteria(where);
    }

    private static Where getWhereForSmartFolder(SmartFolder smartFolder, TNSession session, Set<Long> visited) throws SQLException {
        // The folder's own groups first; null when it has no conditions.
        Where where = getWhereForQueryGroups(smartFolder.getQueryGroups(), smartFolder.getQueryGroupComparison(), session);
        Long parentID = smartFolder.getParentSmartFolderID();
        // Climbs only for dependent children; visited.add returns false for a folder already seen,
        // which stops a parent cycle, while an unsaved folder with a null ID always climbs.
        if (parentID != null && smartFolder.getType() != SmartFolder.Type.INDEPENDENT_CHILD
                && (smartFolder.getSmartFolderID() == null || visited.add(smartFolder.getSmartFolderID()))) {
            try {
                SmartFolder parent = SmartFolderPeer.retrieveByPK(parentID, session);
                // The parent's clause is built the same way, so it already includes the
                // grandparent's; the two are ANDed, and a null side is dropped.
                Where parentWhere = getWhereForSmartFolder(parent, session, visited);
                where = where == null ? parentWhere : parentWhere == null ? where : parentWhere.and(where);
            } catch (ObjectNotFoundSQLException e) {
                // A dangling parent ID does not fail the query; the folder is evaluated on its own
                // conditions.
                log.warn("Smart folder " + smartFolder.getSmartFolderID() + " names missing parent " + parentID);
            }
        }
        // No conditions anywhere in the chain select every host.
        return where != null ? where : new Where(HOSTS, HOSTID, Where.IS_NOT_NULL);
    }

    /**
     * The conditions of the groups; null when there are none.
     */
    static Where getWhereForQueryGroups(List<QueryGroup> queryGroups, Model.Comparison comparison, TNSession session) throws SQLException {
        // Example: groups [A, B joined by AND] and [C] with folder comparison OR give (A AND B) OR
        // C. Groups without conditions are skipped.
        Where result = null;
        for (QueryGroup queryGroup : queryGroups) {
            Where groupWhere = null;
            for (Query query : queryGroup.getQuery()) {
                groupWhere = join(groupWhere, getWhereForQuery(query, session), queryGroup.getComparison());
            }
            if (groupWhere != null) {
                result = join(result, groupWhere, comparison);
            }
        }
        return result;
    }

    /**
     * A null left side starts the chain with the right side; any comparison but OR joins with AND.
     */
    private static Where join(Where left, Where right, Model.Comparison comparison) {
        if (left == null) {
            return right;
        }
        return comparison == Model.Comparison.OR ? left.or(right) : left.and(right);
    }

    static Where getWhereForQuery(Query query, TNSession session) throws SQLException {
        Model.Operator operator = query.getOperator();
        // The value is never null here and has surrounding spaces removed; helpers that read
        // query.getValue() directly trim it themselves.
        String value = StringUtils.defaultString(query.getValue()).trim();
        switch (query.getKey()) {
        case GENERAL_HOST_NAME:
            return stringWhere(HOSTS, "Hostname", operator, value);
        case GENERAL_DISPLAY_NAME:
            return stringWhere(HOSTS, "DisplayName", operator, value);
        case GENERAL_GROUP_NAME:
            // The host's group ID must be in, or not in, the IDs of groups whose name matches.
            return inSubselect("HostGroupID", "hostgroups", "HostGroupID", "Name", operator, value);
        case GENERAL_OS:
            // The OS is compared on the host summary row with the same host ID.
            return inSubselect(HOSTID, HostSummary.TABLE_NAME, HOSTID, "DisplayPlatformFull", operator, value);
        case GENERAL_IP:
            return ipWhere(query, session);
        case GENERAL_POLICY:
            return policyWhere(operator, value);
        case GENERAL_AGENT_ACTIVATED:
            // '1' means yes; any other value selects the hosts not matched by the activation
            // clause.
            return yesNo(Host.generateAnyAgentActivatedWhere(), value);
        case GENERAL_DOCKER_RUNNING:
            // Any value other than '1' selects hosts whose DockerRunning is false.
            return new Where("DockerRunning", "1".equals(value));
        case GENERAL_COMPUTER_TYPE:
            return computerTypeWhere(operator, value);
        case GENERAL_LAST_RECOMMENDATION_RUN_TIME:
            return timeWhere(HOSTS, "LastDetectionEngineExecution", query);
        case GENERAL_LAST_AGENT_COMMUNICATION: {
            // Built before the NEVER check but used only for the other operators.
            Where inner = timeWhere("hostvolatiles", "LastAgentCommunication", query);
            if (operator == Model.Operator.NEVER) {
                // NEVER selects hosts without a hostvolatiles row holding a communication time,
                // including hosts with no row at all, which an IS NULL test inside the IN
                // subselect would miss.
                return new Where(HOSTS, HOSTID, Where.NOT_IN,
                        Select.SelectHelper.create("hostvolatiles", HOSTID, new Where("LastAgentCommunication", Where.IS_NOT_NULL)));
            }
            return new Where(HOSTS, HOSTID, Where.IN, Select.SelectHelper.create("hostvolatiles", HOSTID, inner));
        }
        case GENERAL_AGENT_OFFLINE:
            return yesNo(HostTasks.NOThostIsOnlineWhere, value);
        case GENERAL_HOST_CREATION_TIME:
            // BEFORE compares with less-than; any other operator with greater-than.
            return new Where("Created", operator == Model.Operator.BEFORE ? Where.LESS_THAN : Where.GREATER_THAN, Types.Type.TIMESTAMP,
                    parseDate(value));
        case GENERAL_HOST_TASKS:
            return taskWhere(operator, value, session);
        case GENERAL_AGENT_VERSION:
            return agentVersionWhere(operator, value);
        case AWS_TAG:
            return attributeWhere("cloudinstancemetadata", "KeyName", "Value", query, CloudProvider.AMAZON);
        case AWS_SECURITY_GROUP:
            return cloudMetadataWhere("SecurityGroupName", operator, value);
        case AWS_SECURITY_GROUP_ID:
            return cloudMetadataWhere("SecurityGroupID", operator, value);
        case AWS_AMI_ID:
            return cloudInstanceWhere("ImageID", operator, value, CloudProvider.AMAZON);
        case AWS_ACCOUNT_ID:
            return cloudInstanceWhere("OwnerID", operator, value, CloudProvider.AMAZON);
        case AWS_REGION_ID:
            return regionWhere(operator, value);
        case AWS_VPC_ID:
            return cloudInstanceWhere("VpcID", operator, value, CloudProvider.AMAZON);
        case AWS_SUBNET_ID:
            return cloudInstanceWhere("SubnetID", operator, value, CloudProvider.AMAZON);
        case AWS_DIRECTORY_ID:
            return cloudInstanceWhere("DirectoryID", operator, value, CloudProvider.AMAZON);
        case AZURE_RESOURCE_GROUP:
            return cloudInstanceWhere("AzureResourceGroup", operator, value, CloudProvider.AZURE_ARM);
        case AZURE_LOCATION:
            return cloudInstanceWhere("Location", operator, value, CloudProvider.AZURE_ARM);
        case GCP_LABEL:
            // GCP labels are matched on connector hosts, then mapped to host IDs by gcpWhere.
            return gcpWhere(attributeWhere("googlecomputeinstancelabels", "Key", "Value", query, null));
        case GCP_NETWORK_TAG:
            // Negative operators become NOT IN over the instances that have a matching tag, so
            // instances with no tags at all also match.
            return gcpWhere(new Where("InstanceID", isNegative(operator) ? Where.NOT_IN : Where.IN,
                    Select.SelectHelper.create("googlecomputeinstancetags", "InstanceID", stringWhere("googlecomputeinstancetags", "Tag", positive(operator), value))));
        case AWS_ACCOUNT_ALIAS:
        case AWS_REGION_NAME:
        case AZURE_SUBSCRIPTION_NAME:
        case VCENTER_NAME:
        case VCENTER_DATACENTER:
        case VCENTER_FOLDER:
        case VCENTER_ESX_HOST:
        case VCLOUD_NAME:
        case VCLOUD_DATACENTER:
        case VCLOUD_APPLICATION:
        case DIRECTORY_NAME:
        case DIRECTORY_FOLDER:
            // These keys are names of groups made on import, so they are matched on the group tree
            // rather than on cloud columns.
            return groupChainWhere(operator, value, session);
        case VCENTER_CUSTOM_ATTRIBUTE:
            return attributeWhere("virtualvmcustomattributes", "Name", "Value", query, null);
        default:
            // Each current Model.Key constant has a case above, so only a constant without one
            // lands here; a null key fails on the switch itself with a NullPointerException.
            throw new IllegalArgumentException("Unknown smart folder key " + query.getKey());
        }
    }

    /**
     * A string comparison on a column: equality and containment ignore case.
     */
    static Where stringWhere(String table, String column, Model.Operator operator, String value) {
        // Only these five string operators are accepted; range, time and version operators throw.
        switch (operator) {
        case EQUALS:
            return new Where(table, column, Where.EQUAL_CASE_INSENSITIVE, Types.Type.VARCHAR, value);
        case NOT_EQUALS:
            return new Where(table, column, Where.NOT_EQUAL_CASE_INSENSITIVE, Types.Type.VARCHAR, value);
        case CONTAINS:
            // The value's own wildcards are escaped, so an underscore or percent sign in it
            // matches only itself.
            return new Where(table, column, Where.LIKE_CASE_INSENSITIVE, Types.Type.VARCHAR, "%" + escapeLike(value) + "%");
        case DOES_NOT_CONTAIN:
            return new Where(table, column, Where.NOT_LIKE_CASE_INSENSITIVE, Types.Type.VARCHAR, "%" + escapeLike(value) + "%");
        case ANY_VALUE:
            // ANY_VALUE ignores the value and only needs the column to be set.
            return new Where(table, column, Where.IS_NOT_NULL);
        default:
            throw new IllegalArgumentException("Operator " + operator + " does not compare strings");
        }
    }

    static String escapeLike(String value) {
        // Backslashes are escaped first so the backslashes added before % and _ are not doubled
        // again; '5%' becomes 5, backslash, percent.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Only NOT_EQUALS and DOES_NOT_CONTAIN are negative; callers wrap the positive form from
     * positive() in NOT IN.
     */
    private static boolean isNegative(Model.Operator operator) {
        return operator == Model.Operator.NOT_EQUALS || operator == Model.Operator.DOES_NOT_CONTAIN;
    }

    /**
     * Maps each negative operator to its positive twin and returns any other unchanged.
     */
    private static Model.Operator positive(Model.Operator operator) {
        return operator == Model.Operator.NOT_EQUALS ? Model.Operator.EQUALS
                : operator == Model.Operator.DOES_NOT_CONTAIN ? Model.Operator.CONTAINS : operator;
    }

    /**
     * hostColumn IN (the rows of the table whose column matches); for a negative operator, the
     * hosts without such a row.
     */
    static Where inSubselect(String hostColumn, String table, String selectColumn, String column, Model.Operator operator, String value) {
        // Example: GROUP_NAME NOT_EQUALS 'web' tests groups named web (case ignored) and selects
        // hosts whose group ID is not among them.
        Where where = stringWhere(table, column, positive(operator), value);
        return new Where(HOSTS, hostColumn, isNegative(operator) ? Where.NOT_IN : Where.IN,
                Select.SelectHelper.create(table, selectColumn, where));
    }

    private static Where yesNo(Where yes, String value) {
        if ("1".equals(value)) {
            return yes;
        }
        // The complement is taken as NOT IN over host IDs, so hosts for which the yes clause is
        // not true count as no.
        return new Where(HOSTS, HOSTID, Where.NOT_IN, Select.SelectHelper.create(HOSTS, HOSTID, yes));
    }

    private static Where policyWhere(Model.Operator operator, String value) {
        // '0' stands for no policy, matched by a NULL SecurityProfileID.
        boolean none = "0".equals(value);
        if (operator == Model.Operator.NOT_EQUALS) {
            // For a real policy ID the IS NULL branch is needed because SQL's not-equal is never
            // true against NULL, so hosts without a policy would be lost; a non-numeric value
            // throws NumberFormatException.
            return none ? new Where("SecurityProfileID", Where.IS_NOT_NULL)
                    : new Where("SecurityProfileID", Where.IS_NULL).or(new Where("SecurityProfileID", Where.NOT_EQUAL, Types.Type.INTEGER, Integer.valueOf(value)));
        }
        // Any operator other than NOT_EQUALS is treated as equality.
        return none ? new Where("SecurityProfileID", Where.IS_NULL) : new Where("SecurityProfileID", Integer.valueOf(value));
    }

    private static Where computerTypeWhere(Model.Operator operator, String value) {
        // Connector keys select connector instance hosts whose connectorhosts row has the mapped
        // connector type; any other value must parse as an int type code, else
        // NumberFormatException.
        ConnectorComputerTypeMapping mapping = ConnectorComputerTypeMapping.forKey(value);
        Where where;
        if (mapping != null) {
            where = new Where("CloudObjectType", Integer.valueOf(CloudResourceType.DS_CONNECTOR_INSTANCE.getTypeCode())).and(new Where(HOSTS,
                    HOSTID, Where.IN, Select.SelectHelper.create("connectorhosts", HOSTID,
                            new Where("ConnectorType", Integer.valueOf(mapping.getConnectorProviderType().getTypeCode())))));
        } else {
            int typeCode = Integer.parseInt(value);
            where = new Where("CloudObjectType", Integer.valueOf(typeCode));
            // The UNDEFINED type also matches hosts with no type recorded.
            if (typeCode == CloudResourceType.UNDEFINED.getTypeCode()) {
                where = where.or(new Where("CloudObjectType", Where.IS_NULL));
            }
        }
        // NOT_EQUALS is the complement over all host IDs, so hosts with a NULL type, which a plain
        // not-equal would skip, are included.
        return operator == Model.Operator.NOT_EQUALS ? new Where(HOSTS, HOSTID, Where.NOT_IN, Select.SelectHelper.create(HOSTS, HOSTID, where)) : where;
    }

    /**
     * OLDER_THAN and MORE_RECENTLY_THAN compare the column with now less the value in the
     * secondary value's unit; NEVER selects an empty column.
     */
    static Where timeWhere(String table, String column, Query query) {
        // NEVER tests only the column and ignores value and unit.
        if (query.getOperator() == Model.Operator.NEVER) {
            return new Where(table, column, Where.IS_NULL);
        }
        // The unit defaults to DAYS when the secondary value is null or empty; an unknown name
        // throws from valueOf.
        Model.TimeUnitValue unit = Model.TimeUnitValue.valueOf(StringUtils.defaultIfEmpty(query.getSecondaryValue(), "DAYS"));
        // Example: value '3' in DAYS gives a limit 3 × 86,400,000 = 259,200,000 ms before now;
        // OLDER_THAN then selects earlier times, any other operator later ones. A non-numeric
        // value throws NumberFormatException.
        Date limit = new Date(System.currentTimeMillis() - Long.parseLong(query.getValue().trim()) * unit.getMillis());
        return new Where(table, column, query.getOperator() == Model.Operator.OLDER_THAN ? Where.LESS_THAN : Where.GREATER_THAN, Types.Type.TIMESTAMP,
                new Object[] { limit });
    }

    /**
     * A date as milliseconds since 1970, or as yyyy-MM-dd, optionally with HH:mm.
     */
    static Date parseDate(String value) {
        // isNumeric accepts an empty string, hence the emptiness check; digits alone are epoch
        // milliseconds.
        if (StringUtils.isNumeric(value) && !value.isEmpty()) {
            return new Date(Long.parseLong(value));
        }
        // The longest pattern goes first because DateFormat.parse(String) accepts trailing text,
        // so the date-only pattern would silently drop a time; strict parsing rejects out-of-range
        // fields such as a thirteenth month, and the default time zone applies.
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            DateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    /**
     * Hosts whose agent or appliance has (or has not) a task whose text contains the value.
     */
    private static Where taskWhere(Model.Operator operator, String value, TNSession session) throws SQLException {
        Search2<Host> search = new Search2<>();
        search.setColumn("summaryMergedTasks");
        // Search2 must not escape again, because escapeLike already escaped the value below.
        search.setIsEscapeWildcards(false);
        // DOES_NOT_CONTAIN maps to NOT LIKE; every other operator to LIKE.
        search.setType(operator == Model.Operator.DOES_NOT_CONTAIN ? "NOT LIKE" : "LIKE");
        search.setQuery("%" + escapeLike(value) + "%");
        HostQueryConverter converter = new HostQueryConverter(search, null,
                ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS), session.getContext());
        // The converter stores its clause in the search object, which is read back below.
        converter.convertSearchToDatabaseSearch(session.getContext());
        // When the conversion yields no clause, every host is selected.
        return search.getWhere() != null ? search.getWhere() : new Where(HOSTS, HOSTID, Where.IS_NOT_NULL);
    }

    /**
     * Compares the agent version that the host summary keeps in comparable form.
     */
    private static Where agentVersionWhere(Model.Operator operator, String value) {
        // The user's version is converted with the same upgrade-task rule as the stored
        // AgentVersion values, so both sides are compared in one form.
        String comparable = StringUtilities.toComparableVersionForInServiceUpgrade(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(),
                HostSummaryAgentVersionUpgradeTask.class, value);
        Where.Operator sqlOperator;
        switch (operator) {
        case VERSION_OLDER_THAN:
            sqlOperator = Where.LESS_THAN;
            break;
        case VERSION_OLDER_THAN_OR_EQUAL_TO:
            sqlOperator = Where.LESS_THAN_OR_EQUAL_TO;
            break;
        case VERSION_NEWER_THAN:
            sqlOperator = Where.GREATER_THAN;
            break;
        case VERSION_NEWER_THAN_OR_EQUAL_TO:
            sqlOperator = Where.GREATER_THAN_OR_EQUAL_TO;
            break;
        // EQUALS and any other operator fall back to equality.
        default:
            sqlOperator = Where.EQUAL;
        }
        // Hosts with an empty AgentVersion are left out of every comparison.
        Where inner = new Where("AgentVersion", sqlOperator, Types.Type.VARCHAR, comparable)
                .and(new Where("AgentVersion", Where.NOT_EQUAL, Types.Type.VARCHAR, ""));
        return new Where(HOSTS, HOSTID, Where.IN, Select.SelectHelper.create(HostSummary.TABLE_NAME, HOSTID, inner));
    }

    /**
     * IP equality on the address last used, or a range (value to secondary value) compared as
     * numbers.
     */
    private static Where ipWhere(Query query, TNSession session) throws SQLException {
        Model.Operator operator = query.getOperator();
        // Equality uses the shared string subselect, so it ignores case like the other string
        // tests.
        if (operator == Model.Operator.EQUALS || operator == Model.Operator.NOT_EQUALS) {
            return inSubselect(HOSTID, "hostvolatiles", HOSTID, "LastIPUsed", operator, query.getValue().trim());
        }
        // A bound that ipv4StringToLong cannot parse is not caught here and reaches the caller.
        long start = StringUtilities.ipv4StringToLong(query.getValue().trim());
        long end = StringUtilities.ipv4StringToLong(query.getSecondaryValue().trim());
        List<Integer> hostIDs = new ArrayList<Integer>();
        // The range is checked in Java by reading every host's last IP, because the column holds
        // text; bounds are inclusive, so bounds that convert to 100 and 200 keep addresses that
        // convert to 100 through 200.
        try (PreparedStatement statement = session.getConnection().prepareStatement("SELECT HostID, LastIPUsed FROM hostvolatiles WHERE LastIPUsed IS NOT NULL");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    // Rows whose text is not an IPv4 address are skipped rather than failing the
                    // whole query.
                    long ip = StringUtilities.ipv4StringToLong(resultSet.getString(2).trim());
                    if (ip >= start && ip <= end) {
                        hostIDs.add(resultSet.getInt(1));
                    }
                } catch (RuntimeException e) {
                    // not an IPv4 address
                }
            }
        }
        // NOT_IN_RANGE excludes the collected IDs; IN_RANGE and any other operator select them as
        // a literal list.
        return new Where(HOSTS, HOSTID, operator == Model.Operator.NOT_IN_RANGE ? Where.NOT_IN : Where.IN, Types.Type.INTEGER,
                hostIDs.toArray(new Integer[0]));
    }

    /**
     * A named attribute (value) whose value compares with the secondary value: hosts of instances
     * with a matching attribute, or for a negative comparison, without one.
     */
    private static Where attributeWhere(String table, String nameColumn, String valueColumn, Query query, CloudProvider provider) {
        // Without a secondary operator the condition is only that the named attribute exists, with
        // any value.
        Model.Operator secondary = query.getSecondaryOperator() == null ? Model.Operator.ANY_VALUE : query.getSecondaryOperator();
        // The attribute name uses plain EQUAL, unlike the value tests, which use stringWhere's
        // case-insensitive operators.
        Where inner = new Where(table, nameColumn, Where.EQUAL, Types.Type.VARCHAR, new Object[] { query.getValue().trim() });
        if (secondary != Model.Operator.ANY_VALUE) {
            // Negative secondary operators are tested in positive form; the NOT IN below then
            // selects hosts without an attribute of this name and matching value.
            inner = inner.and(stringWhere(table, valueColumn, positive(secondary), StringUtils.defaultString(query.getSecondaryValue()).trim()));
        }
        // GCP labels hang off connector instance IDs; the caller wraps this clause with gcpWhere
        // to reach host IDs.
        if (table.equals("googlecomputeinstancelabels")) {
            return new Where("connectorhosts", "InstanceID", isNegative(secondary) ? Where.NOT_IN : Where.IN,
                    Select.SelectHelper.create(table, "InstanceID", inner));
        }
        // Custom attributes belong to virtual VMs, so two subselects lead from attribute rows to
        // virtual VM rows to their host IDs.
        if (table.equals("virtualvmcustomattributes")) {
            // virtualvms rows are keyed by the host they stand for
            Where virtualVMs = new Where(VirtualVM.TABLE_NAME, VirtualVM.VIRTUALVMID, Where.IN,
                    Select.SelectHelper.create(table, VirtualVM.VIRTUALVMID, inner));
            return new Where(HOSTS, HOSTID, isNegative(secondary) ? Where.NOT_IN : Where.IN,
                    Select.SelectHelper.create(VirtualVM.TABLE_NAME, VirtualVM.HOSTID, virtualVMs));
        }
        // The remaining tables hold cloud instance IDs; a null provider skips the provider filter.
        return cloudInstanceIn(Select.SelectHelper.create(table, "CloudInstanceID", inner), isNegative(secondary), provider);
    }

    /**
     * An instance is in the region whose ID its availability zone extends by one letter.
     */
    private static Where regionWhere(Model.Operator operator, String value) {
        Where inner;
        // Example: EQUALS 'region-1' becomes LIKE 'region-1_', matching zones exactly one
        // character longer; NOT_EQUALS uses the same pattern under NOT IN.
        if (positive(operator) == Model.Operator.EQUALS) {
            inner = new Where("cloudinstances", "AvailabilityZone", Where.LIKE_CASE_INSENSITIVE, Types.Type.VARCHAR, escapeLike(value) + "_");
        } else {
            // Contains and any-value tests apply to the zone text directly.
            inner = stringWhere("cloudinstances", "AvailabilityZone", positive(operator), value);
        }
        return cloudInstanceIn(Select.SelectHelper.create("cloudinstances", "CloudInstanceID", inner), isNegative(operator), CloudProvider.AMAZON);
    }

    private static Where cloudMetadataWhere(String key, Model.Operator operator, String value) {
        // Security group rows are picked out by KeyName, then their Value is tested.
        Where inner = new Where("KeyName", key).and(stringWhere("cloudinstancemetadata", "Value", positive(operator), value));
        return cloudInstanceIn(Select.SelectHelper.create("cloudinstancemetadata", "CloudInstanceID", inner), isNegative(operator),
                CloudProvider.AMAZON);
    }

    private static Where cloudInstanceWhere(String column, Model.Operator operator, String value, CloudProvider provider) {
        Where inner = stringWhere("cloudinstances", column, positive(operator), value);
        return cloudInstanceIn(Select.SelectHelper.create("cloudinstances", "CloudInstanceID", inner), isNegative(operator), provider);
    }

    /**
     * Hosts whose cloud instance (of the provider) is, or is not, among the selected instances.
     */
    private static Where cloudInstanceIn(Select instances, boolean negative, CloudProvider provider) {
        // The provider filter is ANDed even for NOT IN, so a negative test selects only hosts on
        // that provider's instances, never hosts without a cloud instance.
        Where in = new Where(HOSTS, "CloudInstanceID", negative ? Where.NOT_IN : Where.IN, instances);
        if (provider == null) {
            return in;
        }
        return in.and(new Where(HOSTS, "CloudInstanceID", Where.IN, Select.SelectHelper.create("cloudinstances", "CloudInstanceID",
                new Where("CloudType", provider.getProviderCode()))));
    }

    private static Where gcpWhere(Where onConnectorHosts) {
        // Hosts are reached through connector host rows; the given clause filters those rows.
        return new Where(HOSTS, HOSTID, Where.IN, Select.SelectHelper.create("connectorhosts", HOSTID, onConnectorHosts));
    }

    /**
     * Names that the manager gives the groups it makes when it imports an account, a vCenter or
     * a directory (accounts, regions, datacenters, folders, ...): hosts in a group whose name, or
     * the name of a group above it, matches.
     */
    private static Where groupChainWhere(Model.Operator operator, String value, TNSession session) throws SQLException {
        // The whole group table is read once into parent and name maps, so the ancestor walk below
        // runs in memory.
        Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
        Map<Integer, String> names = new HashMap<Integer, String>();
        try (PreparedStatement statement = session.getConnection().prepareStatement("SELECT HostGroupID, ParentHostGroupID, Name FROM hostgroups");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                int parent = resultSet.getInt(2);
                // getInt returns 0 for SQL NULL, so wasNull is checked to record a top-level group
                // as having no parent.
                parents.put(id, resultSet.wasNull() ? null : parent);
                names.put(id, resultSet.getString(3));
            }
        }
        // Negative operators test the positive form; the final NOT IN turns the result round.
        Model.Operator test = positive(operator);
        List<Integer> matching = new ArrayList<Integer>();
        for (Integer groupID : names.keySet()) {
            Set<Integer> seen = new HashSet<Integer>();
            // Walks from the group up through its ancestors, and seen stops the walk if parent
            // links loop. Example: with CONTAINS 'dc', a group 'web' under 'dc-east' matches
            // through its parent, so its hosts are selected.
            for (Integer id = groupID; id != null && seen.add(id); id = parents.get(id)) {
                if (matches(names.get(id), test, value)) {
                    matching.add(groupID);
                    break;
                }
            }
        }
        // Hosts whose own group is in the matching list; a negative operator selects all others.
        return new Where(HOSTS, "HostGroupID", isNegative(operator) ? Where.NOT_IN : Where.IN, Types.Type.INTEGER, matching.toArray(new Integer[0]));
    }

    /**
     * Case-insensitive test used in memory by groupChainWhere; a null name never matches, and
     * operators other than EQUALS, CONTAINS and ANY_VALUE match nothing.
     */
    static boolean matches(String actual, Model.Operator operator, String value) {
        if (actual == null) {
            return false;
        }
        switch (operator) {
        case EQUALS:
            return actual.equalsIgnoreCase(value);
        case CONTAINS:
            return actual.toLowerCase().contains(value.toLowerCase());
        case ANY_VALUE:
            return true;
        default:
            return false;
        }
    }

    // ---------------------------------------------------------------- existence

    public static boolean doesAwsAccountExist(TNSession session) throws SQLException {
        // True when at least one cloud account of the Amazon provider type exists.
        return CloudPeer.doCount(new Criteria().where("CloudType", CloudProvider.AMAZON.getProviderCode()), session) > 0;
    }

    public static boolean doesGcpConnectorExist(TNSession session) throws SQLException {
        // True when any Google connector row exists.
        return GoogleConnectorPeer.doCount(new Criteria(), session) > 0;
    }

    // ---------------------------------------------------------------- display

    /**
     * The label of a key, an operator or a unit.
     */
    public static String getDisplayStringForSmartFolderProperty(ResourceManager rm, String keyOrOperator) {
        // Keys, operator names and unit names share the smartFolders.property. prefix in the
        // resource bundle.
        return rm.getString("smartFolders.property." + keyOrOperator);
    }

    /**
     * The label of a key with its group in front (for keys other than the general ones); other
     * properties get their plain label.
     */
    public static String getKeyDisplayStringWithKeyGroup(ResourceManager rm, String keyString) {
        Model.Key key;
        try {
            // Strings that are not a key, such as operator or unit names, fall back to the plain
            // label.
            key = Model.Key.valueOf(keyString);
        } catch (IllegalArgumentException e) {
            return getDisplayStringForSmartFolderProperty(rm, keyString);
        }
        // Every key name contains an underscore, and the part before the first one names the
        // group; AWS_TAG gives AWS, looked up as smartFolders.group.aws.
        String group = key.name().substring(0, key.name().indexOf('_'));
        if ("GENERAL".equals(group)) {
            return getDisplayStringForSmartFolderProperty(rm, keyString);
        }
        return rm.getString("smartFolders.group." + group.toLowerCase()) + " " + getDisplayStringForSmartFolderProperty(rm, keyString);
    }

    /**
     * How a stored value reads: a policy's name, yes or no, a computer type's name; other values
     * as they are.
     */
    public static String getDisplayValueFromString(ResourceManager rm, String keyString, String value, TNSession session) {
        Model.Key key;
        try {
            key = Model.Key.valueOf(keyString);
        } catch (IllegalArgumentException e) {
            return value;
        }
        switch (key) {
        case GENERAL_POLICY:
            // '0' is the no-policy value, as in policyWhere.
            if ("0".equals(value)) {
                return rm.getString("smartFolders.value.noPolicy");
            }
            // Any lookup failure, including a non-numeric value, shows the raw value and is logged
            // only at debug level.
            try {
                SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(Integer.valueOf(value), session);
                return securityProfile.getName();
            } catch (Exception e) {
                log.debug("No policy " + value + " for smart folder display", e);
                return value;
            }
        case GENERAL_AGENT_ACTIVATED:
        case GENERAL_DOCKER_RUNNING:
        case GENERAL_AGENT_OFFLINE:
            // Only '1' reads as yes and every other value as no, as the query clauses treat them.
            return rm.getString("1".equals(value) ? "smartFolders.value.yes" : "smartFolders.value.no");
        case GENERAL_COMPUTER_TYPE:
            ConnectorComputerTypeMapping mapping = ConnectorComputerTypeMapping.forKey(value);
            if (mapping != null) {
                return mapping.getLabel();
            }
            try {
                // NumberFormatException is an IllegalArgumentException, so a non-numeric value
                // also lands in the catch; a type without a name shows the raw code.
                String name = CloudResourceType.forTypeCode(Integer.parseInt(value)).getName();
                return name != null ? name : value;
            } catch (IllegalArgumentException e) {
                return value;
            }
        default:
            return value;
        }
    }

    /**
     * The help shown beside a key's value (or its secondary value).
     */
    public static String getHelpString(ResourceManager rm, String keyString, boolean secondary) {
        // Help for the second field is looked up under the same key with a .secondary suffix.
        return rm.getString("smartFolders.help." + keyString + (secondary ? ".secondary" : ""), false);
    }
}
