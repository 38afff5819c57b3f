/*
 * Supplies app control data to the configuration information provider through its helper hooks;
 * only prepForHost has a body, and every other hook returns without touching cip or the session.
 * prepForHost takes the host IDs and their security profile mapping. For each host it builds a
 * fresh set of app control IDs gathered from every profile in that profile's inheritance chain. It
 * then records the host's own entry and that inherited set on the provider under the AC key.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppControlConfigurationInformationProviderHelper extends ConfigurationInformationProvider.ConfigurationInformationProviderHelper {

	public void initGlobalConfig(ConfigurationInformationProvider cip, TNSession con) throws SQLException {
	}

	public void addForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session) throws SQLException {

	}

	public void addForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session) throws SQLException {

	}

	public void prepForProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
	}

	/**
	 * Looks up per-profile entries in profileAC by each chain ID, so a profile with no entry there
	 * adds nothing; results go only to cip and nothing is returned.
	 */
	public void prepForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
		Map<Integer, Set<Integer>> profileAC = new HashMap<Integer, Set<Integer>>();
		Map<Integer, Set<Integer>> hostAC = new HashMap<Integer, Set<Integer>>();
		for(Integer hostID : hostIDs) {
			Integer securityProfileID = hostIDToSecurityProfileID.get(hostID);
			// A new set per host, so IDs from one host's chain never carry over to the next; a
			// host with no mapped profile gets this set empty.
			Set<Integer> inheritedAC = new HashSet<Integer>();
			if (securityProfileID != null) {
				// Walk the inheritance chain of the host's security profile.
				List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				for(Integer id : chain) {
					Set<Integer> setAC = profileAC.get(id);
					if (setAC != null) {
						// This profile in the chain has app control entries, add them to inherited.
						inheritedAC.addAll(setAC);
					}
				}
			}
			cip.add(hostID, hostAC.get(hostID), inheritedAC, AppControlPluginConstants.AC);
		}
	}

	public void countForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session) throws SQLException {
	}

	public void countForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session) throws SQLException {
	}

	public void prepCountForSecurityProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
	}

	public void prepCountForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
	}
}
