/*
 * Feeds log inspection rule assignments into a ConfigurationInformationProvider in stage pairs.
 * addForSecurityProfiles and addForHosts load rule rows and store them in the provider under this
 * plugin's namespace. prepForProfile and prepForHost later read those lists back, to count rules
 * per profile or to merge each host's own rules with those inherited along its security profile
 * chain. countForSecurityProfiles and countForHosts likewise store count rows, which
 * prepCountForSecurityProfile and prepCountForHost sum up. The provider is the only shared state,
 * so a prep method sees data only if its matching load method ran earlier on the same provider.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogInspectionConfigurationInformationProviderHelper extends
		ConfigurationInformationProvider.ConfigurationInformationProviderHelper {

	/**
	 * Keys under LogInspectionPluginConstants.NAMESPACE that link each load method to the prep
	 * method reading its list; if the keys differ, the prep finds null and does nothing.
	 */
	private static final String SECURITY_PROFILE_LI_RULES_LIST = "SecurityProfileLIRulesList";
	private static final String HOST_LI_RULES_LIST = "HostLIRulesList";
	private static final String SECURITY_PROFILE_LI_RULES_COUNT = "SecurityProfileLIRulesCount";
	private static final String HOST_LI_RULES_COUNT = "HostLIRulesCount";

	/**
	 * Stores nothing, so this helper adds no global configuration items.
	 */
	public void initGlobalConfig(ConfigurationInformationProvider cip,
			TNSession con)
			throws SQLException
			{
	}

	/**
	 * Selects the rule rows whose SecurityProfileID is in securityProfileIDs and stores the whole
	 * list for prepForProfile and prepForHost.
	 */
	@SuppressWarnings("unchecked")
	public void addForSecurityProfiles( ConfigurationInformationProvider cip,
			Integer[] securityProfileIDs, TNSession session ) throws SQLException {
		// security profile LI rules
		List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = SecurityProfileLogInspectionRulePeer
				.doSelect(
						new Criteria().where(
								"SecurityProfileID",
								Where.IN, Types.INTEGER, securityProfileIDs),
								session	);
		cip.setConfigurationItem(LogInspectionPluginConstants.NAMESPACE,
				SECURITY_PROFILE_LI_RULES_LIST, securityProfileLogInspectionRules);
	}

	/**
	 * Runs the caller's criteria as given; hostIDs and whereHostIDIN are not applied here, so the
	 * criteria must already limit the rows to the wanted hosts.
	 */
	@SuppressWarnings("unchecked")
	public void addForHosts( ConfigurationInformationProvider cip,
			Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session ) throws SQLException {
		// host LI rules
		List<HostLogInspectionRule> hostLogInspectionRules = HostLogInspectionRulePeer
				.doSelect( criteria, session );
		cip.setConfigurationItem(LogInspectionPluginConstants.NAMESPACE,
				HOST_LI_RULES_LIST, hostLogInspectionRules);
	}

	@SuppressWarnings("unchecked")
	public void prepForProfile(ConfigurationInformationProvider cip,
			TNSession con) throws SQLException {
		// set of LI rules for each profile
		List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = (List<SecurityProfileLogInspectionRule>) cip
				.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
						SECURITY_PROFILE_LI_RULES_LIST );
		// When no list is stored under the key, nothing is counted.
		if (securityProfileLogInspectionRules != null) {
			cip.count(securityProfileLogInspectionRules,
					LogInspectionPluginConstants.LI);
		}
	}

	@SuppressWarnings("unchecked")
	public void prepForHost(ConfigurationInformationProvider cip,
			Set<Integer> hostIDs, Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException
			{
		// set of LI rules for each profile
		List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = (List<SecurityProfileLogInspectionRule>) cip
				.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
						SECURITY_PROFILE_LI_RULES_LIST );
		// Handed to cip.addToSet with the profile rule rows; it stays empty when no list is
		// stored, and every host then inherits nothing.
		Map<Integer, Set<Integer>> profileLI = new HashMap<Integer, Set<Integer>>();
		if (securityProfileLogInspectionRules != null) {
			cip.addToSet(securityProfileLogInspectionRules, profileLI);
		}

		// get set of LI rules for each host
		List<HostLogInspectionRule> hostLogInspectionRules = (List<HostLogInspectionRule>) cip
				.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
						HOST_LI_RULES_LIST );
		// A host with no entry here passes null as its own rule set to cip.add.
		Map<Integer, Set<Integer>> hostLI = new HashMap<Integer, Set<Integer>>();
		if (hostLogInspectionRules != null) {
			cip.addToSet(hostLogInspectionRules, hostLI);
		}

		// gather set the LI rules up the hierarchy
		List<Integer> chain;
		for( Integer hostID : hostIDs )
		{
			// A host missing from the map has no profile and gets an empty inherited set.
			Integer securityProfileID = hostIDToSecurityProfileID.get( hostID );
			Set<Integer> inheritedLI = new HashSet<Integer>();
			if( securityProfileID != null )
			{
				/*
				 * TODO: This could probably be made faster by finding the Security Profile
				 * chain of each host only once at the start of the report.
				 */
				chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				// Unions the rule sets of every profile in the chain, so a rule assigned on
				// several profiles of one chain is held once; profiles without rules are skipped.
				for( Integer id : chain )
				{
					Set<Integer> setLI = profileLI.get( id );
					if( setLI != null )
					{
						inheritedLI.addAll( setLI );
					}
				}
			}
			// Each host goes to the provider with its own rules and the inherited set kept apart.
			cip.add( hostID, hostLI.get( hostID ), inheritedLI, LogInspectionPluginConstants.LI );
		}
	}

	/**
	 * Stores the count rows for the given profiles under SECURITY_PROFILE_LI_RULES_COUNT.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void countForSecurityProfiles(
			ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session)
			throws SQLException
	{
		// security profile LI rules per security profile
		List<SecurityProfileLogInspectionRule> liRulesCountPerSecurityProfile = SecurityProfileLogInspectionRulePeer
				.doCountPerSecurityProfile(
						new Criteria().where(
								"SecurityProfileID",
								Where.IN, Types.INTEGER, securityProfileIDs),
								session );
		cip.setConfigurationItem(LogInspectionPluginConstants.NAMESPACE,
				SECURITY_PROFILE_LI_RULES_COUNT, liRulesCountPerSecurityProfile);
	}

	/**
	 * Like addForHosts, filters only through the caller's criteria.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void countForHosts(
			ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session)
			throws SQLException
	{
		// LI rules per host
		List<HostLogInspectionRule> liRulesCountPerHost = HostLogInspectionRulePeer
				.doCountPerHost( criteria, session );
		cip.setConfigurationItem(LogInspectionPluginConstants.NAMESPACE,
				HOST_LI_RULES_COUNT,
				liRulesCountPerHost);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void prepCountForSecurityProfile( ConfigurationInformationProvider cip, TNSession session )
			throws SQLException
	{
		List<SecurityProfileLogInspectionRule> liRulesCountPerSecurityProfile =
				(List<SecurityProfileLogInspectionRule>) cip.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
						SECURITY_PROFILE_LI_RULES_COUNT );
		// No summary is made when no count list is stored under the key.
		if( liRulesCountPerSecurityProfile != null )
		{
			cip.summarizeForSecurityProfile( liRulesCountPerSecurityProfile, LogInspectionPluginConstants.LI );
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void prepCountForHost( ConfigurationInformationProvider cip, Set<Integer> hostIDs,
			Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session ) throws SQLException
	{
		List<SecurityProfileLogInspectionRule> liRulesCountPerSecurityProfile =
				(List<SecurityProfileLogInspectionRule>) cip.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
						SECURITY_PROFILE_LI_RULES_COUNT );
		// Maps each profile ID to its withCount value; if a profile appears in more than one row,
		// the last row's count wins.
		Map<Integer, Long> securityProfileIdToRulesCount = new HashMap<Integer, Long>();
		if( liRulesCountPerSecurityProfile != null )
		{
			for( SecurityProfileLogInspectionRule rule : liRulesCountPerSecurityProfile ) {
				securityProfileIdToRulesCount.put( rule.getSecurityProfileID(), rule.getWithCount() );
			}
		}

		List<HostLogInspectionRule> liRulesCountPerHost = (List<HostLogInspectionRule>) cip.getConfigurationItem( LogInspectionPluginConstants.NAMESPACE,
				LogInspectionConfigurationInformationProviderHelper.HOST_LI_RULES_COUNT );
		Map<Integer, Long> hostIdToRulesCount = new HashMap<Integer, Long>();
		if( liRulesCountPerHost != null )
		{
			for( HostLogInspectionRule rule : liRulesCountPerHost ) {
				hostIdToRulesCount.put( rule.getHostID(), rule.getWithCount() );
			}
		}

		List<Integer> chain;
		for( Integer hostID : hostIDs )
		{
			Integer securityProfileID = hostIDToSecurityProfileID.get( hostID );
			// The withCount values along the chain are summed, not merged as sets as in
			// prepForHost. Example: a chain of profiles 5 and 3 with counts 2 and 4 gives 6; a
			// profile with no count row adds 0.
			long securityProfileLevelRulesCount = 0;
			if( securityProfileID != null )
			{
				chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				for( Integer securityProfileId : chain )
				{
					Long rulesCount = securityProfileIdToRulesCount.get( securityProfileId );
					if( rulesCount != null )
					{
						securityProfileLevelRulesCount += rulesCount;
					}
				}
			}
			
			// A host with no count row reports 0 own rules; e.g. a host count of 7 with the chain
			// above gives summarizeForHost(hostID, 7, 6, LI).
			Long hostLiRulesCount = hostIdToRulesCount.get( hostID );
			cip.summarizeForHost( hostID, hostLiRulesCount != null ? hostLiRulesCount : 0,
					securityProfileLevelRulesCount, LogInspectionPluginConstants.LI );
		}
	}

}
