/*
 * REST handlers for scheduled tasks: listing, creating, describing, modifying and deleting them,
 * and editing the administrator and contact lists attached to each. Every public method first
 * calls authorize with a task right, then works through a connection or transaction opened from
 * the returned UserContext. Single-task reads go through get, which turns a missing row into
 * NotFoundException and rejects tasks that fail isCanDisplay. Create and modify share save, which
 * applies the request to a database row, runs ScheduledTaskSaveCommand with recipient hooks and
 * converts the stored row back. List edits compare the stored bridge rows with the request inside
 * one transaction, then validate, audit and commit only when something changed.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScheduledTaskDeleteCommand;
import com.dranotix.manager.core.command.ScheduledTaskSaveCommand;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IScheduledTaskAPI;
import com.pelsavio.ds.platform.rest.impl.scheduledtask.RecipientsImpl;
import com.pelsavio.ds.platform.rest.impl.scheduledtask.ScheduledTaskImpl;
import com.pelsavio.ds.platform.rest.object.scheduledtask.CreateScheduledTaskRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.CreateScheduledTaskResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.DescribeScheduledTaskResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.GenerateReportTaskParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ListScheduledTasksResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyAdministratorsListRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyAdministratorsListResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyContactsListRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyContactsListResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyScheduledTaskRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyScheduledTaskResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.Recipients;
import com.pelsavio.ds.platform.rest.object.scheduledtask.SendAlertSummaryTaskParameters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The helpers authorize, cappedPagingCriteria and fixPagingResultOrder are inherited from
 * AuthorizedAPI, since this class neither defines nor statically imports them.
 */
@Deprecated
public class ScheduledTaskAPI extends AuthorizedAPI implements IScheduledTaskAPI {
    protected static final Log log = LogFactory.getLog(ScheduledTaskAPI.class);

    /**
     * Returns one page of tasks keyed on ScheduledTaskID. Rows failing isCanDisplay are dropped
     * after the query has been capped at maxItems, so a page can hold fewer items than requested
     * even when more tasks exist.
     */
    @Override
    public ListScheduledTasksResponse listScheduledTasks(String sessionID, Integer id, String op, Integer maxItems) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_VIEW);
        try (TNConnection connection = context.beginConnection()) {
            // ScheduledTaskID is the paging key: op and id are compared against this column when
            // the capped criteria are built.
            SchemaColumn column = ScheduledTask.getSchemaTableStatic().getSchemaColumn("ScheduledTaskID");
            Criteria criteria = cappedPagingCriteria(column, op, id, maxItems, context);

            // Only task types that have an entry in ScheduledTaskImpl's namespace map are listed.
            // For example, a map holding two types with values 1 and 3 produces the filter Type IN
            // (1, 3), and rows of any other type never reach the response.
            Map<com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type, Namespace> namespaceMap = ScheduledTaskImpl.getNamespaceMap();
            List<Integer> typeList = new ArrayList<>();
            for (com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type type : namespaceMap.keySet()) {
                typeList.add(type.getValue());
            }
            criteria.and(new Where("Type", Where.IN, Types.INTEGER, typeList.toArray()));

            List<ScheduledTask> scheduledTasks = ScheduledTaskPeer.doSelect(criteria, connection);
        	// Reordering happens on the raw query result, before filtering and conversion, so the
        	// order chosen for op carries through to the response list.
        	fixPagingResultOrder(op, scheduledTasks);
            return new ListScheduledTasksResponse()
                    .withScheduledTasks(scheduledTasks.stream()
                            .filter(scheduledTask -> scheduledTask.isCanDisplay(connection))
                            .map(scheduledTask -> {
                                // convert throws the checked SQLException, which a lambda passed
                                // to map cannot rethrow, so it is wrapped and reaches the caller
                                // as IllegalStateException. The stream is fully collected inside
                                // the try block because convert needs the connection to still be
                                // open.
                                try {
                                    return ScheduledTaskImpl.convert(scheduledTask, connection);
                                } catch (SQLException e) {
                                    throw new IllegalStateException(e);
                                }
                            })
                            .collect(Collectors.toList()));
        }
    }

    /**
     * authorize runs before the body check, so a caller without TASK_CREATE gets the authorization
     * failure even for an empty body. runNow is passed on unchanged and may be null.
     */
    @Override
    public CreateScheduledTaskResponse createScheduledTask(String sessionID, Boolean runNow, CreateScheduledTaskRequest createScheduledTaskRequest) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_CREATE);
        if (createScheduledTaskRequest == null || createScheduledTaskRequest.getScheduledTask() == null) {
            throw new BadRequestException();
        }

        // A new, empty database row plus create=true tells save and ScheduledTaskImpl.apply to
        // treat this as an insert rather than an update.
        return new CreateScheduledTaskResponse()
                .withScheduledTask(save(new ScheduledTask(), createScheduledTaskRequest.getScheduledTask(), runNow, true, context));
    }

    @Override
    public DescribeScheduledTaskResponse describeScheduledTask(String sessionID, Integer scheduledTaskID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_VIEW);
        try (TNConnection connection = context.beginConnection()) {
            // get throws NotFoundException for an unknown id and AuthorizationException for a task
            // that may not be displayed. The same connection is then reused to convert the row
            // into the REST object.
            return new DescribeScheduledTaskResponse().withScheduledTask(ScheduledTaskImpl.convert(get(scheduledTaskID, connection), connection));
        }
    }

    /**
     * The task is read on one connection that closes before save opens its own connections, so no
     * single transaction spans the read and the write.
     */
    @Override
    public ModifyScheduledTaskResponse modifyScheduledTask(String sessionID, Integer scheduledTaskID, Boolean runNow, ModifyScheduledTaskRequest modifyScheduledTaskRequest) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_UPDATE);
        if (modifyScheduledTaskRequest == null || modifyScheduledTaskRequest.getScheduledTask() == null) {
            throw new BadRequestException();
        }

        ScheduledTask dbTask;
        try (TNConnection connection = context.beginConnection()) {
            // get supplies the not-found and display checks here, so save never sees a task the
            // caller cannot display.
            dbTask = get(scheduledTaskID, connection);
        }

        // create=false makes apply update the loaded row instead of initialising a new one.
        return new ModifyScheduledTaskResponse().withScheduledTask(save(dbTask, modifyScheduledTaskRequest.getScheduledTask(), runNow, false, context));
    }

    /**
     * Deleting an id that does not exist succeeds silently. A task that exists but fails
     * isCanDisplay still raises AuthorizationException, because that exception is not caught here.
     */
    @Override
    public void deleteScheduledTask(String sessionID, Integer scheduledTaskID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_DELETE);
        try (TNConnection connection = context.beginConnection()) {
            get(scheduledTaskID, connection);
        } catch (NotFoundException | ObjectNotFoundSQLException e) {
            // The not-found case ends the request before the delete command is built, so the
            // command only ever runs for a task that was just found.
            return;
        }
        // The delete command runs with the context after the lookup connection has closed, so the
        // existence check and the delete are separate steps.
        new ScheduledTaskDeleteCommand(scheduledTaskID, context).execute();
    }

    /**
     * Replace mode: after the call, the stored administrators are exactly the ids in the request.
     */
    @Override
    public ModifyAdministratorsListResponse modifyAdministratorsList(String sessionID, Integer scheduledTaskID, ModifyAdministratorsListRequest modifyAdministratorsListRequest) throws Exception {
        return modifyAdministratorsList(sessionID, scheduledTaskID, modifyAdministratorsListRequest, true);
    }

    /**
     * Add-only mode: ids in the request are inserted, and administrators already stored but absent
     * from the request are kept.
     */
    @Override
    public ModifyAdministratorsListResponse addAdministrators(String sessionID, Integer scheduledTaskID, ModifyAdministratorsListRequest modifyAdministratorsListRequest) throws Exception {
        return modifyAdministratorsList(sessionID, scheduledTaskID, modifyAdministratorsListRequest, false);
    }

    /**
     * Worked example: stored administrators {1, 2}, request {2, 3}. The add loop inserts 3, so the
     * working list becomes {1, 2, 3}. With delete=true, id 1 is missing from the request, so
     * deleteSet is {1} and the result is {2, 3}. With delete=false the result is {1, 2, 3}.
     */
    private ModifyAdministratorsListResponse modifyAdministratorsList(String sessionID, Integer scheduledTaskID, ModifyAdministratorsListRequest modifyAdministratorsListRequest, boolean delete) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_UPDATE);

        if (modifyAdministratorsListRequest == null || modifyAdministratorsListRequest.getAdministrators() == null) {
            throw new BadRequestException();
        }

        boolean changed = false;
        try (TNTransaction transaction = context.beginTransaction()) {
            // Unlike get, retrieveByPK is called directly here, so an unknown id surfaces as
            // ObjectNotFoundSQLException rather than NotFoundException.
            ScheduledTask dbTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);
            if (!dbTask.isCanDisplay(transaction)) {
                throw new AuthorizationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type"));
            }

            // Validate that this scheduledTask can actually have recipients
            com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type type = com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType());
            // Only task types whose canHaveRecipients is true may carry administrators. Any other
            // type is rejected before a single bridge row is read or written.
            if (!type.canHaveRecipients()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.recipients.notAllowed", new Object[]{type.toString()}));
            }

            Criteria selectCriteria = new Criteria().where(new Where("ScheduledTaskID", scheduledTaskID));
            // This list is mutated below and serves both as the duplicate check for inserts and as
            // the candidate set for deletion.
            List<Integer> administrators = ScheduledTaskAdministratorsPeer.doSelect(selectCriteria, transaction).stream().map(a -> a.getAdministratorID()).collect(Collectors.toList());

            for (Integer administratorID : modifyAdministratorsListRequest.getAdministrators()) {
                if (!administrators.contains(administratorID)) {
                    ScheduledTaskAdministrators bridge = new ScheduledTaskAdministrators();
                    bridge.setAdministratorID(administratorID);
                    bridge.setScheduledTaskID(scheduledTaskID);
                    bridge.save(transaction);
                    // Adding the id to the working list stops a request that repeats the same id
                    // from inserting a second bridge row for it.
                    administrators.add(administratorID);
                    changed = true;
                }
            }

            // Deletion is computed from the working list after the inserts, but newly inserted ids
            // are always in the request, so only previously stored ids can land in deleteSet.
            if (delete) {
                Set<Integer> deleteSet = new HashSet<>();
                for (Integer id : administrators) {
                    if (!modifyAdministratorsListRequest.getAdministrators().contains(id)) {
                        deleteSet.add(id);
                    }
                }
                // An empty deleteSet skips the delete entirely, so no IN clause with an empty
                // value list is ever built.
                if (!deleteSet.isEmpty()) {
                    Where where1 = new Where("ScheduledTaskID", scheduledTaskID);
                    Where where2 = new Where("AdministratorID", Where.IN, Types.INTEGER, deleteSet.toArray());
                    ScheduledTaskAdministratorsPeer.doDelete(new Where(where1, Where.AND, where2), transaction);
                    changed = true;
                }
            }

            // Validation, auditing and commit are reached only when a row was inserted or deleted.
            // A request that matches the stored list writes nothing and leaves the task's audit
            // data untouched.
            if (changed) {
                // validate runs inside the same transaction after the bridge writes, so it sees
                // the new list. If it throws, commit is never reached.
                ScheduledTaskImpl.validate(dbTask, transaction);
                dbTask.auditUpdated(transaction);
                transaction.commit();
            }
        }

        // The response is re-read on a fresh connection after the transaction has closed, so it
        // reflects what was actually stored, in the order the query returns it.
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria().where("ScheduledTaskID", scheduledTaskID);
            List<ScheduledTaskAdministrators> bridgeList = ScheduledTaskAdministratorsPeer.doSelect(criteria, connection);
            List<Integer> administratorsList = new ArrayList<Integer>();
            for (ScheduledTaskAdministrators bridge : bridgeList) {
                administratorsList.add(bridge.getAdministratorID());
            }
            return new ModifyAdministratorsListResponse().withAdministrators(administratorsList);
        }
    }

    /**
     * Removes one administrator. If the id is not attached to the task, nothing is written or
     * committed and the current list is returned unchanged.
     */
    @Override
    public ModifyAdministratorsListResponse deleteAdministrator(String sessionID, Integer scheduledTaskID, Integer administratorID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_UPDATE);

        try (TNTransaction transaction = context.beginTransaction()) {
            ScheduledTask dbTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);
            if (!dbTask.isCanDisplay(transaction)) {
                throw new AuthorizationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type"));
            }

            // Validate that this scheduledTask can actually have recipients
            com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type type = com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType());
            if (!type.canHaveRecipients()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.recipients.notAllowed", new Object[]{type.toString()}));
            }

            Criteria criteria = new Criteria().where(new Where("ScheduledTaskID", scheduledTaskID));
            List<Integer> administrators = ScheduledTaskAdministratorsPeer.doSelect(criteria, transaction)
                    .stream()
                    .map(a -> a.getAdministratorID())
                    .collect(Collectors.toList());

            // Because administratorID is an Integer, this call resolves to List.remove(Object) and
            // removes the matching value; it does not remove the element at that index. It returns
            // false when the id is not in the list.
            if (administrators.remove(administratorID)) {
                // The criteria still hold the ScheduledTaskID condition, so the delete matches
                // only this task's row for that administrator.
                criteria.and(new Where("AdministratorID", administratorID));
                ScheduledTaskAdministratorsPeer.doDelete(criteria.getWhere(), transaction);

                ScheduledTaskImpl.validate(dbTask, transaction);
                dbTask.auditUpdated(transaction);
                transaction.commit();
            }

            // The response is the in-memory list after the removal, not a re-read from the
            // database as in modifyAdministratorsList.
            return new ModifyAdministratorsListResponse().withAdministrators(administrators);
        }
    }

    /**
     * Replace mode: after the call, the stored contacts are exactly the ids in the request.
     */
    @Override
    public ModifyContactsListResponse modifyContactsList(String sessionID, Integer scheduledTaskID, ModifyContactsListRequest modifyContactsListRequest) throws Exception {
        return modifyContactsList(sessionID, scheduledTaskID, modifyContactsListRequest, true);
    }

    /**
     * Add-only mode: contacts already stored but missing from the request are kept.
     */
    @Override
    public ModifyContactsListResponse addContacts(String sessionID, Integer scheduledTaskID, ModifyContactsListRequest modifyContactsListRequest) throws Exception {
        return modifyContactsList(sessionID, scheduledTaskID, modifyContactsListRequest, false);
    }

    /**
     * Mirrors modifyAdministratorsList on the contact bridge table. For example, stored {5},
     * request {5, 5, 6}: 5 is skipped, 6 is inserted once, and because the request contains both
     * ids, replace mode deletes nothing.
     */
    private ModifyContactsListResponse modifyContactsList(String sessionID, Integer scheduledTaskID, ModifyContactsListRequest modifyContactsListRequest, boolean delete) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_UPDATE);

        if (modifyContactsListRequest == null || modifyContactsListRequest.getContacts() == null) {
            throw new BadRequestException();
        }

        boolean changed = false;
        try (TNTransaction transaction = context.beginTransaction()) {
            // An unknown id surfaces here as ObjectNotFoundSQLException, because this method calls
            // retrieveByPK directly instead of going through get.
            ScheduledTask dbTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);
            if (!dbTask.isCanDisplay(transaction)) {
                throw new AuthorizationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type"));
            }

            // Validate that this scheduledTask can actually have recipients
            com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type type = com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType());
            if (!type.canHaveRecipients()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.recipients.notAllowed", new Object[]{type.toString()}));
            }

            Criteria selectCriteria = new Criteria().where(new Where("ScheduledTaskID", scheduledTaskID));
            List<Integer> contacts = ScheduledTaskContactsPeer.doSelect(selectCriteria, transaction).stream().map(a -> a.getContactID()).collect(Collectors.toList());

            for (Integer contactID : modifyContactsListRequest.getContacts()) {
                if (!contacts.contains(contactID)) {
                    ScheduledTaskContacts bridge = new ScheduledTaskContacts();
                    bridge.setContactID(contactID);
                    bridge.setScheduledTaskID(scheduledTaskID);
                    bridge.save(transaction);
                    // Recording the new id keeps a repeated id in the request from producing
                    // duplicate bridge rows.
                    contacts.add(contactID);
                    changed = true;
                }
            }

            if (delete) {
                Set<Integer> deleteSet = new HashSet<>();
                for (Integer id : contacts) {
                    if (!modifyContactsListRequest.getContacts().contains(id)) {
                        deleteSet.add(id);
                    }
                }
                // An empty deleteSet skips the delete, so no empty IN clause is ever built.
                if (!deleteSet.isEmpty()) {
                    Where where1 = new Where("ScheduledTaskID", scheduledTaskID);
                    Where where2 = new Where("ContactID", Where.IN, Types.INTEGER, deleteSet.toArray());
                    ScheduledTaskContactsPeer.doDelete(new Where(where1, Where.AND, where2), transaction);
                    changed = true;
                }
            }

            // Nothing is validated, audited or committed unless a contact row was added or
            // removed.
            if (changed) {
                ScheduledTaskImpl.validate(dbTask, transaction);
                dbTask.auditUpdated(transaction);
                transaction.commit();
            }
        }

        // Reading on a new connection returns the committed contact list rather than the working
        // list built above.
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria().where("ScheduledTaskID", scheduledTaskID);
            List<ScheduledTaskContacts> bridgeList = ScheduledTaskContactsPeer.doSelect(criteria, connection);
            List<Integer> contactsList = new ArrayList<Integer>();
            for (ScheduledTaskContacts bridge : bridgeList) {
                contactsList.add(bridge.getContactID());
            }
            return new ModifyContactsListResponse().withContacts(contactsList);
        }
    }

    /**
     * Removes one contact. An id that is not attached leaves the task unchanged and uncommitted.
     */
    @Override
    public ModifyContactsListResponse deleteContact(String sessionID, Integer scheduledTaskID, Integer contactID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.TASK_UPDATE);

        try (TNTransaction transaction = context.beginTransaction()) {
            ScheduledTask dbTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);
            if (!dbTask.isCanDisplay(transaction)) {
                throw new AuthorizationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type"));
            }

            // Validate that this scheduledTask can actually have recipients
            com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type type = com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask.Type.forValue(dbTask.getType());
            if (!type.canHaveRecipients()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.recipients.notAllowed", new Object[]{type.toString()}));
            }

            Criteria criteria = new Criteria().where(new Where("ScheduledTaskID", scheduledTaskID));
            List<Integer> contacts = ScheduledTaskContactsPeer.doSelect(criteria, transaction)
                    .stream()
                    .map(a -> a.getContactID())
                    .collect(Collectors.toList());

            // contactID is an Integer, so this is List.remove(Object), which removes by value and
            // reports whether the id was present.
            if (contacts.remove(contactID)) {
                // Adding the ContactID condition to the existing ScheduledTaskID criteria limits
                // the delete to this task's single bridge row.
                criteria.and(new Where("ContactID", contactID));
                ScheduledTaskContactsPeer.doDelete(criteria.getWhere(), transaction);

                ScheduledTaskImpl.validate(dbTask, transaction);
                dbTask.auditUpdated(transaction);
                transaction.commit();
            }

            // The response comes from the in-memory list, not from a fresh query.
            return new ModifyContactsListResponse().withContacts(contacts);
        }
    }

    /**
     * Accepts any TNSession, so callers can pass either a plain connection or a transaction. A
     * missing row becomes NotFoundException, and a row failing isCanDisplay becomes
     * AuthorizationException.
     */
    private ScheduledTask get(Integer scheduledTaskID, TNSession session) throws SQLException, AuthorizationException {
        ScheduledTask dbTask;
        try {
            dbTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, session);
        } catch (ObjectNotFoundSQLException ex) {
            throw new NotFoundException(ex);
        }
        if (!dbTask.isCanDisplay(session)) {
            throw new AuthorizationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid.type"));
        }
        return dbTask;

    }

    /**
     * Works in three steps. First, apply copies the request onto dbTask using a short-lived
     * connection. Next, the save command, carrying any recipient hooks, persists the task.
     * Finally, the stored row is converted back into the REST object on a new connection.
     */
    private com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask save(ScheduledTask dbTask, com.pelsavio.ds.platform.rest.object.scheduledtask.ScheduledTask update, Boolean runNow, boolean create, Context context) throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            ScheduledTaskImpl.apply(dbTask, update, create, connection);
        }

        // runNow is handed to the command unchanged. The command persists the task only when
        // execute runs below.
        ScheduledTaskSaveCommand saveCommand = new ScheduledTaskSaveCommand(dbTask, runNow, context);

        SendAlertSummaryTaskParameters sendAlertSummaryTaskParameters = update.getSendAlertSummaryTaskParameters();
        if (sendAlertSummaryTaskParameters != null) {
            Recipients recipients = sendAlertSummaryTaskParameters.getRecipients();
            if (recipients != null) {
                // Each hook is given the name of the parameter block its recipients came from. If
                // both parameter blocks carry recipients, two hooks are registered.
                saveCommand.addSaveHook(new RecipientsImpl(recipients, "SendAlertSummaryTaskParameters"));
            }
        }
        GenerateReportTaskParameters generateReportTaskParameters = update.getGenerateReportTaskParameters();
        if (generateReportTaskParameters != null) {
            Recipients recipients = generateReportTaskParameters.getRecipients();
            if (recipients != null) {
                saveCommand.addSaveHook(new RecipientsImpl(recipients, "GenerateReportTaskParameters"));
            }
        }

        // execute must run before convert, so the response shows the state after saving rather
        // than the unsaved edits.
        saveCommand.execute();
        try (TNConnection connection = context.beginConnection()) {
            return ScheduledTaskImpl.convert(dbTask, connection);
        }
    }

}
