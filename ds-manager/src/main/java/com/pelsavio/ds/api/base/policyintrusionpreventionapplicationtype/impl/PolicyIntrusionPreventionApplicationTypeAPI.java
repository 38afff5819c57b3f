/*
 * Serves the list, describe, modify and reset operations for intrusion prevention application
 * types (connection types) on a policy (security profile). Every operation first validates the
 * policy ID and the caller's rights through PolicyUtil, then fetches the IDs of connection types
 * assigned along the policy's inheritance chain. Reads build an ApplicationTypeWithOverrides by
 * applying each chain member's ConnectionTypeOverride row in chain order and convert it to an
 * ApplicationType. Writes change or remove only the policy's own override row in a transaction,
 * audit the profile, flag its hosts for update and poke the host scheduler, then re-read through
 * the shared lookup helper.
 */
package com.pelsavio.ds.api.base.policyintrusionpreventionapplicationtype.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationType;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypeWithOverrides;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypes;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policyintrusionpreventionapplicationtype.contract.IPolicyIntrusionPreventionApplicationTypeAPI;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationPlugins;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state besides the static logger; each method opens and closes its own
 * connections and transactions from the UserContext stored on the request.
 */
public class PolicyIntrusionPreventionApplicationTypeAPI implements IPolicyIntrusionPreventionApplicationTypeAPI {

	static final Log log = LogFactory.getLog(PolicyIntrusionPreventionApplicationTypeAPI.class);

	@Override
	public ApplicationTypes listIntrusionPreventionApplicationTypesOnPolicy(final HttpServletRequest request, final Integer policyID, final Boolean overrides)
			throws Exception {

		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A null overrides flag counts as false, giving the full effective view.
		boolean overridesOnly = (overrides != null && overrides.booleanValue());
		// Even this read checks SECURITY_PROFILE_UPDATE with the "IM" argument; the returned
		// status supplies the profile whose inheritance chain is walked below.
		SecurityProfileStatus result = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
		SecurityProfile profile = result.getSecurityProfile();

		// Get only the app type IDs
		Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnPolicy(policyID, userContext);
		ApplicationTypes applicationTypes = new ApplicationTypes();

		// A null ID set skips all work, so the response is an empty list with item count 0.
		if (applicationTypeIDs != null) {
			List<ApplicationTypeWithOverrides> wrapperList = new ArrayList<ApplicationTypeWithOverrides>();

			// One connection serves the chain lookup and every getWrapper query for this request.
			try (TNConnection conn = userContext.beginConnection();) {
				List<Integer> chain = new ArrayList<Integer>();
				// With overridesOnly the chain is just this policy, so only its own override rows
				// apply; e.g. policy 5 with parent 2 gives chain [5] instead of the inheritance
				// chain containing 5 and 2.
				if (overridesOnly) {
					chain.add(policyID);
				} else {
					chain = SecurityProfileChainUtils.getProfileInheritanceChain(profile, conn);
				}

				for (Integer applicationTypeID : applicationTypeIDs) {
					wrapperList.add(getWrapper(chain, applicationTypeID, overridesOnly, conn));
				}
			}

			// Filtering runs after the connection closes because convert reads only the wrapper
			// and its loaded ConnectionType; in overridesOnly mode types with no override on this
			// policy are dropped.
			for (ApplicationTypeWithOverrides wrapper : wrapperList) {
				if (!overridesOnly || wrapper.hasOverrides()) {
					applicationTypes.add(convert(wrapper, overridesOnly));
				}
			}

			// Sorts ascending by ID, e.g. IDs 7, 3, 12 come back as 3, 7, 12, independent of the
			// set's iteration order.
			applicationTypes.sort((o1, o2) -> o1.getID().compareTo(o2.getID()));
		}

		// Exposes the final count, after filtering, as a request attribute.
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", applicationTypes.size());

		return applicationTypes;
	}

	@Override
	public ApplicationType describeIntrusionPreventionApplicationTypeOnPolicy(final HttpServletRequest request, final Integer policyID,
			final Integer applicationTypeID, final Boolean overrides) throws Exception {
		// Passing true makes an unassigned or unknown ID raise NotFoundException instead of
		// returning null.
		return getIntrusionPreventionApplicationTypeOnPolicy(request, policyID, applicationTypeID, overrides, true);
	}

	@Override
	public ApplicationType modifyIntrusionPreventionApplicationTypeOnPolicy(final HttpServletRequest request, final Integer policyID,
			final Integer applicationTypeID, final ApplicationType requestApplicationType, final Boolean overrides) throws Exception {
		// An ID not assigned to the policy skips every write and reaches the final re-read, which
		// throws NotFoundException.
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		if (requestApplicationType == null) {
			throw new BadRequestException();
		}

		SecurityProfileStatus result = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
		SecurityProfile profile = result.getSecurityProfile();

		// Get only the app type IDs
		Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnPolicy(policyID, userContext);

		if (applicationTypeIDs != null) {
			boolean found = false;
			// Linear scan with equals over the assigned IDs; found stays false when the ID is not
			// assigned.
			for (Integer id : applicationTypeIDs) {
				if (id.equals(applicationTypeID)) {
					found = true;
					break;
				}
			}

			if (found) {
				ConnectionTypeOverride connectionTypeOverride = null;

				try (TNConnection conn = userContext.beginConnection();) {
					Criteria criteria = new Criteria();
					criteria.and(new Where("SecurityProfileID", policyID));
					criteria.and(new Where("ConnectionTypeID", applicationTypeID));
					// Looks up only this policy's own override row; if several match, the first
					// returned is used.
					List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.doSelect(criteria, conn);
					if (!connectionTypeOverrides.isEmpty()) {
						connectionTypeOverride = connectionTypeOverrides.get(0);
					}
				}

				// No row yet means a new, unsaved override keyed by this policy and type, so only
				// the first change creates a row.
				if (connectionTypeOverride == null) {
					connectionTypeOverride = new ConnectionTypeOverride();
					connectionTypeOverride.setSecurityProfileID(policyID);
					connectionTypeOverride.setConnectionTypeID(applicationTypeID);
				}

				// The returned flag decides below whether anything is written; the request values
				// are copied into the override first so the checks that follow see them.
				boolean changed = ApplicationTypeWithOverrides.update(connectionTypeOverride, requestApplicationType);

				// Validation runs on a separate read connection before any transaction, so a
				// rejected request leaves the database untouched, even when nothing changed.
				try (TNConnection conn = userContext.beginConnection();) {
					ConnectionType connectionType = ConnectionTypePeer.retrieveByPK(applicationTypeID, conn);

					ApplicationTypeWithOverrides.validateOverride(connectionType, connectionTypeOverride, conn);
					ApplicationTypeWithOverrides.validateReadOnlyFields(connectionType, requestApplicationType);

					// A request that sets recommendationsMode on a non-authoritative connection
					// type is rejected, e.g. a user-defined type.
					if (requestApplicationType.getRecommendationsMode() != null && !connectionType.isAuthoritative()) {
						throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
					}
				}

				// An unchanged request writes nothing, adds no audit entry and does not poke the
				// scheduler.
				if (changed) {
					try (TNTransaction trans = userContext.beginTransaction()) {
						// Save, audit and the host update flag share one transaction, so they
						// commit together or not at all.
						connectionTypeOverride.validate();
						connectionTypeOverride.save(trans);
						profile.auditUpdated(trans);
						HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, trans);

						trans.commit();
						// Reached only after commit returns, so a failed commit throws before the
						// host job is poked.
						Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
					}
				}
			}
		}

		return getIntrusionPreventionApplicationTypeOnPolicy(request, policyID, applicationTypeID, overrides, true);
	}

	@Override
	public ApplicationType resetIntrusionPreventionApplicationTypeOnPolicy(final HttpServletRequest request, final Integer policyID,
			final Integer applicationTypeID, final Boolean overrides) throws Exception {

		// Reset acts only on this policy's own override row; overrides inherited from parent
		// policies are untouched.
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		SecurityProfileStatus result = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
		SecurityProfile profile = result.getSecurityProfile();

		// Get only the app type IDs
		Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnPolicy(policyID, userContext);

		if (applicationTypeIDs != null) {
			boolean found = false;
			for (Integer id : applicationTypeIDs) {
				if (id.equals(applicationTypeID)) {
					found = true;
					break;
				}
			}

			if (found) {
				ConnectionTypeOverride connectionTypeOverride = null;

				try (TNConnection conn = userContext.beginConnection();) {
					Criteria criteria = new Criteria();
					criteria.and(new Where("SecurityProfileID", policyID));
					criteria.and(new Where("ConnectionTypeID", applicationTypeID));
					List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.doSelect(criteria, conn);
					if (!connectionTypeOverrides.isEmpty()) {
						connectionTypeOverride = connectionTypeOverrides.get(0);
					}
				}

				if (connectionTypeOverride != null) {
					try (TNTransaction trans = userContext.beginTransaction()) {
						// When the row also carries the metadata override flag it is kept and only
						// the port override and recommendations mode are cleared; otherwise the
						// whole row is deleted.
						if (connectionTypeOverride.getOverrideMetadata()) {
							// Reset overrides:
							connectionTypeOverride.setOverridePorts(false);
							connectionTypeOverride.setRecommendationsMode(null);
							connectionTypeOverride.save(trans);
						} else {
							// Delete:
							connectionTypeOverride.delete(trans);
						}

						profile.auditUpdated(trans);
						HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, trans);

						trans.commit();
					}

					// Runs after the transaction block closes; with no override row there is
					// nothing to reset and no poke happens.
					Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
				}
			}
		}

		// Passing false returns null rather than throwing when the type is not assigned to the
		// policy.
		return getIntrusionPreventionApplicationTypeOnPolicy(request, policyID, applicationTypeID, overrides, false);
	}

	private ApplicationType getIntrusionPreventionApplicationTypeOnPolicy(final HttpServletRequest request, final Integer policyID,
			final Integer applicationTypeID, final Boolean overrides, final boolean throwNotFoundException) throws Exception {

		// Shared by describe, modify and reset; repeats the policy validation so every response
		// path checks rights the same way.
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		boolean overridesOnly = (overrides != null && overrides.booleanValue());

		SecurityProfileStatus result = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
		SecurityProfile profile = result.getSecurityProfile();

		// Get only the app type IDs
		Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnPolicy(policyID, userContext);

		if (applicationTypeIDs != null) {
			ApplicationTypeWithOverrides wrapper = null;

			// The IDs form a set, so at most one entry matches and getWrapper runs at most once.
			for (Integer id : applicationTypeIDs) {
				if (id.equals(applicationTypeID)) {
					try (TNConnection conn = userContext.beginConnection();) {
						List<Integer> chain = new ArrayList<Integer>();
						if (overridesOnly) {
							chain.add(policyID);
						} else {
							chain = SecurityProfileChainUtils.getProfileInheritanceChain(profile, conn);
						}
						wrapper = getWrapper(chain, applicationTypeID, overridesOnly, conn);
					}
				}
			}

			if (wrapper != null) {
				if (overridesOnly && !wrapper.hasOverrides()) {
					// In overridesOnly mode a type with no override on this policy yields an empty
					// ApplicationType, not a NotFoundException.
					return new ApplicationType();
				} else {
					return convert(wrapper, overridesOnly);
				}
			}
		}

		if (throwNotFoundException) {
			// Check first that the app type exists. If it does not, throw an exception identifying this. If it does, throw
			// the "not assigned to policy" error.
			try (TNConnection conn = userContext.beginConnection();) {
				// The result is ignored; only whether the lookup throws matters, and any exception
				// becomes the "notFound" error.
				ConnectionTypePeer.retrieveByPK(applicationTypeID, conn);
			} catch (Exception e) {
				throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationType.notFound", new Object[] { String.valueOf(applicationTypeID) }));
			}
			// The type lookup succeeded, so the ID exists but is not assigned along this policy's
			// chain.
			throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationType.notAssignedToPolicy", new Object[] { String.valueOf(applicationTypeID) }));
		} else {
			return null;
		}
	}

	private ApplicationTypeWithOverrides getWrapper(final List<Integer> chain, final Integer applicationTypeID, final boolean overridesOnly,
			final TNSession session) throws Exception {
		// Loads the base connection type once; the loop then issues one override query per chain
		// entry.
		ConnectionType connectionType = ConnectionTypePeer.retrieveByPK(applicationTypeID, session);
		ApplicationTypeWithOverrides wrapper = new ApplicationTypeWithOverrides();
		wrapper.setConnectionType(connectionType);

		// Apply the overrides of each policy in the inheritance chain
		for (Integer id : chain) {
			Criteria criteria = new Criteria();
			criteria.and(new Where("SecurityProfileID", id));
			criteria.and(new Where("ConnectionTypeID", applicationTypeID));
			List<ConnectionTypeOverride> overrides = ConnectionTypeOverridePeer.doSelect(criteria, session);

			if (!overrides.isEmpty()) {
				// Only the first matching row per policy is applied, in the order the chain lists
				// the policies.
				wrapper.applyOverride(overrides.get(0));
			}
		}

		// In overridesOnly mode the base connection type values are not applied, leaving the
		// wrapper with override values only.
		if (!overridesOnly) {
			wrapper.applyApplicationType(connectionType);
		}

		return wrapper;
	}

	private ApplicationType convert(final ApplicationTypeWithOverrides wrapper, final boolean overridesOnly) {
		ConnectionType connectionType = wrapper.getConnectionType();

		// overridesOnly blanks every descriptive field, so the response carries only the ID and
		// the overridden settings.
		String name = overridesOnly ? null : connectionType.getName();
		String description = overridesOnly ? null : connectionType.getDescription();
		String minimumAgentVersion = overridesOnly ? null : connectionType.getMinimumAgentVersion();
		ApplicationType.Direction direction = overridesOnly ? null : ApplicationType.Direction.forValue(connectionType.getDirection());
		ApplicationType.Protocol protocol = overridesOnly ? null : ApplicationType.Protocol.forValue(connectionType.getProtocol());
		ApplicationType.PortType portType = null;
		String[] portMultiple = null;
		Integer portListID = null;
		// Port fields are filled when the wrapper has a port type or in the full view; e.g.
		// overridesOnly with a null port type leaves all three null.
		if (wrapper.getPortType() != null || !overridesOnly) {
			portType = wrapper.getPortType();
			// portMultiple is set only for MULTIPLE and portListID only for PORT_LIST, so at most
			// one of them is non-null.
			if (portType == ApplicationType.PortType.MULTIPLE) {
				portMultiple = wrapper.getPorts();
			}
			if (portType == ApplicationType.PortType.PORT_LIST) {
				portListID = wrapper.getPortListID();
			}
		}

		ApplicationType.RecommendationsMode recommendationsMode = null;
		// The mode is reported only when the connection type allows recommendations to be ignored
		// and the wrapper holds a value.
		if (connectionType.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
			recommendationsMode = ApplicationType.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
		}

		return new ApplicationType()
				.withID(connectionType.getConnectionTypeID())
				.withName(name)
				.withDescription(description)
				.withMinimumAgentVersion(minimumAgentVersion)
				.withDirection(direction)
				.withProtocol(protocol)
				.withPortType(portType)
				.withPortMultiple(portMultiple)
				.withPortListID(portListID)
				.withRecommendationsMode(recommendationsMode);
	}

	private Set<Integer> getApplicationTypeIDsOnPolicy(final Integer policyID, final UserContext userContext) throws SQLException {
		try (TNConnection conn = userContext.beginConnection();) {
			// Uses the inheritance chain, so types assigned through a parent policy count as
			// assigned to this one.
			List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, conn);
			return NetworkRecommendationPlugins.PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(null, chain, conn);
		}
	}

}
