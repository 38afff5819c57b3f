/*
 * Handles who is notified by a scheduled task. An all-administrators flag lives on the task row,
 * and administrator and contact IDs live in two bridge tables keyed by the task ID. Reading
 * gathers the flag and both ID lists. The static apply sets only the flag. An instance holds the
 * requested lists and, as a save hook, replaces the bridge rows inside the save transaction once
 * the task has its ID. It then checks that at least one recipient remains.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.ScheduledTaskSaveCommand;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.rest.object.scheduledtask.Recipients;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecipientsImpl implements ScheduledTaskSaveCommand.SaveHook {

    private static final Log log = LogFactory.getLog(RecipientsImpl.class);

    /**
     * The requested recipients. A null object or a null list means the matching bridge rows are
     * left as they are.
     */
    private Recipients recipients;
    /**
     * Used only as the argument of the "recipients required" validation message.
     */
    private String taskParametersName;

    /**
     * Leaves both fields null, so the save callback writes no bridge rows and any validation
     * message carries a null name.
     */
    public RecipientsImpl(){

    }

    public RecipientsImpl(final Recipients recipients, final String taskParametersName) {
        this.recipients = recipients;
        this.taskParametersName = taskParametersName;
    }


    public static Recipients convert(ScheduledTask dbTask, TNSession session) throws SQLException {
        final List<Integer> administratorIDs = new ArrayList<Integer>();
        final List<Integer> contactIDs = new ArrayList<Integer>();


        // A new task has no ID and no bridge rows yet, so both lists stay empty and no query runs.
        if (!dbTask.isNew()) {
            final Criteria administratorCriteria = new Criteria().where(
                    "ScheduledTaskID",
                    dbTask.getScheduledTaskID());

            final List<ScheduledTaskAdministrators> administratorsList = ScheduledTaskAdministratorsPeer.doSelect(administratorCriteria, session);

            for (final ScheduledTaskAdministrators bridge : administratorsList) {
                administratorIDs.add(bridge.getAdministratorID());
            }


            final Criteria contactsCriteria = new Criteria().where(
                    "ScheduledTaskID",
                    dbTask.getScheduledTaskID());

            final List<ScheduledTaskContacts> contactsList = ScheduledTaskContactsPeer.doSelect(contactsCriteria, session);

            for (final ScheduledTaskContacts bridge : contactsList) {
                contactIDs.add(bridge.getContactID());
            }
        }

        return new Recipients()
                .withAllAdministrators(dbTask.getAllAdministratorsFlag())
                .withAdministratorIDs(administratorIDs)
                .withContactIDs(contactIDs);
    }

    /**
     * Only the flag is set here, because the ID lists go into bridge rows that need the saved
     * task's ID and are written in the save callback.
     */
    public static void apply(ScheduledTask dbTask, Recipients recipients){
        if (recipients == null) {
            return;
        }

        // A null flag keeps the stored value, so a request can leave it unchanged.
        if (recipients.isAllAdministrators() != null){
            dbTask.setAllAdministratorsFlag(recipients.isAllAdministrators());
        }

    }

    @Override
    public void saveCallback(ScheduledTask dbTask, TNTransaction transaction) throws SQLException, ValidationException{
        // Replace semantics: all existing administrator rows for the task are deleted, then one
        // row is inserted per ID. An empty list therefore removes all of them, while a null list
        // touches nothing.
        if ((recipients != null) && (recipients.getAdministratorIDs() != null)) {
            final Criteria administratorCriteria = new Criteria().where(
                    "ScheduledTaskID",
                    dbTask.getScheduledTaskID());

            // The delete and the inserts share the save's transaction.
            ScheduledTaskAdministratorsPeer.doDelete(administratorCriteria.getWhere(), transaction);


            for (final Integer administratorID : recipients.getAdministratorIDs()) {
                final ScheduledTaskAdministrators bridge = new ScheduledTaskAdministrators();
                bridge.setAdministratorID(administratorID);
                bridge.setScheduledTaskID(dbTask.getScheduledTaskID());
                bridge.save(transaction);
            }
        }


        // Contacts follow the same delete-then-insert rule as administrators, independently of
        // them.
        if ((recipients != null) && (recipients.getContactIDs() != null)) {
            final Criteria contactCriteria = new Criteria().where(
                    "ScheduledTaskID",
                    dbTask.getScheduledTaskID());

            ScheduledTaskContactsPeer.doDelete(contactCriteria.getWhere(), transaction);

            for (final Integer contactID : recipients.getContactIDs()) {
                final ScheduledTaskContacts bridge = new ScheduledTaskContacts();
                bridge.setContactID(contactID);
                bridge.setScheduledTaskID(dbTask.getScheduledTaskID());
                bridge.save(transaction);
            }
        }

        // The transaction is passed as the session, so the counts in validate read through the
        // same transaction that just wrote the bridge rows.
        validate(dbTask, taskParametersName, transaction);

    }


    /**
     * Any single source of recipients is enough, checked in order: the flag, then administrator
     * rows, then contact rows. For example, with the flag false, zero administrators and two
     * contacts, it returns at the contact count.
     */
    public static void validate(ScheduledTask dbTask, final String taskParametersName, TNSession session) throws ValidationException {
        if (dbTask.getAllAdministratorsFlag()){
            return;
        }

        // A new task is skipped because it has no ID to count rows against.
        if (dbTask.isNew()){
            return;
        }

        try {
            final Criteria criteria = new Criteria().where(new Where("ScheduledTaskID", dbTask.getScheduledTaskID()));
            if (ScheduledTaskAdministratorsPeer.doCount(criteria, session) > 0){
                return;
            }
        }catch(SQLException ex){
            log.error("Could not validate recipients", ex);
            throw new IllegalStateException("Could not validate recipients", ex);
        }

        try {

            final Criteria criteria = new Criteria().where(new Where("ScheduledTaskID", dbTask.getScheduledTaskID()));
            if (ScheduledTaskContactsPeer.doCount(criteria, session) > 0){
                return;
            }
        }catch(SQLException ex){
            log.error("Could not validate recipients", ex);
            throw new IllegalStateException("Could not validate recipients", ex);
        }

        // Reached only when the flag is false, the task is saved, and both bridge tables hold zero
        // rows for it.
        throw new ValidationException(new Resource(CoreNamespace.CNS,
                "error.rest.scheduledTask.recipients.required", taskParametersName));
    }
}
