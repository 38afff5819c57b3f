/*
 * Applies a decrypted security update in four phases. First, it builds the appliers: the core
 * port-list applier, then each registered module factory's appliers, all sharing one port-list
 * applier and two audit ID sets. Second, in a read-only connection, each applier loads its
 * database objects and parses its XML nodes. Third, in one transaction, it runs each applier's
 * pre-main actions, apply and installation-record actions, and commits that transaction only when
 * commit is true. Fourth, outside that transaction, it runs deletions, delayed assignments and
 * post-main actions, and after a commit it also audits and collects the hosts and policies to
 * update. The static getters read the values of elements for the appliers.
 */
package com.dranotix.manager.core.vs;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ApplierInformation;
import com.pelsavio.ds.platform.objects.vs.IApplier;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applies a security update to a tenant's database: the core appliers (port lists) first, then
 * those of each module, in one transaction. Without commit the same run only reports what would
 * change. After the main pass the objects the update no longer carries are deleted, assignments
 * that new rule dependencies call for are made, and created and updated objects are audited.
 */
public class SecurityUpdateApplier
{
    /**
     * Used only for the warnings of the audit and host-collection steps, whose failures are logged
     * instead of thrown.
     */
    private static final Log log = LogFactory.getLog(SecurityUpdateApplier.class);

    /**
     * An applier that assigns, after the main pass, the rules that newly required rules depend on
     * wherever the requiring rule is assigned.
     */
    public interface IApplierDelayedAssignment
    {
        /**
         * Called from apply once per applier, after every deleteNonExistant pass and before that
         * applier's post-main actions.
         */
        void doDelayedAssignments(ApplierContext applierContext);

        /**
         * Called once per object of the TBUID; the result is cast to TNPersistentObject and saved,
         * so it must be a bridge that class can persist.
         */
        IHostBridge getHostBridge();

        IHostInterfaceBridge getHostInterfaceBridge();

        IInterfaceTypeBridge getInterfaceTypeBridge();

        ISecurityProfileBridge getSecurityProfileBridge();

        /**
         * Queried within the assignment's own transaction; every object returned receives one
         * bridge of the chosen scope.
         */
        List<? extends RecommendableVCPersistentObject> getObjects(String tbuid, TNSession session) throws SQLException;

        /**
         * When this returns false for an object, neither its policy bridge nor its interface-type
         * bridge is written.
         */
        boolean shouldCreateInterfaceTypeBridge(Integer objectID, Integer securityProfileID, TNSession session) throws SQLException;
    }

    /**
     * One assignment of the rules of a TBUID, to a policy (optionally for one interface type), to
     * a computer or to a computer's interface.
     */
    public static class DelayedAssignment
    {
        /**
         * Decides which ID fields doDelayedAssignment reads: securityProfileID for
         * SECURITY_PROFILE, securityProfileID and interfaceTypeID for
         * SECURITY_PROFILE_INTERFACE_TYPE, hostID for HOST, hostInterfaceID for HOST_INTERFACE;
         * the other fields are ignored.
         */
        public enum Scope
        {
            SECURITY_PROFILE, SECURITY_PROFILE_INTERFACE_TYPE, HOST, HOST_INTERFACE
        }

        public String tbuid;
        public Scope scope;
        public Integer securityProfileID;
        public Integer interfaceTypeID;
        public Integer hostID;
        public Integer hostInterfaceID;

        /**
         * Creates the assignment rows (bridges) for every object of the TBUID, in a transaction
         * of its own.
         */
        public void doDelayedAssignment(IApplierDelayedAssignment applier, Context context) throws Exception
        {
            // Starts as null so the finally block still has a value to pass when beginTransaction
            // throws.
            TNTransaction transaction = null;
            try
            {
                transaction = context.beginTransaction();
                for (RecommendableVCPersistentObject object : applier.getObjects(tbuid, transaction))
                {
                    Integer objectID = object.getID();
                    // Scope must be set, because switching on a null enum throws a
                    // NullPointerException.
                    switch (scope)
                    {
                    case SECURITY_PROFILE:
                    {
                        ISecurityProfileBridge bridge = applier.getSecurityProfileBridge();
                        bridge.setSecurityProfileID(securityProfileID);
                        bridge.setObjectID(objectID);
                        ((TNPersistentObject) bridge).save(transaction);
                        break;
                    }
                    case SECURITY_PROFILE_INTERFACE_TYPE:
                    {
                        if (!applier.shouldCreateInterfaceTypeBridge(objectID, securityProfileID, transaction))
                        {
                            break;
                        }
                        ISecurityProfileBridge profileBridge = applier.getSecurityProfileBridge();
                        profileBridge.setSecurityProfileID(securityProfileID);
                        profileBridge.setObjectID(objectID);
                        // The policy bridge is marked as not covering all interface types, and it
                        // is saved before its getBridgeID is read for the interface-type bridge
                        // that links to it.
                        profileBridge.setAllInterfaceTypes(false);
                        ((TNPersistentObject) profileBridge).save(transaction);
                        IInterfaceTypeBridge bridge = applier.getInterfaceTypeBridge();
                        bridge.setSecurityProfileBridgeID(profileBridge.getBridgeID());
                        bridge.setInterfaceTypeID(interfaceTypeID);
                        ((TNPersistentObject) bridge).save(transaction);
                        break;
                    }
                    case HOST:
                    {
                        IHostBridge bridge = applier.getHostBridge();
                        bridge.setHostID(hostID);
                        bridge.setObjectID(objectID);
                        ((TNPersistentObject) bridge).save(transaction);
                        break;
                    }
                    case HOST_INTERFACE:
                    {
                        IHostInterfaceBridge bridge = applier.getHostInterfaceBridge();
                        bridge.setHostInterfaceID(hostInterfaceID);
                        bridge.setObjectID(objectID);
                        ((TNPersistentObject) bridge).save(transaction);
                        break;
                    }
                    }
                }
                // The commit comes only after the loop, so all bridges of this assignment are
                // written together or not at all.
                context.commit(transaction);
            }
            finally
            {
                // Runs on every path, after a commit too, so a save that throws does not leave the
                // transaction open.
                context.rollback(transaction);
            }
        }
    }

    // ---- reading an element's child values ----

    /** The text of the first child element of this name; "" when there is none. */
    public static String getString(Element e, String name)
    {
        // Only direct children are searched, and the first matching element wins; when no child
        // matches, an attribute of the same name is used. For example, <PortList
        // Name="a"><Name>b</Name></PortList> gives "b".
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
            {
                // getTextContent joins the text of all descendants, so nested markup inside the
                // child is flattened into one string.
                return child.getTextContent() == null ? "" : child.getTextContent();
            }
        }
        if (e.hasAttribute(name))
        {
            return e.getAttribute(name);
        }
        return "";
    }

    /** The value as a whole number; 0 when empty. */
    public static int getInt(Element e, String name)
    {
        // Surrounding spaces are trimmed, so " 42 " gives 42; text that is not an integer throws
        // NumberFormatException instead of giving 0.
        String s = getString(e, name).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /**
     * Same rules as getInt, for long values: empty gives 0L, and text that is not a number throws.
     */
    public static long getLong(Element e, String name)
    {
        String s = getString(e, name).trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    /** "true" or "1" (any case) is true. */
    public static boolean getBool(Element e, String name)
    {
        String s = getString(e, name).trim();
        // Anything else, such as "yes", "2" or an empty value, gives false.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /**
     * A date given in milliseconds or as yyyy-MM-dd['T'HH:mm:ss] (UTC); null when empty or not a
     * date.
     */
    public static Date getDate(Element e, String name)
    {
        String s = getString(e, name).trim();
        if (s.isEmpty())
        {
            return null;
        }
        // A run of nine or more digits is taken as milliseconds since the epoch; shorter digit
        // strings are not, and they fall through to the patterns.
        if (s.matches("\\d{9,}"))
        {
            return new Date(Long.parseLong(s));
        }
        // The time pattern must come first, because parse(String) on the date-only pattern accepts
        // the date prefix of a full timestamp and silently drops the time.
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" })
        {
            // A SimpleDateFormat is not thread-safe, so each call builds its own instance instead
            // of sharing one between concurrent callers.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                return format.parse(s);
            }
            catch (ParseException ignored)
            {
                // next pattern
            }
        }
        return null;
    }

    // ---- applying ----

    /**
     * The appliers of all factories: the core's first (it hands out the port list applier the
     * others depend on), then each module's that its license allows.
     */
    static List<IApplier> createAppliers(PortListApplier portListApplier, Set<Integer> profileIDsToAudit, Set<Integer> hostIDsToAudit,
            boolean licenseCheck, Context context)
    {
        // The core factory is called directly, so the port-list applier always heads the list
        // whatever order the factories were registered in.
        List<IApplier> appliers = new ArrayList<IApplier>(new CoreApplierFactory().getAppliers(portListApplier, profileIDsToAudit,
                hostIDsToAudit, licenseCheck, context));
        for (IApplierFactory factory : AllApplierFactories.factories.getAll())
        {
            // Skipped so that a registered core factory does not add the port-list applier a
            // second time.
            if (factory instanceof CoreApplierFactory)
            {
                continue;
            }
            // Every factory gets the same port-list applier and the same two audit sets, so module
            // appliers can resolve port lists and add to shared sets.
            appliers.addAll(factory.getAppliers(portListApplier, profileIDsToAudit, hostIDsToAudit, licenseCheck, context));
        }
        return appliers;
    }

    /**
     * Applies (or with commit false, previews) a decrypted update.
     *
     * @param commit store the changes; false only reports them
     * @param detectOnly new rules are set to detect only
     * @param licenseCheck leave out the modules the tenant may not update
     * @param fullUpdate rewrite every object, also those whose version did not change
     * @return what changed (or would change), by applier
     */
    public static ApplierInformation apply(Document update, boolean commit, boolean detectOnly, boolean licenseCheck,
            boolean fullUpdate, Progress progress, ResourceManager rm, Context context) throws Exception
    {
        String version = SecurityUpdateUtilities.getVersionString(update);
        ApplierInformation info = new ApplierInformation(SecurityUpdateUtilities.getScheme(update), version);
        ApplierContext applierContext = new ApplierContext(update, info, commit, detectOnly, progress, rm, context);

        Set<Integer> profileIDsToAudit = new HashSet<Integer>();
        Set<Integer> hostIDsToAudit = new HashSet<Integer>();
        PortListApplier portListApplier = new PortListApplier();
        List<IApplier> appliers = createAppliers(portListApplier, profileIDsToAudit, hostIDsToAudit, licenseCheck, context);

        // Phase one uses a plain connection, which is closed before the transaction of phase three
        // begins.
        float totalObjects = 0;
        try (TNConnection connection = context.beginConnection())
        {
            // Loaded once and handed to every ApplierBaseImpl, so all appliers see the same
            // trust-user-edited setting.
            ApplierBaseImpl.ApplierSystemSettings applierSystemSettings = ApplierBaseImpl.ApplierSystemSettings.load(connection);
            for (IApplier applier : appliers)
            {
                // The empty change set is registered under the applier's key before apply runs;
                // PortListApplier.apply fetches it by that key to record added and updated lists.
                info.addApplierInformationSet(applier.getChangeInformationKey(), applier.getEmptyChangeInformationSet(context));
                applier.loadDatabaseObjects(connection);
                // Appliers not extending ApplierBaseImpl receive neither the loaded objects, the
                // full-update flag nor the settings.
                if (applier instanceof ApplierBaseImpl)
                {
                    @SuppressWarnings("unchecked")
                    List<? extends PersistentObject<?>> objects = (List<? extends PersistentObject<?>>) applier.getAllObjects();
                    ((ApplierBaseImpl) applier).mapObjects(objects);
                    ((ApplierBaseImpl) applier).setFullUpdate(fullUpdate);
                    ((ApplierBaseImpl) applier).setApplierSystemSettings(applierSystemSettings);
                }
                applier.parseNodes(update);
                // This sum is the progress denominator; for example, three port lists plus five
                // rules give 8.
                totalObjects += applier.getNodeCount();
            }
        }

        String installed;
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            // The installed version is read before any applier writes, so the comparison below
            // uses the state before this update.
            installed = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, transaction);
            for (IApplier applier : appliers)
            {
                // All pre-main actions finish before the first applier's apply starts.
                if (applier instanceof ApplierBaseImpl)
                {
                    ((ApplierBaseImpl) applier).doUpdateVDBActionsPreMainApply(applierContext);
                }
            }
            float inspected = 0;
            for (IApplier applier : appliers)
            {
                // inspected carries the count of the earlier appliers, so progress is cumulative.
                // For example, after three port lists the next applier reports from 3 of 8.
                applier.apply(applierContext, totalObjects, inspected, transaction);
                inspected += applier.getInspectedObjectsCount();
            }
            // With no installed version the result is 1, so the update counts as newer. The sign
            // then maps to the three flags in order: zero means same version, negative means
            // older, positive means newer.
            int comparison = installed == null || installed.isEmpty() ? 1 : StringUtilities.compareSoftwareVersionStrings(version, installed);
            for (IApplier applier : appliers)
            {
                if (applier instanceof ApplierBaseImpl)
                {
                    ((ApplierBaseImpl) applier).doRecordInstallationActions(comparison == 0, comparison < 0, comparison > 0, applierContext,
                            transaction);
                }
            }
            // Without commit, the rollback in the finally block discards everything the appliers
            // wrote, so the run only fills info.
            if (commit)
            {
                context.commit(transaction);
            }
        }
        finally
        {
            context.rollback(transaction);
        }

        // Each deletion and delayed assignment works in a session of its own.
        for (IApplier applier : appliers)
        {
            // This runs after the main transaction has ended, and it runs even when commit is
            // false; in that case the applier only reports what it would delete.
            if (applier instanceof IApplierDeleteNonExistant)
            {
                ((IApplierDeleteNonExistant) applier).deleteNonExistant(applierContext);
            }
        }
        // Within one applier, delayed assignments run before its post-main actions, but an earlier
        // applier's post-main actions run before a later applier's assignments.
        for (IApplier applier : appliers)
        {
            if (applier instanceof IApplierDelayedAssignment)
            {
                ((IApplierDelayedAssignment) applier).doDelayedAssignments(applierContext);
            }
            if (applier instanceof ApplierBaseImpl)
            {
                ((ApplierBaseImpl) applier).doUpdateVDBActionsPostMainApply(applierContext);
            }
        }
        // Audit records and host updates are made only for changes that were actually committed.
        if (commit)
        {
            audit(appliers, context);
            markHostsToUpdate(appliers, info, context);
        }
        return info;
    }

    /**
     * Each applier is audited in its own connection, and a failure is logged so that the next
     * applier is still audited.
     */
    private static void audit(List<IApplier> appliers, Context context)
    {
        for (IApplier applier : appliers)
        {
            if (!(applier instanceof IApplierDelayedAudit))
            {
                continue;
            }
            IApplierDelayedAudit audited = (IApplierDelayedAudit) applier;
            try (TNConnection connection = context.beginConnection())
            {
                for (TNPersistentObject o : audited.getToAuditCreated())
                {
                    auditCreated(o, connection);
                }
                for (TNPersistentObject o : audited.getToAuditUpdated())
                {
                    auditUpdated(o, connection);
                }
            }
            catch (Exception e)
            {
                log.warn("Unable to audit the objects of " + applier.getChangeInformationKey(), e);
            }
        }
    }

    /**
     * Objects that are not ITNAuditable are passed over without any record.
     */
    private static void auditCreated(TNPersistentObject o, TNSession session) throws Exception
    {
        if (o instanceof com.pelsavio.ds.platform.objects.db.ITNAuditable)
        {
            ((com.pelsavio.ds.platform.objects.db.ITNAuditable) o).auditCreated(session);
        }
    }

    private static void auditUpdated(TNPersistentObject o, TNSession session) throws Exception
    {
        if (o instanceof com.pelsavio.ds.platform.objects.db.ITNAuditable)
        {
            ((com.pelsavio.ds.platform.objects.db.ITNAuditable) o).auditUpdated(session);
        }
    }

    /** Collects the computers and policies whose configuration the update changed. */
    private static void markHostsToUpdate(List<IApplier> appliers, ApplierInformation info, Context context)
    {
        // One connection serves all appliers, so an exception from any applier stops the loop and
        // the remaining appliers are not asked.
        try (TNConnection connection = context.beginConnection())
        {
            for (IApplier applier : appliers)
            {
                IApplier.RequireUpdateOnReturnData data = applier.getRequireUpdateOn(connection);
                // The host update flag is set only when an applier names at least one host or
                // policy.
                if (!data.hostIDs.isEmpty() || !data.securityProfileIDs.isEmpty())
                {
                    info.setHostUpdateRequired(true);
                    info.getHostIDsToUpdate().addAll(data.hostIDs);
                    info.getSecurityProfileIDsToUpdate().addAll(data.securityProfileIDs);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("Unable to find the computers the security update changes", e);
            // the update is committed; which computers it changed is unknown, so the host update runs
            info.setHostUpdateRequired(true);
        }
    }
}
