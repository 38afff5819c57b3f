package com.pelsavio.ds.appcontrol.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for management of AppControl rulesets.
 * A host is either assigned a particular ruleset or uses the default effective ruleset inherited from the security
 * profile parent chain.  If there is no default assigned to the host, a new local ruleset is created and assigned to
 * the host.
 * When a host is moved between a standard and AppControl parent profile chain, the host's ruleset should be removed
 * if unique to this host.
 */
public class AppControlRulesetUtilities
{
    // matches ruleset-tenantID-rulesetID-rulesetVersion-rulesetType
    public static final Pattern AGENT_RULESET_IDENTIFIER_PATTERN = Pattern.compile("ruleset-(\\d+)-(\\d+)-(\\d+)-(\\d+)");
    /**
     * Must stay in step with AGENT_RULESET_IDENTIFIER_PATTERN. Tenant 123, ruleset 2160, version
     * 142 and type 5 format as ruleset-123-2160-142-5. The pattern reads that back with the
     * ruleset ID in group 2 and the version in group 3.
     */
    public static final String AGENT_RULESET_IDENTIFIER_FORMAT = "ruleset-%d-%d-%d-%d";
    public static final Resource RULESET_NAME_LABEL = new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetSucceeded.labels.name");
    public static final Resource RULESET_VERSION_LABEL = new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetSucceeded.labels.version");
    public static final Resource RULESET_TYPE_LABEL = new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetSucceeded.labels.type");

    /**
     * Display labels for each ruleset type. getRulesetTypeString maps each stored type constant to
     * one of these.
     */
    public static final Resource RULESET_TYPE_LOCAL = new Resource(AppControlPluginConstants.NAMESPACE, "all.appControlRulesets.type.local");
    public static final Resource RULESET_TYPE_LOCAL_LEGACY = new Resource(AppControlPluginConstants.NAMESPACE, "all.appControlRulesets.type.localLegacy");
    public static final Resource RULESET_TYPE_SHARED = new Resource(AppControlPluginConstants.NAMESPACE, "all.appControlRulesets.type.shared");
    public static final Resource RULESET_TYPE_SHARED_LEGACY = new Resource(AppControlPluginConstants.NAMESPACE, "all.appControlRulesets.type.sharedLegacy");
    public static final Resource RULESET_TYPE_GLOBAL = new Resource(AppControlPluginConstants.NAMESPACE, "all.appControlRulesets.type.global");

    public static final Log log = LogFactory.getLog(AppControlRulesetUtilities.class);

    /**
     * Returns ruleset ID assigned to a host or the default ruleset for a chain of security profiles.
     * If there is no ruleset assigned to the host or in the profile chain, a new one is created.
     */
    public static Long getRulesetIDForHost(Integer hostID, TNTransaction session) throws Exception
    {
        Host host = HostPeer.retrieveByPK(hostID, session);
        AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        //Passing in session for database operations only, not for permissions
        Long rulesetID = acHost.getEffectiveRulesetID(session);
        // A null effective ID means neither the host nor any profile in its chain names a ruleset.
        // The ruleset created here is saved and assigned directly to the host within this
        // transaction.
        if (rulesetID == null)
        {
            //If there is no ruleset for the host, create one so that one is available for the update
            return createRulesetForHost(acHost, session).getRulesetID();
        }
        return rulesetID;
    }

    /**
     * Unlike getRulesetIDForHost, this never creates a ruleset. When none is effective, it reports
     * the local type one would be created with.
     */
    public static Integer getRulesetTypeForHost(Integer hostID, TNTransaction session) throws Exception
    {
        Host host = HostPeer.retrieveByPK(hostID, session);
        AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        //Passing in session for database operations only, not for permissions
        Long rulesetID = acHost.getEffectiveRulesetID(session);
        if (rulesetID == null)
        {
            return getLocalRulesetTypeForHost(hostID, session);
        }
        else
        {
            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, session);
            return ruleset.getType();
        }
    }

    /**
     * Hosts whose agent version reaches the hash-ruleset minimum get the hash local type. All
     * other hosts get the file-based type.
     */
    public static Integer getLocalRulesetTypeForHost(Integer hostID, TNSession session) throws SQLException
    {
        if (doesHostSupportHashRuleset(hostID, session))
        {
            return AppControlRuleset.RULESET_TYPE_LOCAL_HASH;
        }
        return AppControlRuleset.RULESET_TYPE_LOCAL_FILE;
    }

    /**
     * Creates a local ruleset and assigns it directly to the host. The ruleset is saved before its
     * ID is read for the host. createRuleset rejects a name that is already in use when compared
     * ignoring case.
     */
    public static AppControlRuleset createRulesetForHost(AppControlHost acHost, TNTransaction transaction) throws ValidationException, SQLException
    {
        // AppControlRuleset name is derived from the Host name, made unique among ruleset names
        String name = AppControlRulesetPeer.getUniqueName(acHost.getName(), transaction);
        Integer rulesetType = getLocalRulesetTypeForHost(acHost.getHostID(), transaction);

        AppControlRuleset ruleset = createRuleset(name, null, rulesetType, transaction);
        // The ruleset ID is read only after this save, so the save must stay first.
        ruleset.save(transaction);
        ruleset.auditCreated(transaction);

        // Assign ruleset to the host
        Long rulesetID = ruleset.getRulesetID();
        acHost.setRulesetID(rulesetID);
        acHost.save(transaction);
        return ruleset;
    }

    /**
     * Shared rulesets are always of the hash type and are not assigned to any host here.
     */
    public static AppControlRuleset createSharedRuleset(String name, String description, TNTransaction transaction) throws ValidationException, SQLException
    {
        AppControlRuleset ruleset = createRuleset(name, description, AppControlRuleset.RULESET_TYPE_SHARED_HASH, transaction);
        ruleset.save(transaction);
        ruleset.auditCreated(transaction);
        return ruleset;
    }

    public static AppControlRuleset createGlobalRuleset(TNTransaction transaction) throws ValidationException, SQLException
    {
        // The name is fixed, so a second call fails the name check in createRuleset while the
        // first global ruleset still exists.
        AppControlRuleset ruleset = createRuleset("Global Ruleset", null, AppControlRuleset.RULESET_TYPE_GLOBAL_HASH, transaction);
        ruleset.save(transaction);
        ruleset.auditCreated(transaction);
        return ruleset;
    }

    /**
     * Returns without saving or auditing when neither the name nor the description changes. A null
     * value counts as unchanged only against null.
     */
    public static AppControlRuleset updateRulesetProperties(Long rulesetID, String name, String description, TNTransaction transaction) throws ValidationException, SQLException
    {
        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
        boolean isSameName = name == null ? ruleset.getName() == null : name.equals(ruleset.getName());
        boolean isSameDescription = description == null ? ruleset.getDescription() == null : description.equals(ruleset.getDescription());
        if (isSameName && isSameDescription)
        {
            return ruleset;
        }

        // The current ruleset is excluded from the count, so changing only the description does
        // not trip the name check. Names are compared ignoring case here, as in createRuleset.
        Where where = AppControlRuleset.NAME.eqCaseInsensitive(name).and(AppControlRuleset.ACRULESETID.where(Where.Operator.NOT_EQUAL, rulesetID));
        if (AppControlRulesetPeer.doCount(where, transaction) != 0)
        {
            throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNameInUse" ));
        }

        ruleset.setName(name);
        ruleset.setDescription(description);
        // LASTUPDATED is touched only when something actually changed.
        Date date = new Date();
        ruleset.setProperty(AppControlRuleset.LASTUPDATED, date);
        ruleset.validate();
        ruleset.save(transaction);
        ruleset.auditUpdated(transaction);

        return ruleset;
    }

    /**
     * Removes local ruleset from all hosts in context that use them based on the security profile chain. This is done when when a
     * security profile is moved between chains such as with AppControl profile and Standard profile chains or for a security profile
     * removed from a parent security profile.
     * Rulesets are kept for shared rulesets and for any hosts that have that ruleset directly assigned to them.
     * If the host does not have a ruleset, and the default is a local ruleset, it is deleted and no longer inherited by the host.
     */
    public static void verifyRulesetForSecurityProfileWithLock(Integer securityProfileID, TNSession session)
    {
        // Does not wait for the ruleset update lock; see withRulesetUpdateLockDoNotWait. Failures
        // are logged and never reach the caller.
        withRulesetUpdateLockDoNotWait(session.getContext(), "delete ruleset", () ->
        {
            // requireUpdateOnAllRelays must be performed while ruleset update lock is held
            if (verifyRulesetForSecurityProfile(securityProfileID, session) && Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session))
            {
                HostPeer.requireUpdateOnAllRelays(session);
            }
        });
    }

    /**
     * Checks every host on this profile and on its descendants. Returns true if any host's local
     * ruleset was deleted. If the profile or host query fails, the error is logged and false is
     * returned.
     */
    public static boolean verifyRulesetForSecurityProfile(Integer securityProfileID, TNSession session)
    {
        boolean rulesetDeleted = false;
        try
        {
            Set<Integer> allImpactedProfiles = SecurityProfileChainUtils.getDescendants(securityProfileID, true, session);

            // Only HostID and SecurityProfileID are populated on the selected hosts.
            Criteria criteria = new Criteria().where(new Where("SecurityProfileID", Where.IN, Types.INTEGER, allImpactedProfiles.toArray()));
            criteria.addPropertyToPopulate("HostID");
            criteria.addPropertiesToPopulate(new String[]{"SecurityProfileID"});
            List<Host> hostList = HostPeer.doSelectNoHidden(criteria, session); //should this get hosts specified by permission/context

            for (Host host: hostList)
            {
                // Uses |= rather than a short-circuit, so every host is still checked after a
                // deletion.
                rulesetDeleted |= verifyRulesetForHost(host, session);
            }
        }
        catch (Exception ex)
        {
            log.error("Could not verify App Control Rulesets", ex);
        }
        return rulesetDeleted;
    }

    public static void verifyRulesetForHostWithLock(Host host, TNSession session)
    {
        // A null host is skipped without taking the lock.
        if (host != null)
        {
            withRulesetUpdateLockDoNotWait(session.getContext(), "delete ruleset", () ->
            {
                // requireUpdateOnAllRelays must be performed while ruleset update lock is held
                if (verifyRulesetForHost(host, session) && Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session))
                {
                    HostPeer.requireUpdateOnAllRelays(session);
                }
            });
        }
    }

    /**
     * Removes local ruleset from hosts that use them based on the security profile chain. This is done when when a
     * security profile is moved between chains such as with AppControl profile and Standard profile chains or for a security profile
     * removed from a parent security profile.
     * Rulesets are kept for shared rulesets and for any hosts that have that ruleset directly assigned to them.
     * If the host does not have a ruleset, and the default is a local ruleset, it is deleted and no longer inherited by the host.
     *
     * @return boolean flag indicating a delete of rulesets occurred.
     */
    public static boolean verifyRulesetForHost(Host host, TNSession session)
    {
        if (host == null)
        {
            return false;
        }

        boolean rulesetDeleted = false;
        try
        {
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            // Only hosts that have a directly assigned ruleset and no whitelist mode of their own
            // are re-evaluated. Hosts that set their own mode keep their assignment.
            if (appControlHost.getRulesetID() != null && appControlHost.getWhitelistMode() == null)
            {
                // check if whitelist mode is effective for this host, just in case the security profile chain impacts AppControl
                AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(appControlHost.getRulesetID(), session);
                // A host without a security profile is evaluated against an empty chain.
                List<AppControlSecurityProfile> securityProfileChain = Collections.emptyList();
                if (host.getSecurityProfileID() != null)
                {
                    List<Integer> securityProfileIDChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), session);
                    List<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileIDChain, session);
                    securityProfileChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
                }
                Integer effectiveMode = appControlHost.getEffectiveWhitelistMode(securityProfileChain, session.getContext());

                // A null effective mode leaves the assignment unchanged.
                if (effectiveMode != null)
                {
                    // In mode 1 a non-shared assignment is always cleared. The ruleset itself is
                    // deleted only when it is local; other rulesets are just unassigned and kept.
                    if (effectiveMode.intValue() == 1 && !ruleset.isShared())
                    {
                        // since the current security profile chain may impact what the whitelist ruleset is, clear
                        // the rulesetID to let it inherit the possibly new effective ruleset
                        appControlHost.setRulesetID(null);
                        appControlHost.saveExtensionSuper(session);

                        if(ruleset.isLocal())
                        {
                            ruleset.auditDeleted(session);
                            ruleset.delete(session);
                            rulesetDeleted = true;
                        }
                    }
                    else if (effectiveMode.intValue() == 0 && !ruleset.isLocal())
                    {
                        // host has a non-local ruleset assigned to it, previous to being set back to mode 0.
                        // Clear the rulesetID to let it inherit the possibly new effective ruleset.
                        appControlHost.setRulesetID(null);
                        appControlHost.saveExtensionSuper(session);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Could not verify App Control Rulesets", ex);
        }
        return rulesetDeleted;
    }

    /**************************************************************************************
     *
     * Synchronization - since rulesets may be updated from several places at once,
     * an application lock is obtained to avoid possible version conflicts.
     *
     **************************************************************************************/
    public static <T extends Exception> void withRulesetUpdateLock(ILimitedContext context, String description, Locks.LockedRunnable<T> runnable) throws T
    {
        // Unlike withRulesetUpdateLockDoNotWait, this propagates the task's exception to the
        // caller as T.
        Locks.withLock(AppControlPluginConstants.RULESET_UPDATE_LOCK, null, context, description, runnable);
    }

    /**
     * Runs the task through Locks.withLockIfNotLocked, so callers do not wait on the lock. Any
     * exception, including one from the task, is logged and swallowed, and the caller receives no
     * signal.
     */
    private static <T extends Exception> void withRulesetUpdateLockDoNotWait(ILimitedContext context, String description, Locks.LockedRunnable<T> runnable)
    {
        try
        {
            Locks.withLockIfNotLocked(AppControlPluginConstants.RULESET_UPDATE_LOCK, null, context, description, runnable);
        }
        catch (Exception ex)
        {
            log.error("Could not update ruleset", ex);
        }
    }

    public static boolean doesHostSupportHashRuleset(Integer hostID, TNSession session) throws SQLException
    {
        Host host = HostPeer.retrieveByPK(hostID, session);
        return doesHostSupportHashRuleset(host);
    }

    public static boolean doesHostSupportHashRuleset(IHost host)
    {
        // Compares against the minimum agent version for hash rulesets through the host's own
        // version check.
        return host.agentVersionAtLeast(AppControlPluginConstants.minAgentVersionSupportingHashRuleset);
    }

    /**
     * An empty host set yields true, because allMatch on an empty stream is true. A host whose
     * lookup fails counts as not supporting hash rulesets, which makes the result false.
     */
    public static boolean doesAllAssignedHostsSupportHashRuleset(Long rulesetID, TNSession session) throws SQLException
    {
        Set<Integer> hostsUsingRuleset = AppControlRulesetPeer.getHostIDsWithRuleset(rulesetID, session);

        boolean allHostsSupportsHashRuleset = hostsUsingRuleset.stream().allMatch(hostID ->
        {
            try
            {
                return doesHostSupportHashRuleset(hostID, session);
            }
            catch (SQLException e)
            {
                log.error("Unable to determine if all hosts assigned to ruleset (id=" + rulesetID + ") supports hash ruleset", e);
                return false;
            }
        });

        return allHostsSupportsHashRuleset;
    }

    public static boolean doesHostSupportGlobalRuleset(IHost host)
    {
        AgentVersion agentVersion = null;
        // Returns false when the reported version is null or empty. Otherwise the comparison is
        // inclusive: an agent exactly at the global-ruleset version qualifies.
        String agentVersionStr = StringUtilities.getAgentVersion(host.getAgentReportedVersion());

        if (agentVersionStr != null && agentVersionStr.length() > 0)
        {
            agentVersion = new AgentVersion(agentVersionStr);
            if (agentVersion.compareTo(AppControlPluginConstants.agentVersionSupportingGlobalRuleset) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Build a Ruleset String name in this format: ruleset-123-2160-142-5
     */
    public static String buildRulesetIdentifier(Integer tenantID, Long rulesetID, Integer rulesetVersion, Integer rulesetType)
    {
        return String.format(AGENT_RULESET_IDENTIFIER_FORMAT, tenantID, rulesetID, rulesetVersion, rulesetType);
    }

    /**
     * Build a Ruleset description string in this format: <br/>
     * Name: xxxx <br/>
     * Version: x <br/>
     * Type: xxxxx <br/>
     */
    private static String buildRulesetDescriptionString(String rulesetName, String rulesetVersion, String rulesetType, Locale locale)
    {
        // Produces three lines, each a localized label followed by a space and the value. The
        // caller separates the blocks for different rulesets with a blank line.
        StringJoiner description = new StringJoiner("\n");
        description.add(RULESET_NAME_LABEL.getString(locale) + " " + rulesetName);
        description.add(RULESET_VERSION_LABEL.getString(locale)  + " " + rulesetVersion);
        description.add(RULESET_TYPE_LABEL.getString(locale) + " " + rulesetType);
        return description.toString();
    }

    /**
     * Get the event description with ruleset id numbers replaced by ruleset names, and human-friendly versions and types
     */
    public static String buildRulesetsDescriptionString(String rulesetIdentifiers, TNSession session) throws NumberFormatException, SQLException
    {
        // Every identifier matched anywhere in the input is described, and text outside the
        // matches is dropped. Input with no match yields an empty string. Only the ruleset ID
        // (group 2) and the version (group 3) are read. The type comes from the stored ruleset,
        // not from group 4.
        Matcher m = AppControlRulesetUtilities.AGENT_RULESET_IDENTIFIER_PATTERN.matcher(rulesetIdentifiers);
        StringJoiner rulesetStrings = new StringJoiner("\n\n");

        while (m.find())
        {
            // Long.valueOf throws NumberFormatException when the matched digits exceed the range
            // of a long.
            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(Long.valueOf(m.group(2)), session);
            String rulesetName = ruleset.getName();
            String rulesetVersion = m.group(3);
            String rulesetType = getRulesetTypeString(ruleset.getType(), session.getLocale());

            rulesetStrings.add(buildRulesetDescriptionString(rulesetName, rulesetVersion, rulesetType, session.getLocale()));
        }

        return rulesetStrings.toString();
    }

    /**
     * rulesetType must not be null. A type not listed below yields null.
     */
    public static String getRulesetTypeString(Integer rulesetType, Locale locale)
    {
        if (rulesetType.equals(AppControlRuleset.RULESET_TYPE_GLOBAL_HASH))
        {
            return RULESET_TYPE_GLOBAL.getString(locale);
        }
        else if (rulesetType.equals(AppControlRuleset.RULESET_TYPE_LOCAL_FILE))
        {
            return RULESET_TYPE_LOCAL_LEGACY.getString(locale);
        }
        else if (rulesetType.equals(AppControlRuleset.RULESET_TYPE_LOCAL_HASH))
        {
            return RULESET_TYPE_LOCAL.getString(locale);
        }
        else if (rulesetType.equals(AppControlRuleset.RULESET_TYPE_SHARED_FILE))
        {
            return RULESET_TYPE_SHARED_LEGACY.getString(locale);
        }
        else if (rulesetType.equals(AppControlRuleset.RULESET_TYPE_SHARED_HASH))
        {
            return RULESET_TYPE_SHARED.getString(locale);
        }

        return null;
    }

    /**
     * Builds and validates the ruleset but does not save it; callers save and audit it. Any
     * existing ruleset whose name matches ignoring case causes a ValidationException. A new
     * ruleset starts at version 0.
     */
    private static AppControlRuleset createRuleset(String name, String description, Integer type, TNSession session) throws ValidationException, SQLException
    {
        Where where = AppControlRuleset.NAME.eqCaseInsensitive(name);
        if (AppControlRulesetPeer.doCount(where, session) != 0)
        {
            throw new ValidationException(new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNameInUse" ));
        }

        AppControlRuleset ruleset = new AppControlRuleset();
        ruleset.setName(name);
        ruleset.setDescription(description);
        ruleset.setType(type);
        ruleset.setVersion(0);

        // A single Date is used, so CREATED and LASTUPDATED are identical when the ruleset is
        // created.
        Date date = new Date();
        ruleset.setProperty(AppControlRuleset.CREATED, date);
        ruleset.setProperty(AppControlRuleset.LASTUPDATED, date);

        ruleset.validate();
        return ruleset;
    }
}
