/*
 * Builds the App Control part of the security configuration that the manager sends to an agent
 * host. getSecurityConfigurationComponents resolves the host's security profile inheritance chain.
 * It decides whether the feature is on from the effective App Control state and the agent's
 * reported platform, then passes everything to buildConfiguration. That step adds the feature
 * state, and adds one Package per ruleset for relays when the system setting allows it. When the
 * feature is on, it also adds PackageItems for the effective and global rulesets, plus the
 * security settings. A ruleset with no stored hash is reloaded under the ruleset update lock, and
 * its files are generated to rebuild the hash and then deleted; a failure for one ruleset is
 * logged and that ruleset is left out.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.protocol.objects.Package;
import com.dranotix.manager.core.protocol.objects.PackageItem;
import com.dranotix.manager.core.protocol.objects.UpdateSource;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlFileProvider;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingHidden;
import com.pelsavio.ds.appcontrol.util.AppControlPlatformVersionUtil;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlSecurityComponentProvider extends AbstractSecurityConfigurationComponentProvider {

    private static final Log log = LogFactory.getLog(AppControlSecurityComponentProvider.class);

    @Override
    public List<Object> getIncompatibleDueToAgentVersionList() {
        return new ArrayList<Object>();
    }

    @Override
    public List<Object> getIncompatibleDueToManagerVersionList() {
        return new ArrayList<Object>();
    }

    /**
     * Appends nothing to the builder, which matches the empty incompatibility lists above.
     */
    @Override
    public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder) {

    }

    /**
     * Entry point for one host. configurationHost supplies the profile ID, settings and effective
     * values. stateHost supplies its ID for logging, its App Control extension and the ruleset
     * capability checks in buildConfiguration. startTime only feeds the debug timing messages.
     */
    @Override
    public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost,
            IHostUpdaterJob job, long startTime, TNSession session) throws SQLException, ProtocolException {
        SecurityConfigurationComponents returnConfiguration = new SecurityConfigurationComponents();

        Integer configurationHostID = configurationHost.getHostID();
        Integer stateHostID = stateHost.getHostID();
        // May be null when the host has no security profile; the chain lists then stay null and
        // are passed down as null to the effective-value lookups and the setting lookup.
        Integer securityProfileID = configurationHost.getSecurityProfileID();

        String stringLogIdentity = "Hostname: " + configurationHost.getName() + " Configuration Host ID: " + String.valueOf(configurationHostID)
                + " State Host ID: " + String.valueOf(stateHostID);

        // Both hosts must be Host instances, as the casts require; the extension stored under the
        // App Control namespace carries the per-host App Control values.
        AppControlHost appControlConfigurationHost = (AppControlHost) ((Host) configurationHost).getExtension(
                AppControlPluginConstants.NAMESPACE);
        AppControlHost appControlStateHost = (AppControlHost) ((Host) stateHost).getExtension(AppControlPluginConstants.NAMESPACE);
        LinkedList<Integer> securityProfileChain = null;
        LinkedList<SecurityProfile> securityProfilesInChain = null;
        List<AppControlSecurityProfile> appControlSecurityProfilesInChain = null;
        try {
            if (securityProfileID != null) {

                // The profile ID becomes its inheritance chain of IDs, those profiles are loaded
                // in chain order, and their App Control extensions are taken in that same order
                // for the effective-value lookups.
                securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);

                securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);

                appControlSecurityProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
            }
            // Each debug block logs the time since startTime and then moves startTime forward, so
            // every message reports only the time since the previous one.
            if (log.isDebugEnabled()) {
                long stn = System.currentTimeMillis();
                log.debug("Load of all profile components for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
                startTime = stn;
            }

            if (log.isDebugEnabled()) {
                long stn = System.currentTimeMillis();
                log.debug("Load of all host components for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
                startTime = stn;
            }

            // The && short-circuits, so the platform check only runs when the effective state is
            // on; either check failing leaves the feature off.
            boolean isFeatureOn = isAppControlOn(appControlConfigurationHost, appControlSecurityProfilesInChain, session) &&
                    AppControlPlatformVersionUtil.isNonWindowsOrSupportedWindowsACPlatform(appControlConfigurationHost.getAgentReportedHostType());

            if (log.isDebugEnabled()) {
                long stn = System.currentTimeMillis();
                log.debug("Off states set for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
                startTime = stn;
            }

            buildConfiguration(configurationHost, stateHost, session, returnConfiguration, appControlConfigurationHost, appControlStateHost,
                    securityProfileChain, appControlSecurityProfilesInChain, isFeatureOn);

        } catch (ValidationException ex) {
            log.error("Caught a ValidationException while building Security Configuration: ", ex);
            throw new ProtocolException("Validation of database data failed", ex);
        }

        return returnConfiguration;
    }

    /**
     * Fills returnConfiguration in place. Agent components are set whenever no exception escapes.
     * Security profile and security config components are set only when isFeatureOn is true, so
     * with the feature off the agent receives just the off state and any relay packages.
     */
    private void buildConfiguration(IHost configurationHost, IHost stateHost, TNSession session, SecurityConfigurationComponents returnConfiguration,
            AppControlHost appControlConfigurationHost, AppControlHost appControlStateHost, List<Integer> securityProfileChain,
            List<AppControlSecurityProfile> appControlSecurityProfilesInChain, boolean isFeatureOn) throws SQLException, ValidationException,
            ProtocolException {
        try {
            AgentConfigurationSet agentConfig = new AgentConfigurationSet();
            // The feature state goes in first and is present whether the feature is on or off.
            agentConfig.getFeature().elements.add(AppControlProtocolObjectFactory.getFeatureState(isFeatureOn));

            // Relay packages need both the system setting and a relay host. This does not depend
            // on isFeatureOn, so a relay with App Control off still gets ruleset packages.
            if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session) &&
                    configurationHost.isRelayServer()) {
                List<Package> packages = new ArrayList<Package>();
                for (AppControlRuleset ruleset : AppControlRulesetPeer.doSelect(new Criteria(), session)) {
                    try {
                        // A failure for one ruleset is logged and skipped, so the remaining
                        // rulesets are still added to the relay packages.
                        addPackage(packages, ruleset, session);
                    } catch (Exception e) {
                        log.error("Could not create Package entry for ruleset " + ruleset, e);
                    }
                }
                agentConfig.extendInnerList(Package.class, packages);
            }

            if (isFeatureOn) {
                // These values come from the configuration host combined with its profile chain,
                // whereas the ruleset support checks below use the state host.
                boolean trueFileTypeCheck = getTrueFileTypeCheck(configurationHost, securityProfileChain, session);
                Integer whitelistMode = appControlConfigurationHost.getEffectiveWhitelistMode(appControlSecurityProfilesInChain, session.getContext());
                boolean lockdown = appControlConfigurationHost.getEffectiveLockdown(appControlSecurityProfilesInChain, session.getContext());
                Long rulesetID = appControlConfigurationHost.getEffectiveRulesetID(appControlSecurityProfilesInChain, session.getContext());

                AppControlRuleset ruleset = null;
                if (rulesetID != null) {
                    try {
                        ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, session);
                        // A hash ruleset is withheld from a state host that does not support it.
                        // Otherwise addPackageItem returns the ruleset to use, which may be a
                        // reloaded copy, or null when the ruleset was deleted in the meantime.
                        if (ruleset.isHashRuleset() && !AppControlRulesetUtilities.doesHostSupportHashRuleset(stateHost)) {
                            ruleset = null;
                        } else {
                            ruleset = addPackageItem(agentConfig, ruleset, session);
                        }
                    } catch (Exception e) {
                        log.error("Could not create PackageItem entry for ruleset " + rulesetID, e);
                    }
                }

                AppControlRuleset globalRuleset = null;
                // The global ruleset is only sent to state hosts that support it; on any failure
                // it is reset to null so it is left out of the security config.
                if (AppControlRulesetUtilities.doesHostSupportGlobalRuleset(stateHost)) {
                    try {
                        globalRuleset = AppControlRulesetPeer.getGlobalRuleset(session);
                        if (globalRuleset != null) {
                            globalRuleset = addPackageItem(agentConfig, globalRuleset, session);
                        }
                    } catch (Exception e) {
                        log.error("Could not create PackageItem entry for global ruleset", e);
                        globalRuleset = null;
                    }
                }

                // Update sources are added only when at least one ruleset survived. For example,
                // with no effective ruleset and a state host without global ruleset support, none
                // are added.
                if (ruleset != null || globalRuleset != null) {
                    agentConfig.extendInnerList(UpdateSource.class, AppControlFileProvider.getUpdateSources(session.getContext()));
                }

                // Profile components are set to an empty ConfigurationSet; the App Control values
                // travel in the security config built next.
                returnConfiguration.setSecurityProfileComponents(new ConfigurationSet());

                ConfigurationSet securityConfig = AppControlProtocolObjectFactory.getSecurityConfigurationComponents(whitelistMode, lockdown,
                        trueFileTypeCheck, ruleset, globalRuleset, session);
                returnConfiguration.setSecurityConfigComponents(securityConfig);
            }
            returnConfiguration.setAgentConfigComponents(agentConfig);
        } catch (SQLException | ValidationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Unexpected exception when building configuration", e);
            throw new ProtocolException("Unexpected exception when building configuration", e);
        }
    }

    /**
     * Only an effective state equal to 2 yields false; every other value yields true.
     */
    private static boolean isAppControlOn(AppControlHost host, List<AppControlSecurityProfile> securityProfileChain, TNSession session)
            throws SQLException {
        int effectiveState = host.getEffectiveAppControlState(securityProfileChain, session.getContext());
        return (effectiveState != 2);
    }

    @Override
    public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost) {
        // Reports the engine-offline error type through spoolActiveErrorsOnSuccess with null
        // details, without reading either host.
        job.spoolActiveErrorsOnSuccess(AppControlActiveHostErrorTypes.APPCONTROL_ENGINE_OFFLINE, null, null);
    }

    /**
     * Returns the ruleset actually used: the same object, a reloaded one when the hash had to be
     * rebuilt, or null when it was deleted. Only a ruleset with a non-empty hash gets a Package.
     */
    private AppControlRuleset addPackage(List<Package> packages, AppControlRuleset ruleset, TNSession session) throws Exception {
        if (ruleset.getHash() == null || ruleset.getHash().isEmpty()) {
            ruleset = lockAndGetRulesetWithHash(ruleset.getRulesetID(), session);
        }
        if (ruleset == null) {
            log.debug("Could not create Package entry for ruleset because it was deleted");
        } else if (ruleset.getHash() != null && !ruleset.getHash().isEmpty()) {
            String packageFilename = AppControlFileProvider.getPackageFilename(ruleset, (Context) session.getContext());

            Package packageForRelay = AppControlProtocolObjectFactory.getPackage(ruleset, packageFilename);
            packages.add(packageForRelay);
        } else {
            log.error("Could not create Package entry for ruleset because computing its hash failed: " + ruleset);
        }
        return ruleset;
    }

    private AppControlRuleset addPackageItem(AgentConfigurationSet agentConfig, AppControlRuleset ruleset, TNSession session)
            throws Exception {
        // The ID is read before any reassignment so the deleted-ruleset log can still name it when
        // the reload returns null.
        Long rulesetID = ruleset.getRulesetID();
        if (ruleset.getHash() == null || ruleset.getHash().isEmpty()) {
            ruleset = lockAndGetRulesetWithHash(rulesetID, session);
        }
        if (ruleset == null) {
            log.debug("Could not create PackageItem entry because ruleset was deleted " + rulesetID);
        } else if (ruleset.getHash() != null && !ruleset.getHash().isEmpty()) {
            String rulesetFilename = AppControlFileProvider.getPackageItemFilename(ruleset, session.getContext());

            PackageItem packageItemForAgent = AppControlProtocolObjectFactory.getPackageItem(ruleset, rulesetFilename);

            // Each call appends one PackageItem, so the effective and global rulesets end up as
            // separate entries.
            agentConfig.extendInnerList(PackageItem.class, Collections.singletonList(packageItemForAgent));
        } else {
            log.error("Could not create PackageItem entry for ruleset because computing its hash failed: " + ruleset);
        }
        return ruleset;
    }

    /**
     * Runs the reload inside the ruleset update lock. The AtomicReference carries the result out
     * of the lambda, which can only capture effectively final variables, and it is read after the
     * lock call returns.
     */
    private AppControlRuleset lockAndGetRulesetWithHash(final Long rulesetID, final TNSession session) throws Exception {
        AtomicReference<AppControlRuleset> rulesetRef = new AtomicReference<>();
        AppControlRulesetUtilities.withRulesetUpdateLock(session.getContext(), "lock and get ruleset for sending policy", () -> {
            try {
                AppControlRuleset ruleset = getRulesetWithHash(rulesetID, session);
                rulesetRef.set(ruleset);
            } catch (Throwable e) {
                // Checked exceptions are rethrown unwrapped through sneakyThrow, so callers of
                // this method see their original type.
                throw sneakyThrow(e);
            }
        });
        return rulesetRef.get();
    }

    /**
     * Loads the ruleset fresh by ID. The hash is tested again on this copy, so files are only
     * generated when the stored hash is still empty.
     */
    private AppControlRuleset getRulesetWithHash(Long rulesetID, TNSession session) throws Exception {
        try {
            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, session);

            if (ruleset.getHash() == null || ruleset.getHash().isEmpty()) {
                @SuppressWarnings("unchecked")
                Map<?, File> rulesetFiles = Collections.emptyMap();

                try {
                    // Generate the ruleset files in order to rebuild the hash
                    rulesetFiles = AppControlFileProvider.getRulesetFiles(ruleset, (Context) session.getContext(), true);
                } finally {
                    // Delete the ruleset files since they're not used directly by this method
                    for (File toDelete : rulesetFiles.values()) {
                        // A failed delete is only logged at debug level and does not fail the
                        // method.
                        boolean success = toDelete.delete();
                        if (!success) {
                            log.debug("Delete of AC ruleset file failed: " + toDelete.getAbsolutePath());
                        }
                    }
                }
            }

            return ruleset;
        } catch (ObjectNotFoundSQLException notFoundException) {
            log.debug("Cannot compute ruleset hash because ruleset was deleted");
            return null;
        }
    }

    /**
     * Reads the hidden true file type check setting for the configuration host, resolved with its
     * profile chain, which is null when the host has no profile.
     */
    private boolean getTrueFileTypeCheck(IHost configurationHost, List<Integer> securityProfileChain, TNSession session) throws SQLException {
        return Settings.loadHostSettingWithSecurityProfile(AppControlSettingHidden.trueFileTypeCheck, configurationHost.getHostID(),
                securityProfileChain, session).getValueAsBoolean();
    }

    @Override
    public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) {
        // Returns an empty list, so no host is reported as overriding the security configuration.
        return Collections.emptyList();
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the compiler accepts the throw
        // without a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(e) so that the statement visibly ends control flow.
        throw (T) thrown;
    }
}
