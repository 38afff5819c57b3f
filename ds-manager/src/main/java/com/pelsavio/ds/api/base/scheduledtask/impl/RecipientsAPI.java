/*
 * Reads and writes which administrators and contacts a scheduled task notifies. The task row holds
 * an all-recipients flag, and two bridge tables hold individual administrator and contact IDs.
 * convert builds the Recipients view from the flag and the bridge rows. The static apply copies
 * only the flag onto the row. An instance holding the requested Recipients acts as the save hook:
 * saveCallback rewrites the bridge rows inside the save transaction. Because saveCallback reads
 * the flag from the row, apply's change must already be on the row when the save command calls it.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.ScheduledTaskSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.scheduledtask.objects.Recipients;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecipientsAPI implements ScheduledTaskSaveCommand.SaveHook {
	/**
	 * These are the requested recipients for saveCallback, and they may be null. With a null value
	 * and the flag off, saveCallback always rejects the save.
	 */
	private Recipients recipients;

	public RecipientsAPI() {
	}

	public RecipientsAPI(Recipients recipients) {
		this.recipients = recipients;
	}

	public static Recipients convert(ScheduledTask dbScheduledTask, ILimitedContext context) throws SQLException {
		List<Integer> administratorIDs = new ArrayList<>();
		List<Integer> contactIDs = new ArrayList<>();

		// A task that is not yet saved is not queried and gets empty ID lists. The connection is
		// closed by the try block once both selects finish.
		if (!dbScheduledTask.isNew()) {
			try (TNConnection connection = context.beginConnection()) {
				Criteria administratorCriteria = new Criteria().where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
				List<ScheduledTaskAdministrators> administratorsList = ScheduledTaskAdministratorsPeer.doSelect(administratorCriteria, connection);
				for (ScheduledTaskAdministrators bridge : administratorsList) {
					administratorIDs.add(bridge.getAdministratorID());
				}

				Criteria contactsCriteria = new Criteria().where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
				List<ScheduledTaskContacts> contactsList = ScheduledTaskContactsPeer.doSelect(contactsCriteria, connection);
				for (ScheduledTaskContacts bridge : contactsList) {
					contactIDs.add(bridge.getContactID());
				}
			}
		}

		return new Recipients()
				.withAllAdministratorsAndContacts(dbScheduledTask.getAllAdministratorsFlag())
				.withAdministratorIDs(administratorIDs)
				.withContactIDs(contactIDs);
	}

	/**
	 * Only the flag is copied here; the ID lists are written by saveCallback. A null flag keeps
	 * the row's current value.
	 */
	public static void apply(ScheduledTask dbScheduledTask, Recipients recipients) {
		if (recipients == null) {
			return;
		}

		if (recipients.isAllAdministratorsAndContacts() != null) {
			dbScheduledTask.setAllAdministratorsFlag(recipients.isAllAdministratorsAndContacts());
		}
	}

	public void saveCallback(ScheduledTask dbScheduledTask, TNTransaction transaction) throws SQLException, ValidationException {
		// With the flag on, every bridge row for the task is deleted, and any requested ID lists
		// are ignored.
		if (dbScheduledTask.getAllAdministratorsFlag()) {
			Criteria administratorCriteria = new Criteria().where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
			ScheduledTaskAdministratorsPeer.doDelete(administratorCriteria.getWhere(), transaction);

			Criteria contactCriteria = new Criteria().where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
			ScheduledTaskContactsPeer.doDelete(contactCriteria.getWhere(), transaction);
		} else {
            boolean hasRecipient = false;
			// Existing bridge rows are deleted first, so the requested lists replace the old
			// recipients rather than adding to them.
			if (recipients != null) {
				Where administratorWhere = new Where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
				ScheduledTaskAdministratorsPeer.doDelete(administratorWhere, transaction);
				Where contactWhere = new Where("ScheduledTaskID", dbScheduledTask.getScheduledTaskID());
				ScheduledTaskContactsPeer.doDelete(contactWhere, transaction);

				// Valid administrator IDs are those matching
				// Administrator.getAdministratorWhere(). They are loaded once into a set so each
				// requested ID is checked without another query.
				if (recipients.getAdministratorIDs() != null) {
					Set<Integer> administratorIDs = new HashSet<>();
					Criteria criteria = new Criteria().where(Administrator.getAdministratorWhere());
					for (Administrator administrator : AdministratorPeer.doSelect(criteria, transaction)) {
						administratorIDs.add(administrator.getAdministratorID());
					}
					// The first null or unknown ID throws a ValidationException that names the
					// offending ID, or "null". Any deletes and inserts already made stay inside
					// the transaction.
					for (Integer administratorID : recipients.getAdministratorIDs()) {
						if (administratorID == null) {
							throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.recipientID", new Object[] {"null"}));
						}
						if (!administratorIDs.contains(administratorID)) {
							throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.recipientID", new Object[] {administratorID.toString()}));
						}

						ScheduledTaskAdministrators bridge = new ScheduledTaskAdministrators();
						bridge.setAdministratorID(administratorID);
						bridge.setScheduledTaskID(dbScheduledTask.getScheduledTaskID());
						bridge.save(transaction);
						hasRecipient = true;
					}
				}

				if (recipients.getContactIDs() != null) {
					Set<Integer> contactIDs = new HashSet<>();
					// Every contact row counts as a valid target; the select uses an empty
					// Criteria with no filter.
					for (Contact contact : (List<Contact>) (List) ContactPeer.doSelect(new Criteria(), transaction)) {
						contactIDs.add(contact.getContactID());
					}
					for (Integer contactID : recipients.getContactIDs()) {
						if (contactID == null) {
							throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.recipientID", new Object[] {"null"}));
						}
						if (!contactIDs.contains(contactID)) {
							throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.recipientID", new Object[] {contactID.toString()}));
						}

						ScheduledTaskContacts bridge = new ScheduledTaskContacts();
						bridge.setContactID(contactID);
						bridge.setScheduledTaskID(dbScheduledTask.getScheduledTaskID());
						bridge.save(transaction);
                        hasRecipient = true;
					}
				}
			}
            // At least one bridge row must have been written. For example, an empty
            // administratorIDs list together with null contactIDs leaves hasRecipient false, so
            // the save is rejected.
            if (!hasRecipient) {
                throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid.recipients"));
            }
		}
	}
}
