/*
 * Builds the log inspection part of the security configuration sent to an agent.
 * getSecurityConfigurationComponents gathers rules, overrides, metadata and decoders from the
 * configuration host's profile inheritance chain and from the host itself, then applies overrides.
 * It empties the rule sets when the feature is off or the state host lacks the capability, passes
 * the sets through the augmentation utilities, and hands what remains to
 * LogInspectionProtocolObjectFactory. The instance lists filled during that build are the state
 * spoolActiveErrors reports from, so it must run after getSecurityConfigurationComponents on the
 * same instance. The static fetch helpers add into collections the caller supplies, and share
 * addLogInspectionRulesToCollection so that only rule objects not already present are loaded.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionActiveHostError;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.view.LightPKIDOnlyLogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.view.LightPKIDOnlyLogInspectionDecoderPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager log inspection feature specific implementation of SecurityConfigurationComponentProvider.
 * This class is responsible for retrieving the data which will be sent to the agent, for
 * augmenting that data, and then for assigning the data to the SecurityConfigurationComponents object
 * which is handed back to the host updater job.
 */
public class LogInspectionSecurityComponentProvider extends AbstractSecurityConfigurationComponentProvider 
{

    private static final Log log = LogFactory.getLog(LogInspectionSecurityComponentProvider.class);

	 /**
	   *  The following four member variables are filled by getSecurityConfigurationComponents()
	   *  and used by spoolActiveErrors() to generate error advisories.
	   *  The data in the member variables will only be valid if
	   *  getSecurityConfigurationComponents() is called before spoolActiveErrors().
	 */
    private List<Object> incompatibleDueToAgentVersionList = new ArrayList<Object>();
    /**
     * Filled together with incompatibleDueToAgentVersionList by removeIncompatibleElements;
     * callers read both through the getters and can render them with
     * addToIncompatibleObjectDescriptionString.
     */
    private List<Object> incompatibleDueToManagerVersionList = new ArrayList<Object>();
    /**
     * Replaced on every build with the list returned by removeUnconfiguredLogInspectionRules, not
     * appended to; spoolActiveErrors turns a non-empty list into a requires-configuration error.
     */
    private List<LogInspectionRule> unconfiguredLogInspectionRuleList = new ArrayList<LogInspectionRule>();
    /**
     * Handed to the protocol object factory during the build; spoolActiveErrors turns a non-empty
     * list into a requires-files error.
     */
    private List<LogInspectionRule> logInspectionRulesWithoutFilesList = new ArrayList<LogInspectionRule>();

    /**
     * configurationHost supplies the host ID, security profile and log inspection settings, while
     * stateHost supplies the reported agent version and capability map. An unparsable version or a
     * ValidationException surfaces as ProtocolException, and SQLException passes straight through.
     */
    public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost,
                                                                              IHostUpdaterJob job, long startTime, TNSession session)
        throws SQLException, ProtocolException
    {
        //Object creation and log info
        SecurityConfigurationComponents returnConfiguration = new SecurityConfigurationComponents();
        
        Integer configurationHostID = configurationHost.getHostID();
        Integer stateHostID = stateHost.getHostID();
        // May be null; then the whole profile branch is skipped and the chain variables below stay
        // null.
        Integer securityProfileID = configurationHost.getSecurityProfileID();
        
        // Used only in the debug timing messages and passed to removeIncompatibleElements for its
        // own reporting.
        String stringLogIdentity = "Hostname: " + configurationHost.getName() + " Configuration Host ID: " + String.valueOf(configurationHostID) 
                                + " State Host ID: " + String.valueOf(stateHostID);
        
        // Stays null when the agent reports no usable version, and that null is passed on to the
        // augmentation and factory calls.
        AgentVersion agentVersion = null;
        try
        {
            String sagentVersion = StringUtilities.getAgentVersion(stateHost.getAgentReportedVersion());
            // A null or empty extracted version is treated as no version rather than as an error.
            if (sagentVersion != null && sagentVersion.length() > 0)
            {
                agentVersion = new AgentVersion(sagentVersion);
            }
        }
        catch (NumberFormatException e)
        {
            // A NumberFormatException from extracting or parsing the version aborts the build
            // before any database reads.
            throw new ProtocolException("Invalid agent version");
        }

        // log inspection extension of the configuration host
        LogInspectionHost logInspectionConfigurationHost = (LogInspectionHost )((Host) configurationHost).getExtension(LogInspectionPluginConstants.NAMESPACE);

        
        // These three stay null when the host has no security profile; apply, isLogInspectionOff,
        // getSecurityProfileComponents and the factory then receive null.
        LinkedList<Integer> securityProfileChain = null;
        LinkedList<SecurityProfile> securityProfilesInChain = null;
        List<LogInspectionSecurityProfile> logInspectionSecurityProfilesInChain = null;

        // Filled in place by the fetch helpers from both the profile chain and the host, so items
        // from both sources end up in one set.
        Set<LogInspectionRule> logInspectionRules = new HashSet<LogInspectionRule>();
        Set<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = new HashSet<SecurityProfileLogInspectionRule>();
        Set<HostLogInspectionRule> hostLogInspectionRules = new HashSet<HostLogInspectionRule>();
        Set<LogInspectionRuleMetadata> logInspectionRuleMetadatas = new HashSet<LogInspectionRuleMetadata>();
        Set<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides = new HashSet<LogInspectionRuleMetadataOverride>();
        
        Set<LogInspectionDecoder> logInspectionDecoders = new HashSet<LogInspectionDecoder>();
        Set<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas = new HashSet<LogInspectionDecoderMetadata>();
        
        // Capabilities come from the state host, the one the agent actually runs on, not from the
        // configuration host.
        Host.CapabilityMap hostCapabilityMap = ((Host) stateHost).getCapabilityMapCached( session );
        // check the state of the host log inspection settings, turn off log inspection if true
        
    	boolean isLIFeatureOff = false;

        // Only ValidationException is caught here; SQLException from any query leaves the method
        // unchanged.
        try
        {
        	// Kept local because overrides are consumed by apply below and never sent on directly.
        	Set<LogInspectionRuleOverride> logInspectionRuleOverrides = new HashSet<LogInspectionRuleOverride>();
            //fetch all profile dependent components for the configuration host
            if( securityProfileID != null )
            {
            	// Profile IDs along the inheritance chain; the next two calls turn them into
            	// profile objects in chain order and then their log inspection extensions.
            	securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain( securityProfileID, session  );
            	
            	securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder( securityProfileChain, session  );
            	
            	logInspectionSecurityProfilesInChain = 
            		LogInspectionSecurityProfile.getLogInspectionSecurityProfiles(securityProfilesInChain);
            	
                // false means only rules assigned to a profile in the chain are loaded, not the
                // extra rules reached through overrides that export needs.
                LogInspectionSecurityComponentProvider.fetchProfileComponentsForSecurityProfiles( securityProfilesInChain, 
                                    securityProfileLogInspectionRules, 
                                    logInspectionRules, 
                                    logInspectionRuleOverrides,
                                    logInspectionRuleMetadatas,
            						logInspectionRuleMetadataOverrides,
                                    false, session); 
            }

            if( log.isDebugEnabled() )
            {
                // Each debug block logs the time since the previous checkpoint and then resets
                // startTime, so every message measures one phase only.
                long stn = System.currentTimeMillis();
                log.debug( "Load of all profile components for "  + stringLogIdentity + ": " + (stn - startTime) + "ms" );
                startTime = stn;
            }
            
            //fetch all components tied to the host
			LogInspectionSecurityComponentProvider.fetchProfileComponentsAssignedToHost(
					configurationHost, hostLogInspectionRules, 
					logInspectionRules,  logInspectionRuleOverrides,
					logInspectionRuleMetadatas, logInspectionRuleMetadataOverrides,
					session); 
            //fetch decoders only when there are rules
            if( logInspectionRules.size() > 0 )
            {
                ArrayList<Integer> logInspectionDecoderIDs = new ArrayList<Integer>(); 
                // The Criteria has no filter, so every decoder ID is read through the IDs-only
                // view and the full objects come from PersistentObjectCache; decoders are not
                // narrowed to the selected rules.
                for( LightPKIDOnlyLogInspectionDecoder d : LightPKIDOnlyLogInspectionDecoderPeer.doSelect(new Criteria(), session) )
                {
                	logInspectionDecoderIDs.add(d.getLogInspectionDecoderID());
                }
                
                logInspectionDecoders.addAll( PersistentObjectCache.getObjects( LogInspectionDecoder.class, logInspectionDecoderIDs, session ) );
                // Also read with an empty Criteria, so all decoder metadata rows are included.
                logInspectionDecoderMetadatas.addAll( LogInspectionDecoderMetadataPeer.doSelect( new Criteria(), session ) );
            }
            if( log.isDebugEnabled() )
            {
                long stn = System.currentTimeMillis();
                log.debug( "Load of all host components for "  + stringLogIdentity + ": " + (stn - startTime) + "ms" );
                startTime = stn;
            }
            
            // Runs only after both the profile and the host fetches, so the single override
            // collection holds profile and host overrides for every collected rule; the chain may
            // be null here.
            LogInspectionRuleOverridePeer.apply( logInspectionRules, logInspectionRuleOverrides, true, securityProfileChain );
            
            // Apply Capability Map:
            //We don't need to send the log inspection rule files to the agent if log inspection is off or disabled

            isLIFeatureOff = isLogInspectionOff( logInspectionConfigurationHost, logInspectionSecurityProfilesInChain, session ) ||
                            hostCapabilityMap.disabled(LogInspectionPluginConstants.LI);
            
            // Two separate reasons empty the sets: the feature being off or disabled, or the
            // capability map lacking it. Only the first sets isLIFeatureOff, so a host that merely
            // lacks the capability still gets true in getAgentConfig below.
            if( isLIFeatureOff ||
                    !hostCapabilityMap.can(LogInspectionPluginConstants.LI))
            {
                // The sets are replaced, not cleared; rule metadata, metadata overrides and
                // decoder metadata keep what was loaded and still reach the factory.
                logInspectionRules = new HashSet();
                logInspectionDecoders = new HashSet();
                securityProfileLogInspectionRules = new HashSet();
                hostLogInspectionRules = new HashSet();
            }

            if( log.isDebugEnabled() )
            {
                long stn = System.currentTimeMillis();
                log.debug( "Off states set for "  + stringLogIdentity + ": " + (stn - startTime) + "ms" );
                startTime = stn;
            }

            // Runs after the off-state emptying, so when the feature is off this works on empty
            // sets and the stored list reflects that.
            unconfiguredLogInspectionRuleList = LogInspectionAugmentationUtilities.removeUnconfiguredLogInspectionRules(logInspectionRules, 
							                                                    securityProfileLogInspectionRules,
							                                                    hostLogInspectionRules
							                                    				);

            // Receives the four sets and the two instance lists, so anything it records there is
            // what the getters and callers see after the build.
            LogInspectionAugmentationUtilities.removeIncompatibleElements(agentVersion, stringLogIdentity, 
                                      logInspectionRules, logInspectionDecoders, 
                                      securityProfileLogInspectionRules, hostLogInspectionRules, 
                                      incompatibleDueToAgentVersionList, incompatibleDueToManagerVersionList);


            if( log.isDebugEnabled() )
            {
                long stn = System.currentTimeMillis();
                log.debug( "Augmentation complete for "  + stringLogIdentity + ": " + (stn - startTime) + "ms" );
                startTime = stn;
            }
            
            // The third argument is the inverse of isLIFeatureOff, not of the capability check.
            returnConfiguration.setAgentConfigComponents( LogInspectionProtocolObjectFactory.getAgentConfig( configurationHost, session, !isLIFeatureOff ) );
            // securityProfilesInChain is still null here for a host without a security profile.
            returnConfiguration.setSecurityProfileComponents( LogInspectionProtocolObjectFactory.getSecurityProfileComponents( securityProfilesInChain, securityProfileLogInspectionRules ) );
     
            // Fills returnConfiguration in place and also receives the instance list of rules
            // without files that spoolActiveErrors reads afterwards.
            LogInspectionProtocolObjectFactory.setSecurityConfigurationComponents(returnConfiguration, 
                                                      logInspectionRules, logInspectionDecoders,
                                                      hostLogInspectionRules, 
                                                      agentVersion, job, 
                                                      logInspectionRuleMetadatas,
                                                      logInspectionRuleMetadataOverrides,
                                                      logInspectionDecoderMetadatas,
                                                      logInspectionRulesWithoutFilesList,
                                                      securityProfileChain,
                                                      session.getContext());
        }
        catch( ValidationException ex )
        {
            log.error( "Caught a ValidationException while building Security Configuration: ", ex );
            // The partly filled configuration is discarded and the cause is kept inside the
            // ProtocolException.
            throw new ProtocolException( "Validation of database data failed", ex );
        }        
                
        return returnConfiguration;
    }

    /**
     * For each profile this adds rule assignments, rule overrides and rule metadata overrides to
     * the caller's collections, then loads rule metadata and rule objects for every collected rule
     * ID. With addUnassignedRulesForExport true, rules reached only through an override or a
     * metadata override are included as well.
     */
    public static void fetchProfileComponentsForSecurityProfiles( 
                                  Collection<? extends ISecurityProfile> securityProfiles,
                                  Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules, 
                                  Collection<LogInspectionRule> logInspectionRules, 
                                  Collection<LogInspectionRuleOverride> logInspectionRuleOverrides,
                                  Collection<LogInspectionRuleMetadata> logInspectionRuleMetadatas, 
                                  Collection<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides,
                                  boolean addUnassignedRulesForExport,  
                                  TNSession session) throws SQLException
    {
        Set<Integer> logInspectionRuleIds = new HashSet<Integer>();
        
        // One Criteria serves every query, so each one starts with clear() to drop the previous
        // condition.
        Criteria crit = new Criteria();
        for (ISecurityProfile securityProfile : securityProfiles)
        {
            Integer securityProfileID = securityProfile.getSecurityProfileID();            
            //fetch security profile assignments
            crit.clear();
            crit.setWhere(new Where("SecurityProfileID", Where.EQUAL, Types.INTEGER, securityProfileID));
            securityProfileLogInspectionRules.addAll( SecurityProfileLogInspectionRulePeer.doSelect(crit, session) );
            // Walks the whole accumulated collection, including earlier profiles and entries the
            // caller passed in, not only this query's rows; the ID set absorbs the repeats.
            for(SecurityProfileLogInspectionRule o : securityProfileLogInspectionRules) {
            	logInspectionRuleIds.add(o.getLogInspectionRuleID());
            }
            //fetch rule overrides
            crit.clear();
            crit.where("SecurityProfileID", securityProfile.getSecurityProfileID());
            logInspectionRuleOverrides.addAll( LogInspectionRuleOverridePeer.doSelect(crit, session) );

            //fetch rule metadata overrides
            crit.clear();
            crit.where("SecurityProfileID", securityProfile.getSecurityProfileID() );
            logInspectionRuleMetadataOverrides.addAll( LogInspectionRuleMetadataOverridePeer.doSelect(crit, session) );
        }
        
        // Example: a profile overrides rule 7 without assigning it; with this flag set, 7 joins
        // the ID set and rule 7 and its metadata are loaded, otherwise neither is.
        if (addUnassignedRulesForExport) {
        		//get overridden rules
        		for(LogInspectionRuleOverride o : logInspectionRuleOverrides) {
        			// Reads the caller's whole override collection, so overrides present before
        			// this call also pull in their rules.
        			logInspectionRuleIds.add(o.getLogInspectionRuleID());
        		}
        		
        		//get rules of overridden metadata
        		Set<Integer> ids = new HashSet<Integer>();
        		for (LogInspectionRuleMetadataOverride mo : logInspectionRuleMetadataOverrides){
        			ids.add(mo.getLogInspectionRuleMetadataID());
        		}
        		// The metadata lookup is skipped entirely when no metadata override was found.
        		if (ids.size() > 0) {
        			crit.clear();
        			crit.where("LogInspectionRuleMetadataID", Where.IN, Types.INTEGER, ids.toArray());
        			// Maps each overridden metadata row back to the rule it belongs to.
        			for(LogInspectionRuleMetadata li : LogInspectionRuleMetadataPeer.doSelect(crit, session)){
        				logInspectionRuleIds.add(li.getLogInspectionRuleID());
        			}
        		}
        }
		crit.clear();
		// Metadata is fetched once, after every profile and the export additions have contributed
		// their rule IDs.
		crit.where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIds.toArray());
		logInspectionRuleMetadatas.addAll(LogInspectionRuleMetadataPeer.doSelect(crit, session));

		// Only rules missing from the caller's collection are loaded.
		addLogInspectionRulesToCollection(logInspectionRuleIds, logInspectionRules, session);
	}
    
    /**
     * Host-level counterpart of the profile fetch: adds the host's direct rule assignments, its
     * rule overrides, metadata for the assigned rules and its metadata overrides. Unlike the
     * profile version, overrides here never add rule IDs.
     */
    public static void fetchProfileComponentsAssignedToHost(
    		IHost host, 
    		Collection<HostLogInspectionRule> hostLogInspectionRules, 
    		Collection<LogInspectionRule> logInspectionRules, 
    		Collection<LogInspectionRuleOverride> logInspectionRuleOverrides,
    		Collection<LogInspectionRuleMetadata> logInspectionRuleMetadatas, 
    		Collection<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides,
    		TNSession session ) 
    		throws SQLException
    {
    	Integer hostID = host.getHostID();
    	
        Set<Integer> logInspectionRuleIds = new HashSet<Integer>();
        // Reused for all four queries, each after clear().
        Criteria crit = new Criteria();
        //fetch host log inspection rule and overrides
        crit.clear();
        crit.where("HostID", hostID );
        hostLogInspectionRules.addAll( HostLogInspectionRulePeer.doSelect(crit, session) );
        // Iterates the entire collection, so assignments the caller passed in also contribute
        // their rule IDs.
        for(HostLogInspectionRule hostLogInspectionRule : hostLogInspectionRules) {
        	logInspectionRuleIds.add(hostLogInspectionRule.getLogInspectionRuleID());
        }
        
    	// fetch rule overrides of the host
        crit.clear();
        crit.where("HostID", hostID);
        // Appended to the same override collection as any profile overrides, which is how apply
        // later sees both levels.
        logInspectionRuleOverrides.addAll( LogInspectionRuleOverridePeer.doSelect(crit, session) );

		crit.clear();
        crit.where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIds.toArray());
        // Metadata is requested only for host-assigned rules; metadata for profile rules is loaded
        // by the profile fetch.
        logInspectionRuleMetadatas.addAll( LogInspectionRuleMetadataPeer.doSelect(crit, session) );
        
    	// fetch rule metadata overrides of the host
    	crit.clear();
    	crit.where("HostID", hostID);
    	logInspectionRuleMetadataOverrides.addAll( LogInspectionRuleMetadataOverridePeer.doSelect(crit, session) );
    	
		// Rules already in the collection, for example from the profile fetch, are not loaded
		// again.
		addLogInspectionRulesToCollection(logInspectionRuleIds, logInspectionRules, session);
    }

    /**
     * Loads only the rules whose IDs are not yet in the collection, matching by rule ID. Example:
     * IDs {1, 2, 3} with rule 2 already present fetches rules 1 and 3 from PersistentObjectCache.
     */
    public static void addLogInspectionRulesToCollection( Set<Integer> logInspectionRuleIds, 
    		Collection<LogInspectionRule> logInspectionRules,
            TNSession session ) throws SQLException
    {
    	// An empty ID set returns before any copy or cache lookup.
    	if (logInspectionRuleIds.isEmpty()) {
    		// no-op
    		return;
    	}
    	
    	//add LogInspectionRules which are not in the original logInspectionRules collection  
    	Set<Integer> ids = new HashSet<Integer> (logInspectionRuleIds);
    	
    	for(LogInspectionRule o : logInspectionRules) {
    		ids.remove(o.getLogInspectionRuleID());
    	}
    	
        // Skips the cache call when every requested rule is already present.
        if (ids.size() > 0) {
        	logInspectionRules.addAll( PersistentObjectCache.getObjects( LogInspectionRule.class, ids, session ) );
        }
    }
    


    /**
     * determines whether or not log inspection is turned off for the given host
     * @param host    the host to check
     * @return    true if log inspection is off for the given host, false otherwise
     */
    private static boolean isLogInspectionOff(LogInspectionHost host, List<LogInspectionSecurityProfile> securityProfileChain, TNSession session)
        throws SQLException
    {
        // The effective state is derived from the host extension together with the profile
        // extensions of the chain, which is null when the host has no profile.
        int logInspectionSettingVal = host.getEffectiveLogInspectionState(securityProfileChain, session); 
        // Only the value 2 counts as off; every other value leaves the feature on.
        return logInspectionSettingVal == 2;
    }

    /**
     * This and the other getters return the field lists themselves, so changes made by a caller
     * are seen by spoolActiveErrors.
     */
    public List<Object> getIncompatibleDueToAgentVersionList()
    {
    	return incompatibleDueToAgentVersionList;
    }
    
    public List<Object> getIncompatibleDueToManagerVersionList()
    {
    	return incompatibleDueToManagerVersionList;
    }

    /**
     * The field is replaced on each build, so a reference obtained before a later build keeps the
     * older list.
     */
    public List<LogInspectionRule> getUnconfiguredLogInspectionRuleList()
    {
    	return unconfiguredLogInspectionRuleList;
    }

    public List<LogInspectionRule> getLogInspectionRulesWithoutFilesList()
    {
    	return logInspectionRulesWithoutFilesList;
    }

    /**
     * Appends one indented line per rule or decoder, prefixed by a resource placeholder for its
     * type. Example: a rule named X adds "   ${all.objects.LogInspectionRule} - X" and a newline;
     * objects of any other type are skipped.
     */
    public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder)
    {
		for(Object o : incompatibleList)
		{
			if(o instanceof LogInspectionRule)
			{
		        builder.append( "   ${all.objects.LogInspectionRule} - " + ((LogInspectionRule)o).getName() + "\n" );
	        }
			else if(o instanceof LogInspectionDecoder)
			{ 
		        builder.append( "   ${all.objects.LogInspectionDecoder} - " + ((LogInspectionDecoder)o).getName() + "\n" );
	        }
		}
	}

	/**
	 * Always marks the engine-offline error resolved first. Each of the two lists then either
	 * raises its error, with the rule names as the description argument, or marks the same error
	 * type resolved, so an empty list clears an earlier error.
	 */
	public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost)
	{
		job.spoolActiveErrorsOnSuccess( LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE, null, null );
		
		if(unconfiguredLogInspectionRuleList.size() > 0)
	    {
	    	// Every name becomes an indented line of one string, passed as the single argument of
	    	// the description resource.
	    	StringBuilder builder = new StringBuilder();
	    	
	    	for(LogInspectionRule lir : unconfiguredLogInspectionRuleList)
	    		builder.append("   " + lir.getName() + "\n");

	    	job.spoolActiveErrorsOnError( LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION, 
	                                                    null, 
	                                                    new Resource( LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireConfiguration", new Object[] { builder.toString() } ), 
	                                                    "", 
	                                                    null );
	    }
		else
		{
			job.spoolActiveErrorsOnSuccess(LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION,
					new Resource( LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireConfigurationResolved"), null);
		}
		
	    // Handled like the unconfigured list, with its own error type and resource keys.
	    if(logInspectionRulesWithoutFilesList.size() > 0)
	    {
	    	StringBuilder builder = new StringBuilder();
	    	
	    	for(LogInspectionRule lir : logInspectionRulesWithoutFilesList)
	    		builder.append("   " + lir.getName() + "\n");

	    	job.spoolActiveErrorsOnError(LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_FILES, 
	                                                    null, 
	                                                    new Resource( LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireFiles", new Object[] { builder.toString() } ), 
	                                                    "", 
	                                                    null );
    	}
	    else
		{
			job.spoolActiveErrorsOnSuccess(LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_FILES, 
					new Resource( LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireFilesResolved"), null);
		}

	}


    /**
     * Always returns an empty immutable list, whatever host IDs are given.
     */
    @Override
    public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) {
      // not implemented
      return Collections.emptyList();
    }
}
