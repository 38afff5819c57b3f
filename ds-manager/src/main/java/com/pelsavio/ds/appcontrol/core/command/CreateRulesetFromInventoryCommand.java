/*
 * Builds a new shared ruleset from a completed inventory, with one "allow" hash rule per inventory
 * item. transactionBody checks that the inventory is complete and has items, and clears its
 * create-ruleset flag. It then creates the ruleset, adds the rules, and flags relays when rulesets
 * are served from them. getSaved returns the ruleset built by that run.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItemPeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateRulesetFromInventoryCommand extends TransactionalCommand implements ISaveCommand {
	private final static Log log = LogFactory.getLog(CreateRulesetFromInventoryCommand.class);

	private Long inventoryId;
	private AppControlRuleset theRuleset = null;
	/**
	 * Recorded with the added rules; it defaults to the user in the context.
	 */
	private Integer userID;
	private String name, description;

	public CreateRulesetFromInventoryCommand(Long inventoryId, ILimitedContext context) {
		super(context);
		this.inventoryId = inventoryId;
		this.userID = context.getUserInfo().getID();
	}

	public CreateRulesetFromInventoryCommand(Long inventoryId, Integer userID, ILimitedContext context) {
		this(inventoryId, context);
		this.userID = userID;
	}

	public CreateRulesetFromInventoryCommand(Long inventoryId, String name, String description, ILimitedContext context) {
		this(inventoryId, context);
		this.name = name;

		this.description = description;
		// A null description becomes "", so for this constructor the inventory's own description
		// is never used, though a null name still falls back to the inventory display name.
		if (description == null) {
			this.description = "";
		}
	}

	@Override
	protected void transactionBody(TNTransaction transaction) throws Exception {
		InventoryMetadata metadata = InventoryMetadataPeer.retrieveByPK(this.inventoryId, transaction);
		InventoryMetadata.State state = metadata.getState();

		// Any state other than COMPLETE is refused before anything is written.
		if (state != InventoryMetadata.State.COMPLETE) {
			throw new IllegalStateException("inventory must be complete in order to be used for a ruleset");
		}

		// An inventory with zero items is treated as not found, so no empty ruleset is created.
		int count = AppControlInventoryItemPeer.doCount(AppControlInventoryItem.INVENTORYMETADATAID.eq(this.inventoryId), transaction);
		if (count == 0) {
			throw new ObjectNotFoundSQLException("No inventory items for inventory id " + this.inventoryId);
		}

		log.debug("Creating ruleset using inventory id " + this.inventoryId);

		// The create-ruleset flag is cleared and saved before the ruleset is created, inside the
		// same transaction.
		metadata.setCreateRuleset(Boolean.FALSE);
		metadata.save(transaction);

		if (this.name == null) {
			this.name = metadata.getDisplayName();
		}
		if (this.description == null) {
			this.description = metadata.getDescription();
		}

		theRuleset = AppControlRulesetUtilities.createSharedRuleset(this.name, this.description, transaction);

		// A HashSet stores entries that are equal by HashRuleInfo's equals and hashCode only once,
		// so repeated SHA-256 and size pairs become one rule.
		Set<HashRuleInfo> ruleInfos = new HashSet<>();
		AppControlInventoryItemPeer.streamFromInventoryMetadata(this.inventoryId, transaction).forEach(item -> {
			HashRuleInfo ruleInfo = new HashRuleInfo(item.getSha256(), item.getSize());
			ruleInfos.add(ruleInfo);
		});

		try {
			AppControlRulesUpdate.addRulesForCreate(this.theRuleset.getRulesetID(), ruleInfos, "allow", this.userID, transaction);
		} catch (SQLException e1) {
			// A SQLException while adding rules is rethrown as IllegalStateException, failing the
			// transaction.
			throw new IllegalStateException(e1);
		}

		log.debug("Created ruleset " + this.theRuleset.getRulesetID() + " from inventory metadata " + this.inventoryId);

		// Push to relays too
		if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
			HostPeer.requireUpdateOnAllRelays(transaction);
		}
	}

	@Override
	public PersistentObject<? extends IDBSession> getSaved() {
		// Stays null until transactionBody has created the ruleset.
		return this.theRuleset;
	}

	@Override
	protected void authorize() throws AuthorizationException {
		if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_CREATE)) {
			throw new AuthorizationException();
		}
	}

}
