/*
 * Loads one system event for a detail screen, turns it into display fields, and registers the
 * viewers that turn an event's target into a link. The static block runs once when the class
 * loads. It registers one viewer per persistent target class. Each viewer can fetch the stored
 * object, decide whether the current session may view it, and build a JavaScript windowOpen call
 * for that object's editor. processRequest loads the event by systemEventID or systemEventCacheID,
 * fills the summary fields, resolves administrator and manager node names, uses the viewer
 * registered for the target type to build targetLink, records that the event was viewed, and then
 * checks permissions. The getters only expose state that processRequest has filled in; before it
 * runs they return the field defaults.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventCache2;
import com.dranotix.manager.core.db.SystemEventCache2Peer;
import com.dranotix.manager.core.db.SystemEventHistory;
import com.dranotix.manager.core.db.SystemEventHistoryPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IReadablePropertiesMap;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.amazon.AmazonDetectiveUtilities;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EventViewerBean extends ScreenBean implements ITagHistory {

    /**
     * Overwritten from the request in processRequest. A non-null value takes precedence over
     * systemEventCacheID and loads the SystemEvent row directly by this key.
     */
    private Long systemEventID = 0L;
    /**
     * Consulted only when systemEventID is null. It selects the SystemEvent row linked to this
     * cache ID or, if no row references it yet, the SystemEventCache2 entry itself.
     */
    private Long systemEventCacheID = 0L;
    /**
     * Holds either a SystemEvent row or a SystemEventCache2 entry, since processRequest assigns
     * both to this field. getTaggableObject returns it unchanged.
     */
    private SystemEvent systemEvent = null;
    private String summaryTime = "";
    private String summaryTitle = "";
    private String summarySeverity = "";
    private String targetName = "";
    /**
     * Null when the event has no target; processRequest then skips the viewer lookup and
     * targetLink stays empty.
     */
    private Long targetID = null;
    private String targetType = "";
    /**
     * A JavaScript windowOpen call built by the viewer registered for targetType. It stays empty
     * when no viewer is found, canView returns false, the target row is not found, or the viewer
     * itself returns an empty link.
     */
    private String targetLink = "";
    private int number = 0;
    /**
     * Cleared to null when the referenced administrator no longer exists. The page then has no ID
     * to link, while administratorUsername still carries the formatted deleted-administrator text.
     */
    private Integer administratorID = null;
    private String administratorUsername = "";
    private Boolean administratorIsAPIKey = false;
    private Boolean administratorIsMicroserviceAPIKey = false;
    private String summaryDescription = "";
    private String summaryDescriptionHelpLink = "";
    /**
     * Cleared to null when the node is not in the current node list, in the same way as
     * administratorID.
     */
    private Integer managerNodeID = null;
    private String managerNodeHostname = "";
    /**
     * Stays null when showHistory is false, because the history query is never run in that case.
     */
    private List<IHistorySummaryObject> historyObjects = null;
    private String summaryOrigin = "";
    /**
     * Set to false only when the screen shows a cache entry that no SystemEvent row references
     * yet. History is fetched by system event ID, so such an entry has none to show.
     */
    private boolean showHistory = true;
    /**
     * Null unless the feature flag is on, the event targets a host, that host can be loaded, and
     * the button is not disabled for it.
     */
    private String amazonDetectiveLink = null;

    /**
     * The raw "list" request parameter, returned unchanged by getList.
     */
    private String list = "";
    private boolean amazonDetectiveEnabled = false;

    /**
     * Dialog size used in the links of the SystemEvent and SystemEventCache2 viewers, which reopen
     * this screen for another event.
     */
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Shared by every request of this class. It is created at the end of the static block and
     * passed to populateSummaryFields. The deleted-node name lookup in processRequest builds its
     * own provider instead.
     */
    private static AuditManagerNodeProvider auditManagerNodeProvider;

    static {
        // Each registration keys a viewer by namespace and class, so processRequest can later find
        // it with getViewer(targetType). The three methods are called in a fixed order there:
        // getStoredObject first, then canView on the fetched object, then getViewLink only if
        // canView returned true.
        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, Host.class, new AbstractSystemEventViewer<Host>() {

            @Override
            public String getViewLink(Long targetID, Host persistentObject, TNSession session) {
                // The target ID is concatenated straight into the JavaScript string, so the result
                // is a call the page executes, not a URL.
                return "windowOpen('ComputerEditor.screen?hostID=" + targetID + "', true, 1020, 710);";
            }

            @Override
            public Host getStoredObject(Long targetID, TNSession session) throws SQLException {
                // Host keys are Integer while event target IDs are Long, so the ID is narrowed
                // with targetIDLongToInteger before the lookup. Most viewers below do the same.
                return HostPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, Host persistentObject, TNSession session)
                    throws IllegalStateException {
                // Unlike most viewers, this one throws instead of returning false. processRequest
                // catches only ObjectNotFoundSQLException around the viewer, so a denied host
                // surfaces from processRequest as a ModelException through the outer catch.
                if (!Security.canViewHost(session.getContext(), SystemEvent.targetIDLongToInteger(targetID))) {
                    throw new IllegalStateException("Invalid access, not allowed to view data for host id: " + targetID);
                }
                return true;
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, SecurityProfile.class, new AbstractSystemEventViewer<SecurityProfile>() {

            @Override
            public String getViewLink(Long targetID, SecurityProfile persistentObject, TNSession session) {
                return "windowOpen('PolicyEditor.screen?securityProfileID=" + targetID + "', true, 1020, 710);";
            }

            @Override
            public SecurityProfile getStoredObject(Long targetID, TNSession session) throws SQLException {
                return SecurityProfilePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, SecurityProfile persistentObject, TNSession session)
                    throws IllegalStateException {
                // Throws for the same reason as the host viewer, so a denied profile also ends
                // processRequest with a ModelException.
                if (!Security.canViewSecurityProfile(session.getContext(), SystemEvent.targetIDLongToInteger(targetID))) {
                    throw new IllegalStateException("Invalid access, not allowed to view data for security profile id: " + targetID);
                }
                return true;
            }
        });

        // Used when an event's target is another system event, for example a view event recorded
        // by processRequest itself.
        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, SystemEvent.class, new AbstractSystemEventViewer<SystemEvent>() {

            @Override
            public SystemEvent getStoredObject(Long targetID, TNSession session) throws SQLException {
                // Looks up by the full Long key without narrowing, unlike the Integer-keyed
                // tables.
                return SystemEventPeer.retrieveByPK(targetID, session);
            }

            @Override
            public boolean canView(Long targetID, SystemEvent se, TNSession session)
                    throws IllegalStateException {

                // The permission rule depends on the fetched event's own target type. Returning
                // false rather than throwing means a denial only leaves targetLink empty and lets
                // the screen still load.
                if (!"Host".equals(se.getTargetType())) {
                    if (!Security.canViewNonHost(session.getContext())) return false;
                } else {
                    if (!Security.canViewHost(session.getContext(), SystemEvent.targetIDLongToInteger(targetID))) return false;
                }
                return true;

            }

            @Override
            public String getViewLink(Long targetID, SystemEvent persistentObject, TNSession session) {
                // Reopens this same screen for the target event, sized by the class dialog
                // constants.
                return "windowOpen('EventViewer.screen?systemEventID=" + targetID + "', true, " + EventViewerBean.DIALOG_DEFAULT_WIDTH + ", " + EventViewerBean.DIALOG_DEFAULT_HEIGHT + ");";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, SystemEventCache2.class, new AbstractSystemEventViewer<SystemEventCache2>() {

            @Override
            public SystemEventCache2 getStoredObject(Long targetID, TNSession session) throws SQLException {
                // Cache entries are fetched with retrieveById on the Long key, the same call
                // processRequest uses for its cache fallback.
                return SystemEventCache2Peer.retrieveById(targetID, session);
            }

            @Override
            public boolean canView(Long targetID, SystemEventCache2 se, TNSession session)
                    throws IllegalStateException {

                // Same rule as the SystemEvent viewer, applied to the cache entry's target type.
                if (!"Host".equals(se.getTargetType())) {
                    if (!Security.canViewNonHost(session.getContext())) return false;
                } else {
                    if (!Security.canViewHost(session.getContext(), SystemEventCache2.targetIDLongToInteger(targetID))) return false;
                }
                return true;
            }

            @Override
            public String getViewLink(Long targetID, SystemEventCache2 persistentObject, TNSession session) {
                // Passes the ID as systemEventCacheID, so the reopened screen takes
                // processRequest's cache path. That path shows the SystemEvent linked to this
                // cache entry if one exists.
                return "windowOpen('EventViewer.screen?systemEventCacheID=" + targetID + "', true, " + EventViewerBean.DIALOG_DEFAULT_WIDTH + ", " + EventViewerBean.DIALOG_DEFAULT_HEIGHT + ");";
            }

        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, Administrator.class, new AbstractSystemEventViewer<Administrator>() {

            @Override
            public Administrator getStoredObject(Long targetID, TNSession session) throws SQLException {
                return AdministratorPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, Administrator persistentObject, TNSession session)
                    throws IllegalStateException {
                // Microservice API keys are never viewable. getViewLink returns an empty string
                // for them too, so the check does not depend on call order.
                return !persistentObject.isMicroserviceAPIKey();
            }

            @Override
            public String getViewLink(Long targetID, Administrator persistentObject, TNSession session) {
                // Chooses between three outcomes by account kind: an empty link for microservice
                // keys, the API key wizard for other API keys, and the administrator properties
                // dialog for ordinary accounts.
                if (persistentObject.isMicroserviceAPIKey()) {
                    return "";
                } else if (persistentObject.isAPIKey()) {
                    return "windowOpen('APIKeyWizard.screen?administratorID=" + targetID + "&mode=1',true,750,900);";
                } else {
                    return "windowOpen('AdministratorProperties.screen?administratorID=" + targetID + "', true, 700, 710);";
                }
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, AdministratorRole.class, new AbstractSystemEventViewer<AdministratorRole>() {

            @Override
            public AdministratorRole getStoredObject(Long targetID, TNSession session) throws SQLException {
                return AdministratorRolePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, AdministratorRole persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, AdministratorRole persistentObject, TNSession session) {
                return "windowOpen('AdministratorRoleProperties.screen?administratorRoleID=" + targetID + "', true, 670, 710);";
            }
        });

        // A single instance is built here so it can be registered twice below.
        final AbstractSystemEventViewer<AlertTypeConfiguration> alertsViewer = new AbstractSystemEventViewer<AlertTypeConfiguration>() {

            @Override
            public AlertTypeConfiguration getStoredObject(Long targetID, TNSession session) throws SQLException {
                return AlertTypeConfigurationPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, AlertTypeConfiguration persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, AlertTypeConfiguration persistentObject, TNSession session) {
                return "windowOpen('AlertTypeProperties.screen?alertTypeID=" + targetID + "', true, 460, 690);";
            }
        };
        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, AlertTypeConfiguration.class, alertsViewer);
        // The second key is the string "AlertType", so events whose stored target type is either
        // the class name or that string resolve to the same viewer.
        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, "AlertType", alertsViewer);

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, IPList.class, new AbstractSystemEventViewer<IPList>() {

            @Override
            public IPList getStoredObject(Long targetID, TNSession session) throws SQLException {
                return IPListPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, IPList persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, IPList persistentObject, TNSession session) {
                return "windowOpen('IPListProperties.screen?iPListID=" + targetID + "', true, 460, 650);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, PortList.class, new AbstractSystemEventViewer<PortList>() {

            @Override
            public PortList getStoredObject(Long targetID, TNSession session) throws SQLException {
                return PortListPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, PortList persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, PortList persistentObject, TNSession session) {
                return "windowOpen('PortListProperties.screen?portListID=" + targetID + "', true, 460, 610);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, ScheduledTask.class, new AbstractSystemEventViewer<ScheduledTask>() {

            @Override
            public ScheduledTask getStoredObject(Long targetID, TNSession session) throws SQLException {
                return ScheduledTaskPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, ScheduledTask persistentObject, TNSession session)
                    throws IllegalStateException {
                // The task's context is set from the session before isCanDisplay runs, because the
                // display check is evaluated against that context.
                persistentObject.setContext((Context) session.getContext());
                return persistentObject.isCanDisplay(session);
            }

            @Override
            public String getViewLink(Long targetID, ScheduledTask persistentObject, TNSession session) {
                // The dialog width comes from the session's resource manager, and the two task
                // kinds open different screens with different fixed heights.
                ResourceManager rm = ManagerGlobals.getCoreRM(session);
                if (persistentObject.isEventBasedTaskType()) {
                    return "windowOpen('EventBasedTaskProperties.screen?scheduledTaskID=" + targetID + "', true, "
                            + EventBasedTaskPropertiesBean.getWidth(rm) + ", "
                            + "540);";
                } else {
                    return "windowOpen('ScheduledTaskProperties.screen?scheduledTaskID=" + targetID + "', true, "
                            + ScheduledTaskPropertiesBean.getWidth(rm) + ", "
                            + "710);";
                }
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, Schedule.class, new AbstractSystemEventViewer<Schedule>() {

            @Override
            public Schedule getStoredObject(Long targetID, TNSession session) throws SQLException {
                return SchedulePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, Schedule persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, Schedule persistentObject, TNSession session) {
                return "windowOpen('ScheduleProperties.screen?scheduleID=" + targetID + "', true, 700, 540);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, Directory.class, new AbstractSystemEventViewer<Directory>() {

            @Override
            public Directory getStoredObject(Long targetID, TNSession session) throws SQLException {
                return DirectoryPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, Directory persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, Directory persistentObject, TNSession session) {
                return "windowOpen('DirectoryProperties.screen?directoryID=" + targetID + "', true, 460, 540);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, Contact.class, new AbstractSystemEventViewer<Contact>() {

            @Override
            public Contact getStoredObject(Long targetID, TNSession session) throws SQLException {
                return ContactPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, Contact persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, Contact persistentObject, TNSession session) {
                return "windowOpen('ContactProperties.screen?contactID=" + targetID + "', true, 490, 710);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, HostAssetImportance.class, new AbstractSystemEventViewer<HostAssetImportance>() {

            @Override
            public HostAssetImportance getStoredObject(Long targetID, TNSession session) throws SQLException {
                return HostAssetImportancePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, HostAssetImportance persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, HostAssetImportance persistentObject, TNSession session) {
                return "windowOpen('HostAssetImportanceProperties.screen?hostAssetImportanceID=" + targetID + "', true, 460, 400);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, ManagerNode.class, new AbstractSystemEventViewer<ManagerNode>() {

            @Override
            public ManagerNode getStoredObject(Long targetID, TNSession session) throws SQLException {
                // Manager nodes are read through a separate T0 connection opened from the
                // session's context, not through the tenant session passed in. The finally block
                // closes that connection even when retrieveByPK throws.
                T0Connection t0Connection = null;
                try {
                    t0Connection = session.getContext().beginT0Connection(Context.suggestSecondaryConnectionName());
                    return ManagerNodePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), t0Connection);
                } finally {
                    session.getContext().close(t0Connection);
                }
            }

            @Override
            public boolean canView(Long targetID, ManagerNode persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, ManagerNode persistentObject, TNSession session) {
                // Only a T0 session gets a link. Other sessions receive an empty string, so the
                // target name is shown without a link.
                if (session.isT0Context()) {
                    return "windowOpen('ManagerNodeProperties.screen?managerNodeID=" + targetID + "', true, 460, 710);";
                } else {
                    return "";
                }
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, AutoTagRule.class, new AbstractSystemEventViewer<AutoTagRule>() {

            @Override
            public AutoTagRule getStoredObject(Long targetID, TNSession session) throws SQLException {
                return AutoTagRulePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, AutoTagRule persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, AutoTagRule persistentObject, TNSession session) {
                // The width is computed from a resource manager built for the session's locale in
                // the core namespace, and the height is fixed.
                return "windowOpen('AutoTagRuleProperties.screen?autoTagRuleID=" + targetID + "', true, "
                        + AutoTagRulePropertiesBean.getWidth(ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS)) + ", "
                        + "710);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, RelayList.class, new AbstractSystemEventViewer<RelayList>() {

            @Override
            public RelayList getStoredObject(Long targetID, TNSession session) throws SQLException {
                return RelayListPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, RelayList persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, RelayList persistentObject, TNSession session) {
                return "windowOpen('RelayListProperties.screen?relayListID=" + targetID + "', true, 700, 540);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, SyslogConfiguration.class, new AbstractSystemEventViewer<SyslogConfiguration>() {

            @Override
            public SyslogConfiguration getStoredObject(Long targetID, TNSession session) throws SQLException {
                return SyslogConfigurationPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), session);
            }

            @Override
            public boolean canView(Long targetID, SyslogConfiguration persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, SyslogConfiguration persistentObject, TNSession session) {
                return "windowOpen('SyslogProperties.screen?syslogConfigurationID=" + targetID + "', true, 1020, "
                        + "710);";
            }
        });

        AbstractSystemEventViewer.registerViewer(CoreNamespace.CNS, SAMLIdentityProvider.class, new AbstractSystemEventViewer<SAMLIdentityProvider>() {

            @Override
            public SAMLIdentityProvider getStoredObject(Long targetID, TNSession session) throws SQLException {
                // SAML identity providers are looked up by the full Long ID without narrowing.
                return SAMLIdentityProviderPeer.retrieveByPK(targetID, session);
            }

            @Override
            public boolean canView(Long targetID, SAMLIdentityProvider persistentObject, TNSession session)
                    throws IllegalStateException {
                return true;
            }

            @Override
            public String getViewLink(Long targetID, SAMLIdentityProvider persistentObject, TNSession session) {
                return "windowOpen('SAMLIdentityProviderProperties.screen?samlIdentityProviderID=" + targetID + "', true, 700, 540);";
            }
        });

        // Created after all registrations have run, so it is ready before any bean handles a
        // request.
        auditManagerNodeProvider = new AuditManagerNodeProvider();
    }

    /**
     * Always returns true on a normal return; any failure while loading is thrown instead. Every
     * exception inside the data-loading block, including an IllegalStateException from a viewer,
     * is rethrown as ModelException. The non-host permission check runs only after loading and
     * after the view has been recorded.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public boolean processRequest() throws ModelException, AuthenticationException {
        //Read in parameter
        systemEventID = getParameterAsLongObj("systemEventID");
        // Both IDs are read as nullable Long objects, and the null checks below pick which one is
        // used.
        systemEventCacheID = getParameterAsLongObj("systemEventCacheID");
        list = getParameterAsString("list");
        // Evaluated per tenant ID. The final argument is the fallback value the flag client
        // returns when it has none, so the feature stays off by default.
        amazonDetectiveEnabled = FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.AWS_AMAZON_DETECTIVE_LINKS.getKey(), context.getTenantInfo().getID(), false);

        try {

            // One read-uncommitted connection serves every read below and the final saveEvent.
            // Try-with-resources closes it even when an exception is wrapped below.
            try (TNConnection tnConnection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {

                // If neither parameter is present, systemEvent stays null. The history call or
                // populateSummaryFields then throws a NullPointerException, which ends up as a
                // ModelException.
                if (systemEventID != null) {
                    systemEvent = SystemEventPeer.retrieveByPK(systemEventID, tnConnection);
                } else if (systemEventCacheID != null) {
                    // Looks for SystemEvent rows whose cache ID column equals the requested cache
                    // ID.
                    Criteria crit = new Criteria().where(new Where(SystemEvent.SYSTEMEVENTCACHEID_COLUMN, systemEventCacheID));
                    List<SystemEvent> list = SystemEventPeer.doSelect(crit, tnConnection);
                    // Example: for cache ID 42, if no SystemEvent references 42, the
                    // SystemEventCache2 entry with ID 42 is shown and the history tab is turned
                    // off.
                    if (list.isEmpty()) {
                        final SystemEventCache2 systemEventCache2 = SystemEventCache2Peer.retrieveById(systemEventCacheID, tnConnection);
                        systemEvent = systemEventCache2;
                        showHistory = false;
                    } else {

                        // The first match is used; additional matches are only logged.
                        systemEvent = list.get(0);
                        if (list.size() > 1) {
                            log.error("Received two system events with the same system event cache id");
                        }
                    }
                }

                if (showHistory) {
                    // Builds the history list for the event's system event ID. The anonymous
                    // selector tells the shared utility which peer to query for SystemEventHistory
                    // rows.
                    this.historyObjects = TNHistoryUtilities.getPopulatedHistory(systemEvent, SystemEventHistory.class, systemEvent.getSystemEventID(), new TNHistoryUtilities.TNHistoryObjectSelector<SystemEventHistory>() {
                        public List<SystemEventHistory> doSelect(Criteria crit, TNSession session) throws SQLException {
                            return SystemEventHistoryPeer.doSelect(crit, session);
                        }
                    }, tnConnection);
                }

                // All administrators are loaded once. The list serves both populateSummaryFields
                // and the username lookup below.
                List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria(), tnConnection);

                List<ManagerNode> managerNodes;
                // Manager nodes come from a separate T0 connection, which is closed as soon as the
                // list is read.
                try (T0Connection t0Connection = context.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
                    managerNodes = ManagerNodePeer.doSelect(new Criteria(), t0Connection);
                }

                final boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();
                // Must run before the summary getters below, which read the values this call fills
                // in. The administrator and manager node lists loaded above are passed in for name
                // resolution.
                systemEvent.populateSummaryFields(administrators, new AuditAdministratorProvider(), true, managerNodes, auditManagerNodeProvider, new TagSummaryProvider(), hideUnlicensedModules, tnConnection);

                //Read summary values for presentation
                summaryTime = systemEvent.getSummaryTime();
                summaryTitle = systemEvent.getSummaryTitle();
                summarySeverity = systemEvent.getSummarySeverity();
                summaryDescription = systemEvent.getSummaryDescription();
                summaryDescriptionHelpLink = systemEvent.getSummaryDescriptionHelpLink();
                targetName = systemEvent.getTargetName();
                targetType = systemEvent.getTargetType();
                targetID = systemEvent.getTargetID();
                number = systemEvent.getNumber();
                administratorID = systemEvent.getAdministratorID();
                managerNodeID = systemEvent.getManagerNodeID();
                managerNodeHostname = systemEvent.getManagerHostName();
                summaryOrigin = systemEvent.getSummaryOrigin();

                // The localized system label is the default, and it remains when the event has no
                // administratorID.
                administratorUsername = PlatformResources.SYSTEM.getString(locale);

                // Example: for administratorID 7, if the loaded list holds administrator 7, its
                // username and both API-key flags are copied. Otherwise the name comes from the
                // audit provider, is wrapped in the deleted-administrator text, the flags are
                // reset to false, and the ID is cleared.
                if (administratorID != null) {
                    boolean found = false;
                    for (Administrator administrator : administrators) {
                        if (administrator.getAdministratorID().equals(administratorID)) {
                            administratorUsername = administrator.getUsername();
                            administratorIsAPIKey = administrator.isAPIKey();
                            administratorIsMicroserviceAPIKey = administrator.isMicroserviceAPIKey();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        administratorUsername = rm.format("all.deletedAdministrator", new Object[]{new AuditAdministratorProvider().getName(administratorID, tnConnection)});
                        administratorIsAPIKey = false;
                        administratorIsMicroserviceAPIKey = false;
                        administratorID = null;
                    }
                }

                // The live node's hostname overrides the event's stored one when the node still
                // exists.
                if (managerNodeID != null) {
                    boolean found = false;
                    for (ManagerNode managerNode : managerNodes) {
                        if (managerNode.getManagerNodeID().equals(managerNodeID)) {
                            managerNodeHostname = managerNode.getManagerHostname();
                            found = true;
                            break;
                        }
                    }

                    // For a missing node, the hostname stored on the event is kept if present.
                    // Only a null hostname is looked up through the audit provider and wrapped in
                    // the decommissioned-manager text. The ID is cleared in both cases.
                    if (!found) {
                        if (managerNodeHostname == null) {
                            managerNodeHostname = new AuditManagerNodeProvider().getName(managerNodeID, tnConnection);
                            managerNodeHostname = rm.format("all.decommissionedManager", new Object[]{managerNodeHostname});
                        }
                        managerNodeID = null;
                    }
                }

                if (targetID != null) {
                    // The viewer is found by the target type string. An unregistered type yields
                    // null, and no link is built.
                    final AbstractSystemEventViewer<IReadablePropertiesMap> viewer = AbstractSystemEventViewer.getViewer(targetType);
                    if (viewer != null) {
                        try {
                            final IReadablePropertiesMap po = viewer.getStoredObject(targetID, tnConnection);
                            if (viewer.canView(targetID, po, tnConnection)) {
                                targetLink = viewer.getViewLink(targetID, po, tnConnection);
                            }
                        } catch (ObjectNotFoundSQLException e) {
                            log.debug("Can not get targetLink of " + targetName + "[" + targetID + "] at SystemEvent " + systemEvent.getSystemEventID());
                        }
                    }
                }

                // Records the view against the object actually shown: cache entries are keyed by
                // cache ID under SystemEventCache2, and other events by system event ID under
                // SystemEvent. The time and title form the description.
                if (systemEvent instanceof SystemEventCache2) {
                    SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_VIEWED_SYSTEM_EVENT, SystemEventCache2.class, systemEvent.getSystemEventCacheID(), summaryTime + " " + summaryTitle, tnConnection);
                } else {
                    SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_VIEWED_SYSTEM_EVENT, SystemEvent.class, systemEvent.getSystemEventID(), summaryTime + " " + summaryTitle, tnConnection);
                }
            }
        } catch (Exception e) {
            // Wraps every failure from the loading block, including a failed connection open, in a
            // single ModelException.
            throw new ModelException("Error loading data", e);
        }

        // Only non-host events are checked here, and they need the non-host permission. Host
        // events skip this check and may instead get the Amazon Detective link.
        if (!"Host".equals(targetType)) {
            if (!canViewNonHost()) {
                throw new AuthenticationException("Invalid access, not allowed to view data for non-host events");
            }
        } else if (amazonDetectiveEnabled) {
            // Opens a new connection with the default isolation level. A SQLException here, such
            // as a missing host row, is logged at info level and leaves amazonDetectiveLink null.
            try (TNConnection connection = context.beginConnection()) {
                Host host = HostPeer.retrieveByPK(systemEvent.getHostID(), connection);
                // The link is built only when the utility reports that the button is enabled for
                // this host.
                if (!AmazonDetectiveUtilities.isAmazonDetectiveButtonDisabled(host)){
                    amazonDetectiveLink = AmazonDetectiveUtilities.getAmazonDetectiveLink(host, context);
                }
            } catch (SQLException e) {
                log.info("No matching host entry was found for systemEventId=" + systemEventID);
            }
        }
        return true;
    }

    public Long getSystemEventID() {
        return systemEventID;
    }

    public Long getSystemEventCacheID() {
        return systemEventCacheID;
    }

    @Override
    public String getTitle() {
        // Joins time and title with " - ". Before processRequest runs, both are empty and the
        // title is just " - ".
        return summaryTime + " - " + summaryTitle;
    }

    public Integer getAdministratorID() {
        return administratorID;
    }

    public String getSummaryDescription() {
        return summaryDescription;
    }

    public String getSummaryDescriptionHelpLink() {
        return summaryDescriptionHelpLink;
    }

    public String getSummaryTime() {
        return summaryTime;
    }

    public String getSummaryTitle() {
        return summaryTitle;
    }

    public String getSummarySeverity() {
        return summarySeverity;
    }

    public int getNumber() {
        return number;
    }

    public String getTargetLink() {
        return targetLink;
    }

    public String getTargetName() {
        return targetName;
    }

    public Long getTargetID() {
        return targetID;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getAdministratorUsername() {
        return administratorUsername;
    }

    /**
     * Unboxes a field that starts as false and is set only from a matched administrator or reset
     * to false.
     */
    public boolean isAdministratorAPIKey() {
        return administratorIsAPIKey;
    }

    public boolean isAdministratorMicroserviceAPIKey() {
        return administratorIsMicroserviceAPIKey;
    }

    public Integer getManagerNodeID() {
        return this.managerNodeID;
    }

    /**
     * Reads the live context instead of stored state, so it can be called before processRequest.
     */
    public boolean isT0Context() {
        return context.isT0();
    }

    public String getManagerNodeHostname() {
        return this.managerNodeHostname;
    }


    public String getList() {
        return list;
    }

    public String getBackLabel() {
        // The localized back label with a leading "< ", in the bean's locale.
        return "< " + PlatformResources.PAGING_BACK.getString(locale);
    }

    public String getNextLabel() {
        // The localized next label with a trailing " >".
        return PlatformResources.PAGING_NEXT.getString(locale) + " >";
    }

    @Override
    public List<IHistorySummaryObject> getHistoryObjects() {
        // Null when the event is a cache entry with no SystemEvent row, because showHistory
        // stopped the history query.
        return historyObjects;
    }

    @Override
    public ITagableObject getTaggableObject() {
        // May return a SystemEventCache2 entry rather than a SystemEvent row, depending on which
        // path processRequest took.
        return systemEvent;
    }

    public String getSummaryOrigin() {
        return summaryOrigin;
    }

    public boolean showHistoryTab() {
        // False only after processRequest has fallen back to a cache entry; true by default
        // otherwise.
        return showHistory;
    }

    //The link to the Amazon Detective page for the event's host.
    public String getAmazonDetectiveLink() { return amazonDetectiveLink;}

    //Whether the Amazon Detective links feature flag is enabled.
    public boolean getAmazonDetectiveEnabled(){ return amazonDetectiveEnabled;}

    public boolean showSummaryDescriptionHelpLink() {
        // True only when the help link is neither null nor empty. The field starts empty and is
        // set from the event's summary.
        return StringUtils.isNotEmpty(summaryDescriptionHelpLink);
    }
}
