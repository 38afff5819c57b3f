/*
 * Applies the integrity rules in a security update XML to the stored rules. loadDatabaseObjects
 * reads every stored rule, parseNodes picks out the IntegrityRule elements, and apply walks them,
 * creating rules whose TBUID is not yet mapped and updating the rest while recording each TBUID
 * seen. deleteNonExistant then removes stored rules with a nonempty TBUID missing from the update,
 * and getRequireUpdateOn collects the hosts and security profiles linked to changed rules. The
 * database is written only when the applier context is in commit mode; otherwise the run only
 * fills the change lists.
 */
package com.pelsavio.ds.integrity.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.manager.core.vs.ApplierDeleteNonExistantBaseImpl;
import com.dranotix.manager.core.vs.IApplierDelayedAudit;
import com.dranotix.manager.core.vs.IApplierDeleteNonExistant;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegrityRuleApplier extends ApplierDeleteNonExistantBaseImpl implements IApplierDeleteNonExistant, IApplierDelayedAudit
{
	protected static final Log log = LogFactory.getLog(IntegrityRuleApplier.class);
	public static final String INFORMATION_KEY = "IntegrityRuleApplier";
	/**
	 * Rules created, updated and deleted; apply does not reset these, so they gather across calls,
	 * and getRequireUpdateOn reads all three.
	 */
	List<IntegrityRule> added = new ArrayList<IntegrityRule>();
	List<IntegrityRule> updated = new ArrayList<IntegrityRule>();
	List<IntegrityRule> removed = new ArrayList<IntegrityRule>();
	/**
	 * Every stored rule, filled by loadDatabaseObjects, which must run before apply and
	 * deleteNonExistant; rules created in commit mode are appended.
	 */
	List<IntegrityRule> integrityRules = null;
	/**
	 * TBUIDs met in the update; deleteNonExistant keeps only stored rules whose TBUID is in this
	 * set.
	 */
	Set<String> integrityRuleTBUIDsPresent = new HashSet<String>();
	/**
	 * Elements walked in the current apply, added to otherObjectsInspected when reporting
	 * progress.
	 */
	float inspectedObjects = 0;
	/**
	 * Rules saved by the current apply, split by create and update; apply replaces both lists, so
	 * they hold only the last run.
	 */
	List<IntegrityRule> toAuditCreated = null;
	List<IntegrityRule> toAuditUpdated = null;
	/**
	 * Caller's sets, handed to appendEffectedIDs along with the result of each rule deletion.
	 */
	Set<Integer> updateSecurityProfileIDsToAudit = null;
	Set<Integer> updateHostIDsToAudit = null;

	public IntegrityRuleApplier(Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit)
	{
		this.updateSecurityProfileIDsToAudit = updateSecurityProfileIDsToAudit;
		this.updateHostIDsToAudit = updateHostIDsToAudit;
	}

	public void loadDatabaseObjects(TNConnection connection) throws SQLException
	{
		integrityRules = IntegrityRulePeer.doSelect(new Criteria(), connection);
	}

	public void parseNodes(Document vsuXML) throws Exception
	{
		nodes = vsuXML.getElementsByTagName("IntegrityRule");
	}

	public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction)
			throws ValidationException, Exception
	{
		// Only the per-run counters and audit lists are reset here.
		inspectedObjects = 0;
		toAuditCreated = new ArrayList<IntegrityRule>();
		toAuditUpdated = new ArrayList<IntegrityRule>();
		String tbuid;
		int nodesLength = nodes.getLength();

		for (int i = 0; i < nodesLength; i++)
		{
			inspectedObjects++;
			Element e = (Element) nodes.item(i);
			tbuid = getString(e, "TBUID");
			integrityRuleTBUIDsPresent.add(tbuid);
			context.updateProgress(inspectedObjects + otherObjectsInspected, totalObjects, new Resource(IntegrityPluginConstants.NAMESPACE, "all.vs.integrityRule"),
					getString(e, "Identifier") + " - " + getString(e, "Name"));

			// A TBUID absent from TBUIDtoIDMap is a create; created rules are put in that map, so
			// the same TBUID appearing again later in one update takes the update path.
			if (!TBUIDtoIDMap.containsKey(tbuid))
			{
				createOrUpdate(context, e, tbuid, ApplierBaseImpl.Mode.CREATE, transaction);
			}
			else
			{
				createOrUpdate(context, e, tbuid, ApplierBaseImpl.Mode.UPDATE, transaction);
			}
		}
	}

	/**
	 * Copies one element's fields onto a new or existing rule, saves it in commit mode and records
	 * it in the change lists. An existing rule with the same version and no full update keeps its
	 * fields; only its rule XML is refreshed.
	 */
	private void createOrUpdate(ApplierContext applierContext, Element e, String tbuid, ApplierBaseImpl.Mode mode, TNSession session) throws Exception
	{
		String version = getString(e, "Version");
		String name = getString(e, "Name");
		String minimumAgentVersion = getString(e, "MinimumAgentVersion");
		boolean alertByDefault = getBool(e, "AlertByDefault");
		// A missing minimum agent version is stored as an empty string.
		if (minimumAgentVersion == null)
			minimumAgentVersion = "";

		IntegrityRule ir = null;
		boolean nameDifferent = false;

		if (ApplierBaseImpl.Mode.CREATE.equals(mode))
		{
			ir = new IntegrityRule();
			ir.setTBUID(tbuid);
			ir.setOriginalIssue(getDate(e, "Issued"));
			// A new rule always goes through the duplicate-name check below.
			nameDifferent = true; // auto true for creates
		}
		else
		{
			ir = (IntegrityRule) TBUIDtoObjMap.get(tbuid);

			// This early return also leaves the rule out of updated, so getRequireUpdateOn does
			// not consider it.
			if (ir.getVersion().equals(version) && !fullUpdate)
			{
				// same version: only refresh the rule xml when it differs
				if (applierContext.isCommit())
				{
					String oldXML = ir.getRawRuleXML(session);
					String newXML = getString(e, "RuleXML");

					if (!oldXML.equals(newXML))
					{
						ir.setRawRuleXML(newXML, applierContext.getContext());
						ir.save(session);
					}
				}

				return;
			}
			else
				nameDifferent = !ir.getName().equals(name);
		}

		ir.setIdentifier(getString(e, "Identifier"));
		ir.setVersion(getString(e, "Version"));
		ir.setMinimumManagerVersion(getString(e, "MinimumManagerVersion"));
		ir.setName(name);
		ir.setDescription(getString(e, "Description"));
		ir.setType(getInt(e, "Type"));
		ir.setRawRuleXML(getString(e, "RuleXML"), applierContext.getContext());
		ir.setRawGDL(getString(e, "GDL"));
		ir.setSeverity(getInt(e, "Severity"));
		ir.setConfidential(getBool(e, "Confidential"));
		ir.setSource(getString(e, "Source"));
		// AlertByDefault is copied only on create, so an update keeps the stored setting.
		if (ApplierBaseImpl.Mode.CREATE.equals(mode))
			ir.setAlertByDefault(alertByDefault);
		ir.setIssued(getDate(e, "Issued"));
		ir.setMinimumAgentVersion(minimumAgentVersion);
		ir.setRequiresConfiguration(getBool(e, "RequiresConfiguration"));
		ir.setTags(getString(e, "Tags"));

		// Alert is only ever switched on here, never off, and only in commit mode.
		if (applierSystemSettings.getAllowAutoAlert() && alertByDefault && applierContext.isCommit())
		{
			ir.setAlert(true);
		}

		if (applierContext.isCommit())
		{
			if (nameDifferent)
			{
				// Every other stored rule already carrying this name is renamed to a unique name
				// built from a "*" prefix and saved before this rule; on update the rule itself is
				// skipped by ID. For example incoming "X" while another rule is "X" renames that
				// one from "*X".
				for (IntegrityRule existingRule : integrityRules)
				{
					if (existingRule.getName().equals(name) && (!ApplierBaseImpl.Mode.UPDATE.equals(mode) || !existingRule.getIntegrityRuleID().equals(ir.getIntegrityRuleID())))
					{
						existingRule.setName(IntegrityRulePeer.getUniqueName("*" + existingRule.getName(), session));
						existingRule.save(session);
						existingRule.auditUpdated(session);
					}
				}
			}

			ir.save(session);

			// New rules join integrityRules so later elements in the same run check names against
			// them.
			if (ApplierBaseImpl.Mode.CREATE.equals(mode))
			{
				toAuditCreated.add(ir);
				integrityRules.add(ir);
			}
			else
				toAuditUpdated.add(ir);
		}

		// The maps and change lists are filled in both modes, so a dry run still reports what
		// would change.
		if (ApplierBaseImpl.Mode.CREATE.equals(mode))
		{
			TBUIDtoIDMap.put(tbuid, ir.getIntegrityRuleID());
			TBUIDtoObjMap.put(tbuid, ir);
			added.add(ir);
			applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).added.add(ir);
		}
		else
		{
			updated.add(ir);
			applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).updated.add(ir);
		}
	}

	public float getInspectedObjectsCount()
	{
		return inspectedObjects;
	}

	public List<IntegrityRule> getAllObjects()
	{
		return integrityRules;
	}

	public Set<String> getTBUIDsPresent()
	{
		return integrityRuleTBUIDsPresent;
	}

	/**
	 * Rules with an empty TBUID are never removed. For others absent from the update, commit mode
	 * audits and deletes the rule and its references on its own connection; a failure is logged
	 * and the loop goes on, leaving that rule off the removed lists.
	 */
	public void deleteNonExistant(ApplierContext applierContext)
	{
		Context context = applierContext.getContext();

		if (log.isDebugEnabled())
			log.debug("Deleting Non-Existant Integrity Rules");

		String tbuid;

		for (IntegrityRule o : integrityRules)
		{
			tbuid = o.getTBUID();

			if (tbuid.length() > 0)
			{
				if (!integrityRuleTBUIDsPresent.contains(tbuid))
				{
					try
					{
						if (applierContext.isCommit())
						{
							if (log.isDebugEnabled())
								log.debug("Delete Integrity Rule from rollback: " + o.getFullName());

							TNConnection con = null;

							try
							{
								// The connection is closed in the finally block whether or not the
								// delete succeeds.
								con = context.beginConnection();
								o.auditDeleted(con);
								appendEffectedIDs(o.deleteObjectAndAllReferences(tbuid, applierContext.isCommit(), con), updateSecurityProfileIDsToAudit, updateHostIDsToAudit);
							}
							finally
							{
								context.close(con);
							}
						}

						// Reached in a dry run too, so removals are reported without deleting
						// anything.
						removed.add(o);
						applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).removed.add(o);
					}
					catch (Exception ex)
					{
						log.warn("Unable to delete integrity rule with tbuid '" + tbuid + "': " + ex.getMessage());
						if (log.isDebugEnabled())
						{
							log.debug("Unable to delete integrity rule, stack trace.", ex);
						}
					}
				}
			}
		}
	}

	public List<IntegrityRule> getDatabaseObjects()
	{
		return integrityRules;
	}

	public List<IntegrityRule> getToAuditCreated()
	{
		return toAuditCreated;
	}

	public List<IntegrityRule> getToAuditUpdated()
	{
		return toAuditUpdated;
	}

	public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context)
	{
		ChangeInformationSet<IntegrityRule> returnSet = new ChangeInformationSet<IntegrityRule>(new Resource(IntegrityPluginConstants.NAMESPACE, "all.objects.IntegrityRule"));
		returnSet.setVisible(ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context));
		return returnSet;
	}

	public String getChangeInformationKey()
	{
		return INFORMATION_KEY;
	}

	/**
	 * Gathers the hosts and security profiles assigned to any rule in added, removed or updated,
	 * using IN queries on the two link tables; with no such rules both sets stay empty and no
	 * query runs.
	 */
	public IApplier.RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception
	{
		IApplier.RequireUpdateOnReturnData returnData = new IApplier.RequireUpdateOnReturnData();
		// A set, so a rule that is both added and updated is queried once.
		Set<Integer> integrityRuleIDs = new HashSet<Integer>();

		// gather up the IDs of the added/removed/updated rules
		for (IntegrityRule integrityRule : added)
			integrityRuleIDs.add(integrityRule.getIntegrityRuleID());

		for (IntegrityRule integrityRule : removed)
			integrityRuleIDs.add(integrityRule.getIntegrityRuleID());

		for (IntegrityRule integrityRule : updated)
			integrityRuleIDs.add(integrityRule.getIntegrityRuleID());

		Criteria criteria = new Criteria();

		if (integrityRuleIDs.size() > 0)
		{
			criteria.clear();
			criteria.where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIDs.toArray());
			criteria.addPropertyToPopulate("HostID");

			for (HostIntegrityRule obj : HostIntegrityRulePeer.doSelect(criteria, connection))
			{
				returnData.hostIDs.add(obj.getHostID());
			}

			// Cleared so the second query does not keep the first one's where clause and populated
			// property.
			criteria.clear();
			criteria.where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIDs.toArray());
			criteria.addPropertyToPopulate("SecurityProfileID");

			for (SecurityProfileIntegrityRule obj : SecurityProfileIntegrityRulePeer.doSelect(criteria, connection))
			{
				returnData.securityProfileIDs.add(obj.getSecurityProfileID());
			}
		}

		return returnData;
	}
}
