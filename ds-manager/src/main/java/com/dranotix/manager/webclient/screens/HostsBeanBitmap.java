package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.amazon.AmazonDetectiveUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class encapsulates the properties of a single host as a
 * bitmap of booleans, in the order of the properties expected by
 * the system. This will be transferred to the client as a Javascript
 * array.
 *
 * This is a helper class associated with HostsBean.
 */
public final class HostsBeanBitmap
{
    /**
     * A Contributor adds a fixed, ordered set of boolean properties to a host bitmap.
     */
    public static abstract class Contributor
    {
        /**
         * The contributor calls addHostBit appropriately, assuming that
         * the properties set here are
         * expected by this class.
         * @param hostBitmap This may not be null
         * @param host This may not be null
         * @param securityProfiles This may be null
         * @param session This may not be null
         */
        public abstract void addSettings(HostsBeanBitmap hostBitmap, Host host, List<SecurityProfile> securityProfiles, TNSession session);

        /**
         * The properties that this contributor expects to contribute, in order
         */
        public abstract String[] getProperties();
    }

    static ThingsByNamespace<Contributor> registeredContributors = new ThingsByNamespace<Contributor>();

    /**
     * This adds a new contributor to the bitmap and rebuilds the list of expected properties.
     * @param namespace The namespace of the module this contributor comes from
     * @param contrib This may not be null
     */
    public static synchronized void registerContributor(Namespace namespace, Contributor contrib)
    {
        // Every registration rebuilds the whole property list. A bitmap filled before this call
        // was checked against the old layout.
        registeredContributors.addTo(namespace, contrib);
        rebuildExpectedProperties();
    }

    public static synchronized void deregisterAllContributors(Namespace namespace) {
        // Removing a namespace's contributors can move the positions of the properties that follow
        // them on the next rebuild.
        registeredContributors.removeAllFrom(namespace);
        rebuildExpectedProperties();
    }

    /**
     * Returns the live list itself, not a copy, so callers must not modify it.
     */
    public static synchronized Collection<String> getProperties() {
        return hostProperties;
    }

    /**
     * The ordered list of properties that will be sent to the client, corresponding to the booleans in the bitmap
     */
    private static List<String> hostProperties;

    /**
     * Index of the next property expected by addHostBit
     */
    private int propertyNumber;

    /**
     * This block must stay below the registeredContributors initializer. Static initializers run
     * in text order, so otherwise registerContributor would add to a null map.
     */
    static
    {
        // This is only a starting value. The rebuild in the registerContributor call below
        // replaces it straight away.
        hostProperties = new ArrayList<String>();

        // Use a GlobalContributor to set Core properties
        // Do not expose this class outside of this package
        registerContributor(CoreNamespace.CNS, new GlobalContributor());
    }

    private static synchronized void rebuildExpectedProperties()
    {
        List<String> newHostProperties = new ArrayList<String>();

        for (Namespace ns : registeredContributors.getNamespaces())
        {
            Collection<Contributor> contributors = registeredContributors.getAllFrom(ns);
            for (Contributor contributor : contributors)
            {
                String[] propertiesForContributor = contributor.getProperties();
                for (String property : propertiesForContributor)
                {
                    // Each entry must end with the bare property name, since addHostBit accepts a
                    // bit by endsWith on this identifier.
                    newHostProperties.add(HostsBeanCommand.buildIdentifier(ns, property));
                }
            }
        }

        // The new list is built separately and swapped in whole. A list already handed out by
        // getProperties is therefore never changed by a later registration.
        hostProperties = newHostProperties;
    }

    /**
     * Call this once per new bitmap. propertyNumber is never reset, so a second call starts past
     * the end of hostProperties and addHostBit fails on the index.
     */
    void gatherContributions(Host host, List<SecurityProfile> securityProfiles, TNSession session)
    {
        // Bits are matched by position against hostProperties. getAll must therefore yield
        // contributors in the same order that rebuildExpectedProperties walks namespaces and their
        // contributors. Any other order makes addHostBit throw on its name check.
        Collection<Contributor> contributors = registeredContributors.getAll();
        for (Contributor contributor : contributors)
        {
            // The expected count is read before addSettings runs. A contributor that adds too few
            // or too many bits is then caught here, before its error shifts the bits of every
            // later contributor.
            int numExpectedFromContributor = contributor.getProperties().length;

            int lastPropertyNumber = propertyNumber;

            contributor.addSettings(this, host, securityProfiles, session);

            int justAdded = propertyNumber - lastPropertyNumber;

            if (justAdded != numExpectedFromContributor)
            {
                throw new RuntimeException("Error with HostBitmap - incorrect properties set");
            }
        }
    }

    /**
     * The ID for this host (index into the client-side _h array)
     */
    int hostID = 0;

    /**
     * The bits with the host's boolean properties
     */
    private List<Boolean> hostBits = new ArrayList<Boolean>(hostProperties.size());


    /**
     * Add the new boolean. The calls must be in order according to getProperties.
     * @param propertyName The property name - will be checked to ensure it is expected
     * @param value The boolean to add.
     */
    public void addHostBit(String propertyName, boolean value)
    {
        // More bits than registered properties make this get throw IndexOutOfBoundsException.
        String expectedPropertyName = hostProperties.get(propertyNumber);
        // This is a suffix match because hostProperties holds identifiers built from namespace and
        // name, while contributors pass only the bare name. A name that is just the tail of the
        // expected one also passes.
        if(!expectedPropertyName.endsWith(propertyName))
        {
            throw new IllegalStateException("Error with HostBitmap - incorrect properties set. Expected property " +
                                            expectedPropertyName + ", but got " + propertyName);
        }
        hostBits.add(value);
        propertyNumber++;
    }

    /**
     * Get the bits as an array in Javascript format
     * @return A string in Javascript format, representing an array with the appropriate properties
     */
    public String toJavascriptBitmap()
    {
        StringBuilder fill = new StringBuilder(100);

        fill.append("_h[").append(hostID).append("] = new Array(");

        for (Boolean bit : hostBits)
        {
            fill.append(bit ? "1" : "0").append(",");
        }

        // The final 0 closes the list without a trailing comma, so the client array is one element
        // longer than hostBits. Example: hostID 3 with bits true,false gives "_h[3] = new
        // Array(1,0,0);". With no bits the output is new Array(0), which in Javascript is an empty
        // array.
        fill.append("0);");

        return fill.toString();
    }


    /**
     * This class is a contributor for core host properties. It is package-private and registered
     * by this class. There are special security ramifications
     * to adding things here (viewing an host's details / panes when those things don't have host rights
     * but have other rights should be handled appropriately. Do NOT change this class lightly).
     */
    static class GlobalContributor extends Contributor
    {
        /** List of properties that can be added. */
        private static final String[] PROPERTIES =
        {
            "rightUpdate",              // 00 TNContext, HOST_UPDATE
            "rightDelete",              // 01 TNContext, HOST_DELETE
            "statusCheck",              // 02 TNContext, host.canCheckStatus
            "getEventsNow",             // 03 TNContext, host.canGetEventsNow
            "updateNow",                // 04 TNContext, host.canUpdateNow
            "cancelUpdate",             // 05 TNContext, host.canCancelUpdate
            "activate",                 // 06 TNContext, host.canActivate
            "deactivate",               // 07 TNContext, host.canDeactivate
            "upgrade",                  // 08 host.canUpgrade
            "cancelUpgrade",            // 09 host.canCancelUpgrade
            "deploy",                   // 10 host.canDeploy
            "undeploy",                 // 11 host.canUndeploy
            "makeRecommendations",      // 12 TNContext, host.canMakeRecommendations
            "cancelRecommendations",    // 13 TNContext, host.canCancelRecommendations
            "clearRecommendations",     // 14 TNContext, host.canClearRecommendations
            "export",                   // 15 host.canExport
            "delete",                   // 16 TNContext, host.canDelete
            "moveToGroup",              // 17 host.canMoveToGroup
            "lock",                     // 18 host.canLock
            "unlock",                   // 19 host.canUnlock
            "activateAppliance",        // 20 host.canActivateAppliance
            "deactivateAppliance",      // 21 host.canDeactivateAppliance
            "upgradeAppliance",         // 22 TNSession, host.canUpgradeAppliance
            "upgradeApplianceSVM",      // 23 TNSession, host.canUpgradeApplianceSVM
            "assignSecurityProfile",    // 24 host.canAssignSecurityProfile
            "assignHostAssetValue",     // 25 host.canAssignHostAssetValue
            "assignRelayList",          // 26 host.canAssignRelayList
            "viewEvents",               // 27 host.canViewEvents
            "componentUpdate",          // 28 TNContext, host.canComponentUpdate
            "componentRollback",        // 29 TNContext, host.canComponentRollback
            "isNSX",                    // 30 TNContext, host.isNSX
            "isLego",                   // 31 host.isLegoAgent
            "hasAppliance",             // 32 TNSession, host.hasAppliance
            "supportsFastPathDriver",   // 33 host.canSupportFastPathDriver
            "securityProfileLocked",    // 34 host.isSecurityProfileLocked
            "amazonDetectiveShown",
            "amazonDetectiveDisabled",
        };

        /**
         * Returns the shared array itself, so changing its contents changes the layout every
         * bitmap is checked against. Its order must equal the order of the calls in addSettings.
         */
        public String[] getProperties()
        {
            return PROPERTIES;
        }

        /**
         * Adds exactly the 37 PROPERTIES entries in the same order. Inserting, removing or
         * reordering a call without the matching PROPERTIES change makes addHostBit or
         * gatherContributions throw.
         */
        public void addSettings(HostsBeanBitmap hostBitmap, Host host, List<SecurityProfile> securityProfiles, TNSession session)
        {
            // The first two bits come from Security right checks against the session's context,
            // not from host state.
            hostBitmap.addHostBit("rightUpdate",           Security.canWithHost(session.getContext(), Rights.QualifiedRight.HOST_UPDATE, host.getHostID()));
            hostBitmap.addHostBit("rightDelete",           Security.canWithHost(session.getContext(), Rights.QualifiedRight.HOST_DELETE, host.getHostID()));
            hostBitmap.addHostBit("statusCheck",           host.canCheckStatus(session.getContext()));
            hostBitmap.addHostBit("getEventsNow",          host.canGetEventsNow(session.getContext()));
            hostBitmap.addHostBit("updateNow",             host.canUpdateNow(session.getContext()));
            hostBitmap.addHostBit("cancelUpdate",          host.canCancelUpdate(session.getContext()));
            hostBitmap.addHostBit("activate",              host.canActivate(session.getContext()));
            hostBitmap.addHostBit("deactivate",            host.canDeactivate(session.getContext()));
            hostBitmap.addHostBit("upgrade",               host.canUpgrade());
            hostBitmap.addHostBit("cancelUpgrade",         host.canCancelUpgrade());
            hostBitmap.addHostBit("deploy",                host.canDeploy());
            hostBitmap.addHostBit("undeploy",              host.canUndeploy());
            hostBitmap.addHostBit("makeRecommendations",   host.canMakeRecommendations(session.getContext()));
            hostBitmap.addHostBit("cancelRecommendations", host.canCancelRecommendations(session.getContext()));
            hostBitmap.addHostBit("clearRecommendations",  host.canClearRecommendations(session.getContext()));
            hostBitmap.addHostBit("export",                host.canExport());
            hostBitmap.addHostBit("delete",                host.canDelete(session.getContext()));
            hostBitmap.addHostBit("moveToGroup",           host.canMoveToGroup());
            hostBitmap.addHostBit("lock",                  host.canLock());
            hostBitmap.addHostBit("unlock",                host.canUnlock());
            hostBitmap.addHostBit("activateAppliance",     host.canActivateAppliance());
            hostBitmap.addHostBit("deactivateAppliance",   host.canDeactivateAppliance());
            hostBitmap.addHostBit("upgradeAppliance",      host.canUpgradeAppliance(session));
            hostBitmap.addHostBit("upgradeApplianceSVM",   host.canUpgradeApplianceSVM(session));
            hostBitmap.addHostBit("assignSecurityProfile", host.canAssignSecurityProfile());
            hostBitmap.addHostBit("assignHostAssetValue",  host.canAssignHostAssetValue());
            hostBitmap.addHostBit("assignRelayList",       host.canAssignRelayList());
            hostBitmap.addHostBit("viewEvents",            host.canViewEvents());
            hostBitmap.addHostBit("componentUpdate",       host.canComponentUpdate(session.getContext()));
            hostBitmap.addHostBit("componentRollback",     host.canComponentRollback(session.getContext()));
            hostBitmap.addHostBit("isNSX",                 host.isNSX(session.getContext()));
            hostBitmap.addHostBit("isLego",                host.isLegoAgent());
            hostBitmap.addHostBit("hasAppliance",          host.hasAppliance(session));
            hostBitmap.addHostBit("supportsFastPathDriver",host.canSupportFastPathDriver());
            hostBitmap.addHostBit("securityProfileLocked", host.isSecurityProfileLocked());
            hostBitmap.addHostBit("amazonDetectiveShown", AmazonDetectiveUtilities.isAmazonDetectiveButtonShown(host));
            hostBitmap.addHostBit("amazonDetectiveDisabled", AmazonDetectiveUtilities.isAmazonDetectiveButtonDisabled(host));
        }
    }

} // HostsBeanBitmap
