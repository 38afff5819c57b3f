/*
 * Supplies container control's part of the configuration for one host.
 * getSecurityConfigurationComponents resolves the host's security profile inheritance chain and
 * narrows it to container control profiles. It decides whether the feature is on, always adds a
 * feature on/off element, and adds the full security configuration only when the feature is on.
 * The other overrides report nothing: no errors are spooled, both incompatibility lists are empty,
 * and no hosts are listed as having overrides.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContainerControlSecurityComponentProvider extends AbstractSecurityConfigurationComponentProvider {
	private static final Log log = LogFactory.getLog(ContainerControlSecurityComponentProvider.class);


	/**
	 * configurationHost supplies the container control extension and the profile ID, while
	 * stateHost only decides whether Docker is running. SQLException is rethrown unchanged. Any
	 * other exception raised inside the try is logged and wrapped in ProtocolException.
	 */
	@Override
	public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost,
																		IHost stateHost,
																		IHostUpdaterJob job,
																		long startTime,
																		TNSession session)
			throws SQLException,
			ProtocolException {
		//params conversion
		SecurityConfigurationComponents returnConfiguration = new SecurityConfigurationComponents();
		// These casts sit outside the try, so a host that is not a Host escapes as
		// ClassCastException without the ProtocolException wrapping.
		ContainerControlHost cctrllHost = (ContainerControlHost) ((Host) configurationHost).getExtension(ContainerControlPluginConstants.NAMESPACE);
		Integer securityProfileID = configurationHost.getSecurityProfileID();
		LinkedList<Integer> securityProfileChain = null;
		LinkedList<SecurityProfile> securityProfilesInChain = null;
		List<ContainerControlSecurityProfile> cctrlSecurityProfilesInChain = null;

		try {
			//get all the inheritance chain of the host, and get all the cctrl security profiles from the chain
			if (securityProfileID != null) {
				// Profile IDs of the inheritance chain come first; they are then loaded as
				// profiles in chain order and mapped to their container control profiles.
				securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
				cctrlSecurityProfilesInChain = ContainerControlSecurityProfile.getContainerControlSecurityProfiles(securityProfilesInChain);
			}

			// first whether the host have container control feature
			// and the host have what state of container control feature
			boolean isCCTRLFeatureON = isContainerControlOn(cctrllHost, (Host) stateHost, cctrlSecurityProfilesInChain, session);

			AgentConfigurationSet agentConfig = new AgentConfigurationSet();

			//build feature on/off state
			agentConfig.getFeature().elements.add(ContainerControlProtocolObjectFactory.getFeatureState(isCCTRLFeatureON));
			// The agent section is set before the on/off test, so the agent gets the feature
			// element even when container control is off.
			returnConfiguration.setAgentConfigComponents(agentConfig);

			// When off, the security configuration is left unset, and the factory's database
			// queries for image lists never run.
			if (isCCTRLFeatureON) {
				ConfigurationSet securityConfig = ContainerControlProtocolObjectFactory.getSecurityConfigurationComponents(cctrllHost, cctrlSecurityProfilesInChain, session);
				returnConfiguration.setSecurityConfigComponents(securityConfig);
			}

			//return configuration
			return returnConfiguration;
		} catch (SQLException e) {
			// Caught first so the broad catch below does not wrap database errors in
			// ProtocolException.
			throw e;
		} catch (Exception e) {
			log.error("Unexpected exception when building container control configuration: ", e);
			throw new ProtocolException("Unexpected exception when building container control configuration", e);
		}
	}

	@Override
	public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost) {
		//do nothing
	}

	/**
	 * Returns false whenever Docker is not running on the state host, whatever the settings say.
	 * Otherwise any effective state other than 2 counts as on; for example, an effective state of
	 * 1 gives true and 2 gives false.
	 */
	private static boolean isContainerControlOn(ContainerControlHost cctrlHost, Host host, List<ContainerControlSecurityProfile> securityProfileChain, TNSession session) {
		if (!host.isDockerRunning()) {
			return false;
		}
		// state 2 means the feature is off
		return cctrlHost.getEffectiveContainerControlState(securityProfileChain, session.getContext()) != 2;
	}

	@Override
	public List<Object> getIncompatibleDueToAgentVersionList() {
		// A new empty list is returned on each call.
		return new ArrayList<>();
	}

	@Override
	public List<Object> getIncompatibleDueToManagerVersionList() {
		return new ArrayList<>();
	}

	@Override
	public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder sb) {
		//do nothing
	}


	@Override
	public List<Integer> getHostWithOverrideSecurityConfiguration(
			List<Integer> hostIdsToCheck, TNSession session)
	{
		// An immutable empty list: this provider never reports hosts as overriding the security
		// configuration.
		return Collections.emptyList();
	}

}
