/*
 * Manages integrity monitoring rule assignments for a single computer, plus the integrity part of
 * the computer's save and convert hooks. Each request method first validates the computer against
 * the HOST_UPDATE right for module "IM". Methods that change rules work out the new set of rule
 * IDs assigned directly on the computer, and saveRules writes the difference against the
 * HostIntegrityRule rows. On a change, the host is audited and flagged, the transaction commits, a
 * HostSaveCommand runs and the host scheduler is poked. Every request method ends by returning a
 * fresh listing from listIntegrityMonitoringRuleIDsOnComputer.
 */
package com.pelsavio.ds.api.base.computerintegritymonitoring.impl;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ElementType;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler.Type;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.computer.impl.ComputerExtensionImpl;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.IntegrityMonitoringComputerExtension;
import com.pelsavio.ds.api.base.computerintegritymonitoring.contract.IComputerIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringAssignments;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringAssignments.RecommendationScanStatus;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.detectionengine.IntegrityRecommendationPlugins.IntegrityRecommendationStringGenerator;
import com.pelsavio.ds.integrity.models.IntegrityUIExtensions;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights.QualifiedRight;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ComputerIntegrityMonitoringAPI extends ComputerExtensionImpl implements IComputerIntegrityMonitoringAPI {

	/**
	 * Builds the assignment view from the host's security profile inheritance chain.
	 * Recommendations are computed only when the last recommendation scan is VALID or OUT_OF_DATE.
	 * For NONE and UNKNOWN the to-assign and to-unassign sets stay empty and the scan date stays
	 * null.
	 */
	@Override
	public IntegrityMonitoringAssignments listIntegrityMonitoringRuleIDsOnComputer(HttpServletRequest request, Integer computerID, Boolean overrides) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A null overrides flag counts as false.
		boolean overridesOnly = overrides != null && overrides;
		// Even this read-only listing requires the HOST_UPDATE right.
		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, QualifiedRight.HOST_UPDATE, "IM", userContext);
		final Host host = hostStatus.getHost();

		RecommendationScanStatus recommendationScanStatus = RecommendationScanStatus.NONE;
		Date lastRecommendationScanDate = null;

		final Set<Integer> assigned = new HashSet<>();
		final Set<Integer> toAssign = new HashSet<>();
		final Set<Integer> toUnassign = new HashSet<>();
		// A single-element array; types[0] is also passed separately as the primary element type.
		final ElementType[] types = new ElementType[] { IntegrityPluginConstants.INTEGRITYRULE };

		try (TNConnection conn = userContext.beginConnection()) {

			// Because the chain is passed, assignedTmp includes rules inherited from the profiles,
			// not only those on the computer.
			LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), conn);
			Set<Integer> assignedTmp = IntegrityRecommendationStringGenerator.getAssigned(computerID, securityProfileChain, conn);
			Set<Integer> toAssignTmp = new HashSet<>();
			Set<Integer> toUnassignTmp = new HashSet<>();

			recommendationScanStatus = getRecommendationScanStatus(host, conn);
			if(recommendationScanStatus == RecommendationScanStatus.VALID || recommendationScanStatus == RecommendationScanStatus.OUT_OF_DATE) {
				lastRecommendationScanDate = host.getLastDetectionEngineExecution();

				Set<Integer> toUnassignAtParentLevelTmp = new HashSet<>();
				// Rules recommended for unassignment at a parent level are gathered into a local
				// set that is then dropped.
				IntegrityRecommendationStringGenerator.generateRecommendationInfo(types[0], types, computerID, null, assignedTmp, securityProfileChain, toAssignTmp, toUnassignTmp, toUnassignAtParentLevelTmp, conn);
			}

			// In overrides mode, assigned holds only the computer's own rules and unassign
			// recommendations are filtered to those rules. For example, with {5} assigned
			// directly, {7} inherited and {5,7} recommended for removal, toUnassign becomes {5}.
			// To-assign recommendations are passed through unfiltered.
			if(overridesOnly)
			{
				// an empty chain yields only the rules assigned directly on the computer
				LinkedList<Integer> securityProfileChainTmp = new LinkedList<>();
				Set<Integer> assignedTmpAll = IntegrityRecommendationStringGenerator.getAssigned(computerID, securityProfileChainTmp, conn);
				assigned.addAll(assignedTmpAll);
				toAssign.addAll(toAssignTmp);
				for( Integer elem : toUnassignTmp)
				{
					if(assignedTmpAll.contains(elem)){
						toUnassign.add(elem);
					}
				}
			}
			else
			{
				assigned.addAll(assignedTmp);
				toAssign.addAll(toAssignTmp);
				toUnassign.addAll(toUnassignTmp);
			}

		}

		// The scan date is sent as epoch milliseconds, or null when no usable scan exists.
		IntegrityMonitoringAssignments response = new IntegrityMonitoringAssignments()
				.withAssignedRuleIDs(convertToModuleRuleIDs(assigned, overridesOnly))
				.withRecommendationScanStatus(recommendationScanStatus)
				.withLastRecommendationScanDate(lastRecommendationScanDate == null ? null : lastRecommendationScanDate.getTime())
				.withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(toAssign, overridesOnly))
				.withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(toUnassign, overridesOnly));

		// The item count reflects only the assigned rule IDs, not the recommendations.
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", response.getAssignedRuleIDs() != null ? response.getAssignedRuleIDs().size() : 0);

		return response;
	}

	/**
	 * Replaces the computer's own rule set with the requested IDs; duplicate IDs collapse in the
	 * set. A null rule list produces an empty set, so saveRules deletes every rule assigned
	 * directly on the computer.
	 */
	@Override
	public IntegrityMonitoringAssignments setIntegrityMonitoringRuleIDsOnComputer(HttpServletRequest request, Integer computerID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, QualifiedRight.HOST_UPDATE, "IM", userContext);
		Host host = hostStatus.getHost();

		final Set<Integer> ruleIDs = new HashSet<>();
		if (requestRuleIDs != null) {
			ruleIDs.addAll(requestRuleIDs.list());
		}

		// If saveRules reports no change, the transaction closes without a commit, and no host
		// save or scheduler poke happens. HostSaveCommand and the poke run only after the commit.
		try (TNTransaction tx = userContext.beginTransaction()) {
			boolean updated = saveRules(computerID, ruleIDs, tx);
			if (updated) {
				host.auditUpdated(tx);
				host.setRequiresUpdateIfPossible(tx);
				tx.commit();
				(new HostSaveCommand(host, userContext)).execute();
				Scheduler.poke(Type.HOST, null, userContext.getTenantInfo());
			}
		}

		// The result is re-read rather than derived from the sets written above.
		return listIntegrityMonitoringRuleIDsOnComputer(request, computerID, overrides);
	}

	/**
	 * Adds the requested IDs to the computer's own rules; the null chain makes convertRules read
	 * only computer-level assignments. For example, current {1,2} plus request [2,3] gives
	 * {1,2,3}, which counts as changed. A null request, or one with no new IDs, performs no write.
	 */
	@Override
	public IntegrityMonitoringAssignments addIntegrityMonitoringRuleIDsToComputer(HttpServletRequest request, Integer computerID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, QualifiedRight.HOST_UPDATE, "IM", userContext);
		Host host = hostStatus.getHost();

		if (requestRuleIDs != null) {
			Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
			boolean changed = false;
			for (Integer id : requestRuleIDs.list()) {
				if (!ruleIDs.contains(id)) {
					changed = true;
					ruleIDs.add(id);
				}
			}

			if (changed) {
				try (TNTransaction tx = userContext.beginTransaction()) {
					boolean updated = saveRules(computerID, ruleIDs, tx);
					if (updated) {
						host.auditUpdated(tx);
						host.setRequiresUpdateIfPossible(tx);
						tx.commit();
						(new HostSaveCommand(host, userContext)).execute();
						Scheduler.poke(Type.HOST, null, userContext.getTenantInfo());
					}
				}
			}
		}
		return listIntegrityMonitoringRuleIDsOnComputer(request, computerID, overrides);
	}

	/**
	 * Removes one rule only when it is assigned directly on the computer. A null ID, or a rule
	 * present only through a security profile, leads straight to the listing with no write.
	 */
	@Override
	public IntegrityMonitoringAssignments removeIntegrityMonitoringRuleIDFromComputer(HttpServletRequest request, Integer computerID, Integer requestRuleID, Boolean overrides) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, QualifiedRight.HOST_UPDATE, "IM", userContext);
		Host host = hostStatus.getHost();

		if (requestRuleID != null) {
			final Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
			if (ruleIDs.contains(requestRuleID)) {
				ruleIDs.remove(requestRuleID);
				try (TNTransaction tx = userContext.beginTransaction();) {
					boolean updated = saveRules(computerID, ruleIDs, tx);
					if (updated) {
						host.auditUpdated(tx);
						host.setRequiresUpdateIfPossible(tx);
						tx.commit();
						(new HostSaveCommand(host, userContext)).execute();
						Scheduler.poke(Type.HOST, null, userContext.getTenantInfo());
					}
				}
			}
		}
		return listIntegrityMonitoringRuleIDsOnComputer(request, computerID, overrides);
	}

	/**
	 * Applies the integrity part of a computer update inside the caller's transaction and never
	 * commits it. It returns early when the extension is absent, the "IM" provider is missing, or
	 * the module is not visible. When the extension is present, a null rule ID list clears all
	 * computer-level rules.
	 */
	@Override
	public void save(HostStatus hostStatus, Computer computer, TNTransaction tx) throws SQLException, ValidationException {
		IntegrityMonitoringComputerExtension integrityMonitoring = computer.getIntegrityMonitoringComputerExtension();
		if (integrityMonitoring == null) {
			return;
		}

		ModuleStatusProvider<Host> status = HostStatus.getProvider("IM");
		if (status == null) {
			return;
		}

		if (!status.isVisible(hostStatus.hideUnlicensedModules(), tx.getContext())) {
			return;
		}

		Integer computerID = hostStatus.getHost().getHostID();
		if (integrityMonitoring.getState() != null) {
			// Assumes the host extension under the integrity namespace is an IntegrityHost.
			IntegrityHost mHost = (IntegrityHost) hostStatus.getHost().getExtension(IntegrityPluginConstants.NAMESPACE);
			mHost.setSystemIntegrityState(integrityMonitoring.getState().getValue());
			mHost.save(tx);
		}

		final Set<Integer> ruleIDs = new HashSet();

		if (integrityMonitoring.getIntegrityMonitoringRuleIDs() != null) {
			ruleIDs.addAll(integrityMonitoring.getIntegrityMonitoringRuleIDs());
		}
		// Unlike the request methods, the host is flagged and saved below whether or not saveRules
		// changed anything.
		saveRules(computerID, ruleIDs, tx);

		hostStatus.getHost().setRequiresUpdateIfPossible(tx);
		hostStatus.getHost().save(tx);
	}

	/**
	 * Returns null when the "IM" provider is missing or not visible. The state comes from the
	 * host, falling back to the chain's inherited value unless overridesOnly is set. It must parse
	 * as an integer when non-empty.
	 */
	@Override
	public IntegrityMonitoringComputerExtension convert(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext userContext) throws SQLException {
		ModuleStatusProvider<Host> status = HostStatus.getProvider("IM");
		if (status == null) {
			return null;
		}

		IntegrityUIExtensions.IntegrityHostStatusProvider mStatus = (IntegrityUIExtensions.IntegrityHostStatusProvider) status;
		if (!mStatus.isVisible(hostStatus.hideUnlicensedModules(), userContext)) {
			return null;
		}

		Host host = hostStatus.getHost();
		Integer computerID = host.getHostID();
		IntegrityMonitoringComputerExtension extension = new IntegrityMonitoringComputerExtension();

		String sState = mStatus.getValue(host, userContext);
		if (sState.isEmpty() && !overridesOnly)
			sState = mStatus.getInheritedValue(new ArrayList(securityProfileChain), userContext);
		if (!sState.isEmpty())
			extension.setState(IntegrityMonitoringComputerExtension.State.forValue(Integer.parseInt(sState)));

		extension.setModuleStatus(getModuleStatus(hostStatus, mStatus, userContext));

		// The rule list includes the rules of every profile in the passed chain, whatever the
		// value of overridesOnly.
		Set<Integer> ruleIDs = convertRules(computerID, securityProfileChain, userContext);
		if (!ruleIDs.isEmpty()) {
			ModuleRuleIDs ruleList = null;
			ruleList = new ModuleRuleIDs();
			ruleList.addAll(ruleIDs);
			// IDs are sorted ascending; when there are none, the rule list is left unset rather
			// than set empty.
			Collections.sort(ruleList);

			extension.setIntegrityMonitoringRuleIDs(ruleList);
		}

		// Scan and baseline times are epoch milliseconds and are set only when recorded.
		IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
		if (integrityHost != null) {
			Date date = integrityHost.getLastIntegrityScanComplete();
			if (date != null) {
				extension.setLastIntegrityScan(date.getTime());
			}

			date = integrityHost.getLastFullBaselineComplete();
			if (date != null) {
				extension.setLastBaselineCreated(date.getTime());
			}
		}

		return extension;
	}

	/**
	 * Compares the host's last detection engine run with the hidden lastAppliedDSRUDate setting,
	 * stored as epoch milliseconds text. The result is NONE if no run is recorded, and OUT_OF_DATE
	 * if the setting is empty or not strictly before the run. For a run at 1000 ms, a setting of
	 * "1000" gives OUT_OF_DATE and "999" gives VALID. Any exception, including a parse failure, is
	 * logged at debug level and yields UNKNOWN.
	 */
	private RecommendationScanStatus getRecommendationScanStatus(Host host, TNSession session) {
		try {
			Date lastRecommendationScan = host.getLastDetectionEngineExecution();
			if (lastRecommendationScan == null) {
				return RecommendationScanStatus.NONE;
			}

			String lastAppliedDSRUDateString = Settings.loadSystemSetting(SystemSettingHidden.lastAppliedDSRUDate, session).getValueAsString();
			if (lastAppliedDSRUDateString.isEmpty()) {
				return RecommendationScanStatus.OUT_OF_DATE;
			}


			Date lastTimeDSRUApplied = new Date(Long.parseLong(lastAppliedDSRUDateString));
			if (!lastTimeDSRUApplied.before(lastRecommendationScan)) {
				return RecommendationScanStatus.OUT_OF_DATE;
			}

			return RecommendationScanStatus.VALID;
		} catch (Exception e) {
			log.debug("Could not get recommendation scan status", e);
		}
		return RecommendationScanStatus.UNKNOWN;
	}

	/**
	 * Makes the computer's HostIntegrityRule rows match ruleIDs by inserting missing IDs and
	 * deleting extra rows. It returns true if any insert or delete succeeded, and false for a null
	 * set.
	 */
	private boolean saveRules(Integer computerID, final Set<Integer> ruleIDs, TNTransaction tx) throws SQLException, ValidationException {
		boolean changed = false;
		if (ruleIDs != null) {
			Criteria criteria = new Criteria()
					.where(new Where("HostID", computerID));
			List<HostIntegrityRule> bridgeList = HostIntegrityRulePeer.doSelect(criteria, tx);

			for (Integer ruleID : ruleIDs) {
				try {
					// Any failure looking up the rule is reported as an invalid rule ID. Rows
					// already inserted for earlier IDs remain in the uncommitted transaction.
					IntegrityRulePeer.retrieveByPK(ruleID, tx);
				} catch (Exception e) {
					throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityMonitoringRuleID"));
				}

				boolean found = false;
				for (HostIntegrityRule bridge : bridgeList) {
					if (bridge.getIntegrityRuleID().equals(ruleID)) {
						found = true;
					}
				}

				if (!found) {
					HostIntegrityRule bridge = new HostIntegrityRule();
					bridge.setHostID(computerID);
					bridge.setIntegrityRuleID(ruleID);
					bridge.save(tx);
					changed = true;
				}
			}

			for (HostIntegrityRule bridge : bridgeList) {
				boolean found = false;
				for (Integer ruleID : ruleIDs) {
					if (ruleID.equals(bridge.getIntegrityRuleID())) {
						found = true;
					}
				}

				// A failed delete is logged and skipped, does not count as a change, and leaves
				// that row in place.
				if (!found) {
					try {
						bridge.delete(tx);
						changed = true;
					} catch (com.dranotix.persistence1.exceptions.ValidationException ve) {
						log.warn("Could not delete bridge", ve);
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Opens its own connection, separate from any transaction the caller may be holding. It
	 * collects the rules assigned on the computer, then those of each profile in the chain. A null
	 * chain gives computer-level rules only, and overlapping IDs are merged by the set.
	 */
	private Set<Integer> convertRules(Integer computerID, List<SecurityProfile> securityProfileChain, UserContext userContext) throws SQLException {
		try (TNConnection conn = userContext.beginConnection()) {
			final Set<Integer> ruleIDs = new HashSet();

			Where where = new Where("HostID", computerID);
			Set<Integer> foundRuleIDs = HostIntegrityRulePeer.getIntegrityRuleIds(where, conn);
			ruleIDs.addAll(foundRuleIDs);

			if (securityProfileChain != null) {
				for (SecurityProfile securityProfile : securityProfileChain) {
					where = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
					foundRuleIDs = SecurityProfileIntegrityRulePeer.getIntegrityRuleIds(where, conn);
					ruleIDs.addAll(foundRuleIDs);
				}
			}
			return ruleIDs;
		}
	}
}
