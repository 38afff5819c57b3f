/*
 * Changes the tag set of one stored event and records the change as history rows. Both writes run
 * through a MultiDBExecutor so they share one transaction on whichever database holds that event
 * type for the tenant. The work is a single session function: it updates the tag set id, then
 * batch-inserts one history object per parameter entry. The executor may run this function a
 * second time against a DBWriter database.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.history.TNHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.IEventUpdate;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.peer.EventsPeer;

import java.util.ArrayList;
import java.util.List;

public class EventUpdateDB implements IEventUpdate {
	private MultiDBExecutor multiDbExecutor;

	public EventUpdateDB(final IDsmPersistenceProvider dsmProvider) {
		this(dsmProvider, null);
	}

	public EventUpdateDB(final IDsmPersistenceProvider dsmProvider, ITenantAPI tenantApi) {
		if (tenantApi == null) {
			// A null tenant API falls back to the DSM-database implementation, so both
			// constructors end with a usable executor.
			tenantApi = new TenantAPIDSMDB();
		}
		multiDbExecutor = new MultiDBExecutor(dsmProvider, tenantApi);
	}

	@Override
	public void updateEventTag(EventType type, Number eventKey, Integer newTagSetId,
		List<HistoryObjectParameters> paramsList, ITNSession dsmSession) throws Exception {

		// Everything is built inside the lambda, so each run, including the executor's extra
		// DBWriter run, creates its own fresh history objects on the session it is handed.
		final MultiDBExecutor.SessionFunction<Void> fct = s -> {
			EventsPeer.instance().updateEventTagSetId(EventStorageDB.classLookup(type.toString()), eventKey, newTagSetId, s);
			// Create the history objects
			if (paramsList != null && !paramsList.isEmpty()) {
				List<TNHistoryObject> histories = new ArrayList<>();
				Class<? extends TNHistoryObject> historyClass = EventStorageDB.historyObjectClassLookup(type);
				for (HistoryObjectParameters params : paramsList) {
					TNHistoryObject history = (TNHistoryObject) PersistentObjectFactory.uncheckedNewPO(historyClass);
					// The foreign key column name comes from the history object itself, so the
					// same loop fits every event type's history class.
					history.setProperty(history.getFKColumnName(), eventKey);
					history.setProperty("CommentID", params.commentId);
					history.setProperty("AdministratorID", params.userId);
					// The old and new ids come from each params entry, not from the newTagSetId
					// argument.
					history.setProperty("TagSetIDIs", params.newTagSetId);
					history.setProperty("TagSetIDWas", params.oldTagSetId);
					history.setProperty("LogDate", params.logDate);
					histories.add(history);
				}

				// All history rows for this update go in one batch insert on the same session as
				// the tag update.
				EventsPeer.instance().doBatchInsert(histories, s);
			}
			return null;
		};
		multiDbExecutor.applyFunctionWithTransaction(fct, type, dsmSession);
	}

	void setPersistenceProvider(PersistenceProvider pp) {
		multiDbExecutor.setPersistenceProvider(pp);
	}

}
