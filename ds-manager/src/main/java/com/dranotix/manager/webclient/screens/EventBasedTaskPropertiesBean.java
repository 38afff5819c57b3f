/*
 * Backs the properties screen that edits one event-based scheduled task: its name, its enabled
 * flag, its actions and its match conditions. processRequest runs in one of two modes. On first
 * display it reads the task, its action rows and its condition rows from the database into the
 * fields. On a postback it reads the form into the same fields, and on SAVE it writes the task and
 * replaces its actions and conditions inside one transaction. Both modes then load the lists and
 * trees the page needs, and the getters expose the fields to the page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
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
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.EventBasedTaskUtilities;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.ScheduledTaskUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("LEAKINTERFACE")
public final class EventBasedTaskPropertiesBean
    extends ScreenBean {
    /**
     * The task as read from the database. Both modes set it, and populateSummaryFields reads the
     * stored actions and conditions through it.
     */
    private ScheduledTask theTask = null;
    private Integer       scheduledTaskID = 0;
    private String        name = "";

    private Namespace                       selectedNamespace = CoreNamespace.CNS;
    /**
     * Raw value of the type select option. ScheduledTaskUtilities.parseSelectOptionValue splits it
     * into a namespace and a type name.
     */
    private String                        typePartsString = "";
    private CoreEventBasedTaskType.Type     type = CoreEventBasedTaskType.Type.NONE;
    /**
     * Task type resolved by AllTaskTypes from the submitted type and namespace. getTypeName reads
     * its name resource.
     */
    private AbstractTaskType                taskType = null;
    /**
     * Decides whether SAVE writes actions and conditions and reloads triggers. First display takes
     * it from theTask.isEventBasedTaskType(); a postback takes it from an instanceof test on
     * taskType.
     */
    private boolean                         isCoreEventBasedTaskType = false;
    private boolean                       enabled = true;
    /**
     * Not read from the form. SAVE writes back whatever value this field holds, and first display
     * loads it from the task.
     */
    private Integer                       frequency = 0;
    
    private String        summaryDetails = "";
    private String        summaryDetailsFull = "";
    private TreeviewItem  securityProfileTreeRoot = null;
    private List<SecurityProfile> securityProfiles = null;
    private List<RelayList> relayLists = null;
    private List<IPList> ipLists = null;
    private TreeviewItem hostGroupTreeRoot = null;
    
    // Attributes for the GENERAL page
    private boolean auto_applyDSRU = true;
    private boolean delayActivated = false;
    /**
     * Held in seconds, while the form sends and the getter returns minutes; for example, 5 minutes
     * entered becomes 300 here.
     */
    private Integer delayTime = new Integer(0); // in seconds
    private boolean deactivateComputer = false;
    private boolean assignSecurityProfile = false;
    /**
     * Sent to the task itself at SAVE, then copied into the ASSIGN_SECURITYPROFILE action from the
     * task.
     */
    private Integer securityProfileID = null;
    private boolean assignRelayList = false;
    private Integer relayListID = null;
    private boolean assignHostGroup = false;
    /**
     * Stored in the ASSIGN_HOSTGROUP action's ParamInt1 column, because that action has no
     * dedicated host group column.
     */
    private Integer hostGroupID = null;
    
    // Attributes for the CONDITIONS page
    private AdvancedSearch2<EventBasedTaskCondition>   conditions = new AdvancedSearch2();
    
    public static final int    DIALOG_DEFAULT_HEIGHT = 540;
    
    
  	/**
  	 * Constructor
  	 */
  	public EventBasedTaskPropertiesBean() {
        // Ten bars, matching the fixed loop of ten rows in processRequest.
        conditions.addSearchColumnMap("field");
        conditions.setNumberOfAdvancedSearchBars(10);
    }
    
    /**
     * Regex that matches any text. It becomes the query of the row named by conditionTag when that
     * row is not a cloud instance metadata condition.
     */
    private static final String DEFAULT_PATTERN = ".*";
    /**
     * Reloaded from resources in the current locale on each qualifying postback. These two values
     * replace the key and the value of a cloud instance metadata row named by conditionTag.
     */
    private String DEFAULT_PATTERN_FOR_KEYNAME = "";
    private String DEFAULT_PATTERN_FOR_KEYVALUE = "";
    
    /**
     * Request contract.
     * @return true/false

     * @exception  ModelException
     */
    @Override
    public boolean processRequest() throws ModelException {

        // A postback carries the edited form, so the fields are rebuilt from request parameters.
        // Otherwise the fields are rebuilt from the stored task.
        if (isPostback()) {
        
            TNConnection connection = null;

            try {
                // This connection serves only the lookups below; the finally block closes it
                // before any SAVE work begins.
                connection = context.beginConnection();

                scheduledTaskID = getParameterAsInteger("scheduledTaskID");

                // interface fields
                name = getParameterAsString("name");
                typePartsString = getParameterAsString("typePartsString");
                // The submitted option decides taskType and isCoreEventBasedTaskType. The type and
                // namespace set here are overwritten from the database a few lines further on.
                ScheduledTaskUtilities.SelectedTaskTypeInfo selectedTaskInfo = ScheduledTaskUtilities.parseSelectOptionValue(typePartsString);
                selectedNamespace = selectedTaskInfo.namespace;
                type = CoreEventBasedTaskType.Type.valueOf(selectedTaskInfo.type);
                taskType = AllTaskTypes.getTaskOfType(type.intValue(), selectedNamespace);
                isCoreEventBasedTaskType = (Object) taskType instanceof CoreEventBasedTaskType;
                enabled = getParameterAsBoolean("enabled");

                // get some specific info from the task itself
                try {
                    // The stored type and namespace replace the submitted ones. The later type
                    // checks and the summary therefore follow the task as saved, not the select
                    // box. Any failure here, including a missing task, ends the request as a
                    // ModelException.
                    theTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, connection);
                    type = CoreEventBasedTaskType.Type.valueOf(theTask.getType());
                    selectedNamespace = Namespace.getNamespace(theTask.getNamespace());
                }
                catch (Exception ex) {
                    log.error("Unable to get the scheduled task type back from the database", ex);
                    throw new ModelException("Unable to get the scheduled task type back from the database", ex);
                }
                
                // interface fields for the GENERAL page
                auto_applyDSRU = getParameterAsBoolean("auto_applyDSRU");
                // Only these six types have a general page and a conditions page. For any other
                // type these fields keep their earlier values.
                if( type.equals(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM) ||
                    type.equals(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM) ||
                    type.equals(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM) ||
                    type.equals(CoreEventBasedTaskType.Type.AGENT_INITIATED_ACTIVATION) ||
                    type.equals(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED) ||
                    type.equals(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED)) {
                    delayActivated = getParameterAsBoolean("delayActivated");
                    try {
                        // Minutes to seconds, with negatives clamped: 10 becomes 600 and -3
                        // becomes 0. An unparsable value falls to 0 in the catch block.
                        delayTime = getParameterAsInteger("delayTime");
                        delayTime = new Integer(delayTime < 0 ? 0 : delayTime * 60); // passes in minutes, convert to secs
                    }
                    catch (Exception ex) {
                        delayTime = new Integer(0);
                    }
                    deactivateComputer = getParameterAsBoolean("deactivateComputer");
                    assignSecurityProfile = getParameterAsBoolean("assignSecurityProfile");
                    securityProfileID = getParameterAsInteger("securityProfile");
                    assignRelayList = getParameterAsBoolean("assignRelayList");
                    relayListID = getParameterAsInteger("relayListID");
                    assignHostGroup = getParameterAsBoolean("assignHostGroup");
                    hostGroupID = getParameterAsInteger("hostGroupID");
                
                    // interface fields for the CONDITIONS page usiing advanced search api
                    String column = "";
                    String query = "";
                    String queryMapKey = "";

                    DEFAULT_PATTERN_FOR_KEYNAME = new Resource(CoreNamespace.CNS, "all.eventBasedTasks.computerCondition.cloudInstanceMetadata.defaultKey").getString(locale);
                    DEFAULT_PATTERN_FOR_KEYVALUE = new Resource(CoreNamespace.CNS, "all.eventBasedTasks.computerCondition.cloudInstanceMetadata.defaultValue").getString(locale);
                    // Index of the condition row whose query is replaced by a default pattern
                    // rather than taken as typed.
                    Integer conditionTag = getParameterAsInteger("conditionTag");

                    // Scans all ten rows. A row with an empty column or an empty query is left
                    // untouched, not cleared.
                    for (int i = 0; i < 10; i++) {
                        column = getParameterAsString("searchColumn_" + i);
                        query = getParameterAsString("searchQuery_" + i);
                        queryMapKey = getParameterAsString("searchQueryMapKey_" + i);
                        if ((null != column) && !column.isEmpty() && (null != query) && !query.isEmpty()) {

                            if (conditionTag == i) {
                                // Reads the raw column parameter to choose the default. Cloud
                                // instance metadata gets a localized default key and value; any
                                // other column gets ".*".
                                String[] columnValue = getParameterValues("searchColumn_" + i);
                                if (columnValue[0] != null && ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName().equals(columnValue[0])) {
                                    queryMapKey = DEFAULT_PATTERN_FOR_KEYNAME;
                                    query = DEFAULT_PATTERN_FOR_KEYVALUE;
                                } else {
                                    query = DEFAULT_PATTERN;
                                }
                            }
                            // Copies the row into the matching criterion and marks it active, so
                            // the page and saveTaskConditions see it.
                            conditions.getSearchCriterias()[i].setColumn(column);
                            conditions.getSearchCriterias()[i].setQuery(query);
                            conditions.getSearchCriterias()[i].setQueryMapKey(queryMapKey);
                            conditions.getSearchCriterias()[i].setActive(true);
                        }
                    }
                }
            }
            catch (SQLException e) {
                throw new ModelException("Database exception occurred.", e);
            }
            finally {
                context.close(connection);
                connection = null;
            }
            
            // SAVE writes to the database. UPDATE only flags the form as changed, and any other
            // command just redisplays.
            if (isCommand("SAVE")) {
                if (can(Rights.Right.TASK_UPDATE)) {
                    TNTransaction transaction = null;
                    try {
                        // Checked before a transaction opens. A task cannot both activate after a
                        // delay and deactivate, and the ValidationException becomes an error
                        // message.
                        if (delayActivated && deactivateComputer){
                            //cannot put both delay activation and deactivation as action
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "eventBasedTaskWizard.error.activateAndDeactivate"));
                        }

                        transaction = context.beginTransaction();
                        // Re-reads the task inside the transaction, so the edits are applied to
                        // the stored row rather than to theTask.
                        ScheduledTask scheduledTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);

                        // attributes from the GENERAL Page
                        scheduledTask.setName(name);   
                        scheduledTask.setEnabled(enabled);
                        scheduledTask.setFrequency(frequency);
                        // Only core event types among the six carry a security profile on the
                        // task. saveTaskActions later reads it from here.
                        if( isCoreEventBasedTaskType &&
                            ( type.equals(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM) ||
                              type.equals(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM) ||
                              type.equals(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM) ||
                              type.equals(CoreEventBasedTaskType.Type.AGENT_INITIATED_ACTIVATION) ||
                              type.equals(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED) ||
                              type.equals(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED) )) {
                            scheduledTask.setSecurityProfileID( getSecurityProfile() );
                        }
                        
                        // A condition error sets its own message and skips the whole save. The
                        // finally block then rolls back the unused transaction.
                        if (inputValidationTaskConditions()) {
                            scheduledTask.validate(transaction);
                            scheduledTask.save(transaction);
                            
                            // Actions and conditions are deleted and re-inserted in the same
                            // transaction as the task update. Either all of it commits or all of
                            // it is rolled back.
                            if( isCoreEventBasedTaskType &&
                                ( type.equals(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM) ||
                                  type.equals(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM) ||
                                  type.equals(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM) ||
                                  type.equals(CoreEventBasedTaskType.Type.AGENT_INITIATED_ACTIVATION) ||
                                  type.equals(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED) ||
                                  type.equals(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED) )) {
                                // save current settings for Condition and Actions
                                saveTaskActions(transaction, scheduledTask);
                                saveTaskConditions(transaction, scheduledTask);
                            }
    
                            // The audit record is written inside the transaction, so it commits
                            // only together with the change.
                            scheduledTask.auditUpdated(transaction);
                            context.commit(transaction);
                            
                            if( isCoreEventBasedTaskType ) {
                                // Runs after the commit, so the reloaded triggers read the newly
                                // committed conditions and actions.
                                Triggers.reloadTriggers(true, context);
                            }
                            
                            // Tells the task scheduler to re-read tasks, then notifies the opener
                            // window. The argument "CLOSE" shuts the dialog; otherwise the form is
                            // marked as unchanged.
                            pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                            onloadPostOpener();
                            if ("CLOSE".equals(getArgumentsAsString())) {
                                onloadClose();
                            } else {
                                setChanged(false);
                            }
                        }
                    }
                    catch (ValidationException ex) {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    }
                    catch (Exception e) {
                        // An integrity constraint violation is reported as a duplicate task name
                        // warning. Any other failure is logged and shown as a generic save error.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            setMessage(Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
                        } else {
                            log.error("Unable to save: ", e);
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                    finally {
                        // Runs on every path out of the try block, so a failure before the commit
                        // undoes the task update and the deleted action and condition rows.
                        context.rollback(transaction);
                    }
                } else {
                    // no rights
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("UPDATE")) {
                setChanged(true);
            }
            
            // set summaryDetails
            try (TNConnection session = context.beginConnection()) {
                populateSummaryFields(session);
            }
            catch (SQLException e) {
                log.error("Could not update Summary Fields", e);
            }
            
        }
        else {
            // not a postback, initialize the whole screen so that :
            // we know what task is being edited, and the task details
            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                scheduledTaskID = getParameterAsInteger("scheduledTaskID");
    
                theTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, connection);
                name = theTask.getName();
                enabled = theTask.isEnabled();
                frequency = theTask.getFrequency();
                type = CoreEventBasedTaskType.Type.valueOf(theTask.getType());
                selectedNamespace = Namespace.getNamespace(theTask.getNamespace());
                
                // Actions and conditions are loaded only for event-based task types. For other
                // types the action flags and condition rows keep their initial values.
                isCoreEventBasedTaskType = theTask.isEventBasedTaskType();
                
                if( isCoreEventBasedTaskType ) {
                    // Actions are ordered by type. Conditions are ordered by ID, so the rows
                    // appear in the order they were inserted.
                    List<EventBasedTaskAction> actionList = EventBasedTaskActionPeer.doSelect( new Criteria().where( "ScheduledTaskID", scheduledTaskID ).orderBy( EventBasedTaskAction.getSchemaTableStatic().get( "Type" ), true ), connection );
                    List<EventBasedTaskCondition> conditionList = EventBasedTaskConditionPeer.doSelect( new Criteria().where( "ScheduledTaskID", scheduledTaskID ).orderBy( EventBasedTaskCondition.getSchemaTableStatic().get( "EventBasedTaskConditionID" ), true ), connection );
    
                    for( EventBasedTaskAction action : actionList ) {
                        // Each stored action sets its matching flag and parameter, which is the
                        // reverse of saveTaskActions. ACTIVATION's ParamInt1 is the delay in
                        // seconds.
                        switch( ComputerEventBasedTask.Action.valueOf( action.getType() ) ) {
                            case ACTIVATION:
                                delayTime = action.getParamInt1();
                                delayActivated = true;
                                break;
                                
                            case DEACTIVATION:
                                deactivateComputer = true;
                                break;
    
                            case ASSIGN_SECURITYPROFILE:
                                securityProfileID = action.getSecurityProfileID();
                                assignSecurityProfile = true;
                                break;
    
                            case ASSIGN_RELAYLIST:
                                relayListID = action.getRelayListID();
                                assignRelayList = true;
                                break;
    
                            case ASSIGN_HOSTGROUP:                    
                                hostGroupID = action.getParamInt1();
                                assignHostGroup = true;
                                break;
                            }
                    }
                    
                    if( (null != conditionList) && (conditionList.size() > 0) ) {
                        // Condition i fills search row i from the top. The map key is set only for
                        // cloud instance metadata, the one condition that stores a key.
                        for(int i = 0; i < conditionList.size(); i++) {
                            conditions.getSearchCriterias()[ i ].setColumn( conditionList.get(i).getFieldName() );
                            conditions.getSearchCriterias()[ i ].setQuery( conditionList.get(i).getMatches() );
                            if( conditionList.get(i).getFieldName().equals( ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName() ) ) {
                                conditions.getSearchCriterias()[ i ].setQueryMapKey( conditionList.get(i).getMatchesKey() );
                            }
                            conditions.getSearchCriterias()[ i ].setActive( true );
                        }
                    }
                }
                
                populateSummaryFields(connection);
            } catch (Exception ex) {
                // Any failure while loading, including a missing task, is wrapped in a
                // ModelException.
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(connection);
            }
        }
        
        TNConnection con = null;
        try {
            // Runs in both modes. The security profile tree is rebuilt on every request, while
            // relay lists, IP lists and the host group tree load only while still null.
            con = context.beginConnection();
            
            populateSecurityProfileList(con);
            
            loadRelayLists(con);
            
            loadIPLists(con);
            
            loadHostGroupList(con);
            
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }

        return true;
    }

    /**
     * Resets both summaries, then fills them only for the six types that have actions and
     * conditions. The text comes from the rows stored for theTask, not from unsaved form input, so
     * it needs theTask already set. summaryDetails holds the actions alone. summaryDetailsFull
     * formats the eventBasedTaskProperties.description resource with the actions text and the
     * conditions text.
     */
    private void populateSummaryFields( TNSession session ) {
        // set summaryDetails
        summaryDetails = "";
        summaryDetailsFull = "";
        if (type != null && (type.equals(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM) ||
        							type.equals(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM) ||
        							type.equals(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM) ||
        							type.equals(CoreEventBasedTaskType.Type.AGENT_INITIATED_ACTIVATION) ||
        							type.equals(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED)||
            						type.equals(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED)) ) {
            summaryDetails = theTask.getActionsFromDatabase(false, session);

            String conditionsString = theTask.getConditionsFromDatabase(false, session);
            summaryDetailsFull = new Resource(CoreNamespace.CNS, "eventBasedTaskProperties.description").format(session, new Object[]{ summaryDetails, conditionsString });
        }    
    }

    /**
     * Returns the value of ScheduledTaskID
     *
     * @return        Integer - Value of ScheduledTaskID.
     */
    public Integer getScheduledTaskID() {
        return scheduledTaskID;
    }

    /**
     * Opens its own short connection. An SQL failure is logged and the method returns null.
     */
    public String getTypeSelectOptions() {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            return EventBasedTaskUtilities.getTypeSelectOptions(selectedNamespace, type.getValue(), connection);
        }
        catch (SQLException ex) {
            log.error("Could not get options", ex);
            return null;
        }
        finally {
            context.close(connection);
        }
    }
 
    public String getTypeName() {
        return taskType.getNameResource().getString(locale);
    }

    public String getName() {
    	return this.name;
    }
    
    /**
     * Numeric value of the type enum, not the enum itself.
     */
    public Integer getType() {
        return type.getValue();
    }
    
    /**
     * Returns the value of TypePartsString
     *
     * @return        String - Value of TypePartsString.
     */
    public String getTypePartsString() {
        return typePartsString;
    }
    
    public boolean isEnabled() {
    	return this.enabled;
    }

    @Override
    public String getTitle() {
    	return  this.rm.format("scheduledTaskProperties.title", new Object[] { this.name });
    }

    /**
     * Returns the value of SummaryDetails
     *
     * @return        String - Value of SummaryDetails.
     */
    public String getSummaryDetails() {
        return summaryDetails;
    }

    // the summary of both actions and conditions.
    public String getSummaryDetailsFull() {
        return summaryDetailsFull;
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return securityProfileTreeRoot;
    }
    
     /**
      * Replaces all of the task's actions: it deletes every stored action row, then inserts one
      * row for each flag that is set, in the order activation, deactivation, security profile,
      * relay list, host group. Each row is validated before it is saved. A ValidationException or
      * SQLException propagates to the caller, whose transaction is then rolled back.
      */
     private void saveTaskActions( TNSession connection, ScheduledTask scheduledTask ) throws ModelException, SQLException, ValidationException {
        // clear the previous task Actions EventBasedTaskAction
        EventBasedTaskActionPeer.doDelete( new Where( "ScheduledTaskID", scheduledTask.getScheduledTaskID() ), connection );
    
        // add individual Actions into the database table
        if( isDelayActivated() ) {
           
            EventBasedTaskAction     action  = new EventBasedTaskAction();

            action.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
            action.setType( ComputerEventBasedTask.Action.ACTIVATION.getValue() );
            // delayTime is already in seconds at this point.
            action.setParamInt1( delayTime );

            action.validate();
            action.save( connection );
        }
        
        // add individual Actions into the database table
        if( isDeactivateComputer() ) {
            
            EventBasedTaskAction     action  = new EventBasedTaskAction();

            action.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
            action.setType( ComputerEventBasedTask.Action.DEACTIVATION.getValue() );
            action.validate();
            action.save( connection );
        }
        
        // add individual Actions into the database table
        if( isAssignSecurityProfile() ) {
            
            EventBasedTaskAction     action  = new EventBasedTaskAction();

            action.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
            action.setType( ComputerEventBasedTask.Action.ASSIGN_SECURITYPROFILE.getValue() );
            // Taken from the task rather than the field, so the action matches the security
            // profile saved on the task.
            action.setSecurityProfileID( scheduledTask.getSecurityProfileID() ); 

            action.validate();
            action.save( connection );
        }
        
        // add individual Actions into the database table
        if( isAssignRelayList() ) {
            
            EventBasedTaskAction     action  = new EventBasedTaskAction();

            action.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
            action.setType( ComputerEventBasedTask.Action.ASSIGN_RELAYLIST.getValue() );
            action.setRelayListID( relayListID );

            action.validate();
            action.save( connection );
        }
        
        // add individual Actions into the database table
        if( isAssignHostGroup() ) {
            
            EventBasedTaskAction     action  = new EventBasedTaskAction();

            action.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
            action.setType( ComputerEventBasedTask.Action.ASSIGN_HOSTGROUP.getValue() );
            // The host group ID goes into the generic integer parameter. The load switch reads it
            // back from the same column.
            action.setParamInt1( getHostGroupID() );

            action.validate();
            action.save( connection );
        }
    }
    
    /**
     * Replaces all of the task's conditions: it deletes every stored row, then inserts one row for
     * each criterion whose column and query are both non-empty. It checks values, not the active
     * flag. The map key is saved only for cloud instance metadata.
     */
    private void saveTaskConditions( TNSession connection, ScheduledTask scheduledTask ) throws ValidationException, ModelException, SQLException {
        
        // clear the previous task Conditions EventBasedTaskCondition
        EventBasedTaskConditionPeer.doDelete( new Where( "ScheduledTaskID", scheduledTask.getScheduledTaskID() ), connection );

        // add individual Conditions
        for( AdvancedSearch2.SearchCriteria sc: conditions.getSearchCriterias() ) {
            if ((!sc.getSearchColumnValue().isEmpty()) && (!sc.getSearchQueryValue().isEmpty()) ) {
                EventBasedTaskCondition condition = new EventBasedTaskCondition();
                condition.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
                condition.setFieldName( sc.getSearchColumnValue() );
                condition.setMatches( sc.getSearchQueryValue() );
                if ( ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName().equals( sc.getSearchColumnValue() ) ) {
                    condition.setMatchesKey( sc.getSearchQueryMapKey() );
                }
                condition.validate();
                condition.save( connection );
            }
        }
    }
    
    /**
     * Lists security profiles ordered by name, limited by Security to those this user may view,
     * and builds them into a tree. itemMap is scratch space for building the tree and is dropped
     * afterwards.
     */
    public void populateSecurityProfileList(TNSession con) throws SQLException {
            
        Criteria crit = new Criteria();
        crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);
        Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");

        this.securityProfiles = SecurityProfilePeer.doSelect(crit, con);
        Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
        this.securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview( itemMap, this.securityProfiles, true, context.getLocale() );
    }

    private void loadRelayLists(TNSession con) throws ModelException {
        // Loaded once per bean; later calls reuse the cached list. The list is ordered by ID, and
        // an SQL failure becomes a ModelException.
        if (null == relayLists) {
            try {
                relayLists = RelayListPeer.doSelect(new Criteria().orderBy(RelayList.getSchemaTableStatic().get("RelayListID"), true), con);
            } catch (SQLException ex) {
                throw new ModelException(ex);
            }
        }
    }
    
    private void loadIPLists(TNSession con) throws ModelException {
        if (null == ipLists) {
            try {
                ipLists = IPListPeer.doSelect(new Criteria().orderBy(IPList.getSchemaTableStatic().get("IPListID"), true), con);
            } catch (SQLException ex) {
                throw new ModelException(ex);
            }
        }
    }
    
    // populate for the hostGroupMenu
    private void loadHostGroupList(TNConnection con) throws ModelException {
        try {
            // Built only once, then marked as the root so the host group menu renders it as the
            // top node.
            if (null == hostGroupTreeRoot) {
                hostGroupTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 1, null, con), false, locale);
                hostGroupTreeRoot.setRoot(true);
            }
        } catch (SQLException ex) {
            throw new ModelException("Error loading host group list data", ex);
        }
    }
    
    public boolean isCoreEventBasedTaskType() {
        return isCoreEventBasedTaskType;
    }
    
    /**
     * Static, so the dialog width can be found without a bean; it uses the localized screen width,
     * with 700 as the default.
     */
    public static int getWidth( ResourceManager rm ) {
        CommonBean.Width w = new CommonBean.Width( rm.getLocale() );
        return w.screenWidth( CoreNamespace.CNS, "eventbasedTaskProperties", 700 );
    }

    public boolean getAutoApplyDSRU(){ return auto_applyDSRU; }
    public boolean canUpdateDSRU(){ return ManagerGlobals.canUpdateDsruFeature( this.context ); }
    public boolean isDelayActivated(){ return delayActivated; }
    public boolean isDeactivateComputer(){ return deactivateComputer; }
    public boolean isVCenterVisible(){ return ManagerGlobals.isVCenterVisible( this.context ); }
    /**
     * Converts stored seconds back to whole minutes by integer division; 300 gives 5 and 90 gives
     * 1.
     */
    public Integer getDelayTime(){ return new Integer( delayTime / 60 ); }   
    public boolean isAssignSecurityProfile(){ return assignSecurityProfile; }
    public Integer getSecurityProfile(){ return securityProfileID; }
    public List<RelayList> getRelayLists(){ return relayLists; }
    public List<IPList> getIPLists(){ return ipLists; }
    public TreeviewItem getHostGroupTreeRoot(){ return hostGroupTreeRoot; }
    public boolean isAssignRelayList(){ return assignRelayList; }
    public Integer getRelayListID(){ return relayListID; }
    public boolean isAssignHostGroup(){ return assignHostGroup; }
    public Integer getHostGroupID(){ return hostGroupID; }
    public AdvancedSearch2<EventBasedTaskCondition> getConditions(){ return conditions; }
    
    public int getPropertiesGeneralWidth() {
        return ScheduledTaskPropertiesBean.SCHEDULED_TASK_PROPERTIES_GENERAL.getWidth(locale);
    }
    
    /**
     * Returns true if relay settings are visible in the UI.
     */
    public boolean isRelayVisible(){
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
    }

    /**
     * Check task condition validation
     * @return false, with an error message set, if a condition is invalid
     */
    private boolean inputValidationTaskConditions() {
        for (AdvancedSearch2.SearchCriteria sc : conditions.getSearchCriterias()) {
            if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName())) {
                String key = sc.getSearchQueryMapKey();
                String value = sc.getSearchQueryValue();
                if (key.isEmpty() || value.isEmpty()) {
                    setMessage(Severity.ERROR, new Resource(CoreNamespace.CNS, "error.cloudInstanceMetadataMatches.missing").getString(locale));
                    return false;
                }
            } else if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.CLOUD_VENDOR.getName())) {
                String value = sc.getSearchQueryValue();
                if (ComputerEventBasedTask.CloudVendor.getCloudVendorByName(value) == null) {
                    setMessage(Severity.ERROR, new Resource(CoreNamespace.CNS, "error.cloudVendor.invalidVendor").getString(locale));
                    return false;
                }
            } else if (sc.getSearchColumnValue().equals(ComputerEventBasedTask.Condition.GCP_NETWORK_TAG.getName())) {
                String value = sc.getSearchQueryValue();
                if (StringUtils.isBlank(value)) {
                    setMessage(Severity.ERROR, new Resource(CoreNamespace.CNS, "error.gcpNetworkTag.missing").getString(locale));
                    return false;
                }
            }
        }
        return true;
    }

}
