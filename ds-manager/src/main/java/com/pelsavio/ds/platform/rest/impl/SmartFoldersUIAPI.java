/*
 * Builds the option catalogue for the smart-folder rule editor and serves its three REST calls,
 * each of which first authorizes the session ID against the host-group add-and-remove right. The
 * main path runs from listQueryDefinitions through one static builder per source group (general,
 * AWS, Azure, GCP, vCenter, vCloud, directory). Each builder returns an ordered list of
 * QueryDefinition objects, and each of those pairs a key element with a value type, operator
 * elements, optional value lists and localized help text. Labels and help come from a
 * ResourceManager through SmartFolderUtilities. Only the general group reads the database: it
 * loads security profiles into a parent-child tree and adds the agent-version criterion only after
 * a named upgrade task has run. The other two calls report which optional checkboxes to show and
 * pass validation to SmartFoldersAPI.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.upgradetasks.HostSummaryAgentVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.ISmartFoldersUIAPI;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListDisplayElementsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.ListQueryDefinitionsResponse;
import com.pelsavio.ds.platform.rest.object.smartfolder.Model;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinition;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinitionElement;
import com.pelsavio.ds.platform.rest.object.smartfolder.QueryDefinitionGroup;
import com.pelsavio.ds.platform.rest.object.smartfolder.ValidateSmartFolderRequest;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits authorize from AuthorizedAPI, which returns the UserContext that every endpoint here
 * uses to pick the locale and open a connection or transaction. All catalogue building is done in
 * static methods that keep no state between calls, so the only shared member is the logger.
 */
public class SmartFoldersUIAPI extends AuthorizedAPI implements ISmartFoldersUIAPI {
    /**
     * Class-wide logger; within this class it is written to only when building the query
     * definitions fails in the authorized endpoint.
     */
    protected static final Log log = LogFactory.getLog(SmartFoldersUIAPI.class);

    /**
     * Turns one security profile into a tree element: the key is the profile ID as a string and
     * the label is the profile name, and children are attached by recursing into childMap, which
     * is keyed by parent profile ID. Descendants are added depth-first in the order their lists
     * hold them. For example, if profile 3 maps to [5, 7] and 5 maps to [9], the result is 3 with
     * children 5 (holding 9) and 7. A null childMap, or a profile with no entry in it, gives a
     * leaf element.
     */
    public static QueryDefinitionElement getPolicyQueryDefinitionElement(final SecurityProfile policy, final Map<Integer, List<SecurityProfile>> childMap) {
        QueryDefinitionElement queryDefinitionElement = new QueryDefinitionElement();
        // The profile ID and name are dereferenced directly, so both must be non-null for every
        // profile passed in, at any depth of the recursion.
        queryDefinitionElement.setKey(policy.getSecurityProfileID().toString());
        queryDefinitionElement.setLabel(policy.getName().toString());
        if (childMap != null) {
            // Looks children up by this profile's own ID. That matches how the caller fills the
            // map, where each child is filed under its parent's ID.
            final List<SecurityProfile> childPolicies = childMap.get(policy.getSecurityProfileID());
            if (childPolicies != null) {
                for (final SecurityProfile childPolicy : childPolicies) {
                    // Keeps the element that withChildQueryDefinitionElement returns, so the
                    // returned element carries every child whichever object that call hands back.
                    // Each child is built fully, with its own subtree, before it is attached.
                    queryDefinitionElement = queryDefinitionElement.withChildQueryDefinitionElement(getPolicyQueryDefinitionElement(childPolicy, childMap));
                }
            }
        }
        return queryDefinitionElement;
    }

    /**
     * Builds a selectable element whose key is the raw string and whose label is the localized
     * display text looked up for that same string. The catalogue uses it for property keys, for
     * comparison operators and for the time-unit choices, so whatever a client sends back as a key
     * is the enum's toString value.
     */
    public static QueryDefinitionElement getQueryDefinitionElement(final ResourceManager rm, final String keyOrOperatorString) {
        return new QueryDefinitionElement().withKey(keyOrOperatorString).withLabel(SmartFolderUtilities.getDisplayStringForSmartFolderProperty(rm, keyOrOperatorString));
    }

    /**
     * Fills localized help text into a definition and returns the same instance. Callers reassign
     * the result only for convenience. The primary help is always looked up from the query key.
     * Secondary help is looked up only when a secondary operator exists or the secondary value
     * type is something other than NONE. For example, the AWS tag definition has five secondary
     * operators and a STRING secondary type, so both help strings are set. The host-name
     * definition sets type NONE and no secondary operators, so only primary help is set, provided
     * its secondary operator list is empty.
     */
    public static QueryDefinition addHelpText(final QueryDefinition queryDefinition, final ResourceManager rm) {
        // The boolean flag picks which help string is wanted: false asks for the primary-value
        // help and true asks for the secondary-value help. getSecondaryOperatorList is called on
        // the next line without a null check, so a definition must return a list even when no
        // secondary operators were set.
        queryDefinition.setValueHelp(SmartFolderUtilities.getHelpString(rm, queryDefinition.getQueryKey().getKey(), false));
        if (queryDefinition.getSecondaryOperatorList().size() > 0 || queryDefinition.getSecondaryValueType() != QueryDefinition.ValueType.NONE) {
            queryDefinition.setSecondaryValueHelp(SmartFolderUtilities.getHelpString(rm, queryDefinition.getQueryKey().getKey(), true));
        }
        return queryDefinition;
    }

    /**
     * Builds the general group in a fixed order. That order is the order the client receives, and
     * the agent-version entry can appear only last. This is the only builder that needs the
     * session: it reads all security profiles, resolves display values for coded choices and
     * checks upgrade-task state. Any SQLException from those reads propagates to the caller
     * unchanged.
     */
    private static List<QueryDefinition> getGeneralQueryDefinitions(final ResourceManager rm, final TNSession connection) throws SQLException {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        // One QueryDefinition variable is reused for every entry. Each block must create a fresh
        // instance before setting fields, or it would overwrite an entry already added to the
        // list.
        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_HOST_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        // Free-text fields share this set of four operators, in this order: contains,
        // does-not-contain, equals, not-equals. Each definition gets its own new list, so changing
        // one field's operators does not affect another.
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        // Help is added after the operator list is set, but that order is not required here.
        // addHelpText checks only the secondary operator list and the secondary value type, and
        // both are already decided.
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The display-name criterion uses the same primary STRING value, no secondary value and
        // four text operators as host name.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_DISPLAY_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList2 = new ArrayList<>();
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList2);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The group-name criterion follows the same free-text pattern, with its help text looked
        // up from its own key.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_GROUP_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList3 = new ArrayList<>();
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList3);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The operating-system criterion is matched as free text with the standard four operators,
        // not picked from a fixed list of values.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_OS.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList4 = new ArrayList<>();
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList4);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The IP criterion declares a STRING secondary value, so addHelpText fills a secondary
        // help string for it, unlike the name fields. Its operators swap the contains pair for
        // in-range and not-in-range after the equality pair.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_IP.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.STRING);
        final List<QueryDefinitionElement> queryDefinitionList6 = new ArrayList<>();
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.IN_RANGE.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.NOT_IN_RANGE.toString()));
        queryDefinition.setOperatorList(queryDefinitionList6);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The policy criterion is a LIST type, so the client picks from the value list built below
        // instead of typing text.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_POLICY.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.LIST);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);

        // An empty Criteria selects every security profile through the given session. Building
        // this list therefore costs one query per catalogue request.
        final List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
        // Groups profiles by parent ID. Profiles with a null parent become roots, and each child
        // list keeps the order doSelect returned. A profile whose parent ID matches no loaded
        // profile stays only under that ID in the map, so it is reached from no root and never
        // shown.
        final Map<Integer, List<SecurityProfile>> childMap = new HashMap<>();
        final List<SecurityProfile> rootPolicies = new ArrayList<>();
        for (SecurityProfile securityProfile : securityProfiles) {
            if (securityProfile.getParentSecurityProfileID() != null) {
                // Get-or-create: the first child seen for a parent makes that parent's list, and
                // later children are appended to the same list.
                List<SecurityProfile> children = childMap.get(securityProfile.getParentSecurityProfileID());
                if (children == null) {
                    children = new ArrayList<>();
                    childMap.put(securityProfile.getParentSecurityProfileID(), children);
                }
                children.add(securityProfile);
            } else {
                rootPolicies.add(securityProfile);
            }
        }

        final List<QueryDefinitionElement> policyList = new ArrayList<>();
        // A fixed entry with key "0" is placed ahead of every real policy. Its label is resolved
        // by SmartFolderUtilities for the policy property and the string "0", not taken from a
        // profile row.
        QueryDefinitionElement queryDefinitionElement = new QueryDefinitionElement();
        queryDefinitionElement.setKey("0");
        queryDefinitionElement.setLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_POLICY.toString(), "0", connection));
        policyList.add(queryDefinitionElement);

        // Only root profiles are added here. Every deeper profile enters the list nested inside
        // its ancestor's element through the recursive helper, so each profile reached appears
        // once, under its parent.
        for (final SecurityProfile securityProfile : rootPolicies) {
            policyList.add(getPolicyQueryDefinitionElement(securityProfile, childMap));
        }
        queryDefinition.setValueList(policyList);

        final List<QueryDefinitionElement> queryDefinitionList5 = new ArrayList<>();
        // The policy criterion offers only equality and inequality, since its values are IDs
        // picked from the tree.
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList5);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The agent-activated criterion offers a two-choice list, "1" first and then "0", with
        // labels resolved per code through the session. Its only operator is equals.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_AGENT_ACTIVATED.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.LIST);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        List<QueryDefinitionElement> queryDefinitionList7 = new ArrayList<>();
        queryDefinitionList7.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList7);
        final List<QueryDefinitionElement> agentInstalledList = new ArrayList<>();
        QueryDefinitionElement queryDefinitionElement1 = new QueryDefinitionElement();
        queryDefinitionElement1.setKey("1");
        queryDefinitionElement1.setLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_AGENT_ACTIVATED.toString(), "1", connection));
        agentInstalledList.add(queryDefinitionElement1);
        queryDefinitionElement1 = new QueryDefinitionElement();
        queryDefinitionElement1.setKey("0");
        queryDefinitionElement1.setLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_AGENT_ACTIVATED.toString(), "0", connection));
        agentInstalledList.add(queryDefinitionElement1);
        queryDefinition.setValueList(agentInstalledList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        // The container-running criterion is built fluently with Arrays.asList. Those lists are
        // fixed-size, so adding to its operator or value list later would throw
        // UnsupportedOperationException. It is added without going through addHelpText, so no help
        // text is set on it here.
        queryDefinition = new QueryDefinition().withQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_DOCKER_RUNNING.toString()))
                .withValueType(QueryDefinition.ValueType.LIST).withSecondaryValueType(QueryDefinition.ValueType.NONE)
                .withOperatorList(Arrays.asList(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString())))
                .withValueList(Arrays.asList(new QueryDefinitionElement().withKey("1").withLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_DOCKER_RUNNING.toString(), "1", connection)),
                        new QueryDefinitionElement().withKey("0").withLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_DOCKER_RUNNING.toString(), "0", connection))));
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The computer-type criterion lists resource types in the enum's declaration order. Its
        // labels come from the enum and the mapping rather than from the ResourceManager.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_COMPUTER_TYPE.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.LIST);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> computerTypeList = new ArrayList<>();

        for (final CloudResourceType cloudResourceType : CloudResourceType.values()) {
            // The connector-instance type is never listed as itself. It is expanded into one entry
            // for each ConnectorComputerTypeMapping value, with that mapping's own key and label.
            if (CloudResourceType.DS_CONNECTOR_INSTANCE.equals(cloudResourceType)) {
                for (SmartFolderUtilities.ConnectorComputerTypeMapping mapping : SmartFolderUtilities.ConnectorComputerTypeMapping.values()) {
                    final QueryDefinitionElement queryDefinitionElement2 = new QueryDefinitionElement();
                    queryDefinitionElement2.setKey(mapping.getKey());
                    queryDefinitionElement2.setLabel(mapping.getLabel());
                    computerTypeList.add(queryDefinitionElement2);
                }
            } else {
                // Any other resource type is listed only if it has a name, and its key is the
                // numeric type code written as a decimal string. Types with a null name are
                // silently left out.
                if (cloudResourceType.getName() != null) {
                    final QueryDefinitionElement queryDefinitionElement2 = new QueryDefinitionElement();
                    queryDefinitionElement2.setKey(String.valueOf(cloudResourceType.getTypeCode()));
                    queryDefinitionElement2.setLabel(cloudResourceType.getName());
                    computerTypeList.add(queryDefinitionElement2);
                }
            }
        }
        queryDefinition.setValueList(computerTypeList);
        final List<QueryDefinitionElement> queryDefinitionList8 = new ArrayList<>();
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList8);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The last-recommendation-run criterion takes a number as the primary value and a unit
        // picked from a list as the secondary value. Its operators are older-than,
        // more-recently-than and never.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_LAST_RECOMMENDATION_RUN_TIME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.NUMBER);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.LIST);
        final List<QueryDefinitionElement> queryDefinitionList9 = new ArrayList<>();
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.OLDER_THAN.toString()));
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.MORE_RECENTLY_THAN.toString()));
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.NEVER.toString()));
        queryDefinition.setOperatorList(queryDefinitionList9);
        // addHelpText runs before the unit list is attached. Because the secondary value type is
        // already LIST, not NONE, the secondary help is still filled in.
        queryDefinition = addHelpText(queryDefinition, rm);
        final List<QueryDefinitionElement> secondaryValueQueryDefinitionList = new ArrayList<>();
        // Units are offered in the order days, weeks, hours, minutes. The agent-communication
        // criterion below builds its own list from the same enum in a different order.
        secondaryValueQueryDefinitionList.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.DAYS.toString()));
        secondaryValueQueryDefinitionList.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.WEEKS.toString()));
        secondaryValueQueryDefinitionList.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.HOURS.toString()));
        secondaryValueQueryDefinitionList.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.MINUTES.toString()));
        queryDefinition.setSecondaryValueList(secondaryValueQueryDefinitionList);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The last-agent-communication criterion has the same NUMBER-plus-unit shape and the same
        // three time operators as the recommendation-run criterion above.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_LAST_AGENT_COMMUNICATION.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.NUMBER);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.LIST);
        final List<QueryDefinitionElement> queryDefinitionList10 = new ArrayList<>();
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.OLDER_THAN.toString()));
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.MORE_RECENTLY_THAN.toString()));
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.NEVER.toString()));
        queryDefinition.setOperatorList(queryDefinitionList10);
        queryDefinition = addHelpText(queryDefinition, rm);
        final List<QueryDefinitionElement> secondaryValueQueryDefinitionList1 = new ArrayList<>();
        // Units here are offered in the order days, hours, minutes, weeks, and the client receives
        // them in that order.
        secondaryValueQueryDefinitionList1.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.DAYS.toString()));
        secondaryValueQueryDefinitionList1.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.HOURS.toString()));
        secondaryValueQueryDefinitionList1.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.MINUTES.toString()));
        secondaryValueQueryDefinitionList1.add(getQueryDefinitionElement(rm, Model.RecommendationScanLastRunTimeSecondardyValues.WEEKS.toString()));
        queryDefinition.setSecondaryValueList(secondaryValueQueryDefinitionList1);
        queryDefinitions.add(queryDefinition);

        // The agent-offline criterion is a fluent two-choice list, "1" then "0", with a single
        // equals operator. Like the container-running entry, its lists are fixed-size and it gets
        // no help text from addHelpText.
        queryDefinition = new QueryDefinition().withQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_AGENT_OFFLINE.toString()))
                .withValueType(QueryDefinition.ValueType.LIST)
                .withSecondaryValueType(QueryDefinition.ValueType.NONE)
                .withOperatorList(Arrays.asList(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString())))
                .withValueList(Arrays.asList(new QueryDefinitionElement().withKey("1").withLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_AGENT_OFFLINE.toString(), "1", connection)),
                        new QueryDefinitionElement().withKey("0").withLabel(SmartFolderUtilities.getDisplayValueFromString(rm, Model.Key.GENERAL_AGENT_OFFLINE.toString(), "0", connection))));
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The host-creation-time criterion takes a DATE and offers before and after. No secondary
        // value type is set, so addHelpText decides on secondary help from whatever default
        // QueryDefinition holds.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_HOST_CREATION_TIME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.DATE);
        final List<QueryDefinitionElement> queryDefinitionList11 = new ArrayList<>();
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.BEFORE.toString()));
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.AFTER.toString()));
        queryDefinition.setOperatorList(queryDefinitionList11);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The host-tasks criterion allows only contains and does-not-contain, with no equality
        // operators.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_HOST_TASKS.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList12 = new ArrayList<>();
        queryDefinitionList12.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList12.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinition.setOperatorList(queryDefinitionList12);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        // The agent-version criterion is added only if HostSummaryAgentVersionUpgradeTask is
        // recorded as run in the post-database-upgrade registry for this connection's tenant.
        // Otherwise the group ends with the host-tasks entry. This check runs again on every
        // catalogue request.
        if(UpgradeTaskRunner.hasTaskRun(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), connection.getContext(),
                connection.getContext().getTenantInfo().getID(), HostSummaryAgentVersionUpgradeTask.class) ) {
            queryDefinition = new QueryDefinition();
            queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GENERAL_AGENT_VERSION.toString()));
            queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
            final List<QueryDefinitionElement> queryDefinitionList13 = new ArrayList<>();
            queryDefinitionList13.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
            // Version comparison offers equals plus four ordering operators, from older-than
            // through newer-than-or-equal-to. No not-equals operator is offered.
            queryDefinitionList13.add(getQueryDefinitionElement(rm, Model.Operator.VERSION_OLDER_THAN.toString()));
            queryDefinitionList13.add(getQueryDefinitionElement(rm, Model.Operator.VERSION_OLDER_THAN_OR_EQUAL_TO.toString()));
            queryDefinitionList13.add(getQueryDefinitionElement(rm, Model.Operator.VERSION_NEWER_THAN.toString()));
            queryDefinitionList13.add(getQueryDefinitionElement(rm, Model.Operator.VERSION_NEWER_THAN_OR_EQUAL_TO.toString()));
            queryDefinition.setOperatorList(queryDefinitionList13);
            queryDefinition = addHelpText(queryDefinition, rm);
            queryDefinitions.add(queryDefinition);
        }
        return queryDefinitions;
    }

    /**
     * Builds the AWS group from the resource bundle alone, with no database access, so its content
     * depends only on the locale. The tag entry comes first, followed by nine free-text identifier
     * and name criteria in a fixed order.
     */
    private static List<QueryDefinition> getAwsQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        // The tag criterion has two parts. The primary value is matched with equals only. The
        // secondary value has its own operator list, which adds an any-value choice to the four
        // text operators. Because secondary operators exist, addHelpText sets both help strings.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_TAG.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.STRING);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        final List<QueryDefinitionElement> querySecondaryDefinitionList = new ArrayList<>();
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.ANY_VALUE.toString()));
        queryDefinition.setSecondaryOperatorList(querySecondaryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The security-group-ID criterion is a plain free-text entry with no secondary value, so
        // it gets primary help only.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_SECURITY_GROUP_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList2 = new ArrayList<>();
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList2);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_SECURITY_GROUP.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList3 = new ArrayList<>();
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList3);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The machine-image-ID criterion uses the standard free-text pattern, like the other
        // identifier fields in this group.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_AMI_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList4 = new ArrayList<>();
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList4);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The account-ID and account-alias criteria are separate entries, so a rule can match
        // either field on its own.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_ACCOUNT_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList5 = new ArrayList<>();
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList5.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList5);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_ACCOUNT_ALIAS.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList6 = new ArrayList<>();
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList6.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList6);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // Region ID and region name are likewise listed as two independent free-text criteria.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_REGION_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList7 = new ArrayList<>();
        queryDefinitionList7.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList7.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList7.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList7.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList7);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_REGION_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList8 = new ArrayList<>();
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList8.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList8);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The network-ID and subnet-ID criteria follow with the same four text operators.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_VPC_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList9 = new ArrayList<>();
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList9.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList9);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_SUBNET_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList10 = new ArrayList<>();
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList10.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList10);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The directory-ID criterion closes the AWS group. It is distinct from the separate
        // directory group built further down.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AWS_DIRECTORY_ID.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList11 = new ArrayList<>();
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList11.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList11);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * Builds the Azure group from three free-text criteria, subscription name, resource group and
     * location, each with the four standard text operators and primary help only.
     */
    private static List<QueryDefinition> getAzureQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AZURE_SUBSCRIPTION_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AZURE_RESOURCE_GROUP.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList1 = new ArrayList<>();
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList1);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.AZURE_LOCATION.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList2 = new ArrayList<>();
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList2);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * Builds the GCP group. The label criterion comes first and has the same two-part shape as the
     * AWS tag: equals on the primary value and a five-operator secondary list that includes
     * any-value. A free-text network-tag criterion follows.
     */
    private static List<QueryDefinition> getGcpQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GCP_LABEL.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.STRING);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        final List<QueryDefinitionElement> querySecondaryDefinitionList = new ArrayList<>();
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.ANY_VALUE.toString()));
        queryDefinition.setSecondaryOperatorList(querySecondaryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The network-tag criterion is single-valued text, unlike the key-plus-value label
        // criterion above.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.GCP_NETWORK_TAG.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList1 = new ArrayList<>();
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList1);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * Builds the vCenter group: four free-text location criteria (name, datacenter, folder, host),
     * then a custom-attribute criterion. That last one uses the key-plus-value shape seen in the
     * AWS tag and GCP label entries.
     */
    private static List<QueryDefinition> getVCenterQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCENTER_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCENTER_DATACENTER.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList1 = new ArrayList<>();
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList1);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCENTER_FOLDER.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList2 = new ArrayList<>();
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList2);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCENTER_ESX_HOST.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList3 = new ArrayList<>();
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList3.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList3);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        // The custom-attribute criterion uses equals on the attribute part and the five secondary
        // operators, including any-value, on its value part.
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCENTER_CUSTOM_ATTRIBUTE.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.STRING);
        final List<QueryDefinitionElement> queryDefinitionList4 = new ArrayList<>();
        queryDefinitionList4.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList4);
        final List<QueryDefinitionElement> querySecondaryDefinitionList = new ArrayList<>();
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        querySecondaryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.ANY_VALUE.toString()));
        queryDefinition.setSecondaryOperatorList(querySecondaryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * Builds the vCloud group from three free-text criteria (name, datacenter, application), each
     * with the standard four operators.
     */
    private static List<QueryDefinition> getVCloudQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCLOUD_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCLOUD_DATACENTER.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList1 = new ArrayList<>();
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList1);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.VCLOUD_APPLICATION.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList2 = new ArrayList<>();
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList2.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList2);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * Builds the directory group from two free-text criteria, directory name and folder.
     */
    private static List<QueryDefinition> getDirectoryQueryDefinitions(final ResourceManager rm) {
        final List<QueryDefinition> queryDefinitions = new ArrayList<>();

        QueryDefinition queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.DIRECTORY_NAME.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList = new ArrayList<>();
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        queryDefinition = new QueryDefinition();
        queryDefinition.setQueryKey(getQueryDefinitionElement(rm, Model.Key.DIRECTORY_FOLDER.toString()));
        queryDefinition.setValueType(QueryDefinition.ValueType.STRING);
        queryDefinition.setSecondaryValueType(QueryDefinition.ValueType.NONE);
        final List<QueryDefinitionElement> queryDefinitionList1 = new ArrayList<>();
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.CONTAINS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.DOES_NOT_CONTAIN.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.EQUALS.toString()));
        queryDefinitionList1.add(getQueryDefinitionElement(rm, Model.Operator.NOT_EQUALS.toString()));
        queryDefinition.setOperatorList(queryDefinitionList1);
        queryDefinition = addHelpText(queryDefinition, rm);
        queryDefinitions.add(queryDefinition);

        return queryDefinitions;
    }

    /**
     * This is the authorized endpoint for the catalogue. The caller must hold the host-group
     * add-and-remove right before any lookup happens. Labels are resolved in the user's locale
     * from the CNS namespace, and the work is done by the static overload on a connection this
     * method opens.
     */
    @Override
    public ListQueryDefinitionsResponse listQueryDefinitions(String sID) throws Exception {
        UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);

        // The connection is closed by try-with-resources before the catch block runs. The
        // exception is then logged and rethrown unchanged, so the caller sees the original
        // failure.
        try (TNConnection connection = context.beginConnection()) {
            return listQueryDefinitions(connection, rm);
        } catch (Exception ex) {
            log.error("Unable to get query definitions", ex);
            throw ex;
        }
    }

    /**
     * Assembles the groups in a fixed order: general, AWS, Azure, GCP, an optional vCenter group,
     * vCloud, then directory. It can be called with any open session, and it does not close that
     * session. Group names are read from resource keys. Only the general group is built with
     * concatenate set to false; every other group sets it to true.
     */
    public static ListQueryDefinitionsResponse listQueryDefinitions(TNSession connection, ResourceManager rm) throws Exception {
        final List<QueryDefinitionGroup> queryDefinitionGroups = new ArrayList<>();
        QueryDefinitionGroup queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.general"));
        // This is the only group builder that receives the session, so it is the only source of
        // SQL errors in this method.
        queryDefinitionGroup.setQueryDefinitions(getGeneralQueryDefinitions(rm, connection));
        queryDefinitionGroup.setConcatenate(false);
        queryDefinitionGroups.add(queryDefinitionGroup);

        queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.aws"));
        queryDefinitionGroup.setQueryDefinitions(getAwsQueryDefinitions(rm));
        queryDefinitionGroup.setConcatenate(true);
        queryDefinitionGroups.add(queryDefinitionGroup);

        queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.azure"));
        queryDefinitionGroup.setQueryDefinitions(getAzureQueryDefinitions(rm));
        queryDefinitionGroup.setConcatenate(true);
        queryDefinitionGroups.add(queryDefinitionGroup);

        queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.gcp"));
        queryDefinitionGroup.setQueryDefinitions(getGcpQueryDefinitions(rm));
        queryDefinitionGroup.setConcatenate(true);
        queryDefinitionGroups.add(queryDefinitionGroup);

        // The vCenter group is included when the session is in the T0 context, or when the T0
        // system setting allowSyncWithVCenter is true. Because of short-circuit evaluation, the
        // setting is not read at all when the context check already passes. When neither holds,
        // the list goes straight from GCP to vCloud.
        if (connection.isT0Context() || Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter)) {
            queryDefinitionGroup = new QueryDefinitionGroup();
            queryDefinitionGroup.setName(rm.getString("smartFolders.group.vcenter"));
            queryDefinitionGroup.setQueryDefinitions(getVCenterQueryDefinitions(rm));
            queryDefinitionGroup.setConcatenate(true);
            queryDefinitionGroups.add(queryDefinitionGroup);
        }

        queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.vcloud"));
        queryDefinitionGroup.setQueryDefinitions(getVCloudQueryDefinitions(rm));
        queryDefinitionGroup.setConcatenate(true);
        queryDefinitionGroups.add(queryDefinitionGroup);

        queryDefinitionGroup = new QueryDefinitionGroup();
        queryDefinitionGroup.setName(rm.getString("smartFolders.group.directory"));
        queryDefinitionGroup.setQueryDefinitions(getDirectoryQueryDefinitions(rm));
        queryDefinitionGroup.setConcatenate(true);
        queryDefinitionGroups.add(queryDefinitionGroup);

        // Returns a new response that holds every group built above.
        return new ListQueryDefinitionsResponse().withQueryDefinitionGroups(queryDefinitionGroups);
    }

    /**
     * Tells the client which optional checkboxes to display. Each flag is true only if the
     * matching check finds an existing AWS account or GCP connector. Both checks run inside one
     * transaction that try-with-resources closes when the method returns or throws.
     */
    @Override
    public ListDisplayElementsResponse listDisplayElements(String sID) throws Exception {
        UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
        try (TNTransaction transaction = context.beginTransaction()) {
            // The two existence checks are independent, so either checkbox can be shown without
            // the other.
            boolean doesAwsAccountExist = SmartFolderUtilities.doesAwsAccountExist(transaction);
            boolean doesGcpConnectorExist = SmartFolderUtilities.doesGcpConnectorExist(transaction);

            return new ListDisplayElementsResponse()
                    .withshowAwsTagCheckBox(doesAwsAccountExist)
                    .withshowGcpLabelCheckBox(doesGcpConnectorExist);
        }
    }

    /**
     * Authorizes with the same right as the catalogue endpoints, then hands every request field,
     * the connection and a locale-specific ResourceManager to
     * SmartFoldersAPI.validateSmartFolderRequest. Nothing is returned, so the only result this
     * method can pass back is an exception thrown by that call.
     */
    @Override
    public void validateSmartFolder(String sID, ValidateSmartFolderRequest request) throws Exception {
        UserContext context = authorize(sID, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE);
        try (TNConnection connection = context.beginConnection()) {
            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            // Arguments are passed in the delegate's positional order: name, AWS tag name key, GCP
            // label name key, comparison, query groups, parent, smart-folder ID, connection,
            // resources, validation type. Reordering them would compile without error wherever the
            // types match, so keep this order when changing the call.
            SmartFoldersAPI.validateSmartFolderRequest(request.getName(), request.getAwsTagFoldersNameKey(),
                    request.getGcpLabelFoldersNameKey(), request.getComparison(), request.getQueryGroups(),
                    request.getParent(), request.getSmartFolderId(), connection, rm, request.getValidationType());
        }
    }
}
