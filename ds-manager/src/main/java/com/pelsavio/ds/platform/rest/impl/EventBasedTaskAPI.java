/*
 * Exposes REST endpoints that create, list and delete event-based tasks. These endpoints translate
 * between the REST objects (EventBasedTask, Action, Condition) and the persistence rows
 * (ScheduledTask, EventBasedTaskAction, EventBasedTaskCondition). Creation builds action and
 * condition rows and hands them to a save command. Listing reads the tasks, then their actions and
 * conditions in two bulk queries keyed by task ID, and rebuilds the REST objects. Deletion
 * delegates to a delete command and turns a missing row into a not-found error.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.dranotix.manager.core.command.EventBasedTaskDeleteCommand;
import com.dranotix.manager.core.command.EventBasedTaskSaveCommand;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IEventBasedTaskAPI;
import com.pelsavio.ds.platform.rest.object.Action;
import com.pelsavio.ds.platform.rest.object.Condition;
import com.pelsavio.ds.platform.rest.object.CreateEventBasedTaskRequest;
import com.pelsavio.ds.platform.rest.object.CreateEventBasedTaskResponse;
import com.pelsavio.ds.platform.rest.object.EventBasedTask;
import com.pelsavio.ds.platform.rest.object.ListEventBasedTasksResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

/**
 * Each endpoint resolves the caller's UserContext from the session ID before touching any data,
 * and runs its commands or queries under that context.
 */
@Deprecated
public class EventBasedTaskAPI extends AuthorizedAPI implements IEventBasedTaskAPI {

    /**
     * Returns the new task's ID. The only policy ID passed to the save command is the one captured
     * from a security-profile action.
     */
    @Override
    public CreateEventBasedTaskResponse createTask(String sId, CreateEventBasedTaskRequest request) throws Exception {
        UserContext context = authenticate(sId);
        EventBasedTask task = request.getTask();
        List<Condition> conditions = task.getConditions();
        // A null condition list becomes an empty list. The key is copied only when present, so the
        // row's matches-key stays unset otherwise.
        List<EventBasedTaskCondition> ebtConditions = conditions == null ? Collections.emptyList() : conditions.stream().map(c -> {
            EventBasedTaskCondition ebtCondition = new EventBasedTaskCondition();
            ebtCondition.setFieldName(c.getField().getValue());
            ebtCondition.setMatches(c.getValue());
            if (c.getKey() != null) {
                ebtCondition.setMatchesKey(c.getKey());
            }
            return ebtCondition;
        }).collect(Collectors.toList());

        // The lambda below cannot assign a local variable, so the reference carries the policy ID
        // out of it. If several actions assign a security profile, the last one wins. If none
        // does, the value stays null.
        AtomicReference<Integer> policyID = new AtomicReference<>();
        List<Action> actions = task.getActions();
        List<EventBasedTaskAction> ebtActions = actions == null ? Collections.emptyList() : actions.stream().map(a -> {
            EventBasedTaskAction action = new EventBasedTaskAction();
            Action.Type actionType = a.getType();
            Integer actionTypeValue = actionType == null ? null : actionType.getIntValue();
            action.setType(actionTypeValue);
            // The REST parameter value lands in a different column depending on the type:
            // security-profile actions use the security profile ID, relay-list actions use the
            // relay list ID, and all others use paramInt1.
            switch (ComputerEventBasedTask.Action.valueOf(actionTypeValue)) {
                case ASSIGN_SECURITYPROFILE:
                    policyID.set(a.getParameterValue());
                    action.setSecurityProfileID(policyID.get());
                    break;
                case ASSIGN_RELAYLIST:
                    action.setRelayListID(a.getParameterValue());
                    break;
                default:
                    action.setParamInt1(a.getParameterValue());
            }
            return action;
        }).collect(Collectors.toList());

        EventBasedTask.EventType ebtType = task.getType();
        // A missing event type falls back to the type for integer 0.
        EventBasedTaskSaveCommand saveCommand = new EventBasedTaskSaveCommand(context, task.getName(), Namespace.getNamespace(""),
                CoreEventBasedTaskType.Type.valueOf(ebtType == null ? 0 : ebtType.getIntValue()),
                task.isEnabled(), policyID.get(), ebtActions,
                ebtConditions, false);
        saveCommand.execute();
        ScheduledTask scheduledTask = saveCommand.getSaved();
        return new CreateEventBasedTaskResponse().withTaskID(scheduledTask.getScheduledTaskID());
    }

    /**
     * Requires the TASK_VIEW right. The connection is closed by try-with-resources once all three
     * queries and the mapping have finished.
     */
    @Override
    public ListEventBasedTasksResponse listTasks(String sessionId) throws Exception {
        UserContext context = authorize(sessionId, Rights.Right.TASK_VIEW);
        ListEventBasedTasksResponse resp = new ListEventBasedTasksResponse();
        try (TNConnection connection = context.beginConnection()) {
            // Event-based tasks are the scheduled tasks whose Event column is not null.
            Criteria criteria = new Criteria(new Where("Event", Where.Operator.IS_NOT_NULL));
            List<ScheduledTask> tasks = ScheduledTaskPeer.doSelect(criteria, connection);
            List<Integer> taskIDs = tasks.stream().mapToInt(ScheduledTask::getScheduledTaskID).boxed().collect(Collectors.toList());

            // The same Criteria object is reused, and only its where clause is replaced. The
            // clause restricts the rows to the task IDs just loaded.
            criteria.setWhere(new Where("ScheduledTaskID", Where.Operator.IN, Types.Type.INTEGER, taskIDs.toArray()));
            // Multimaps.index groups the action rows by owning task ID. get() on a task with no
            // actions yields an empty collection, not null.
            Multimap<Integer, EventBasedTaskAction> actionsByEBT = Multimaps.index(
                    EventBasedTaskActionPeer.doSelect(criteria, connection),
                    EventBasedTaskAction::getScheduledTaskID
            );
            // The conditions query gets the same ID filter as the actions query.
            criteria.setWhere(new Where("ScheduledTaskID", Where.Operator.IN, Types.Type.INTEGER, taskIDs.toArray()));
            Multimap<Integer, EventBasedTaskCondition> conditionsByEBT = Multimaps.index(
                    EventBasedTaskConditionPeer.doSelect(criteria, connection),
                    EventBasedTaskCondition::getScheduledTaskID
            );

            resp.setTasks(tasks.stream().map(task -> {
                List<Action> actions = actionsByEBT.get(task.getScheduledTaskID()).stream().map(ebtAction -> {
                    // This mapping reverses the one in createTask. For example, a stored
                    // security-profile action with profile ID 7 becomes ASSIGN_POLICY with
                    // parameter value 7.
                    switch (ComputerEventBasedTask.Action.valueOf(ebtAction.getType())) {
                        case ASSIGN_SECURITYPROFILE:
                            return new Action().withType(Action.Type.ASSIGN_POLICY).
                                    withParameterValue(ebtAction.getSecurityProfileID());
                        case ASSIGN_RELAYLIST:
                            return new Action().withType(Action.Type.ASSIGN_RELAY).
                                    withParameterValue(ebtAction.getRelayListID());
                        default:
                            return new Action().withType(Action.Type.fromValue(ebtAction.getType())).
                                    withParameterValue(ebtAction.getParamInt1());
                    }
                }).collect(Collectors.toList());
                List<Condition> conditions = conditionsByEBT.get(task.getScheduledTaskID()).stream().map(ebtCondition -> {
                    return new Condition().withField(Condition.Field.fromValue(ebtCondition.getFieldName())).
                            withKey(ebtCondition.getMatchesKey()).withValue(ebtCondition.getMatches());
                }).collect(Collectors.toList());
                // The REST event type is derived from the stored integer event type through
                // fromValue.
                return new EventBasedTask().withId(task.getScheduledTaskID()).withEnabled(task.isEnabled()).
                        withName(task.getName()).withType(EventBasedTask.EventType.fromValue(task.getEventType())).
                        withActions(actions).withConditions(conditions);
            }).collect(Collectors.toList()));
        }
        return resp;
    }

    /**
     * Runs the delete command under the caller's context.
     */
    @Override
    public void deleteTask(String sessionId, int taskId) throws Exception {
        UserContext context = authenticate(sessionId);
        try {
            new EventBasedTaskDeleteCommand(taskId, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException();
        }
    }
}
