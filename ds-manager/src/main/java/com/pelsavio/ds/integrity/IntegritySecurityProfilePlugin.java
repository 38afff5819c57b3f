/*
 * Connects the integrity-monitoring feature to security profiles. It builds the feature's summary
 * text and status light, writes the full and changed audit descriptions, and creates, loads, reads
 * and saves the per-profile extension object. The extension is kept in the profile's properties
 * under the key "integritysecurityprofiles". getExtension and saveExtension both reuse that entry,
 * and both create it through createNewIntegritySecurityProfile when it is missing. A state of -1
 * means inherit; the summary resolves it from ancestor profiles and then from the global setting.
 * The upgrade path copies the global state into the profile, resets the global setting, and
 * assigns a scan cache policy once, guarded by a hidden system setting.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.resources.IntegrityAuditResources;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class IntegritySecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin{
    
    /**
     * Written to only by scanCachePolicyAssignment, which logs its skip and failure cases.
     */
    protected static final Log log = LogFactory.getLog(IntegritySecurityProfilePlugin.class);
        
    /**
     * Entry point for the profile summary; all the work is done in populateSummaryIM.
     */
    public void populateSummaryFields(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
        populateSummaryIM(securityProfile, cip, showInheritance, securityProfileChainData, session);
    }
    
    /**
     * Builds the tooltip from a state label. When a ConfigurationInformationProvider is given, it
     * adds a rule count. The light is GREEN only when the effective state is enabled (0 or 1) and
     * at least one rule is assigned somewhere in the inheritance chain; otherwise it is GREY.
     */
    private void populateSummaryIM(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean showInheritance, ISecurityProfileChainData securityProfileChainData,
            TNSession session) throws SQLException {
        Locale locale = session.getLocale();
        // When the pre-check fails, setSummary is never called, so this profile gets no IM summary
        // at all.
        if (!securityProfile.passPreCheck(IntegrityPluginConstants.IM, IntegrityPluginConstants.FEATURE_ICON_IM, session)) {
            return;
        }
        IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
        boolean on = false;
        // Only the inherit state (-1) clears this flag. Explicit states, including unknown values,
        // count as overriding the parent.
        boolean overrides = true;
        Integer securityProfileID = securityProfile.getSecurityProfileID();
        String tooltip ="";
        // States: -1 inherit, 0 real time, 1 on, 2 off
        switch (integritySecurityProfile.getSystemIntegrityState()) {
        case -1:
            // The label is Default when there is no parent and Inherited otherwise. With
            // showInheritance set, it is replaced by the resolved state's label. If the resolved
            // value falls outside 0 to 2, the Default or Inherited label stays and on stays false.
            if (securityProfile.getParentSecurityProfileID() == null) {
                tooltip = PlatformResources.DEFAULT.getString(locale);
            } else {
                tooltip = PlatformResources.INHERITED.getString(locale);
            }
            overrides = false;
            switch (getInhertitedIntegrityState(securityProfile, securityProfileChainData, session)) {
            case 0 :
                if (showInheritance) {
                    tooltip = PlatformResources.REAL_TIME.getString(locale);
                }
                on  = true;
                break;
            case 1 :
                if (showInheritance) {
                    tooltip = PlatformResources.ON.getString(locale);
                }
                on  = true;
                break;
            case 2 :
                if (showInheritance) {
                    tooltip = PlatformResources.OFF.getString(locale);
                }
                break;
            }
            break;
        case 0:
            tooltip = PlatformResources.REAL_TIME.getString(locale);
            on  = true;
            break;
        case 1:
            tooltip = PlatformResources.ON.getString(locale);
            on  = true;
            break;
        case 2:
            tooltip = PlatformResources.OFF.getString(locale);
            break;
        // An unknown stored value leaves on false, so the light is always GREY for it.
        default:
            tooltip = PlatformResources.UNKNOWN.getString(locale);
        }
        
        int rules = 0;
        // Without a provider, rules stays 0. The tooltip then carries no rule count and the light
        // is always GREY.
        if (cip != null) {
            // Rule IDs are merged across every profile in the inheritance chain, so a rule
            // assigned at several levels is counted once. Example: the profile has {3,5} and its
            // parent has {5,7}, giving 3 rules.
            List<Integer> chain = securityProfileChainData.getProfileInheritanceChain(securityProfileID);
            Set<Integer> ruleSetUnique = new HashSet<Integer>();
            for (Integer id : chain) {
                Set<Integer> ruleSet = cip.ruleSet(id, IntegrityPluginConstants.IM);
                ruleSetUnique.addAll(ruleSet);
            }
            
            rules = ruleSetUnique.size();
            // The rule count is appended after the state label, separated by a comma, e.g. the ON
            // label followed by the formatted RULES text for 3.
            tooltip += ", " + PlatformResources.RULES.format(locale, rules);
        }
 
        securityProfile.setSummary(IntegrityPluginConstants.IM, tooltip, on && rules > 0 ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY, overrides, session);
    }
    
    /**
     * Resolves the effective state for a profile set to inherit. It skips the first entry of the
     * chain order, then returns the first state that is not -1. If no such state is found, or the
     * profile has no parent, it falls back to the global setting. Example: a chain of states [-1,
     * -1, 2] resolves to 2; [-1, -1] resolves to the global value.
     */
    private int getInhertitedIntegrityState(SecurityProfile securityProfile, ISecurityProfileChainData securityProfileChainData, TNSession session) {
        if (securityProfile.getParentSecurityProfileID() != null) {
            List<SecurityProfile> list = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());
            boolean first = true;
            for (SecurityProfile profile : list) {
                // The first entry is passed over without reading its extension; only the entries
                // after it are examined.
                if (first) {
                    first = false;
                    continue;
                }
                IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) profile.getExtension(IntegrityPluginConstants.NAMESPACE);
                int integrityState = integritySecurityProfile.getSystemIntegrityState();
                if (integrityState != -1) {
                    return integrityState;
                }
            }
        }
        return Settings.loadGlobalSettingAsInt(IntegritySettingEditable.systemIntegrityState, session);
    }
    
    /**
     * Reuses the short tooltip stored by the summary step, so the summary must have been populated
     * for this text to be meaningful. Nothing is written when the IM feature is hidden for this
     * audit.
     */
    public void getFullDescriptionHeader(SecurityProfile securityProfile, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            audit.append(IntegrityAuditResources.SYSTEMINTEGRITY, securityProfile.getSummaryTooltipShort(IntegrityPluginConstants.IM));
        }
    }   

    /**
     * Writes a rule section: the header at depth 0, then one line per rule at depth 1. The rules
     * are taken from the audit snapshot as of the given date, not from the live assignments.
     */
    public void getFullDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);
            audit.setDepth(0);
            audit.append(rm.getString("all.audit.securityProfile.integrityRules"));
            audit.setDepth(1);
            IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
            List<IntegrityRule> rules = integritySecurityProfile.getIntegrityRulesFromAudit(snapshot, date, session);
            for (IntegrityRule rule : rules) {   
                audit.append(rule.getFullName());
            }
            // An empty rule list still produces a visible "None" line rather than an empty
            // section.
            if (rules.isEmpty()) {
                audit.append(PlatformResources.NONE.getString(session.getLocale()));
            }
            // The blank line closes the section so that the next plugin's output starts
            // separately.
            audit.append("");
        }
    }

    /**
     * Override details are produced entirely by IntegrityRuleOverridePeer; this method only
     * applies the visibility check.
     */
    public void getFullDescriptionForOverrides(SecurityProfile host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
         if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            IntegrityRuleOverridePeer.getFullDescription(audit, date, snapshot, session);
         }
    }

    /**
     * The line is emitted only when the previous and current short tooltips differ.
     */
    public void getChangedDescriptionHeader(SecurityProfile securityProfile, SecurityProfile lastObject, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
         if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            audit.appendIfChanged(IntegrityAuditResources.SYSTEMINTEGRITY, lastObject.getSummaryTooltipShort(IntegrityPluginConstants.IM), securityProfile.getSummaryTooltipShort(IntegrityPluginConstants.IM));
         }
    }

    /**
     * Compares rule assignments between the previous and current snapshots by rule ID. It reports
     * newly assigned rules first, then removed rules. Both lookups resolve the rule from history
     * at the current date, and a rule that cannot be found there is silently left out.
     */
    public void getChangedDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot, SecurityProfile lastObject, Date lastDate, Document lastSnapshot, 
            boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);

            List<SecurityProfileIntegrityRule> wasSecurityProfileIntegrityRules = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileIntegrityRule.class, lastSnapshot);
            List<SecurityProfileIntegrityRule> isSecurityProfileIntegrityRules = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileIntegrityRule.class, snapshot);
            
            HashMap<Integer, SecurityProfileIntegrityRule> wasIntegrityRuleIDs = new HashMap<Integer, SecurityProfileIntegrityRule>();
            HashMap<Integer, SecurityProfileIntegrityRule> isIntegrityRuleIDs = new HashMap<Integer, SecurityProfileIntegrityRule>();
        
            // The maps are keyed by rule ID, so duplicate assignment rows for the same rule
            // collapse into one entry, with the last one kept.
            for (SecurityProfileIntegrityRule s : wasSecurityProfileIntegrityRules) {
                wasIntegrityRuleIDs.put(s.getIntegrityRuleID(), s);
            }             
            for (SecurityProfileIntegrityRule s : isSecurityProfileIntegrityRules) {
                isIntegrityRuleIDs.put(s.getIntegrityRuleID(), s);
            } 

            // A rule that is in the current snapshot but not the previous one is reported as
            // assigned.
            for (Integer id : isIntegrityRuleIDs.keySet()) {
                if (!wasIntegrityRuleIDs.containsKey(id)) {
                    IntegrityRule rule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, date, session);
                    if (rule != null) {
                        audit.append(rm.format("all.audit.securityProfile.integrityRuleAssigned", rule.getFullName()));
                    }
                }
            }

            // A rule that is in the previous snapshot but not the current one is reported as
            // unassigned.
            for (Integer id : wasIntegrityRuleIDs.keySet()) {
                if (!isIntegrityRuleIDs.containsKey(id)) {
                    IntegrityRule rule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, date, session);
                    if (rule != null) {
                        audit.append(rm.format("all.audit.securityProfile.integrityRuleUnassigned", rule.getFullName()));
                    }
                }
            }
        }
    }
    
    public void getChangedDescriptionOverrides(SecurityProfile host, AuditBuilder audit, Date date, Document snapshot, SecurityProfile lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            IntegrityRuleOverridePeer.getChangedDescription(audit, date, snapshot, lastDate, lastSnapshot, session);
        }
    }
    
    /**
     * Adds this profile's rule-assignment rows and rule-override rows to the audit object list.
     * These are the same kinds of rows that the description methods later read back from
     * snapshots.
     */
    public void getRelatedForAudit(SecurityProfile securityProfile, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
        addTo.addAll(SecurityProfileIntegrityRulePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
        addTo.addAll(IntegrityRuleOverridePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
    }
    
    /**
     * Joins the extension table so that a profile query can load its integrity extension along
     * with it.
     */
    public void addJoinForExtension(Criteria criteria) {
        criteria.join(IntegritySecurityProfile.class); 
    }
    
    /**
     * Returns the cached extension, relinking it to this profile instance. If none is cached, it
     * creates and caches a new unsaved one, so repeated calls return the same object.
     */
    public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
        IntegritySecurityProfile integritySecurityProfile;
        if (securityProfile.containsProperty("integritysecurityprofiles")) {
            integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getProperty("integritysecurityprofiles");
            integritySecurityProfile.setSecurityProfile(securityProfile);
        } else {
            integritySecurityProfile = createNewIntegritySecurityProfile(securityProfile);
        }
        return integritySecurityProfile;
    }
    
    /**
     * The inherit flag wins: when it is set, the parsed state is replaced with -1, whatever value
     * was submitted.
     */
    public void readParameters(SecurityProfile securityProfile, IParameters parameters) {
        IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
        integritySecurityProfile.setSystemIntegrityState(parameters.getParameterAsInt("systemIntegrityState"));
        boolean useInheritedSystemIntegrityState = parameters.getParameterAsBoolean("useInheritedSystemIntegrityState");
        if (useInheritedSystemIntegrityState) {
            integritySecurityProfile.setSystemIntegrityState(-1);
        }
    }
   
    /**
     * The integrity plugin defines no custom actions, so the list is ignored.
     */
    public void runCustomActions(List<String> actions, Host host, TNSession session) {
    }

    /**
     * Persists the cached extension. With createExtension set, an existing object is flagged as
     * new, and a missing or null one is created first. Without that flag, a missing or null
     * extension results in nothing being saved.
     */
    public void saveExtension(SecurityProfile securityProfile, boolean createExtension, ITNSession session) throws SQLException {
        if (securityProfile.containsProperty("integritysecurityprofiles")) {
            IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getProperty("integritysecurityprofiles");
            if (integritySecurityProfile != null) {
                if (createExtension) {
                    integritySecurityProfile.setNew(true);
                }
                // The extension may carry a different profile ID than the profile, for example
                // when it was created before the profile's ID was assigned. Copying the ID keeps
                // the saved row pointing at this profile.
                if (!securityProfile.getSecurityProfileID().equals(integritySecurityProfile.getSecurityProfileID())) {
                    integritySecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
                }
                integritySecurityProfile.saveExtensionOnly(session);
            } else {
                if (createExtension) {
                    integritySecurityProfile = createNewIntegritySecurityProfile(securityProfile);
                    integritySecurityProfile.saveExtensionOnly(session);
                }
            }
        } else {
            if (createExtension) {
                IntegritySecurityProfile integritySecurityProfile = createNewIntegritySecurityProfile(securityProfile);
                integritySecurityProfile.saveExtensionOnly(session);
            }
        }
    }

    /**
     * Registers the new object in the profile's properties. Later getExtension and saveExtension
     * calls therefore find this same instance instead of creating another one.
     */
    private IntegritySecurityProfile createNewIntegritySecurityProfile(SecurityProfile securityProfile) {
        IntegritySecurityProfile integritySecurityProfile = new IntegritySecurityProfile();
        integritySecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
        integritySecurityProfile.setSecurityProfile(securityProfile);
        securityProfile.getProperties().put("integritysecurityprofiles", integritySecurityProfile);
        return integritySecurityProfile;
    }
    
    public void populateBasePolicyForUpgrade(SecurityProfile securityProfile, XMLWriter xmlWriter, TNSession session) throws SQLException {
        IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
        // The global value must be copied into the profile before the global setting is reset
        // below. Reversing these two steps would give the profile the default instead of the
        // previous global value.
        integritySecurityProfile.setSystemIntegrityState(Settings.loadGlobalSettingAsInt(IntegritySettingEditable.systemIntegrityState, session));
        // The reset to the default is also passed to the XML writer along with the save.
        Settings.saveGlobalSetting(IntegritySettingEditable.systemIntegrityState, IntegritySettingEditable.systemIntegrityState.getDefaultString(), xmlWriter, session);
        scanCachePolicyAssignment(session);
    }
    
    /**
     * Runs at most once successfully, guarded by a hidden system flag. It looks up a scan cache
     * policy by a fixed identifier and stores it as the integrity scan cache setting, in the form
     * "SCANCACHEOBJECTID:" plus the policy ID, e.g. "SCANCACHEOBJECTID:12". An existing non-empty
     * value is left untouched.
     */
    private void scanCachePolicyAssignment(TNSession session) throws SQLException {
        try {
            boolean assigned = Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.basePolicyIMScanCacheAssignment, session);
            if (assigned)   {
                log.info("Skipping IM Scan Cache Configuration Assignment (Already Complete)");
                return;
            }                      
            String integrityDemandScanCacheTBUID = "E243FBE9-C70F-6866-707F-A646FAC8910D";
            Criteria imCriteria = new Criteria().setWhere(new Where("TBUID", integrityDemandScanCacheTBUID));
            List<ScanCachePolicyObject> integrityScanCachePolicy = ScanCachePolicyObjectPeer.doSelect(imCriteria, session);
            // If no matching policy exists, it returns before the flag is set, so the assignment
            // is attempted again on a later run.
            if (integrityScanCachePolicy == null || integrityScanCachePolicy.isEmpty()) {
                return;
            }
            // When several policies share the identifier, only the first one returned is used.
            Integer integrityMonitorinScanCachePolicyId = integrityScanCachePolicy.get(0).getScanCachePolicyObjectID();
            Setting imScanCache = Settings.loadGlobalSetting(IntegritySettingEditable.integrityMonitoringScanCacheConfig, session);
            if (imScanCache.getValueAsString() == null || imScanCache.getValueAsString().isEmpty()) {
                Settings.saveGlobalSetting(IntegritySettingEditable.integrityMonitoringScanCacheConfig, "SCANCACHEOBJECTID:" + integrityMonitorinScanCachePolicyId, null, session);
            }
            // The flag is set even when an existing value was kept, which marks the step done
            // either way.
            Settings.saveSystemSetting(IntegritySettingHidden.basePolicyIMScanCacheAssignment, true, null, session);
        } catch (Exception ex) {
            log.error("Error while attempting to add default dashboard widgets: ", ex);
        }
    }
}
