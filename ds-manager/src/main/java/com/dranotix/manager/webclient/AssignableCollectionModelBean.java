/*
 * Base class for list screens whose rows get assigned to one host or to one security profile. init
 * reads hostID, or securityProfileID when no host is given. setupAssignable then checks view
 * rights, loads the host or profile, and sets edit rights and the view filter. setupAssignments
 * loads the direct assignments from the database on first display, or rebuilds them on a postback
 * from the hidden fields that formHiddenInputs writes, and also loads the assignments inherited
 * one level up. After the select, setupAssignmentControls lets the subclass mark each row, then
 * drops rows using a filter byte whose two nibbles pick the assigned and recommended views. SAVE
 * writes the direct assignments in one transaction and refreshes recommendations, and static
 * helpers judge recommendation data across the profile hierarchy.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IOverrideable;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jfree.util.ObjectUtilities;

/**
 * Subclasses supply the row type T and the loading, saving, merging and per-row setup of
 * assignments. The IDependency hook getAssignableDependency returns null here, which turns off
 * dependency checks in the recommended-for-removal view.
 */
public abstract class AssignableCollectionModelBean<T> extends DBCollectionModelBean<T> implements IDependency
{
    /**
     * A filter value packs two views into one byte. The high nibble is the assigned view and the
     * low nibble is the recommended view, each holding VIEW_ANY, VIEW_YES or VIEW_NO. SHOW_ALL
     * leaves both at VIEW_ANY, so setupAssignmentControls removes no rows.
     */
    public static final int SHOW_ALL = 0x00;

    /**
     * 0x10 decodes to assigned VIEW_YES with recommended VIEW_ANY, so only assigned rows stay.
     * 0x20 gives assigned VIEW_NO, so only unassigned rows stay.
     */
    public static final int SHOW_ASSIGNED = 0x10;
    public static final int SHOW_NOT_ASSIGNED = 0x20;

    /**
     * 0x21 decodes to assigned VIEW_NO and recommended VIEW_YES, which leaves rows that are
     * unassigned and recommended. 0x12 decodes to assigned VIEW_YES and recommended VIEW_NO, which
     * leaves assigned rows that are recommended for removal and whose dependency parents are not
     * assigned.
     */
    public static final int SHOW_RECOMMENDED_ASSIGNMENT = 0x21;
    public static final int SHOW_RECOMMENDED_UNASSIGNMENT = 0x12;

    /**
     * Per-nibble views. VIEW_YES keeps only rows that have the property, VIEW_NO keeps only rows
     * without it, and VIEW_ANY skips that test.
     */
    public static final int VIEW_ANY = 0;
    public static final int VIEW_YES = 1;
    public static final int VIEW_NO = 2;

    /** The current host we're dealing with if assigning hosts */
    private Host currentHost = null;

    /** The current security profile we're dealing with if assigning security profiles */
    private SecurityProfile currentSecurityProfile = null;

    /** A cache of what was displayed so that we can determine what was not assigned if there are new assignments. */
    private Set<Integer> objectsDisplayed = new HashSet<Integer>();
    
    /**
     * Stays null until setupAssignments fills it, and while it is null, assignIfNeeded and
     * removeAssignmentsFor do nothing. It may hold entries equal to inherited ones, and SAVE
     * strips those before writing.
     */
    private Set<Assignment> assignments = null;
    /**
     * Holds the assignments of the host's profile in host mode, or of the parent profile in
     * profile mode. Only one level up is loaded. It stays empty when there is no such profile.
     */
    private Set<Assignment> inheritedAssignments = new HashSet<Assignment>();
    
    private Integer hostID = null;
    /**
     * Copied from the loaded host in setupAssignable. It picks the inherited assignments and the
     * inheritance chain used for recommendations on SAVE.
     */
    private Integer hostSecurityProfileID = null;
    private Integer securityProfileID = null;
    
    /**
     * assigning becomes true once setupAssignable has a host or profile, and it gates the hidden
     * fields, overrides, row filtering and Java paging. editable gates SAVE. closing is set only
     * after a committed SAVE.
     */
    private boolean assigning = false;
    private boolean embedded = false;
    private boolean editable = false;
    private boolean closing = false;
    private boolean requireRecommendedInfo = true;
    /**
     * Comes from the administrator setting when not embedded, is forced to SHOW_ASSIGNED when
     * embedded, and is changed by CHANGEASSIGNFILTER.
     */
    private int assignFilter = SHOW_ALL;
    
    protected Map<Integer, String> policyNames = new HashMap<Integer, String>();
    protected Map<Integer, Integer> policyIdOfObect = new HashMap<Integer, Integer>();
    
    /**
     * String.valueOf writes this text for a null Integer in Assignment.toString, and
     * Assignment(String) reads it back as null.
     */
    public static final String NULL_STRING = "null";
    public static final String ASSIGNMENT_DELIMITER = "|";
    /**
     * String.split takes a regular expression, and a bare "|" there is an empty alternation that
     * splits between every character, so the delimiter has to be escaped.
     */
    public static final String ASSIGNMENT_DELIMITER_REGEX = "\\|";
    
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
    {
        // Runs first so that the parameter helpers below can read the request.
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        
        // The host takes precedence. securityProfileID is only read when hostID is absent, so a
        // request carrying both ends up in host mode with the profile ID left null.
        this.hostID = getParameterAsInteger("hostID");
        if (this.hostID == null)
        {
            this.securityProfileID = getParameterAsInteger("securityProfileID");
        }
        
        // A missing parameter leaves the default in place: embedded stays false and
        // requireRecommendedInfo stays true.
        if (!isParameterNull("embedded"))
        {
            this.embedded = getParameterAsBoolean("embedded");
        }
        
        if (!isParameterNull("requireRecommendedInfo"))
        {
            this.requireRecommendedInfo = getParameterAsBoolean("requireRecommendedInfo");
        }
    }
    
    @Override
    public void formHiddenInputs(Map<String, String> map)
    {
        super.formHiddenInputs(map);
        
        if (this.hostID != null)
        {
            map.put("hostID", String.valueOf(hostID));
        }
        
        if (this.securityProfileID != null)
        {
            map.put("securityProfileID", String.valueOf(securityProfileID));
        }
        
        // In assigning mode, the displayed IDs and the assignments go out as comma-separated
        // hidden fields so that setupAssignments can rebuild them on the next postback. Each
        // assignment is written through toString, for example "5|null|null,7|3|null". This step
        // needs assignments to be non-null.
        if (this.assigning)
        {
            CommaSeparatedStringBuilder objectsDisplayedCssb = new CommaSeparatedStringBuilder();
            for (Integer i : this.objectsDisplayed)
            {
                objectsDisplayedCssb.append(i.intValue());
            }
            
            CommaSeparatedStringBuilder assignmentsCssb = new CommaSeparatedStringBuilder();
            for (Assignment a : this.assignments)
            {
                assignmentsCssb.append(a.toString());
            }

            CommaSeparatedStringBuilder inheritedAssignmentsCssb = new CommaSeparatedStringBuilder();
            for (Assignment a : this.inheritedAssignments)
            {
                inheritedAssignmentsCssb.append(a.toString());
            }
            
            // setupAssignments reads "objectsDisplayed" and "a_assignments" back. It reloads the
            // inherited assignments from the database rather than from the third field.
            map.put("objectsDisplayed", objectsDisplayedCssb.toString());
            map.put("a_assignments", assignmentsCssb.toString());
            map.put("a_inheritedAssignments", inheritedAssignmentsCssb.toString());
        }

        // Written on every request, assigning or not, so init sees the embedded flag again on a
        // postback.
        map.put("embedded", String.valueOf(this.embedded));
    }
    
    @Override
    protected void preProcessRequest() throws ModelException, AuthenticationException
    {
        // Fills hostID-based state, rights, the filter and both assignment sets, which the SAVE
        // command and the row filter read later.
        setupAssignable();
    }

    @Override
    protected void preProcessCommands() throws ModelException
    {
        preProcessAssignableCommands();
    }
    
    @Override
    protected void preDoSelect() throws ModelException
    {
        // Forces Java paging whenever assigning, because the rows are filtered in Java after the
        // select.
        forceJavaPagingIfNeeded();
    }
    
    @Override
    protected void postDoSelect(TNSession connection) throws Exception
    {
        // Only the assigning mode has a host or profile whose overrides apply to the rows.
        if (assigning)
        {
            // Do the override stuff
            applyOverrides(connection);
        }
    }
    
    @Override
    protected void assigningHook(TNSession connection) throws Exception
    {
        // Do the assignment stuff
        setupAssignmentControls(connection);
    }

    @Override
    protected void postProcessRequest(TNSession session) throws Exception
    {        
        super.postProcessRequest(session);
        
        // Records the IDs of the rows left in the list after filtering, so the next postback knows
        // what was shown.
        recordObjectsDisplayed();
        
        // The info message appears only when all three hold: the subclass allows it, the
        // installedVSUTagType setting is non-empty, and warnWhenTagTypeSet is on.
        // setMessageIfNotSet keeps any message that is already set.
        if(warnLimitedContent() &&
                !Settings.loadSystemSetting(SystemSettingHidden.installedVSUTagType, context).getValueAsString().isEmpty() &&
                Settings.loadSystemSettingAsBoolean(SystemSettingHidden.warnWhenTagTypeSet, context)) {
            setMessageIfNotSet(SEVERITY_INFO, PlatformResources.TAG_UPDATE_IS_DEFINED_TAG_TYPE.getString(locale));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Abstracts
    //////////////////////////////////////////////////////////////////////////
    protected abstract void applyOverrides(TNSession connection) throws SQLException;
    /**
     * Loads the direct assignments on first display. The profile variant also supplies the
     * inherited assignments for a host's profile or a profile's parent.
     */
    protected abstract Set<Assignment> getHostAssignments(Integer hostID, TNSession session) throws SQLException;
    protected abstract Set<Assignment> getSecurityProfileAssignments(Integer securityProfileID, TNSession session) throws SQLException;
    /**
     * Receives the assignments minus the inherited ones, inside the transaction that SAVE commits.
     * A ValidationException shows its own message, while any other exception shows the generic
     * save error.
     */
    protected abstract void saveHostAssignments(Host host, Set<Assignment> assignments, TNSession transaction) throws ValidationException, Exception;
    protected abstract void saveSecurityProfileAssignments(SecurityProfile profile, Set<Assignment> assignments, TNSession transaction) throws ValidationException, Exception;
    /**
     * Called on a postback with an empty result set to fill, the object IDs shown last time, and
     * the assignments parsed from the hidden field.
     */
    protected abstract void digestAssignments(Set<Assignment> result, Set<Integer> objectsDisplayed, Set<Assignment> previousAssignments) throws ModelException;
    /**
     * Called once for each IAssignable row, before that row's isAssigned is read for the filter
     * and the dependency set.
     */
    protected abstract void setupControlsFor(IAssignable object, Integer objectID, TNSession connection);
    public abstract boolean isFeatureLicensed();
    
    /**
     * Called inside setupAssignable on a read-only connection after the host is loaded. Any
     * exception it throws is reported as "Could not find host id".
     */
    protected void extendSetupAssignableForHost(TNSession connection) throws SQLException
    {
    }
    
    /**
     * Called after the profile is loaded on a read-only connection. Any exception it throws
     * becomes a ModelException naming the profile ID.
     */
    protected void extendSetupAssignableForSecurityProfile(TNSession connection) throws SQLException
    {
    }
    
    /**
     * Called once per pass of setupAssignmentControls, before the per-row setup, with both
     * assignment sets.
     */
    protected void extendSetupForControls(Set<Assignment> forAssignmnets, Set<Assignment> forInheritedAssignments, TNSession connection) throws SQLException
    {
    }
    
    public boolean warnLimitedContent() {
        return true; // Default - shows the tag type message
    }
    
    /**
     * Returning false removes the two recommended filter options, skips the recommendation refresh
     * on SAVE, and skips both recommendation messages in the filter.
     */
    protected boolean supportsRecommendations()
    {
        return true;
    }
    
    /**
     * Returning false while a recommended view is selected empties the list and shows the "not
     * available" message.
     */
    protected boolean showRulesInRecommendFilter()
    {
        return true;
    }
    
    /**
     * Returning false adds the out-of-date message when a recommended view is selected.
     */
    protected boolean recommendationsUpDate()
    {
        return true;
    }
    
    /**
     * Recomputes the resolved status of the host's recommendations against the profile chain and
     * index info, then marks the host complete in HostRecoMemDb. SAVE calls this once per affected
     * host, inside its transaction.
     */
    protected void updateRecommendations(Integer forHostID, LinkedList<Integer> forSecurityProfileChain, List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession connection) throws SQLException
    {
        RecommendationUtilities.updateResolvedStatusOfHostRecommendations(forHostID, forSecurityProfileChain, indexInfos, connection);
        HostRecoMemDb.markComplete(forHostID, connection.getContext());
    }
    
    /**
     * getHostRecommendationContainer loops over the returned array directly, so a subclass that
     * uses that method returns a non-null array.
     */
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes()
    {
        return null;
    }
    
    
    //////////////////////////////////////////////////////////////////////////
    // Managers
    //////////////////////////////////////////////////////////////////////////
    
    public void setCurrentHost(Host currentHost)
    {
        this.currentHost = currentHost;
    }
    
    public void setAssignFilter(int assignFilter)
    {
        this.assignFilter = assignFilter;
    }
    
    /**
     * A null argument leaves the current set in place. Otherwise the set is copied, so later adds
     * and removes here do not touch the caller's set.
     */
    public void setAssignments(Set<Assignment> assignments)
    {
        if (assignments != null)
        {
        	this.assignments = new HashSet<Assignment>(assignments);
        }
    }

    public void setInheritedAssignments(Set<Assignment> inheritedAssignments)
    {
        if (inheritedAssignments != null)
        {
            this.inheritedAssignments = new HashSet<Assignment>(inheritedAssignments);
        }
    }

    public Integer getHostID()
    {
        return hostID;
    }

    public void setHostID(Integer hostID)
    {
        this.hostID = hostID;
    }
    
    public Integer getHostSecurityProfileID()
    {
        return this.hostSecurityProfileID;
    }
    
    public void setHostSecurityProfileID(Integer hostSecurityProfileID)
    {
        this.hostSecurityProfileID = hostSecurityProfileID;
    }
    
    public Integer getSecurityProfileID()
    {
        return this.securityProfileID;
    }
    
    public void setSecurityProfileID(Integer securityProfileID)
    {
        this.securityProfileID = securityProfileID;
    }
    
    public boolean isAssigning()
    {
        return this.assigning;
    }
    
    public void setAssigning(boolean assigning)
    {
        this.assigning = assigning;
    }
    
    public boolean isEmbedded()
    {
        return this.embedded;
    }
    
    public boolean isEditable()
    {
        return this.editable;
    }
    
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
    
    public boolean isForHost()
    {
        return (this.hostID != null);
    }
    
    public boolean requireRecommendedInfo()
    {
        return this.requireRecommendedInfo;
    }
    
    /**
     * The width in pixels of the list's actions menu (the assign and unassign sub menus).
     */
    public int getActionsMenuWidth()
    {
        return new com.pelsavio.ds.platform.objects.WidthKey(com.pelsavio.ds.platform.objects.CoreNamespace.CNS,
                "dimensions.assignableActionsMenu.width", 200).getWidth(locale);
    }

    /**
     * Whether the filter drop-down leaves out the recommended filters (when there are no
     * recommendations to show); false unless the list says so.
     */
    public boolean hideRecommendedFilters()
    {
        return false;
    }

    /**
     * The path of the list for the computer or policy being edited (where the rules are
     * edited): this screen with hostID or securityProfileID.
     */
    public String getRulesEditPath()
    {
        // The host ID wins when both IDs are set, matching getAssignQuery.
        return getScreenPath(getScreenName(), isForHost() ? "hostID=" + getHostID() : "securityProfileID=" + getSecurityProfileID())
                .getEffectivePath();
    }

        /**
         * Code here tests isForHost first, so host mode wins if setters leave both IDs set.
         */
        public boolean isForSecurityProfile()
    {
        return (this.securityProfileID != null);
    }

    
    /**
     * Uses the same precedence as getRulesEditPath, and returns an empty string when neither ID is
     * set.
     */
    public String getAssignQuery()
    {
        if (hostID != null)
        {
            return "hostID=" + hostID;
        }
        
        if (securityProfileID != null)
        {
            return "securityProfileID=" + securityProfileID;
        }
        
        return "";
    }
    
    
    /**
     * Matches on objectID alone, so an existing interface or IP assignment for the object counts
     * as present. Otherwise it adds a global assignment and marks the screen changed. Example:
     * with {"5|3|null"}, assignIfNeeded(5) does nothing, while assignIfNeeded(6) adds
     * "6|null|null".
     */
    public void assignIfNeeded(Integer objectID)
    {
        if (objectID == null || assignments == null)
        {
            return;
        }
        
        for (Assignment a : assignments)
        {
            if (a.objectID.intValue() == objectID.intValue())
            {
                return;
            }
        }
        
        assignments.add(new Assignment(objectID)); // null values for IP if needed
        setChanged(true);
    }
    
    /**
     * Helper function that will remove assignments matching those object IDs passed in
     * @param objectIDs array of objectIDs to remove
     */
    public void removeAssignmentsFor(Integer[] objectIDs)
    {
        if (objectIDs == null || assignments == null)
        {
            return;
        }
        
        // The matches are collected into toRemove and removed afterwards, because removing from
        // assignments while iterating it would throw ConcurrentModificationException.
        Set<Integer> removeIDs = new HashSet<Integer>();
        for (Integer i : objectIDs)
        {
            removeIDs.add(i);
        }
        
        Set<Assignment> toRemove = new HashSet<Assignment>();
        for (Assignment a : assignments)
        {
        	// Matches on objectID only, so the object's interface and IP assignments go too.
        	// Example: {"5|null|null","5|3|null","6|null|null"} with [5] leaves {"6|null|null"}.
        	if (removeIDs.contains(a.objectID))
        	{
        		toRemove.add(a);
        	}
        }
        
        // Marks the screen changed only when something was actually removed.
        if (toRemove.size() > 0)
        {
        	assignments.removeAll(toRemove);
        	setChanged(true);
        }
    }

    public HostRecommendationContainer getHostRecommendationContainer(TNSession session) throws SQLException
    {
        // The host branch reads currentHost, which setupAssignable sets in host mode. The profile
        // branch needs securityProfileID.
        Set<Integer> hostIDs = new HashSet<Integer>();
        HostRecommendationContainer hostRecommendationContainer = new HostRecommendationContainer();
        Set<SecurityConfigurationElementAssignmentAction.ElementType> ets = new HashSet<SecurityConfigurationElementAssignmentAction.ElementType>();
        for (SecurityConfigurationElementAssignmentAction.ElementType t : getHostRecommendationTypes())
        {
            ets.add(t);
        }
        
        Date lastTimeDSRUApplied = null;
        // The setting holds epoch milliseconds as a decimal string. An empty value leaves
        // lastTimeDSRUApplied null, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        String lastAppliedDSRUDateString = Settings.loadSystemSetting(SystemSettingHidden.lastAppliedDSRUDate, session).getValueAsString();
        if (lastAppliedDSRUDateString.length() > 0) {
            lastTimeDSRUApplied = new Date(Long.parseLong(lastAppliedDSRUDateString));
        }

        if (isForSecurityProfile())
        {
            // find list of hosts that use this security profile
            Criteria hostRecommendationHostsCrit = new Criteria();
            // Counts only non-hidden hosts placed directly on this profile. Their IDs then feed
            // the up-to-date check, which compares against a host count for the same profile.
            Where whereSecProf = new Where("SecurityProfileID", securityProfileID);
            hostRecommendationHostsCrit.setWhere(whereSecProf);
            List<LightHost> hostRecommendationHosts = LightHostPeer.doSelectNoHidden(hostRecommendationHostsCrit, session);
            hostRecommendationContainer.setHostsUsingSecurityProfile(hostRecommendationHosts.size());
            for (LightHost h : hostRecommendationHosts)
            {
                hostIDs.add(h.getHostID());
            }
            hostRecommendationContainer.setSecurityProfileIDsUsingSecurityProfile(SecurityProfileChainUtils.getDescendants(securityProfileID, false, session));
            hostRecommendationContainer.setHostRecommendations(HostRecoMemQuery.getRecommendationSummarysForProfile(securityProfileID, ets, session));
            hostRecommendationContainer.setRecommendationDataAvailable(getRecommendationDataAvailable(securityProfileID, session));
            if (lastTimeDSRUApplied != null) {
                // only if a DSRU has been applied can we be considered up-to-date
                hostRecommendationContainer.setRecommendationDataUpToDate(getRecommendationDataUpToDate(securityProfileID, lastTimeDSRUApplied, hostIDs, session));
            }
        } else {
            hostRecommendationContainer.setHostsUsingSecurityProfile(null);
            // Host mode loads this host's recommendations restricted to the masked index infos for
            // the chosen element types.
            hostRecommendationContainer.setHostRecommendations(HostRecoMemQuery.getRecommendationsForSet(hostID, HostRecoMemQuery.getMaskedIndexInfos(session, ets), session));
            currentHost.populateRecommendationSummaryFields(session);
            // A last detection engine execution of zero counts as "no scan yet", so recommendation
            // data is unavailable.
            hostRecommendationContainer.setRecommendationDataAvailable(currentHost.getSummaryMergedLastDetectionEngineExecutionLong() != 0);
            // Up to date only when a DSRU date exists, the host has run, and the DSRU was applied
            // strictly before that run. Example: DSRU at 1000 ms and a run at 2000 ms gives true,
            // while a run at 1000 ms gives false.
            hostRecommendationContainer.setRecommendationDataUpToDate(lastTimeDSRUApplied != null &&
                    currentHost.getSummaryMergedLastDetectionEngineExecutionLong() != 0 &&
                    lastTimeDSRUApplied.before(new Date(currentHost.getSummaryMergedLastDetectionEngineExecutionLong())));
        }
        return hostRecommendationContainer;
 
    }

    /**
     * True when any non-hidden host on this profile has a non-null LastDetectionEngineExecution.
     * Otherwise it recurses depth-first into the child profiles and stops at the first true.
     * Example: if profile A has no scanned hosts but its child B has one, the result is true.
     */
    public static boolean getRecommendationDataAvailable(Integer securityProfileID, TNSession session) throws SQLException
    {
        Where whereSecProf = new Where("SecurityProfileID", securityProfileID);
        Where whereRecoScanHasRun = new Where("LastDetectionEngineExecution", Where.IS_NOT_NULL);
        Criteria recoDataAvailable = new Criteria();
        recoDataAvailable.setWhere(whereSecProf);
        recoDataAvailable.where(Where.AND, whereRecoScanHasRun);
        if (HostPeer.doCountNoHidden(recoDataAvailable, session) > 0)
        {
            return true;
        }
        Set<Integer> childIDs = SecurityProfileChainUtils.getChildren(securityProfileID, session);
        for (Integer childID : childIDs)
        {
            if (getRecommendationDataAvailable(childID, session))
            {
                return true;
            }
        }
        
        return false;
    }


    public static boolean getRecommendationDataUpToDate(Integer securityProfileID, Date lastTimeDSRUApplied, Set<Integer> hostIDs, TNSession session) throws SQLException
    {
        // With no DSRU applied, nothing can be up to date.
        if (lastTimeDSRUApplied == null) {
            return false;
        }
        boolean hostsUpToDate = true;
        // An empty host set skips the direct check, and only the child profiles decide the result.
        if (hostIDs.size() > 0) {
            Where whereSecProf = new Where("SecurityProfileID", securityProfileID);
            
            // If lastDetectionEngine is null or is newer, then it is up to date
            Where whereRecoScanHasRunRecently = new Where( 
                    new Where("LastDetectionEngineExecution", Where.IS_NULL), Where.OR, 
                    new Where("LastDetectionEngineExecution", Where.GREATER_THAN, Types.TIMESTAMP, lastTimeDSRUApplied));

            Criteria recoDataUpToDate = new Criteria();
            recoDataUpToDate.setWhere(whereSecProf);
            recoDataUpToDate.where(Where.AND, whereRecoScanHasRunRecently);
            // Hosts that never ran count as up to date, so the matching count has to equal the
            // number of host IDs. Example: for 3 hosts where 2 ran after the DSRU and 1 never ran,
            // 3 == 3 gives true; if one ran before the DSRU, 2 != 3 gives false.
            hostsUpToDate = HostPeer.doCountNoHidden(recoDataUpToDate, session) == hostIDs.size();
        }
        if (!hostsUpToDate) {
            return false;
        }
        
        // Each child is checked recursively with its own list of directly placed hosts, and the
        // first failure returns false.
        Set<Integer> childIDs = SecurityProfileChainUtils.getChildren(securityProfileID, session);
        for (Integer childID : childIDs)
        {
            // get hostIDs for this child
            Set<Integer> childHostIDs = new HashSet<Integer>();
            Where whereSecProf = new Where("SecurityProfileID", childID);
            List<LightHost> childHosts = LightHostPeer.doSelectNoHidden(new Criteria(whereSecProf), session);
            for (LightHost h : childHosts)
            {
                childHostIDs.add(h.getHostID());
            }
            
            if (!getRecommendationDataUpToDate(childID, lastTimeDSRUApplied, childHostIDs, session))
            {
                return false;
            }
        }
        
        return true;
    }
    
    public Set<Assignment> getInheritedAssignments()
    {
        // Returns the field itself, so changes made by the caller show up here.
        return this.inheritedAssignments;
    }

    
    //////////////////////////////////////////////////////////////////////////
    // Extra Controls
    //////////////////////////////////////////////////////////////////////////
    
    public final class AssignFilterOption 
    {
        private String name;
        private int value;
        private boolean selected;
        /**
         * selected marks the option whose value equals the current filter, which the drop-down
         * uses as the chosen entry.
         */
        public AssignFilterOption(String _name, int _value, int assignFilter)
        {
            this.name = _name;
            this.value = _value;
            this.selected = false;

            if(this.value == assignFilter)
            {
                this.selected = true;
            }
        }
        
        public String getName()
        {
            return name;
        }
        
        public int getValue()
        {
            return value;
        }
        
        public boolean isSelected()
        {
            return selected;
        }
    }
    
    /**
     * The three basic options always appear, and the two recommended ones follow when
     * supportsRecommendations is true.
     */
    public List<AssignFilterOption> getAssignFilterOptions()
    {
        List<AssignFilterOption> options = new ArrayList<AssignFilterOption>(9);
        options.add(new AssignFilterOption(PlatformResources.ASSIGN_SHOW_ALL.getString(locale), SHOW_ALL, assignFilter));
        options.add(new AssignFilterOption(PlatformResources.ASSIGN_SHOW_ASSIGNED.getString(locale), SHOW_ASSIGNED, assignFilter));
        options.add(new AssignFilterOption(PlatformResources.ASSIGN_SHOW_NOT_ASSIGNED.getString(locale), SHOW_NOT_ASSIGNED, assignFilter));
        
        if (supportsRecommendations())
        {
            options.add(new AssignFilterOption(PlatformResources.ASSIGN_SHOW_RECOMMENDED_ASSIGNMENTS.getString(locale), SHOW_RECOMMENDED_ASSIGNMENT, assignFilter));
            options.add(new AssignFilterOption(PlatformResources.ASSIGN_SHOW_RECOMMENDED_UNASSIGNMENTS.getString(locale), SHOW_RECOMMENDED_UNASSIGNMENT, assignFilter));
        }
        
        return options;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Util
    //////////////////////////////////////////////////////////////////////////

    /**
     * Encapsulates an regular, interface specific, and ip specific assignment
     */
    public static final class Assignment 
    {
        /**
         * A field stays null when it does not apply. equals and hashCode use all three fields, so
         * assignments that differ only in interface or IP are separate set entries.
         */
        protected Integer objectID = null;
        protected Integer interfaceID = null;
        protected Integer ipID = null;
        
        public Assignment(Integer _objectID) 
        {
            this.objectID = _objectID;
        }
        
        public Assignment(Integer _objectID, Integer _interfaceID) 
        {
            this.objectID = _objectID;
            this.interfaceID = _interfaceID;
        }
        
        public Assignment(Integer _objectID, Integer _interfaceID, Integer _ipID)
        {
            this.objectID = _objectID;
            this.interfaceID = _interfaceID;
            this.ipID = _ipID;
        }
        
        public Assignment(String s)
        {
            // Parses the toString format. Missing trailing parts or "null" leave fields null, and
            // non-numeric parts throw NumberFormatException. Example: "7|3|null" gives object 7,
            // interface 3 and a null IP, while "7" sets the object only.
            String[] values = s.split(ASSIGNMENT_DELIMITER_REGEX);

            if (values.length > 0 && values[0] != null && !values[0].equals(NULL_STRING))
            {
                this.objectID = Integer.valueOf(values[0]);
            }
            
            if (values.length > 1 && values[1] != null && !values[1].equals(NULL_STRING))
            {
                this.interfaceID = Integer.valueOf(values[1]);
            }
            
            if (values.length > 2 && values[2] != null && !values[2].equals(NULL_STRING))
            {
                this.ipID = Integer.valueOf(values[2]);
            }
        }
        
        @Override
        public String toString() 
        {
            // A null field is written as "null": new Assignment(5) gives "5|null|null".
            return String.valueOf(this.objectID) + ASSIGNMENT_DELIMITER + String.valueOf(this.interfaceID) + ASSIGNMENT_DELIMITER + String.valueOf(this.ipID);
        }
        
        @Override
        public int hashCode() 
        {
            HashCodeBuilder h = new HashCodeBuilder(79, 89);
            // Hashes the same three fields that equals compares, so equal assignments land in the
            // same HashSet bucket.
            h.append(this.objectID);
            h.append(this.interfaceID);
            h.append(this.ipID);
            return h.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) 
        {   
            if (obj instanceof Assignment) 
            {
                Assignment a = (Assignment)obj;
                // ObjectUtilities.equal treats two nulls as equal, so "5|null|null" equals another
                // "5|null|null".
                return (ObjectUtilities.equal(a.objectID, this.objectID) && ObjectUtilities.equal(a.interfaceID, this.interfaceID) && ObjectUtilities.equal(a.ipID, this.ipID));
            }
            
            return false;
        }
        
        public Integer getObjectID()
        {
            return this.objectID;
        }
        
        public Integer getInterfaceID()
        {
            return this.interfaceID;
        }
        
        public Integer getIpID()
        {
            return this.ipID;
        }
        
        /**
         * An assignment with an IP but no interface satisfies none of the three checks.
         */
        public boolean isForGlobal()
        {
            return this.interfaceID == null && this.ipID == null;
        }
        
        public boolean isForInterface()
        {
            return this.interfaceID != null && this.ipID == null;
        }
        
        public boolean isForIP()
        {
            return this.interfaceID != null && this.ipID != null;
        }
    }
    
    
    /**
     * Helper function that sets up the assignable objects.
     */
    private void setupAssignable() throws ModelException, AuthenticationException
    {
        // Only shows a license message, and it is skipped when embedded. Processing carries on
        // either way.
        if (!isFeatureLicensed() && !embedded)
        {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(this.locale));
        }
        
        if (hostID != null)
        {
            // A host the user may not view ends the request with AuthenticationException. The
            // profile branch below reports the same case as a ModelException.
            if (!canViewHost(hostID))
            {
                throw new AuthenticationException("Invalid access, not allowed to view host id: " + hostID);
            }
            
            assigning = true;
            
            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();
                // The connection only loads data, so it is read-only. Any exception, including one
                // from the extension hook, is reported as "Could not find host id", and the
                // connection is closed either way.
                connection.setReadOnly(true);
                
                this.currentHost = HostPeer.retrieveByPK(hostID, connection);
                hostSecurityProfileID = currentHost.getSecurityProfileID();
                
                extendSetupAssignableForHost(connection);
                
            }
            catch (Exception ex)
            {
                throw new ModelException("Could not find host id: " + hostID, ex);
            }
            finally
            {
                context.close(connection);
            }
            
            // Editing needs the HOST_UPDATE right on this host. Without it, SAVE returns without
            // doing anything.
            editable = canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID);
        }
        else if (securityProfileID != null)
        {
            if (!canViewSecurityProfile(securityProfileID))
            {
                throw new ModelException("Invalid access, not allowed to view security profile id: " + securityProfileID);
            }
            
            assigning = true;
            
            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();
                connection.setReadOnly(true);

                this.currentSecurityProfile = SecurityProfilePeer.retrieveByPK(securityProfileID, connection);
                
                extendSetupAssignableForSecurityProfile(connection);
            }
            
            catch (Exception ex)
            {
                throw new ModelException("Could not find security profile id: " + securityProfileID, ex);
            }
            finally
            {
                context.close(connection);
            }
            
            // Editing needs both the profile update right and the ability to update any protection
            // module.
            editable = canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID) && ManagerGlobals.canUpdateAnyProtectionModule(context);
        }
        
        // Only non-embedded assigning screens read the stored filter. Any embedded screen gets
        // SHOW_ASSIGNED, and a screen that is neither keeps SHOW_ALL.
        if (assigning && !embedded)
        {
            assignFilter = getAdministratorSettingAsInt(new AdminSettingKey(getNamespace(), getSettingKey() + "assignFilter2"));
        }
        else if (embedded)
        {
            // Don't store the assignFilter for embedded display. Just use default to View Assigned
            assignFilter = SHOW_ASSIGNED;
        }
        
        setupAssignments();
    }
    
    private void setupAssignments() throws ModelException
    {
        // On a postback the sets come back from the hidden fields written by formHiddenInputs. On
        // first display they are loaded from the database. Inherited assignments are reloaded from
        // the database on every request.
        if (isPostback())
        {
            // Get our cached data so that we can "persist" what we've displayed in this relationship
            Set<Integer> previousObjectsDisplayed = digestObjectsDisplayed(getParameterAsIntegers("objectsDisplayed"));
            Set<Assignment> previousAssignments = digestAssignments(getParameterAsString("a_assignments"));
            
            // Overwrite any existing data
            assignments = new HashSet<Assignment>(previousAssignments.size());
            
            // The subclass fills the fresh set from the parsed previous assignments and the IDs
            // that were displayed.
            digestAssignments(assignments, previousObjectsDisplayed, previousAssignments);
        }
        else
        {
            // Load up our data for the first time.
            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();

                if (isForHost())
                {
                    this.assignments = getHostAssignments(hostID, connection);
                }
                else if (isForSecurityProfile())
                {
                    this.assignments = getSecurityProfileAssignments(securityProfileID, connection);
                }
            }
            catch (Exception ex)
            {
                throw new ModelException("Error loading data", ex);
            }
            finally
            {
                context.close(connection);
            }
        }

        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();

            // A host without a profile, or a top-level profile without a parent, leaves
            // inheritedAssignments empty.
            if (isForHost() && hostSecurityProfileID != null)
            {
                this.inheritedAssignments = getSecurityProfileAssignments(hostSecurityProfileID, connection);
            }
            else if (isForSecurityProfile())
            {
                SecurityProfile profile = SecurityProfilePeer.retrieveByPK(securityProfileID, connection);
                
                if (profile.getParentSecurityProfileID() != null)
                {
                    this.inheritedAssignments = getSecurityProfileAssignments(profile.getParentSecurityProfileID(), connection);
                }
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            context.close(connection);
        }
    }
    
    /**
     * Helper function that handles the SAVE and CHANGEASSIGNFILTER commands.
     */
    private void preProcessAssignableCommands() throws ModelException
    {
        if (isCommand("SAVE"))
        {
            // Returns with no message when the user lacks edit rights.
            if (!editable)
            {
                return;
            }
            
            TNTransaction transaction = null;
            
            try
            {
                transaction = context.beginTransaction();

                // Determine the assignments that must be saved, leaving out the inherited ones
                Set<Assignment> set = new HashSet<Assignment>();
                // Only direct assignments get saved. Example: {1,2,3} minus inherited {2} saves
                // {1,3}. Because equality covers all three fields, inherited "2|null|null" does
                // not remove "2|4|null".
                set.addAll(assignments);
                
                set.removeAll(inheritedAssignments);
                
                if (isForHost())
                {
                    saveHostAssignments(currentHost, set, transaction);
                    
                    // Assignments are written before the host is flagged for update, saved and
                    // audited.
                    currentHost.setRequiresUpdateIfPossible(transaction);
                    currentHost.save(transaction);

                    currentHost.auditUpdated(transaction);
                }
                else if (isForSecurityProfile())
                {
                    saveSecurityProfileAssignments(currentSecurityProfile, set, transaction);
                    
                    currentSecurityProfile.save(transaction);
                    currentSecurityProfile.auditUpdated(transaction);
                    
                    // A profile change flags every host using this profile for update.
                    HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
                }
                else
                {
                    // Caught by the generic handler below, which shows the fallback save error.
                    throw  new Exception("Unsupported");
                }

                if (supportsRecommendations())
                {
                    // Runs in the same transaction, so an exception here skips the commit.
                    List<DetectionRuleToIndexPeer.IndexInfo> indexInfos = DetectionRuleToIndexPeer.getAllIndexInfos(transaction);
                    if (isForHost()) {
                        LinkedList<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(getHostSecurityProfileID(), transaction);
                        updateRecommendations(getHostID(), chain, indexInfos, transaction);
                    } else {
                        //update only the hosts that use this profile or any of its descedants
                        Set<Integer> decendantProfiles = SecurityProfileChainUtils.getDescendants(getSecurityProfileID(), true, transaction);
                        // Each host whose profile is among the descendants gets its own
                        // inheritance chain before its recommendations are recomputed.
                        List<Host> hostsUsingThisProfile = HostPeer.doSelectNoHidden(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, decendantProfiles.toArray()), transaction);
                        for(Host h:hostsUsingThisProfile)
                        {
                            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(h.getSecurityProfileID(), transaction);
                            updateRecommendations(h.getHostID(), profileChain, indexInfos, transaction);
                        }
                    }
                }
                
                if (isForHost()){
                    // tag based configuration overrides
                    currentHost.autoSetHostLevelConfiguration(transaction);
                }
                
                // Only after the commit are alerts and the host scheduler poked, the changed flag
                // cleared, and closing set.
                context.commit(transaction);
                Alerts.poke(context);
                pokeScheduler(JobScheduler.Type.HOST);
                setChanged(false);
                closing = true;
            }
            
            catch (ValidationException ex)
            {
                // Get the message
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                return;
            }
            
            catch (Exception e)
            {
                log.error("Unable to save: ", e);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                return;
            }
            
            finally
            {
                // Runs on every path, including after a successful commit and after the returns in
                // the catch blocks.
                context.rollback(transaction);
            }
        }
        else if (isCommand("CHANGEASSIGNFILTER"))
        {
            // A null argument is ignored. The administrator setting is written only when the value
            // changes, while the field takes the new value either way.
            Integer newAssignFilter = getArgumentsAsInteger();
            if (newAssignFilter != null)
            {
                if (newAssignFilter.intValue() != this.assignFilter)
                {
                    setAdministratorSettingAsInt(new AdminSettingKey(getNamespace(), getSettingKey() + "assignFilter2"), newAssignFilter);
                }
                
                this.assignFilter = newAssignFilter;
            }
        }
    }
    
    private void forceJavaPagingIfNeeded()
    {
        // When assigning, the list is filtered in Java, so paging has to be done in Java as well.
        Paging2 paging = getPaging();
        
        // Does nothing when the list has no paging object.
        if (assigning && paging != null)
        {
            paging.setForceJavaPaging(true);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    
    protected abstract Resource getOverrideToolTipForProfile();
    protected abstract Resource getOverrideToolTipForHost();
    
    // Default to NO dependency
    @Override
    public AssignableDependency getAssignableDependency(TNSession session)
    {
        // Returning null makes isAssignableDependent return false for every row.
        return null;
    }
    
    /**
     * True when any parent of the object, according to the dependency, is in the assigned set.
     * Example: if object 12 has parents {4,9} and the assigned set is {9}, the result is true, so
     * 12 is hidden from the recommended-for-removal view.
     */
    private boolean isAssignableDependent(IAssignable a, Set<Integer> assigned, AssignableDependency dependency)
    {
        if (a == null || assigned == null || assigned.isEmpty() || dependency == null)
        {
            return false;
        }
        
        Set<Integer> parentList = dependency.getParents(a.getObjectID());
        
        boolean result = false;
        if (parentList != null)
        {
            for (Integer parent : parentList)
            {
                if (assigned.contains(parent))
                {
                    result = true;
                    break;
                }
            }      
        }
        
        return result;
    }
    
    private void setupAssignmentControls(TNSession connection) throws Exception
    {
        if (assigning)
        {
            // High nibble selects the assigned view, low nibble the recommended view
            int viewAssigned = (assignFilter & 0xF0) >> 4;
            // Example: 0x21 gives viewAssigned = (0x21 & 0xF0) >> 4 = 2 (VIEW_NO) and
            // viewRecommended = 0x01 = 1 (VIEW_YES).
            int viewRecommended = assignFilter & 0x0F;

            ArrayList<T> toRemove = new ArrayList<T>();
            
            String overrideTooltip = isForSecurityProfile() ? getOverrideToolTipForProfile().getString(locale) : getOverrideToolTipForHost().getString(locale);
            extendSetupForControls(assignments, inheritedAssignments, connection);
            
            Set<Integer> assignedIds = new HashSet<Integer>();
            // First pass over all rows: setupControlsFor runs before isAssigned is read, assigned
            // IDs are collected for the dependency check, and overrideable rows get the tooltip
            // for the current mode.
            for (Object o : list)
            {
                if (o instanceof IAssignable)
                {
                    IAssignable a = (IAssignable)o;
                    Integer objectID = a.getObjectID();
                    
                    setupControlsFor(a, objectID, connection);
                    
                    if (a.isAssigned())
                    {
                        assignedIds.add(a.getObjectID());
                    }
                }
                
                if (o instanceof IOverrideable)
                {
                    IOverrideable i = (IOverrideable)o;
                    i.setSummaryAnyOverrideTooltip(overrideTooltip);
                }
            }
            
            // Used for recommend logic
            AssignableDependency dependency = getAssignableDependency(connection);

            // A recommended view on a list that hides rules from the recommend filter shows an
            // empty list with an info message instead.
            if (supportsRecommendations() && viewRecommended != VIEW_ANY && !showRulesInRecommendFilter())
            {
                list.clear();
                setMessageIfNotSet(SEVERITY_INFO, PlatformResources.RECOMMENDATION_RECOMMENDATIONS_NOT_AVAILABLE.getString(locale), false);
            }
            else
            {
                if (viewAssigned != VIEW_ANY || viewRecommended != VIEW_ANY)
                {
                    // Filter assign views
                    for (T p : list)
                    {
                        if (p instanceof IAssignable)
                        {
                            IAssignable a = (IAssignable)p;

                            // A row is removed when any single test matches. Example with 0x12: an
                            // unassigned row goes, and an assigned row goes too unless it is
                            // recommended for removal and has no assigned parent.
                            if ((a.isAssigned() && viewAssigned == VIEW_NO) ||
                                (!a.isAssigned() && viewAssigned == VIEW_YES) ||
                                (!a.isRecommended() && viewRecommended == VIEW_YES) ||
                                ((!a.isRecommendedForRemoval() || isAssignableDependent(a, assignedIds, dependency)) && viewRecommended == VIEW_NO))
                            {
                                toRemove.add(p);
                            }
                        }
                    }

                    // Rows are removed after the loop because removing from list while iterating
                    // it would throw ConcurrentModificationException.
                    if (toRemove.size() > 0)
                    {
                        for(T o : toRemove)
                        {
                            list.remove(o);
                        }
                    }

                    // The out-of-date message is added after filtering, only for recommended
                    // views.
                    if (supportsRecommendations() && viewRecommended != VIEW_ANY && !recommendationsUpDate())
                    {
                        setMessageIfNotSet(SEVERITY_INFO, PlatformResources.RECOMMENDATION_RECOMMENDATIONS_OUT_OF_DATE.getString(locale), false);
                    }
                }
            }
        }
    }
    
    private void recordObjectsDisplayed()
    {
        if (assigning)
        {
            for (Object o : list)
            {
                // The set only grows during a request, and formHiddenInputs writes it back as a
                // hidden field.
                if (o instanceof IAssignable)
                {
                    IAssignable a = (IAssignable)o;
                    this.objectsDisplayed.add(a.getObjectID());
                }
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Utils
    //////////////////////////////////////////////////////////////////////////
    
    protected static Set<Assignment> digestAssignments(String raw)
    {
        // Parses the comma-joined hidden field. Null or empty input gives an empty set, and text
        // with no comma becomes one assignment. Example: "5|null|null,7|3|null" gives two entries,
        // and empty pieces between commas are skipped.
        if (raw == null || raw.length() == 0)
        {
            return new HashSet<Assignment>(0);
        }
        
        if (!raw.contains(","))
        {
            Set<Assignment> set = new HashSet<Assignment>(1);
            set.add(new Assignment(raw));
            return set;
        }
        
        String[] strings = raw.split(",");
        Set<Assignment> set = new HashSet<Assignment>(strings.length);

        for (String s : strings)
        {
            if (s != null && s.length() > 0)
            {
                set.add(new Assignment(s));
            }
        }
        
        return set;
    }

    protected static Set<Integer> digestObjectsDisplayed(Integer[] raw)
    {
        // raw has to be non-null, since its length is read first. Duplicate IDs collapse into one
        // entry.
        Set<Integer> set = new HashSet<Integer>(raw.length);
        for (Integer i : raw)
        {
            set.add(i);
        }
        
        return set;
    }

    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean isClosing()
    {
        // True only after a SAVE has been committed on this request.
        return this.closing;
    }
}
