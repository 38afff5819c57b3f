/*
 * Builds the integrity-monitoring protocol objects that are sent to an agent from database
 * records, and maps entities and attributes reported by an agent back into database records. The
 * protocol objects are rule definitions carrying their final XML and a SHA1 hash, rule assignments
 * per host or per profile, global agent attributes, the module feature state, and scan-cache
 * settings. setSecurityConfigurationComponents fills the caller's object in place in a fixed
 * order. Host assignments become the host filter set. The metadata overrides for the profile chain
 * are then applied, the metadata is mapped onto the rules, and every rule passes through the
 * enhanced rulescript processor. Last, each rule becomes a protocol IntegrityRule built from its
 * processed "RuleXML". All members are static and share no state other than the logger.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.enhancedrulescript.EnhancedRulescriptProcessor;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.manager.core.protocol.objects.ProtocolObjectFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.util.tes.TESUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ScanSettingsSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityProtocolObjectFactory {
	
	private static final Log  log = LogFactory.getLog(IntegrityProtocolObjectFactory.class);
	    
    /**
     * Writes its results into configurationComponentsOut instead of returning them. Both
     * collections of rules must be non-null, because size() is called on them without a guard, and
     * job must be a HostUpdaterJob or the cast below throws ClassCastException. When
     * integrityRules is empty, the security set still carries an empty rule list. A rule whose XML
     * cannot be hashed makes the whole call fail with ValidationException.
     */
    public static void setSecurityConfigurationComponents(SecurityConfigurationComponents configurationComponentsOut,
                                                          Collection<com.pelsavio.ds.integrity.db.IntegrityRule> integrityRules,
                                                          Collection<HostIntegrityRule> hostIntegrityRules,
                                                          IHostUpdaterJob job,
                                                          AgentVersion agentVersion,
                                                          Collection<IntegrityRuleMetadata> integrityRuleMetadatas,
                                                          Collection<IntegrityRuleMetadataOverride> integrityRuleMetadataOverrides,
                                                          LinkedList<Integer> profileChain,
                                                          ILimitedContext context)
            throws ValidationException {
        Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment>
                hostIntegrityRuleAssignments = new ArrayList<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment>();
        // The size check only skips the call; with no host rules the assignment list stays empty
        // and is still passed on.
        if (hostIntegrityRules.size() > 0) {
            hostIntegrityRuleAssignments.addAll(getIntegrityRuleAssignmentInstances(hostIntegrityRules));
        }          
        // Host assignments always produce a host filter set, even an empty one, so the agent
        // receives that set in every case.
        configurationComponentsOut.setHostFiltersComponents(getHostFiltersConfig(hostIntegrityRuleAssignments));
        
        ConfigurationSet securityConfigComponents = new ConfigurationSet();
        configurationComponentsOut.setSecurityConfigComponents(securityConfigComponents);

        List<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule> configIntegrityRules =
                new ArrayList<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule>();
        // The rule list is registered in the security set here, before the loop below fills it.
        securityConfigComponents.innerLists.add(new ConfigurationInnerList(com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule.class, configIntegrityRules));

        if (integrityRules.size() > 0) {
            // Overrides are applied along profileChain before mapMetadata reads the metadata, and
            // the rulescript processing below runs after both steps.
            IntegrityRuleMetadataOverridePeer.apply(integrityRuleMetadatas, integrityRuleMetadataOverrides, profileChain);            
            ProtocolObjectFactory.mapMetadata(integrityRuleMetadatas, integrityRules);

            // The rules are copied into a list typed as IEnhancedRuleScript because that is the
            // element type process accepts.
            List<IEnhancedRuleScript> rules = new ArrayList<IEnhancedRuleScript>();
            rules.addAll(integrityRules);

            // Perform the substitution of all rules before creating
            // return protocol objects
            EnhancedRulescriptProcessor.EnhancedRulescriptResult ersr = EnhancedRulescriptProcessor.process(rules, (HostUpdaterJob)job, context);

            // For each rule, the processed text is looked up by the rule's ID under the "RuleXML"
            // key, and that text becomes the rule's content and the input to its hash.
            for (com.pelsavio.ds.integrity.db.IntegrityRule integrityRule : integrityRules) {
                configIntegrityRules.add(
                        getIntegrityRuleInstance(
                                integrityRule,
                                ersr.get(com.pelsavio.ds.integrity.db.IntegrityRule.class, integrityRule.getIntegrityRuleID(), "RuleXML")));
            }
        }
    }
    
    /**
     * Returns a set whose single inner list is a HashSet of assignments. Because assignment
     * equality compares only the rule ID, repeated IDs collapse into one entry; for example,
     * profile rules with IDs 5, 5 and 7 yield two assignments. profilesIn only decides whether any
     * assignments are added: when it is null or empty, the set is returned with its empty list.
     */
    public static ConfigurationSet getSecurityProfileComponents(LinkedList<SecurityProfile> profilesIn, Collection<SecurityProfileIntegrityRule> securityProfileIntegrityRules) {
        ConfigurationSet returnSet = new ConfigurationSet();        
        Set<IntegrityRuleAssignment> integrityRuleAssignments = new HashSet<IntegrityRuleAssignment>();
        returnSet.innerLists.add(new ConfigurationInnerList(IntegrityRuleAssignment.class, integrityRuleAssignments));
        
        if (profilesIn == null || profilesIn.isEmpty()) {
            return returnSet;
        }

        // create and add integrity rule assignments
        if (securityProfileIntegrityRules.size() > 0) { 
            // This adds to the set that is already registered in returnSet, so duplicate rule IDs
            // are dropped at this point.
            integrityRuleAssignments.addAll(getIntegrityRuleAssignmentInstancesForProfiles(securityProfileIntegrityRules));
        }        
        return returnSet;
    }

    /**
     * Gets an IntegrityRule protocol object.
     * 
     * @param integrityRule
     * @param finalXML
     * @return
     * @throws ValidationException
     */
    protected static com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule getIntegrityRuleInstance(com.pelsavio.ds.integrity.db.IntegrityRule integrityRule, String finalXML) throws ValidationException {
    	// A null database rule yields a bare object: every has-flag is false and the name is null,
    	// so that object would fail validate.
    	com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule ir = new com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule();
        
        if (integrityRule == null) {
            return ir;
        }
        
        ir.setId(integrityRule.getIntegrityRuleID());
        ir.setName(integrityRule.getName());
        ir.setType(integrityRule.getType());
        ir.setAllowOnChange(integrityRule.getAllowOnChange());
        ir.setConfidential(integrityRule.getConfidential());
        ir.setSeverity(integrityRule.getSeverity());

        // The identifier is copied only when it is non-null and non-empty; otherwise hasIdentifier
        // stays false.
        if ((integrityRule.getIdentifier() != null) && (integrityRule.getIdentifier().length() > 0)) {
        	ir.setIdentifier(integrityRule.getIdentifier());
        }

        try {
    		ir.setContent(finalXML);
            // The hash is the SHA1 fingerprint of the UTF-8 bytes of the final XML, not of the
            // rule's stored XML.
            String hash = CredentialManager.getFingerprint(StringUtilities.convertStringToUTF8(finalXML), "SHA1", false);
            ir.setHash(hash);
        } catch (Exception ex) {
        	// Any failure during conversion or hashing is logged with the rule name and turned
        	// into a ValidationException with a resource message.
        	log.error("Unable to compile the xml for rule: " + integrityRule.getName(), ex);
            throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
        }
        
        return ir;
    }              
    
    protected static ConfigurationSet getHostFiltersConfig(Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment> integrityRuleAssignments) {
    	ConfigurationSet returnSet = new ConfigurationSet();
    	// A null argument is replaced by an empty list, so the returned set always holds exactly
    	// one assignment inner list.
    	if (integrityRuleAssignments == null) {
    		integrityRuleAssignments = new ArrayList<IntegrityRuleAssignment>();
    	}
    	returnSet.innerLists.add(new ConfigurationInnerList(IntegrityRuleAssignment.class, integrityRuleAssignments));
        return returnSet;    	
    }
        
    /**
     * System integrity settings placed in agent Global Settings.
     * @param systemIntegrityShortHandContentMapping
     * @param systemIntegrityNoAllowOnChange
     * @param systemIntegrityCPULimit
     * @param isFeatureOn
     * @return
     */
    public static AgentConfigurationSet getAgentConfig(String systemIntegrityShortHandContentMapping, boolean systemIntegrityNoAllowOnChange, int systemIntegrityCPULimit, boolean isFeatureOn) {
    	    	
    	AgentConfigurationSet agentConfig = new AgentConfigurationSet();   
    	agentConfig.addAttribute("contentShortHandMapping", systemIntegrityShortHandContentMapping);
    	// The flag is inverted: passing systemIntegrityNoAllowOnChange = true sends
    	// systemIntegrityAllowOnChange = false.
    	agentConfig.addAttribute("systemIntegrityAllowOnChange", (!systemIntegrityNoAllowOnChange));
    	agentConfig.addAttribute("systemIntegrityCPULimit", systemIntegrityCPULimit);      
        // The module's on/off state is added to the feature element list of the agent
        // configuration.
        agentConfig.getFeature().elements.add(getFeatureState(isFeatureOn));
        return agentConfig;
    }
    
    /**
     * Gets the state of the integrity monitoring module.
     * 
     * @param isFeatureOn
     * @return
     */
    public static ConfigurationElement getFeatureState(boolean isFeatureOn) {
        Feature werm = new Feature();
        // The feature is named by the integrity module's code string, and its state is FEATURE_ON
        // or FEATURE_OFF depending on isFeatureOn.
        werm.setName(IntegrityPluginConstants.IM.getModuleCodeString());
        if (isFeatureOn) {
            werm.setState(Feature.FEATURE_ON);
        } else {
            werm.setState(Feature.FEATURE_OFF);
        }
    
        return new ConfigurationElement(Feature.class, werm);
    }
    
    /**
     * Insert parameters needed by DS agent for integrity monitoring module files caching in the scan cache settings.
     * @param maxIMScanCacheSize
     * @return
     */
    public static ScanSettingsSet getScanSettings(int maxIMScanCacheSize) {
        ScanSettingsSet scanSettings = new ScanSettingsSet(); 
        ConfigurationSet scanCacheSettings = new ConfigurationSet();        
        // The integrity module's scan cache size is sent as the "maxEntriesIM" attribute of the
        // scan cache settings.
        scanCacheSettings.addAttribute("maxEntriesIM", maxIMScanCacheSize);
        scanSettings.setScanCacheSettings(scanCacheSettings);
    	return scanSettings;
    }
    
    /**
     * Insert scan cache policy assignments to configure each module scan cache settings if necessary.
     * @param imScanPolicy
     * @return
     */
    public static ConfigurationSet getScanCachePolicyAssignments(String imScanPolicy) {
        ConfigurationSet scanCachePolicyAssignments = new ConfigurationSet(); 
        // An empty policy adds no "im" attribute, so the returned set carries nothing; a null
        // policy throws NullPointerException.
        if (!imScanPolicy.isEmpty()) {
        	scanCachePolicyAssignments.addAttribute("im", imScanPolicy);
        }
        return scanCachePolicyAssignments;
    }
    
    /**
     * Creates one assignment per profile rule, in iteration order, and keeps duplicates;
     * duplicates are removed only when the caller adds the assignments to a set.
     */
    public static Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment> getIntegrityRuleAssignmentInstancesForProfiles(Collection<SecurityProfileIntegrityRule> securityProfileIntegrityRules) {
        Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment> returnAssignments = new ArrayList<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment>();
        for (SecurityProfileIntegrityRule securityProfileIntegrityRule : securityProfileIntegrityRules) {
        	com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment ia = new com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment();
            ia.setIntegrityRuleId(securityProfileIntegrityRule.getIntegrityRuleID());
            returnAssignments.add(ia);            
        }   
        return returnAssignments;
    }
    
    /**
     * Gets IntegrityRuleAssignment protocol objects for the host's integrity rules.
     * 
     * @param hostIntegrityRules
     * @return
     */
    public static Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment> getIntegrityRuleAssignmentInstances(Collection<HostIntegrityRule> hostIntegrityRules) {
        // Creates one assignment per host rule and keeps duplicate IDs, because the result is a
        // list.
        Collection<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment> hostIntegrityRuleAssignments = new ArrayList<com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment>();        
        for (HostIntegrityRule hostIntegrityRule : hostIntegrityRules) {
        	com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment ia = new com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRuleAssignment();
            ia.setIntegrityRuleId(hostIntegrityRule.getIntegrityRuleID());
            hostIntegrityRuleAssignments.add(ia);            
        }
        return hostIntegrityRuleAssignments;        
    }
    
    /**
     * Copies the fields reported by the agent into a new Entity for the given host. The cmk value
     * comes from TESUtilities.calculateEntityHash with the context, so this method can throw
     * NoSuchAlgorithmException.
     */
    public static Entity getEntity(AgentEntity agentEntity, Integer hostID, boolean viewableBaseline, ILimitedContext context) throws NoSuchAlgorithmException {
        Entity dsmEntity = new Entity();
        dsmEntity.setAgentEntityID(agentEntity.getId());
        dsmEntity.setFastHash(agentEntity.getFastHash());
        dsmEntity.setFingerPrinted(agentEntity.getFingerprintedTimestamp());
        dsmEntity.setHostID(hostID);
        dsmEntity.setIntegrityRuleID(agentEntity.getIntegrityRuleId());
        dsmEntity.setKey(agentEntity.getKey());
        dsmEntity.setType(agentEntity.getType());
        dsmEntity.setViewableBaseline(viewableBaseline);          

        dsmEntity.setCmk(TESUtilities.calculateEntityHash(agentEntity, context));
        dsmEntity.setIsHash(TESUtilities.getIsHash(agentEntity));
        return dsmEntity;
    }
    
    /**
     * The entity ID comes from the caller rather than from aea, and a null value is not passed to
     * setValue.
     */
    public static Attribute2 getAttribute(AgentEntityAttribute aea, Long entityID) {
        Attribute2 dsmAttribute = new Attribute2();
        dsmAttribute.setEntityID(entityID);
        dsmAttribute.setFriendlyValue(aea.getFriendlyValue());
        dsmAttribute.setName(aea.getName());
        if (aea.getValue() != null) {
            dsmAttribute.setValue(aea.getValue());                
        }
        return dsmAttribute;
    }
}
