/*
 * Implements the event based task endpoints on top of scheduled task rows whose Event column is
 * set. Each task's actions and conditions are held in separate child tables keyed by
 * ScheduledTaskID. Reads load the task rows and then their child rows, and convert turns them into
 * API objects; search and list fetch all children with one IN query per table and group them by
 * task ID. Create and delete go through command objects. Modify updates the row in one
 * transaction, replacing child rows only when the request supplies them, and then reloads triggers
 * and pokes the scheduler. Action parameters are stored in different columns depending on the
 * action type, and activation delays are kept in seconds while the API uses minutes.
 */
package com.pelsavio.ds.api.base.eventbasedtask.impl;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.EventBasedTaskDeleteCommand;
import com.dranotix.manager.core.command.EventBasedTaskSaveCommand;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.eventbasedtask.contract.IEventBasedTaskAPI;
import com.pelsavio.ds.api.base.eventbasedtask.objects.Action;
import com.pelsavio.ds.api.base.eventbasedtask.objects.Condition;
import com.pelsavio.ds.api.base.eventbasedtask.objects.EventBasedTask;
import com.pelsavio.ds.api.base.eventbasedtask.objects.EventBasedTasks;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * The base class is parameterised with Integer IDs and supplies the search-column registry,
 * getFilteredCriteria and filterPostProcess used below.
 */
public class EventBasedTaskAPI extends API<Integer> implements IEventBasedTaskAPI {

    /**
     * Binds searching to the scheduled task table and registers the four searchable fields with
     * their column names; the type field accepts the values of EventBasedTask.Type.
     */
    public EventBasedTaskAPI() {
        super(ScheduledTask.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addChoiceSearchColumn("type", "Type", APIEnum.getValueMap(EventBasedTask.Type.class));
        addBooleanSearchColumn("enabled", "Enabled");
        addDateSearchColumn("lastRunTime", "LastRunTime");
    }

    @Override
    public EventBasedTasks listEventBasedTasks(HttpServletRequest request) throws Exception {
        // Listing delegates to search with a null filter, so both endpoints share the same query,
        // conversion and item-count handling.
        return searchEventBasedTasks(request, null);
    }

    @Override
    public EventBasedTasks searchEventBasedTasks(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        // The user context must already be stored as a request attribute before the call. Every
        // endpoint here reads it the same way and opens its connection or transaction through it.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<ScheduledTask> dbScheduledTasksList = new ArrayList<>();
        ImmutableListMultimap<Integer, EventBasedTaskAction> dbActionsMap;
        ImmutableListMultimap<Integer, EventBasedTaskCondition> dbConditionsMap;
        Criteria criteria = getFilteredCriteria(searchFilter, context);
        // When the filter step returns null, the code falls back to an empty criteria so that the
        // Event condition below can still be added.
        if (criteria == null) {
            criteria = new Criteria();
        }
        // Scheduled task rows with a null Event column are not event based tasks and are excluded
        // here.
        criteria.and(new Where("Event", Where.Operator.IS_NOT_NULL));
        try (TNConnection connection = context.beginConnection()) {
            dbScheduledTasksList = ScheduledTaskPeer.doSelect(criteria, connection);
            // This first count is the raw row count; it is overwritten after post-processing with
            // the number of tasks actually returned.
            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", dbScheduledTasksList.size());

            List<Integer> taskIDs = dbScheduledTasksList.stream().mapToInt(ScheduledTask::getScheduledTaskID).boxed().collect(Collectors.toList());
            criteria = new Criteria(new Where("ScheduledTaskID", Where.Operator.IN, Types.INTEGER, taskIDs.toArray()));
            // Multimaps.index groups the child rows by ScheduledTaskID using one query per table
            // instead of one per task; for example, actions for tasks 3 and 7 come back as
            // {3=[..], 7=[..]}.
            dbActionsMap = Multimaps.index(EventBasedTaskActionPeer.doSelect(criteria, connection), ((EventBasedTaskAction dbAction) -> dbAction.getScheduledTaskID()));
            // setWhere replaces the IN clause on the reused criteria, so the condition query uses
            // the same task IDs.
            criteria.setWhere(new Where("ScheduledTaskID", Where.Operator.IN, Types.INTEGER, taskIDs.toArray()));
            dbConditionsMap = Multimaps.index(EventBasedTaskConditionPeer.doSelect(criteria, connection), ((EventBasedTaskCondition dbCondition) -> dbCondition.getScheduledTaskID()));
        }

        // Post-processing runs after the connection is closed and works on the database rows
        // before they are converted.
        filterPostProcess(searchFilter, dbScheduledTasksList);

        EventBasedTasks responseList = new EventBasedTasks();
        for (ScheduledTask dbScheduledTask : dbScheduledTasksList) {
            // get on an ImmutableListMultimap returns an empty list for an absent key, so a task
            // with no actions or conditions converts with empty lists.
            responseList.add(convert(dbScheduledTask, dbActionsMap.get(dbScheduledTask.getScheduledTaskID()), dbConditionsMap.get(dbScheduledTask.getScheduledTaskID())));
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    /**
     * Builds the API object from a task row and its child rows. For ASSIGN_POLICY the parameter
     * comes from securityProfileID, for ASSIGN_RELAY from relayListID, and for every other type
     * from paramInt1, which for ACTIVATE holds seconds and is divided back to minutes.
     */
    private EventBasedTask convert(ScheduledTask dbScheduledTask, Collection<EventBasedTaskAction> dbActions, Collection<EventBasedTaskCondition> dbConditions) {
        EventBasedTask.Type type = EventBasedTask.Type.forValue(dbScheduledTask.getType());
        List<Action> actions = dbActions.stream().map(ebtAction -> {
            Action action = new Action().withType(Action.Type.forValue(ebtAction.getType()));
            switch (action.getType()) {
                case ASSIGN_POLICY:
                    action.setParameterValue(ebtAction.getSecurityProfileID());
                    break;
                case ASSIGN_RELAY:
                    action.setParameterValue(ebtAction.getRelayListID());
                    break;
                default:
                    // Action types other than the two above store their parameter in paramInt1.
                    // For ACTIVATION, a stored 90 becomes 1 because integer division drops the
                    // remainder, and null stays null.
                    if (ComputerEventBasedTask.Action.valueOf(ebtAction.getType()) == ComputerEventBasedTask.Action.ACTIVATION) {
                        Integer delayInSeconds = ebtAction.getParamInt1();
                        action.setParameterValue(delayInSeconds == null ? null : delayInSeconds / 60);
                    } else {
                        action.setParameterValue(ebtAction.getParamInt1());
                    }
                    break;
            }
            return action;
        }).collect(Collectors.toList());
        // Conditions map field name, key and value one to one, except that an empty stored key is
        // reported as null.
        List<Condition> conditions = dbConditions.stream().map(ebtCondition -> new Condition()
                .withField(Condition.Field.forValue(ebtCondition.getFieldName()))
                .withKey(ebtCondition.getMatchesKey().isEmpty() ? null : ebtCondition.getMatchesKey())
                .withValue(ebtCondition.getMatches())).collect(Collectors.toList());

        return new EventBasedTask()
                .withID(dbScheduledTask.getScheduledTaskID())
                .withName(dbScheduledTask.getName())
                .withType(type)
                .withEnabled(dbScheduledTask.isEnabled())
                .withLastRunTime(dbScheduledTask.getLastRunTime())
                .withActions(actions)
                .withConditions(conditions);
    }

    @Override
    public EventBasedTask describeEventBasedTask(HttpServletRequest request, Integer eventBasedTaskID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        ScheduledTask dbScheduledTask;
        List<EventBasedTaskAction> actions;
        List<EventBasedTaskCondition> conditions;
        try (TNConnection connection = context.beginConnection()) {
            dbScheduledTask = ScheduledTaskPeer.retrieveByPK(eventBasedTaskID,connection);
            // Scheduled tasks of other kinds are reported as not found, so this endpoint cannot
            // expose them even with a valid ID.
            if (!dbScheduledTask.isEventBasedTaskType()) {
                throw new ObjectNotFoundSQLException("Not an event based task type");
            }
            Criteria criteria = new Criteria(new Where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID()));
            actions = EventBasedTaskActionPeer.doSelect(criteria, connection);
            // The same task-ID filter is set again before the criteria is reused for the
            // conditions query.
            criteria.setWhere(new Where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID()));
            conditions = EventBasedTaskConditionPeer.doSelect(criteria, connection);
        }
        return convert(dbScheduledTask,actions,conditions);
    }

    @Override
    public void deleteEventBasedTask(HttpServletRequest request, Integer eventBasedTaskID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null ID is rejected as a bad request before the delete command is built.
        if (eventBasedTaskID == null) {
            throw new BadRequestException();
        }
        try {
            new EventBasedTaskDeleteCommand(eventBasedTaskID, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // a task that no longer exists is treated as already deleted
        }
    }

    @Override
    public EventBasedTask createEventBasedTask(HttpServletRequest request, EventBasedTask requestEventBasedTask) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestEventBasedTask == null) {
            throw new BadRequestException();
        }
        // Validation runs before any row is built, so an invalid body creates nothing.
        requestEventBasedTask.validateForCreate();

        List<Condition> conditions = requestEventBasedTask.getConditions();
        // Absent conditions become an empty list, and a condition's key is copied only when the
        // request supplies one.
        List<EventBasedTaskCondition> ebtConditions = conditions == null ? Collections.<EventBasedTaskCondition>emptyList() : conditions.stream().map(c -> {
            EventBasedTaskCondition ebtCondition = new EventBasedTaskCondition();
            ebtCondition.setFieldName(c.getField().getFieldValue());
            ebtCondition.setMatches(c.getValue());
            if (c.getKey() != null) {
                ebtCondition.setMatchesKey(c.getKey());
            }
            return ebtCondition;
        }).collect(Collectors.toList());

        AtomicReference<Integer> policyID = new AtomicReference<>();
        List<Action> actions = requestEventBasedTask.getActions();
        // Actions are converted without a task ID, since the task row does not exist yet when they
        // are built.
        List<EventBasedTaskAction> ebtActions = actions == null ? Collections.<EventBasedTaskAction>emptyList() : actions.stream()
                .map(a -> convertToDbAction(null, a)).collect(Collectors.toList());

        EventBasedTask.Type ebtType = requestEventBasedTask.getType();
        // A missing type is passed to the core type lookup as 0.
        EventBasedTaskSaveCommand saveCommand = new EventBasedTaskSaveCommand(context, requestEventBasedTask.getName(), Namespace.getNamespace(""), CoreEventBasedTaskType.Type.valueOf(ebtType == null ? 0 : ebtType.getValue()),
                requestEventBasedTask.isEnabled(), policyID.get(), ebtActions, ebtConditions, false);
        saveCommand.execute();
        // getSaved is read after execute; the task row it returns supplies the ID and stored
        // fields of the response.
        ScheduledTask scheduledTask = saveCommand.getSaved();
        // The response combines the saved task row with the rows built from the request, rather
        // than re-reading those rows.
        return convert(scheduledTask,ebtActions,ebtConditions);
    }

    @Override
    public EventBasedTask modifyEventBasedTask(HttpServletRequest request, Integer eventBasedTaskID, EventBasedTask requestEventBasedTask) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestEventBasedTask == null) {
            throw new BadRequestException();
        }
        // Update validation runs before the transaction opens, so a rejected body touches no data.
        requestEventBasedTask.validateForUpdate();

        try (TNTransaction transaction = context.beginTransaction()) {
            ScheduledTask dbScheduledTask = ScheduledTaskPeer.retrieveByPK(eventBasedTaskID, transaction);
            // As in describe, a task that is not event based is reported as not found, here before
            // anything is changed.
            if (!dbScheduledTask.isEventBasedTaskType()) {
                throw new ObjectNotFoundSQLException("Not an event based task type");
            }

            // Only fields present in the request are changed; a null name or enabled value leaves
            // the stored value in place.
            if (requestEventBasedTask.getName() != null) {
                dbScheduledTask.setName(requestEventBasedTask.getName());
            }
            if (requestEventBasedTask.isEnabled() != null) {
                dbScheduledTask.setEnabled(requestEventBasedTask.isEnabled());
            }
            Collection<EventBasedTaskCondition> conditions;
            // A supplied condition list, even an empty one, replaces all stored conditions. When
            // the list is absent, the stored conditions are kept and are re-read only to build the
            // response.
            if (requestEventBasedTask.getConditions() != null) {
                conditions = saveTaskConditions(transaction, eventBasedTaskID, requestEventBasedTask.getConditions());
            } else {
                conditions = EventBasedTaskConditionPeer.doSelect(new Criteria().where("ScheduledTaskID",eventBasedTaskID),transaction);
            }
            Collection<EventBasedTaskAction> actions;
            // Actions follow the same rule: a supplied list replaces all stored actions, while an
            // absent one keeps them.
            if (requestEventBasedTask.getActions() != null) {
                actions = saveTaskActions(transaction, eventBasedTaskID, requestEventBasedTask.getActions());
            } else {
                actions = EventBasedTaskActionPeer.doSelect(new Criteria().where("ScheduledTaskID",eventBasedTaskID),transaction);
            }
            // The task row is validated, saved and audited inside the transaction. All child-row
            // writes above share that transaction, so everything is committed together here.
            dbScheduledTask.validate(transaction);
            dbScheduledTask.save(transaction);
            dbScheduledTask.auditUpdated(transaction);
            context.commit(transaction);

            // The trigger reload and the scheduler poke come after the commit and are reached only
            // when every step above has succeeded.
            Triggers.reloadTriggers(true, context);
            Scheduler.poke(JobScheduler.Type.SCHEDULEDTASK, null, context.getTenantInfo());
            return convert(dbScheduledTask,actions,conditions);
        }
    }

    private Collection<EventBasedTaskAction> saveTaskActions(TNSession session, Integer scheduledTaskID, List<Action> actions) throws SQLException, ValidationException {
        // Existing actions of the task are deleted first, so the given list becomes the complete
        // set; an empty list leaves the task with no actions.
        EventBasedTaskActionPeer.doDelete(new Where("ScheduledTaskID", scheduledTaskID), session);
        Collection<EventBasedTaskAction> dbActions = new ArrayList<>();
        for (Action action : actions) {
            EventBasedTaskAction dbAction = convertToDbAction(scheduledTaskID,action);
            // Each row is validated before it is saved. A failure throws out of the loop, with
            // earlier rows already written in the same session.
            dbAction.validate();
            dbAction.save(session);
            dbActions.add(dbAction);
        }
        return dbActions;
    }

    /**
     * Maps an API action to a database row, choosing the column by action type. scheduledTaskID is
     * null when this is called from create, and the task ID is then left unset.
     */
    private EventBasedTaskAction convertToDbAction(Integer scheduledTaskID, Action action) {
        EventBasedTaskAction dbAction = new EventBasedTaskAction();
        if (scheduledTaskID != null) {
            dbAction.setScheduledTaskID(scheduledTaskID);
        }

        Action.Type actionType = action.getType();
        Integer actionTypeValue = null;

        // A missing action type leaves the stored type null.
        if (actionType != null) {
            actionTypeValue = actionType.getValue();
        }

        dbAction.setType(actionTypeValue);

        switch (ComputerEventBasedTask.Action.valueOf(actionTypeValue)) {
            case ASSIGN_SECURITYPROFILE:
                AtomicReference<Integer> policyID = new AtomicReference<>();
                policyID.set(action.getParameterValue());
                dbAction.setSecurityProfileID(policyID.get());
                break;
            case ASSIGN_RELAYLIST:
                dbAction.setRelayListID(action.getParameterValue());
                break;
            case ACTIVATION:
                int delayInMinutes;
                // The parameter is multiplied by 60, so 5 is stored as 300 and read back as 5 by
                // convert; a null parameter is stored as 0.
                delayInMinutes = action.getParameterValue() != null ? action.getParameterValue() * 60 : 0;
                dbAction.setParamInt1(delayInMinutes);
                break;
            default:
                // Any other action type keeps its parameter unchanged in paramInt1.
                dbAction.setParamInt1(action.getParameterValue());
        }
        return dbAction;
    }

    private Collection<EventBasedTaskCondition> saveTaskConditions(TNSession session, Integer scheduledTaskID, List<Condition> conditions) throws ValidationException, SQLException {
        // All stored conditions of the task are removed before the new ones are written.
        EventBasedTaskConditionPeer.doDelete(new Where("ScheduledTaskID", (scheduledTaskID)), session);
        Collection<EventBasedTaskCondition> dbConditions = new ArrayList<>();
        for (Condition condition : conditions) {
            // Conditions with no field, or with a null or empty value, are dropped silently and
            // are also absent from the returned collection.
            if (condition.getField() == null || condition.getValue() == null ||condition.getValue().isEmpty()) {
                continue;
            }
            EventBasedTaskCondition dbCondition = new EventBasedTaskCondition();
            dbCondition.setScheduledTaskID(scheduledTaskID);
            dbCondition.setFieldName(condition.getField().getFieldValue());
            dbCondition.setMatches(condition.getValue());
            // The key is stored only for the CLOUD_INSTANCE_METADATA field; a key sent with any
            // other field is discarded.
            if (ComputerEventBasedTask.Condition.CLOUD_INSTANCE_METADATA.getName().equals(condition.getField().getFieldValue())) {
                dbCondition.setMatchesKey(condition.getKey());
            }
            dbCondition.validate();
            dbCondition.save(session);
            dbConditions.add(dbCondition);
        }
        return dbConditions;
    }
}
