/*
 * Drives a four-step wizard screen that creates an event-based task. Step 0 picks the task type
 * and derives a default name, step 1 collects the actions (activation delay, deactivation,
 * security profile, relay list, host group), step 2 collects up to ten match conditions and builds
 * a summary, and step 3 saves through EventBasedTaskSaveCommand. On every postback processRequest
 * rebuilds the wizard state from request parameters, runs the handler for the current step, and
 * then loads the lookup lists the page shows. tidy runs last on every path and sets the button
 * states for whatever step the wizard ends on.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.au.ComponentSelector;
import com.dranotix.manager.core.command.EventBasedTaskSaveCommand;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.EventBasedTaskUtilities;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.ScheduledTaskUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class EventBasedTaskWizardBean extends WizardModelBean {

    /**
     * Holds the ten condition rows that processRequest fills from the searchColumn_, searchQuery_
     * and searchQueryMapKey_ parameters, and that createTaskConditions and
     * inputValidationTaskConditions read back.
     */
    private AdvancedSearch2<EventBasedTaskCondition> conditions = new AdvancedSearch2();

    private Integer scheduledTaskID = 0;
    private String name = "";

    /**
     * Encoded value of the selected type option. ScheduledTaskUtilities.parseSelectOptionValue
     * splits it into the namespace and the type number on each postback.
     */
    private String typePartsString = "";

    private Namespace selectedNamespace = CoreNamespace.CNS;
    private CoreEventBasedTaskType.Type type = CoreEventBasedTaskType.Type.NONE;
    private AbstractTaskType taskType = null;
    private boolean isCoreType = false;
    private boolean typeDisabled = false;
    private boolean skipDetails = false;
    private boolean canRun = true;

    private boolean enabled = true;
    private boolean delayActivated = false;
    /**
     * Stored in seconds, while the page works in minutes: processRequest multiplies the posted
     * value by 60 and getDelayTime divides by 60.
     */
    private Integer delayTime = new Integer(0);
    private boolean deactivateComputer = false;
    private boolean assignSecurityProfile = false;
    private Integer securityProfileID = null;
    private boolean assignRelayList = false;
    private Integer relayListID = null;
    private boolean assignHostGroup = false;
    private Integer hostGroupID = null;

    private String summaryDetails = "";

    List<LightHost> hosts = null;

    private TreeviewItem securityProfileTreeRoot = null;
    private List<SecurityProfile> securityProfiles = null;
    List<RelayList> relayLists = null;
    List<IPList> ipLists = null;
    private TreeviewItem hostGroupTreeRoot = null;

    public final static int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Session cache key for the component selector list, which is cleared on each first
     * (non-postback) request.
     */
    private final String componentSelectorKey = "selected_patterns";
    private List<ComponentSelector> componentSelectorList = null;

    private String hostListGuid = "";
    private String securityProfileListGuid = "";
    private String hostGroupListGuid = "";
    private String targetHostGuid = "";

    private static final int MAX_CONDITION_NUMBER = 10;
    /**
     * Query put into a condition row whose column was just changed, unless that column is cloud
     * instance metadata.
     */
    private static final String DEFAULT_PATTERN = ".*";

    /**
     * Reloaded from locale resources on every postback and used as the key and value defaults when
     * a row switches to the cloud instance metadata condition.
     */
    private String DEFAULT_PATTERN_FOR_KEYNAME = "";
    private String DEFAULT_PATTERN_FOR_KEYVALUE = "";

    public EventBasedTaskWizardBean(){
        init();
    }

    /**
     * Registers the "field" column map and sizes the search to MAX_CONDITION_NUMBER bars, so the
     * ten-row loop in processRequest and the condition readers always find ten criteria.
     */
    private void init() {
        conditions.addSearchColumnMap("field");
        conditions.setNumberOfAdvancedSearchBars(MAX_CONDITION_NUMBER);
    }

    /**
     * Selects the profiles ordered by name, restricted to the ones the current user may view, and
     * builds the tree shown for the assign-security-profile action. The item map is only a scratch
     * argument for the tree builder.
     */
    private void loadSecurityProfile(TNSession session) throws SQLException {
        // load security profiles
        Criteria crit = new Criteria();
        crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);
        Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");
        securityProfiles = SecurityProfilePeer.doSelect(crit, session);
        Map<Integer, TreeviewItem> itemMap = new HashMap<>();
        securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(itemMap, securityProfiles, true, context.getLocale());
    }

    /**
     * Loads relay lists ordered by ID at most once for the bean's life, since a non-null list is
     * reused. SQL failures surface as ModelException.
     */
    private void loadRelayLists(TNSession session) throws ModelException {
        try {
            if (null == relayLists) {
                relayLists = RelayListPeer.doSelect(new Criteria().orderBy(RelayList.getSchemaTableStatic().get("RelayListID"), true), session);
            }
        } catch (SQLException ex) {
            throw new ModelException("Error loading relay list data", ex);
        }
    }

    /**
     * Same lazy load-once pattern as loadRelayLists, ordered by IPListID.
     */
    private void loadIPLists(TNSession session) throws ModelException {
        try {
            if (null == ipLists) {
                ipLists = IPListPeer.doSelect(new Criteria().orderBy(IPList.getSchemaTableStatic().get("IPListID"), true), session);
            }
        } catch (SQLException ex) {
            throw new ModelException("Error loading ip list data", ex);
        }
    }

    /**
     * Builds the host group tree once and marks its top item as root so the page renders it as the
     * tree's top.
     */
    private void loadHostGroupList(TNSession session) throws ModelException {
        try {
            if (null == hostGroupTreeRoot) {
                hostGroupTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 1, null, session), false, locale);
                hostGroupTreeRoot.setRoot(true);
            }
        } catch (SQLException ex) {
            throw new ModelException("Error loading host group list data", ex);
        }
    }

    /**
     * Called at the end of every processRequest that gets past the rights checks, so each lookup
     * is fetched on the first request that needs it and reused afterwards. Any failure, including
     * SQLException from loadSecurityProfile, is wrapped in a ModelException.
     */
    private void loadData(TNSession session) throws ModelException {
        try {
            if (securityProfiles == null) {
                loadSecurityProfile(session);
            }

            if (relayLists == null) {
                loadRelayLists(session);
            }

            if (ipLists == null) {
                loadIPLists(session);
            }

            if (hostGroupTreeRoot == null) {
                loadHostGroupList(session);
            }
        } catch (Exception ex) {
            throw new ModelException(ex);
        }
    }

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // A user without view rights gets an exception. A user with view rights but no create
        // rights gets an error message and a disabled wizard, and none of the request is
        // processed.
        if (!can(Rights.Right.TASK_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        if (!can(Rights.Right.TASK_CREATE)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            // Disable the back and next buttons.
            setButtonState(0, 0, 1);
            return true;
        }

        if (!isPostback()) {
            // Clear cached component selector list object.
            Security.setCachedObject(context, componentSelectorKey, null);
        }

        // Postback path: all wizard state arrives as request parameters on every request, so each
        // field is re-read here before the step handlers run.
        if (isPostback()) {
            setStep(getParameterAsInt("step"));
            scheduledTaskID = getParameterAsInteger("scheduledTaskID");

            typePartsString = getParameterAsString("typePartsString");
            ScheduledTaskUtilities.SelectedTaskTypeInfo selectedTaskInfo = ScheduledTaskUtilities.parseSelectOptionValue(typePartsString);
            selectedNamespace = selectedTaskInfo.namespace;
            typeDisabled = getParameterAsBoolean("typeDisabled");
            skipDetails = getParameterAsBoolean("skipDetails");
            hostListGuid = getParameterAsString("hostListGuid");
            securityProfileListGuid = getParameterAsString("securityProfileListGuid");
            hostGroupListGuid = getParameterAsString("hostGroupListGuid");
            targetHostGuid = getParameterAsString("targetHostGuid");

            // valueOf may yield null for an unknown number, so NONE is used as the fallback. Later
            // checks compare against NONE, not null.
            type = CoreEventBasedTaskType.Type.valueOf(selectedTaskInfo.type);
            if (type == null) {
                type = CoreEventBasedTaskType.Type.NONE;
            }

            // Get the correct task type, either an internal or extended task.
            if (!type.equals(CoreEventBasedTaskType.Type.NONE)) {
                taskType = AllTaskTypes.getTaskOfType(type.intValue(), selectedNamespace);
                isCoreType = taskType instanceof CoreEventBasedTaskType;

                TNConnection connection = null;
                try {
                    connection = context.beginConnection();
                    // If the connection or the check fails, the error is only logged and canRun
                    // keeps its previous value, which starts as true.
                    canRun = taskType.canRun(connection);
                } catch (SQLException ex) {
                    log.error("Error", ex);
                } finally {
                    context.close(connection);
                }
            }
            // If the current task is a core task then allow the task to set the way details should
            // be processed, otherwise details are skipped.
            if (taskType != null && isCoreType) {
                skipDetails = ((CoreEventBasedTaskType) taskType).skipDetails();
            } else {
                skipDetails = true;
            }

            delayActivated = getParameterAsBoolean("delayActivated");
            // The posted minutes are clamped at zero and converted to seconds, for example 5
            // becomes 300 and -3 becomes 0. Any exception while reading or scaling the value
            // leaves 0.
            try {
                delayTime = getParameterAsInteger("delayTime");
                delayTime = new Integer(delayTime < 0 ? 0 : delayTime * 60);
            } catch (Exception ex) {
                delayTime = new Integer(0);
            }
            deactivateComputer = getParameterAsBoolean("deactivateComputer");
            assignSecurityProfile = getParameterAsBoolean("assignSecurityProfile");
            securityProfileID = getParameterAsInteger("securityProfile");
            assignRelayList = getParameterAsBoolean("assignRelayList");
            relayListID = getParameterAsInteger("relayListID");
            assignHostGroup = getParameterAsBoolean("assignHostGroup");
            hostGroupID = getParameterAsInteger("hostGroupID");

            // Create new GUIDs for empty Guid request parameters on the first step
            // unless moving forward.
            if ((getStep() == 0) && (!isCommand("NEXTORFINISH"))) {
                if (hostListGuid.equals("")) {
                    hostListGuid = new GUIDGenerator().toString();
                }
                if (securityProfileListGuid.equals("")) {
                    securityProfileListGuid = new GUIDGenerator().toString();
                }
                if (hostGroupListGuid.equals("")) {
                    hostGroupListGuid = new GUIDGenerator().toString();
                }
                if (targetHostGuid.equals("")) {
                    targetHostGuid = new GUIDGenerator().toString();
                }
            }

            String column = "";
            String query = "";
            String queryMapKey = "";
            DEFAULT_PATTERN_FOR_KEYNAME = new Resource(CoreNamespace.CNS, "all.eventBasedTasks.computerCondition.cloudInstanceMetadata.defaultKey").getString(locale);
            DEFAULT_PATTERN_FOR_KEYVALUE = new Resource(CoreNamespace.CNS, "all.eventBasedTasks.computerCondition.cloudInstanceMetadata.defaultValue").getString(locale);
            // conditionTag names the row whose column input just changed. That row's query (and,
            // for metadata, its key) is reset to the defaults, so an old pattern never carries
            // over to a new column.
            Integer conditionTag = getParameterAsInteger("conditionTag");
            for (int i = 0; i < MAX_CONDITION_NUMBER; i++){
                column = getParameterAsString("searchColumn_"+i);
                query = getParameterAsString("searchQuery_"+i);
                queryMapKey = getParameterAsString("searchQueryMapKey_"+i);

                // Rows with an empty column or query are skipped and left as they were. Filled
                // rows are marked active so the page shows them.
                if (null != column && !column.isEmpty() && null != query && !query.isEmpty()) {
                    // handle event trigger condition inputbox changed
                    conditions.getSearchCriterias()[i].setColumn(column);
                    if (conditionTag.intValue() == i ) {
                        String[] columnValue = getParameterValues("searchColumn_"+i);
                        if (columnValue[0] != null
                                && ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName().equals(columnValue[0])) {
                            queryMapKey = DEFAULT_PATTERN_FOR_KEYNAME;
                            query = DEFAULT_PATTERN_FOR_KEYVALUE;
                        } else {
                            query = DEFAULT_PATTERN;
                        }
                    }
                    conditions.getSearchCriterias()[i].setQuery(query);
                    conditions.getSearchCriterias()[i].setQueryMapKey(queryMapKey);
                    conditions.getSearchCriterias()[i].setActive(true);
                }
            }

            name = getParameterAsString("name");
            enabled = getParameterAsBoolean("enabled");

            // BACK only moves the step back without validating. NEXTORFINISH runs the handler for
            // the step the page was on.
            if (isCommand("BACK")) {
                this.back();
            } else if (isCommand("NEXTORFINISH")) {
                if (getStep() == 0) {
                    // A core type must have a value above NONE to move on. On failure tidy returns
                    // the error and the wizard stays on step 0.
                    if (isCoreType && (type == null || type.compareTo(CoreEventBasedTaskType.Type.NONE) <= 0)) {
                        return tidy(rm.getString("error.invalidScheduledTaskType"));
                    }

                    // Non-core types take their display name directly. Core types get a name made
                    // unique against existing scheduled task names by populateEventBasedTaskName.
                    if (!isCoreType) {
                        name = taskType.getNameResource().getString(locale);
                    } else {
                        TNConnection c = null;
                        try {
                            c = context.beginConnection();
                            name = populateEventBasedTaskName(c);
                        } catch (Exception ex) {
                            throw new ModelException("Unable to populate", ex);
                        } finally {
                            context.close(c);
                        }
                    }
                    this.next();
                } else if (getStep() == 1) {
                    // An unchecked delay is zeroed so the step-1 button check and the saved
                    // actions never carry a stale delay.
                    if (!isDelayActivated()) {
                        delayTime = new Integer(0);
                    }

                    // Activation and deactivation together are rejected, and the wizard stays on
                    // step 1 with an error.
                    if (delayActivated && deactivateComputer) {
                        return tidy(rm.getString("eventBasedTaskWizard.error.activateAndDeactivate"));
                    }

                    this.next();
                } else if (getStep() == 2) {
                    // The summary is rebuilt before validation, so it is refreshed even when a bad
                    // condition keeps the wizard on step 2.
                    populateSummaryFields();
                    if (inputValidationTaskConditions()) {
                        this.next();
                    }
                } else if (getStep() == 3) {
                    // Builds the actions and conditions from the current state and saves them. On
                    // success the opener is signalled and the dialog closes. A ValidationException
                    // shows its localized message, and any other error is logged and replaced by a
                    // generic create-failed message.
                    try {
                        List<EventBasedTaskAction> actions = createTaskActions();
                        List<EventBasedTaskCondition> ebtConditions = createTaskConditions();
                        EventBasedTaskSaveCommand taskSaveCommand = new EventBasedTaskSaveCommand(this.context, name, selectedNamespace, type, enabled, securityProfileID, actions, ebtConditions, false);
                        taskSaveCommand.execute();
                        this.onloadPostOpener();
                        this.onloadClose();
                    } catch (ValidationException e) {
                        return tidy(e.getMessage(locale));
                    } catch (Exception e) {
                        log.error("Error unable to save: ", e);
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                    }
                }
            }
        } else {
            // Initial request: start at the first step.
            setStep(0);
            // Initial request: the namespace and, when present, the numeric type come from the
            // opening URL. Type stays NONE if no type parameter is given.
            selectedNamespace = Namespace.getNamespace(getParameterAsString("selectedNamespace"));
            if (!isParameterNull("type")) {
                type = CoreEventBasedTaskType.Type.valueOf(getParameterAsInteger("type"));
            }
            typeDisabled = getParameterAsBoolean("typeDisabled");
            skipDetails = getParameterAsBoolean("skipDetails");
        }

        // Lookup data is loaded after the step logic on every request that gets past the rights
        // checks. A failure to open the connection is only logged.
        TNConnection conn = null;
        try {
            conn = context.beginConnection();
            this.loadData(conn);
        } catch (SQLException ex) {
            log.error("Could not load data", ex);
        } finally {
            context.close(conn);
        }

        return tidy(null);
    }

    /**
     * Gather all user created event based task actions together as one aggregate collection.
     */
    private List<EventBasedTaskAction> createTaskActions() {
        // Actions are added in a fixed order: activation, deactivation, security profile, relay
        // list, host group. Each is included only when its checkbox is set. Activation stores the
        // delay in seconds in paramInt1, and the host group ID also goes in paramInt1.
        List<EventBasedTaskAction> actions = new ArrayList();

        if (isDelayActivated()) {
            EventBasedTaskAction action = new EventBasedTaskAction();
            action.setType(ComputerEventBasedTask.Action.ACTIVATION.getValue());
            action.setParamInt1(delayTime);
            actions.add(action);
        }

        if (isDeactivateComputer()) {
            EventBasedTaskAction action = new EventBasedTaskAction();
            action.setType(ComputerEventBasedTask.Action.DEACTIVATION.getValue());
            actions.add(action);
        }

        if (isAssignSecurityProfile()) {
            EventBasedTaskAction action = new EventBasedTaskAction();
            action.setType(ComputerEventBasedTask.Action.ASSIGN_SECURITYPROFILE.getValue());
            action.setSecurityProfileID(getSecurityProfile());
            actions.add(action);
        }

        if (isAssignRelayList()) {
            EventBasedTaskAction action = new EventBasedTaskAction();
            action.setType(ComputerEventBasedTask.Action.ASSIGN_RELAYLIST.getValue());
            action.setRelayListID(relayListID);
            actions.add(action);
        }

        if (isAssignHostGroup()) {
            EventBasedTaskAction action = new EventBasedTaskAction();
            action.setType(ComputerEventBasedTask.Action.ASSIGN_HOSTGROUP.getValue());
            action.setParamInt1(getHostGroupID());
            actions.add(action);
        }

        return actions;
    }

    /**
     * Gather all user created event based task conditions together as one aggregate collection.
     */
    private List<EventBasedTaskCondition> createTaskConditions() {
        // All ten criteria are scanned, but only rows with both a column and a query become
        // conditions. The metadata key is copied only for the cloud instance metadata column.
        List<EventBasedTaskCondition> ebtConditions = new ArrayList();

        for (AdvancedSearch2.SearchCriteria sc : conditions.getSearchCriterias()) {
            if (!sc.getSearchColumnValue().isEmpty() && !sc.getSearchQueryValue().isEmpty()) {
                EventBasedTaskCondition condition = new EventBasedTaskCondition();
                condition.setFieldName(sc.getSearchColumnValue());
                condition.setMatches(sc.getSearchQueryValue());
                if (ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName().equals(sc.getSearchColumnValue())) {
                    condition.setMatchesKey(sc.getSearchQueryMapKey());
                }
                ebtConditions.add(condition);
            }
        }

        return ebtConditions;
    }

    /**
     * Sets the given error message, if any, and the wizard button states for the current step.
     */
    private boolean tidy(final String msg) throws ModelException {
        // If a message is given, set it on the bean.....
        if (msg != null) {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }

        // Always returns true. Step 0 enables next only once a type other than NONE is chosen.
        // Step 1 enables next only when every checked action has a usable option and at least one
        // action is checked. For example, checking the relay list with no relayListID leaves next
        // disabled.
        if (getStep() == 0) {
            boolean next = !type.equals(CoreEventBasedTaskType.Type.NONE);
            setButtonState(0, next ? 1 : 0, 1);
        } else if (getStep() == 1) {
            boolean next = validateAction(isDelayActivated(), delayTime)
                    && validateAction(isAssignSecurityProfile(), securityProfileID)
                    && validateAction(isAssignRelayList(), relayListID)
                    && validateAction(isAssignHostGroup(), hostGroupID)
                    && (isDelayActivated() || isDeactivateComputer() || isAssignSecurityProfile() || isAssignRelayList() || isAssignHostGroup()) == true;
            setButtonState(1, next ? 1 : 0, 1);
        } else if (getStep() == 2) {
            setButtonState(1, 1, 1);
        } else if (getStep() == 3) {
            setButtonState(1, 3, 1);
        }

        return true;
    }

    /**
     * Validates if Action corresponding option value is valid given its checkbox state.
     * Takes into account relationship between option value and checkbox state.
     */
    private boolean validateAction(boolean enable, Integer option) {
        // An unchecked option is always valid. A checked one needs a non-null value of at least
        // zero, so (true, -1) gives false and (false, null) gives true.
        if (enable == true) {
            return (null != option && option >= 0);
        }

        return true;
    }

    /**
     * Uses a save command built like the step-3 save except that its final flag is true, and reads
     * only its actions and conditions strings to format the step-4 description. Any failure is
     * logged and leaves summaryDetails empty.
     */
    private void populateSummaryFields() {
        summaryDetails = "";
        try {
            List<EventBasedTaskAction> actions = createTaskActions();
            List<EventBasedTaskCondition> ebtConditions = createTaskConditions();
            EventBasedTaskSaveCommand taskSaveCommand = new EventBasedTaskSaveCommand(this.context, name, selectedNamespace, type, enabled , securityProfileID, actions, ebtConditions, true);
            taskSaveCommand.execute();
            String actionsString = taskSaveCommand.getActionsString();
            String conditionsString = taskSaveCommand.getConditionsString();
            summaryDetails = new Resource(CoreNamespace.CNS, "eventBasedTaskWizard.step4.description").format(context, new Object[]{actionsString, conditionsString});
        } catch (Exception ex){
            log.warn("Could not populate summary fields", ex);
        }
    }

    public Integer getScheduledTaskID() {
        return scheduledTaskID;
    }

    public String getTypeSelectOptions() {
        // The connection is closed by try-with-resources. On a SQL error the page gets null
        // instead of option markup.
        try (TNConnection connection = context.beginConnection()) {
            return EventBasedTaskUtilities.getTypeSelectOptions(selectedNamespace, type.getValue(), connection);
        } catch (SQLException ex) {
            log.error("Could not get options", ex);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type.getValue();
    }

    public String getTypePartsString() {
        return typePartsString;
    }

    public String getTypeName() {
        if (taskType != null) {
            return taskType.getNameResource().getString(locale);
        }
        // Should never be seen but just in case write out an error/invalid type
        return rm.getString("error.noScheduledTaskType");
    }

    public Namespace getSelectedNamespace() {
        return selectedNamespace;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTypeDisabled() {
        return typeDisabled;
    }

    public boolean isVCenterVisible() {
        return ManagerGlobals.isVCenterVisible(context);
    }

    public String getSummaryIcon() {
        return "images/icons/scheduled_tasks.svg";
    }

    public boolean isSkipDetails() {
        return skipDetails;
    }

    public List<LightHost> getHosts() {
        return hosts;
    }

    public String getSummaryDetails() {
        return summaryDetails;
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return securityProfileTreeRoot;
    }

    public List<RelayList> getRelayLists() {
        return relayLists;
    }

    public List<IPList> getIPLists() {
        return ipLists;
    }

    public TreeviewItem getHostGroupTreeRoot() {
        return hostGroupTreeRoot;
    }

    /**
     * Builds the name from the type's short-name resource, then counts scheduled tasks whose Name
     * starts with it (LIKE prefix%). If two already match, the result is "name (3)". A failed
     * count is ignored, which leaves count at 0 and the name without a suffix.
     */
    private String populateEventBasedTaskName(final TNSession con) {
        String taskName = rm.getString("all.eventBasedTasks.type.short." + type.intValue());
        int count = 0;
        try {
            count = ScheduledTaskPeer.doCount(new Criteria().where("Name", Where.Operator.LIKE, Types.Type.VARCHAR, taskName + "%"), con);
        } catch (Exception e) {
        }

        if (count > 0) {
            taskName += " (" + (count + 1) + ")";
        }
        return taskName;
    }

    public boolean getCanRun() {
        return canRun;
    }

    /**
     * A null type disables every frequency, non-core types allow all of them, and core types defer
     * to ScheduledTask for the namespace and type.
     */
    public boolean isFrequencyEnabled(final int aFrequency) {
        if (type == null) {
            return false;
        } else if (!isCoreType) {
            return true;
        } else {
            return ScheduledTask.isFrequencyEnabledForType(selectedNamespace, type.intValue(), aFrequency);
        }
    }

    /**
     * Static so callers can size the dialog from a resource manager alone, before any bean exists.
     */
    public static int getWidth(ResourceManager rm) {
        CommonBean.Width w = new CommonBean.Width(rm.getLocale());
        return w.wizardWidthWide(CoreNamespace.CNS, "eventBasedTaskWizard");
    }

    public List<ComponentSelector> getComponentSelectorList() {
        return componentSelectorList;
    }

    public String getHostListGuid() {
        return hostListGuid;
    }

    public String getSecurityProfileListGuid() {
        return securityProfileListGuid;
    }

    public String getHostGroupListGuid() {
        return hostGroupListGuid;
    }

    public String getTargetHostGuid() {
        return targetHostGuid;
    }

    public boolean isDelayActivated() {
        return delayActivated;
    }

    /**
     * Converts the stored seconds back to whole minutes for the page, for example 300 becomes 5.
     */
    public Integer getDelayTime() {
        return new Integer(delayTime / 60);
    }

    public boolean isDeactivateComputer() {
        return deactivateComputer;
    }

    public boolean isAssignSecurityProfile() {
        return assignSecurityProfile;
    }

    public Integer getSecurityProfile() {
        return securityProfileID;
    }

    public boolean isAssignRelayList() {
        return assignRelayList;
    }

    public Integer getRelayListID() {
        return relayListID;
    }

    public boolean isAssignHostGroup() {
        return assignHostGroup;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public AdvancedSearch2<EventBasedTaskCondition> getConditions() {
        return conditions;
    }

    private boolean inputValidationTaskConditions() {
        // Returns false at the first bad row after setting its error message. Cloud instance
        // metadata needs both a key and a value, a cloud vendor must resolve by name, and a GCP
        // network tag must not be blank. Rows with any other column always pass.
        for(AdvancedSearch2.SearchCriteria sc : conditions.getSearchCriterias()) {
            if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName())) {
                String key = sc.getSearchQueryMapKey();
                String value = sc.getSearchQueryValue();
                if (key.isEmpty() || value.isEmpty()) {
                    setMessage(ScreenBean.Severity.ERROR, new Resource(CoreNamespace.CNS, "error.cloudInstanceMetadataMatches.missing").getString(locale));
                    return false;
                }
            } else if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.CLOUD_VENDOR.getName())) {
                String value = sc.getSearchQueryValue();
                if (ComputerEventBasedTask.CloudVendor.getCloudVendorByName(value) == null) {
                    setMessage(ScreenBean.Severity.ERROR, new Resource(CoreNamespace.CNS, "error.cloudVendor.invalidVendor").getString(locale));
                    return false;
                }
            } else if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.GCP_NETWORK_TAG.getName())) {
                String value = sc.getSearchQueryValue();
                if (StringUtils.isBlank(value)) {
                    setMessage(ScreenBean.Severity.ERROR, new Resource(CoreNamespace.CNS, "error.gcpNetworkTag.missing").getString(locale));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Helper method to check relay visibility setting.
     * @return true if relay is configured to be visible.
     */
    public boolean isRelayVisible() {
        // Reads the hidden system setting on every call, so a change to it takes effect without
        // reloading the bean.
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
    }
}
