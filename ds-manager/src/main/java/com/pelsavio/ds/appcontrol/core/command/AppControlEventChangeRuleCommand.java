/*
 * Applies an allow or block decision taken on one application control event to a non-global
 * ruleset, adding or updating a hash or file rule. transactionBody first creates a ruleset for the
 * host when none was given, then updateRuleset writes the rule under the ruleset update lock. It
 * also marks the matching unreviewed drift records as reviewed and saves a system event. After the
 * main transaction, postTransactionBody may flag all relays for update, commits, and triggers an
 * immediate update of the affected hosts.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.rest.impl.DriftAPIError;
import com.pelsavio.ds.appcontrol.rest.object.drift.Action;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlEventChangeRuleCommand extends TransactionalCommand {

	protected final static Log log = LogFactory.getLog(AppControlEventChangeRuleCommand.class);

	/**
	 * The UI decision; actionToRuleString turns it into the rule string stored in the ruleset.
	 */
	private Action action = null;
	private AppControlJSONEvent appControlEvent = null;
	private AppControlHost acHost = null;
	private AppControlRuleset appControlRuleset = null;
	/**
	 * Fixed at construction, so a ruleset created later in transactionBody counts as not shared
	 * and only the event's host is updated.
	 */
	private boolean isSharedRuleset = false;
	/**
	 * Selects updateFileRule/updateRule instead of addFileRule/addRule when writing the rule.
	 */
	private boolean updateRuleDeletedVersion = false;
	/**
	 * Read only when the ruleset is shared, as the host list passed to HostUpdateNowCommand.
	 */
	private List<Integer> hostsEffectedByRulesetSet = null;
	private String  eventHostName = "";
	
	public AppControlEventChangeRuleCommand(AppControlJSONEvent appControlEvent, Action action, AppControlHost acHost, 
			String eventHostName, AppControlRuleset ruleset, List<Integer> hostsEffectedByRulesetSet,
			boolean updateRuleDeletedVersion, ILimitedContext context) {
		super(context);
		// A null ruleset is accepted here and replaced by a new per-host ruleset in
		// transactionBody; only global rulesets are rejected.
		if (ruleset!=null && ruleset.isGlobal()) {
			throw new IllegalArgumentException("Command cannot be used for Global Rulesets");
		}
		this.acHost = acHost;
		this.action = action;
		this.appControlEvent = appControlEvent;
		this.appControlRuleset = ruleset;
		this.hostsEffectedByRulesetSet = hostsEffectedByRulesetSet;
		this.isSharedRuleset = appControlRuleset != null ? appControlRuleset.isShared() : false;
		this.updateRuleDeletedVersion = updateRuleDeletedVersion;
		this.eventHostName = eventHostName;
	}

	

	@Override
	protected void transactionBody(TNTransaction transaction) throws Exception {
		try {
			// If there is no ruleset for the host yet, make one
			if (appControlRuleset==null) {
				appControlRuleset = AppControlRulesetUtilities.createRulesetForHost(acHost, transaction);
			}
			updateRuleset(appControlEvent, appControlRuleset, eventHostName, action, updateRuleDeletedVersion, hostsEffectedByRulesetSet, this.context, transaction);
		}catch (Exception e) {
			// ValidationException is rethrown without being logged; every other exception is
			// logged as an error and then rethrown.
			if (!(e instanceof ValidationException)) {
				log.error("Unable to save: " , e);
			}
			throw e;
		}
	}

	@Override 
	protected void postTransactionBody() throws AuthorizationException, Exception {
		// Opens its own transaction because this runs after the main transaction, which has
		// already finished.
		try (TNTransaction transaction = this.context.beginTransaction())
		{
			// Push to relays too
			if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
				HostPeer.requireUpdateOnAllRelays(transaction);
			}
			// If it's a shared ruleset, everything needs to update... otherwise just the single host
			List<Integer> hostsToUpdate;
			if (isSharedRuleset) {
				hostsToUpdate = hostsEffectedByRulesetSet;
			} else {
				hostsToUpdate = Collections.singletonList(appControlEvent.getHostID());
			}
			// Commits the relay update flag before the host update command runs, so the relays are
			// flagged before that command executes.
			this.context.commit(transaction);
			new HostUpdateNowCommand(hostsToUpdate, this.context).execute();
		}catch (Exception e) {
			// Any failure, including one from the host update command, is wrapped with a message
			// about updating relays.
			throw new Exception("Unable to update the relay with ruleset changes", e);
		}
	}
	

	@Override
	protected void authorize() throws AuthorizationException {
		if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE)) {
			throw new AuthorizationException();
		}
	}

	
	/**
	 * Every action other than ALLOW maps to "block", so a new Action value would be stored as a
	 * block rule.
	 */
	private static String actionToRuleString(Action action) {
		if(action == Action.ALLOW) {
			return "allow";
		} else {
			return "block";
		}
	}
	
	private void updateRuleset(AppControlJSONEvent acEvent, AppControlRuleset ruleset, String hostName, Action uiAction, boolean updateDeletedVersion, List<Integer> hostsEffectedByRuleset, ILimitedContext currentContext, TNTransaction transaction) 
			throws Exception {
		try {
			// The whole rule change, drift review and event logging run as one body under the
			// ruleset update lock named "change rule".
			AppControlRulesetUtilities.withRulesetUpdateLock(currentContext, "change rule", () -> {
				// A file ruleset keys its rule on SHA-256, path, size and filename; otherwise the
				// rule uses only SHA-256 and size.
				if(ruleset.isFileRuleset()) {
					FileRuleInfo ruleInfo = new FileRuleInfo(acEvent.getSHA256(), acEvent.getPath(), acEvent.getSize(), acEvent.getFilename());
					if(updateDeletedVersion) {
						AppControlRulesUpdate.updateFileRule(ruleset.getRulesetID(), ruleInfo, actionToRuleString(uiAction), transaction);
					} else {
						AppControlRulesUpdate.addFileRule(ruleset.getRulesetID(), ruleInfo, actionToRuleString(uiAction), transaction);	
					}
				} else {
					HashRuleInfo ruleInfo = new HashRuleInfo(acEvent.getSHA256(), acEvent.getSize());
					if(updateDeletedVersion) {
						AppControlRulesUpdate.updateRule(ruleset.getRulesetID(), ruleInfo, actionToRuleString(uiAction), transaction);
					} else {
						AppControlRulesUpdate.addRule(ruleset.getRulesetID(), ruleInfo, actionToRuleString(uiAction), transaction);	
					}
				}
				
				// Runs after the rule write and within the same lock and transaction, so the rule
				// change and the reviewed drift flags commit together.
				reviewDrifts(transaction);
				// log ruleset change from drift event
				SystemEventPeer.saveEvent(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATED_FROM_EVENT, Host.class, acEvent.getHostID(),
						hostName, new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlRulesetUpdateFromEvent", 
						new Object[] { ruleset.getName(), uiAction.name(), acEvent.getFilename() }), transaction);	
			});
		}catch(ObjectNotFoundSQLException e) {
			// If ObjectNotFoundSQLException reaches this point, it is reported as the drift API's
			// item-not-found error instead.
			throw DriftAPIError.ITEM_NOT_FOUND.toException();
		}
	}


	/**
	 * Marks as reviewed every unreviewed inventory change on the event's host whose SHA-256
	 * matches the event, ignoring case.
	 */
	private void reviewDrifts(TNTransaction transaction) throws SQLException {
		Where where = AppControlInventoryChange.HOSTID.eq(this.appControlEvent.getHostID())
				.and(AppControlInventoryChange.SHA256.eqCaseInsensitive(this.appControlEvent.getSHA256()))
				.and(AppControlInventoryChange.REVIEWED.eq(Boolean.FALSE));
		// For file rulesets, the match also requires the same filename, path and size, mirroring
		// the fields used in FileRuleInfo.
		if(appControlRuleset.isFileRuleset()) {
			where = where
					.and(AppControlInventoryChange.FILENAME.eq(this.appControlEvent.getFilename()))
					.and(AppControlInventoryChange.PATH.eq(this.appControlEvent.getPath()))
					.and(AppControlInventoryChange.SIZE.eq(this.appControlEvent.getSize()));
		}
		AppControlInventoryChangePeer.setReviewed(where, Boolean.TRUE, transaction);
	}
}
