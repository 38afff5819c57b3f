/*
 * Drives the properties dialog for one existing scheduled task. On a first request it reads the
 * stored task by ID into form fields. On a postback it reads those fields back from request
 * parameters, recomputes the schedule string and summary texts, and on a SAVE command writes the
 * task and its subscriber rows in one transaction. processRequest runs three phases, each on its
 * own connection: shared pick lists and report templates, then either the postback or the load
 * branch, then administrators, contacts, security profiles and directory details. Schedule state
 * is split between a calendar and per-frequency fields that computeSchedule encodes and the load
 * branch decodes, and the inner TargetHost holds the host filter that saveHostFilter copies onto
 * the task.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.SSOGroup;
import com.dranotix.manager.core.db.SSOGroupPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.scripts.Scripts;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.NetUtilities;
import com.dranotix.manager.core.util.ScheduledTaskUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every field doubles as form state for the page. Getters feed it plain values, the *SelectOptions
 * methods return ready-built HTML option lists with the current value marked selected, and the
 * disable* methods tell the report section which controls to disable.
 */
public final class ScheduledTaskPropertiesBean extends ScreenBean {
    
    /*------------------------------------------------------------------------------------------------------------------
    Inner Classes
    ------------------------------------------------------------------------------------------------------------------*/
    
    public class TargetHost {
        /**
         * Non-static inner class, so getSummary reads the enclosing bean's resource manager and
         * the hosts, smart folder, host group and security profile lists that the enclosing bean
         * loads.
         */
        final Log log = LogFactory.getLog(TargetHost.class);
        
        /**
         * Filter code, as saveHostFilter maps it: 0 all hosts, 1 host group, 5 host group with
         * subgroups, 2 security profile, 7 security profile with children, 3 host, 6 specific
         * host, 8 smart folder. Only the ID that matches the code is written to the task, so the
         * other IDs here may still hold earlier form values.
         */
        private int hostFilter = 0;
        private Integer hostID = null;
        private Long smartFolderID = null;
        private Integer hostGroupID = null;
        private Integer securityProfileID = null;
        /**
         * processRequest folds both include flags into the code (1 plus subgroups becomes 5, 2
         * plus subpolicies becomes 7), and the load branch derives them back from the code, so the
         * code is what gets stored.
         */
        private boolean includeSubGroups = false;
        private boolean includeSubPolicies = false;
        
        /*------------------------------------------------------------------------------------------------------------------
         * Accessors
         ------------------------------------------------------------------------------------------------------------------*/
        
        public int getHostFilter() {
            return hostFilter;
        }
        
        public void setHostFilter(int hostFilter) {
            this.hostFilter = hostFilter;
        }
        
        public Integer getHostID() {
            return hostID;
        }
        
        public void setHostID(Integer hostID) {
            this.hostID = hostID;
        }
        
        public Long getSmartFolderID() {
            return smartFolderID;
        }
        
        public void setSmartFolderID(Long smartFolderID) {
            this.smartFolderID = smartFolderID;
        }

        public Integer getHostGroupID() {
            return hostGroupID;
        }
        
        public void setHostGroupID(Integer hostGroupID) {
            this.hostGroupID = hostGroupID;
        }
        
        public Integer getSecurityProfileID() {
            return securityProfileID;
        }
        
        public void setSecurityProfileID(Integer securityProfileID) {
            this.securityProfileID = securityProfileID;
        }
        
        public boolean isIncludeSubGroups() {
            return includeSubGroups;
        }

        public void setIncludeSubGroups(boolean includeSubGroups) {
            this.includeSubGroups = includeSubGroups;
        }
        
        public boolean isIncludeSubPolicies() {
            return includeSubPolicies;
        }

        public void setIncludeSubPolicies(boolean includeSubPolicies) {
            this.includeSubPolicies = includeSubPolicies;
        }
        
        public boolean isAllHostsFlag() {
            return (hostFilter == 0);
        }

        public boolean isSmartFolderFlag() {
        	return (hostFilter == 8);
        }
        
        public boolean isHostGroupFlag() {
            // The plain and with-subgroups codes both count as a host group selection, so the page
            // shows one group picker for either.
            return (hostFilter == 1 || hostFilter == 5);
        }

        public boolean isSecurityProfileFlag() {
            // Codes 2 and 7 both select by security profile; 7 also covers the profile's children.
            return (hostFilter == 2 || hostFilter == 7);
        }

        public boolean isHostFlag() {
            return (hostFilter == 3);
        }
        
        public boolean isSpecificHostFlag() {
        	return (hostFilter == 6);
        }
        
        /**
         * Rights are checked here for code 3 against the host and for codes 1 and 5 against the
         * group; any other code returns without a check. The ValidationException is caught by the
         * SAVE block in processRequest, which shows its message while the finally rollback
         * discards the transaction.
         */
        public void validate() throws ValidationException {
            if (hostFilter == 3) {
                if( !canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID) ) {
                    // Wrong!  User does not have rights to the host!
                    log.error("Invalid attempt to save scheduled task for host: " + hostID);
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                }
            } else if (hostFilter == 1 || hostFilter == 5) {
                if( !canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID) ) {
                    // Wrong!  User does not have rights to the group!
                    log.error("Invalid attempt to save scheduled task for group: " + hostGroupID);
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
                }
            }
            
        }
        
        
        /**
         * Summary text built from the current code and IDs against the lists the enclosing bean
         * loaded, so it reflects unsaved form values rather than the stored task.
         */
        public String getSummary() {
            return ScheduledTask.computeHostFilterDetailsString(rm, hostFilter, hostID, 
            		smartFolderID, hostGroupID, securityProfileID, hosts, allSmartFolders, allHostGroups, securityProfiles);
        }

        @Override
        public String toString() {
            return "hostFilter="           + hostFilter           + '\n' +
                   "smartFolderID="        + smartFolderID        + '\n' +
                   "hostGroupID="          + hostGroupID          + '\n' +
                   "securityProfileID="    + securityProfileID    + '\n' +
                   "includeSubGroups="     + includeSubGroups     + '\n' +
                   "includeSubPolicies="   + includeSubPolicies;
        }    
    } // TargetHost

    /*------------------------------------------------------------------------------------------------------------------
     * Data Fields
     ------------------------------------------------------------------------------------------------------------------*/
    // properties for scheduledtasks table
    private Integer scheduledTaskID = 0;
    private String  name = "";
    private Namespace selectedNamespace = CoreNamespace.CNS;
    /**
     * Select option value that carries both the namespace and the numeric type. A postback parses
     * it with parseSelectOptionValue and the load branch rebuilds it with getSelectOptionValue, so
     * the two must remain inverses of each other.
     */
    private String  typePartsString = "";
    private Integer  type = CoreScheduledTaskType.Type.NONE.getValue();  // this is computed based on typePartsString
    /**
     * On postback this is set by whether taskType is a CoreScheduledTaskType; on load it comes
     * from selectedNamespace.isCore(). When true, several switches pass type to
     * CoreScheduledTaskType.Type.valueOf.
     */
    private boolean isCoreType = false;
    /**
     * Stays null until processRequest looks it up. getTypeName, getTimeoutOptionsHTML and
     * getTimeoutTooltip dereference it without a null check, so they depend on processRequest
     * having run first.
     */
    private AbstractTaskType taskType = null;
    private boolean enabled = true;
    /**
     * Frequency codes used throughout: 1 hourly, 2 daily, 3 weekly, 4 monthly, 5 once only.
     * computeSchedule and both frequency switches in processRequest branch on these values.
     */
    private Integer frequency = 1;
    
    // Scheduled time of the task
    private GregorianCalendar calendar = new GregorianCalendar();
    
    // frequency-dependent data
    // NOTE: SCHEDULE string for DAILY ONLY is a single int
    private Integer dailyFreq = 1; 
    
    // NOTE: SCHEDULE string for WEEKLY ONLY is the week interval, a comma, then seven 0/1 day flags
    private Integer weeklyFreq = 1; // number of weeks between tasks
    /**
     * Day i (1..7, following Calendar.DAY_OF_WEEK where Sunday is 1) is stored as bit 1<<i, so bit
     * 0 stays unused. For example, Sunday plus Wednesday gives 2 + 16 = 18.
     */
    private Integer weeklyDays = 0; // Bit mask identifying which bits are selected (first bit is bit 1, not bit 0)
    
    // NOTE: SCHEDULE string for MONTHLY ONLY is day-of-month index, position, weekday, then twelve 0/1 month flags, comma-separated
    private Integer monthlyMonths = null; // each month represented as a bit, first bit = January, last bit = December. bits set identify which months to run the task in
    /**
     * Written first in the monthly schedule string. computeSchedule writes position and weekday
     * only when this is 0; for any other index it writes zeros in their place.
     */
    private Integer monthlyIndex = null; // day of the month (1..31, 32=Last), or 0 = use position and weekday
    /**
     * Offered as 1..5 by getMonthPositionSelectOptions, with each option labelled from a resource
     * key.
     */
    private Integer monthlyPosition = null; // position of the weekday within the month, used when monthlyIndex is 0
    private Integer monthlyWeekday = null; // 1..7, day of the week, used when monthlyIndex is 0
    
    /**
     * Timeout in minutes, saved with setTimeoutMinutes. A postback with hourly frequency forces 0;
     * every other frequency reads its own timeout parameter.
     */
    private int timeout = 0;
    /**
     * On postback this is read from the time zone parameter of the chosen frequency; on load it
     * comes from the task. The date, time and minute getters use it to format the calendar.
     */
    private String timezoneID = "";
    
    // computed/friendly-printable properties
    private String summarySchedule = "";
    /**
     * Empty when computeNextRunTimeDirect returns null; otherwise the next run formatted for the
     * user.
     */
    private String summaryNextRun = "";
    private String summaryDetails = "";

    /**
     * Read from the request on postback and reset to null on load.
     */
    private String path = null;
    /**
     * A single instance edited by both the host-filter section and the report section. For a
     * report postback, the report parameters are read last and overwrite whatever the host-filter
     * section set.
     */
    private TargetHost targetHost = new TargetHost();
    private boolean allAdministratorsFlag = false;
    private List<Administrator> administratorList = null;
    private List<Contact> contactList = null;
    private List<ScheduledTaskAdministrators> scheduledTaskAdministrators = null;
    private List<ScheduledTaskContacts> scheduledTaskContacts = null;
    /**
     * Host group stored on a discovery task; saving checks the HOST_CREATE right on it.
     */
    private Integer discoveryHostGroupID = null;
    /**
     * Either "range" or "maskedIP". It selects how discoveryIPRange is derived on postback, and on
     * load it is reset from the form of the stored range.
     */
    private String discoveryType = "range";
    private String discoveryIP = "";
    private String discoveryIPMask = "";
    /**
     * Prefilled by the constructor from the local IPv4 range when one is found; otherwise it stays
     * empty.
     */
    private String discoveryIPRangeFrom = "";
    private String discoveryIPRangeTo = "";
    private boolean discoveryScanDiscoveredHosts = false;
    private boolean discoveryResolveIPs = true;
    /**
     * Derived on postback. maskedIP with IP a and mask m gives "a/m", or just "a" when the mask is
     * empty; range mode joins the two ends with a hyphen, giving "from-to".
     */
    private String discoveryIPRange = null;
    /**
     * Script file name; saving a run-script task requires it to equal the name of one of the files
     * getFiles returns.
     */
    private String file = "";
    /**
     * Filled by the first getFiles call and reused after that.
     */
    private List<File> files = null; // for available BSH scripts

    /**
     * Visible hosts ordered by hostname, reloaded at the start of every processRequest.
     */
    List<LightHost> hosts = null;
    List<SmartFolder> allSmartFolders = null;
    List<HostGroup> allHostGroups = null;
    private List<HostGroup> directoryHostGroups = null;
    private List<HostGroup> virtualHostGroups = null;
    private List<HostGroup> cloudProviderHostGroups = null;
    private List<HostGroup> regularHostGroups = null;
    /**
     * Template metadata keyed by template name. The report save path, the disable* checks and the
     * template dropdown all look templates up here by reportTemplateName.
     */
    private Map<String, ReportTemplateMetadata> reportTemplates = null;
    private String reportTemplateName = null;
    /**
     * 0 hours, 1 days, 2 weeks, 3 months, matching getReportTimeRangeSelectOptions.
     */
    private int reportTimeRangeUnit = 0;
    /**
     * Kept as the raw request text. getReportTimeRangeValue returns 1 when it doesn't parse,
     * populateSummaryFields then leaves the details empty, and the save path validates it before
     * Integer.valueOf.
     */
    private String reportTimeRangeValue = "1";
    /**
     * 0 all, 1 untagged, 2 by tag string, as the getReportTag*Flag methods read it; only code 2
     * saves reportTagString.
     */
    private int reportTagFilter = 0;
    private String reportTagString = null;
    private boolean reportAllAdministratorsFlag = false;
    List<SecurityProfile> securityProfiles  = null;
    /**
     * Null until some template's metadata has been seen; while it is null,
     * getReportFormatSelectOptions returns no options.
     */
    private Collection<ReportUtilities.ReportFormat> supportedReportFormats = null;
    private ReportUtilities.ReportFormat reportFormat = ReportUtilities.ReportFormat.PDF;
    private ReportUtilities.ReportClassification reportClassification = ReportUtilities.ReportClassification.Blank;
    private boolean reportIncludeNonHost = false;
    private Integer directoryHostGroupID = null;
    private Integer virtualHostGroupID = null;
    private Integer cloudProviderHostGroupID = null;
    private String administratorHost = "";
    private String administratorPort = "";
    private String administratorGroup = "";
    /**
     * Taken from the guid parameter when present; otherwise a freshly generated GUIDGenerator
     * value.
     */
    private String guid = "";
    /**
     * Saved only when taskType.usesTESScanType() holds. A postback without the parameter keeps the
     * previous value.
     */
    private Integer tesScanType = new Integer(0);

    /**
     * Tree roots for the page's pickers. processRequest hides the smart folder root and marks the
     * two host group roots as roots; populateSecurityProfileList builds the security profile root.
     */
    private TreeviewItem smartFolderTreeRoot = null;
    private TreeviewItem regularHostGroupTreeRoot = null;
    private TreeviewItem allHostGroupTreeRoot = null;
    private TreeviewItem securityProfileTreeRoot = null;
    
    /*------------------------------------------------------------------------------------------------------------------
     * Model
     ------------------------------------------------------------------------------------------------------------------*/
    
    public static final int DIALOG_DEFAULT_HEIGHT = 710;
    /**
     * Locale-dependent widths keyed in the core namespace, with 400 and 272 as defaults;
     * getDropdownWidth and getPropertiesGeneralWidth read them.
     */
    public static final WidthKey SCHEDULED_TASK_DROPDOWN = new WidthKey(CoreNamespace.CNS, "dimensions.scheduledTaskDropdown.width", 400);
    public static final WidthKey SCHEDULED_TASK_PROPERTIES_GENERAL = new WidthKey(CoreNamespace.CNS, "dimensions.scheduledTaskPropertiesGeneral.width", 272);

    public ScheduledTaskPropertiesBean() {
        // Default discovery range taken from the local IPv4 range. Index 0 is the start and index
        // 1 the end; a null result leaves both empty.
        String[] range = NetUtilities.getLocalIPv4Range();
        if (range != null) {
            discoveryIPRangeFrom = range[0];
            discoveryIPRangeTo = range[1];
        }
    }

    /**
     * Calls super.init first because context supplies the user's time zone. It then sets the
     * calendar to the current minute in that zone and preselects today's weekday, all twelve
     * months, today's day of month, position 1 and today's weekday. The load branch replaces these
     * defaults when the stored schedule parses.
     */
    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);

        // clear seconds and milliseconds:
        calendar.setTimeZone(context.getTimeZone());
        calendar.setTime(new Date());
        // Seconds and milliseconds are zeroed so the default scheduled time falls on a whole
        // minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        setWeeklyDay(calendar.get(Calendar.DAY_OF_WEEK));
        // monthlyMonths starts out null and setMonthlyMonth ORs into it, so it must be zeroed
        // first or the unboxing would throw NullPointerException.
        monthlyMonths = 0;
        // Sets bits 0 through 11, leaving monthlyMonths at 4095, which means every month is
        // selected.
        for (int i = 0; i < 12; ++i) {
            setMonthlyMonth(i);
        }
        monthlyIndex = calendar.get(Calendar.DAY_OF_MONTH);
        monthlyPosition = 1;
        monthlyWeekday = calendar.get(Calendar.DAY_OF_WEEK);
    }
    
    /**
     * Runs three phases. First it loads shared lists; then it takes either the postback branch
     * (read the form, recompute, maybe save) or the load branch (read the stored task); finally it
     * loads the subscriber and security profile lists. Loading failures surface as ModelException,
     * while save failures become page messages; it returns true whenever it doesn't throw.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // Without TASK_VIEW nothing is loaded, and an AuthenticationException reaches the caller.
        if (!can(Rights.Right.TASK_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // fill in defaults for data that might be needed
        TNConnection connection = null;
        try {
        	// This connection serves only the shared pick lists; the finally block closes it on
        	// both success and failure.
        	connection = context.beginConnection();
            hosts = LightHostPeer.doSelectNoHidden( new Criteria().
                    orderBy( Host.getSchemaTableStatic().get("Hostname"), true), connection );
            allSmartFolders = SmartFolderPeer.doSelect( new Criteria(), connection );
            smartFolderTreeRoot = SmartFolderUtilities.buildTree(connection);
            smartFolderTreeRoot.setHiddenRoot(true);
            
            // Admin setting that is passed only into the all-groups tree build.
            boolean emptyAwsGroupsVisible = getAdminBoolean("hostgroups.empty.visible");
            // allHostGroups and its tree are built with the four inclusion flags on,
            // regularHostGroups and its tree with them off; the two lists back different pickers.
            allHostGroups = HostGroupUtilities.getHostGroupList(context, true, true, true, true, 0, connection);
            allHostGroupTreeRoot = MenuItemUtilities.convert( 
            		HostGroupUtilities.buildTree(true, true, true, true, true, emptyAwsGroupsVisible, 0, null, connection), false, locale);
            allHostGroupTreeRoot.setRoot(true);
            regularHostGroups = HostGroupUtilities.getHostGroupList(context, false, false, false, false, 0, connection);
            regularHostGroupTreeRoot = MenuItemUtilities.convert( 
            		HostGroupUtilities.buildTree(true, false, false, false, false, 0, null, connection), false, locale);
            regularHostGroupTreeRoot.setRoot(true);

            directoryHostGroups = HostGroupUtilities.getHostGroupDirectoryList(0, connection);
            // Directory groups take their summary fields from a map of the regular groups, while
            // virtual groups below use a map built from their own list.
            Map<Integer, HostGroup> directoryHostGroupMap = HostGroupUtilities.getHostGroupMap( regularHostGroups );
            for( HostGroup group : directoryHostGroups ) {
                group.populateSummaryFields(directoryHostGroupMap, context);
            }
            virtualHostGroups = HostGroupUtilities.getHostGroupVirtualList(0, connection);
            Map<Integer, HostGroup> virtualHostGroupMap = HostGroupUtilities.getHostGroupMap( virtualHostGroups );
            for( HostGroup group : virtualHostGroups ) {
                group.populateSummaryFields(virtualHostGroupMap, context);
            }
            
            cloudProviderHostGroups = HostGroupUtilities.getCloudProviderHostGroupList(0, context, connection);

            guid = getParameterAsString("guid");
            // An empty guid parameter is replaced by a newly generated value, so every page gets a
            // non-empty guid.
            if( guid.length() == 0 ) {
            	// A guid was not provided, so generate one
            	guid = new GUIDGenerator().toString();
            }

            // Loaded here so the postback branch can look up the chosen template; phase three
            // reloads it only if it is still null.
            reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, connection);
		} catch (SQLException ex) {
            // SQL failures and all other failures are wrapped the same way, so callers see one
            // exception type.
            throw new ModelException("Error loading data", ex);
		} catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
		} finally {
        	context.close(connection);
        }    
        
        // Postback: every field is rebuilt from request parameters rather than from the stored
        // task.
        if (isPostback()) {
        	scheduledTaskID = getParameterAsInteger("scheduledTaskID");
        	name            = getParameterAsString("name");
        	
        	typePartsString = getParameterAsString("typePartsString");
        	// Splits the select value into namespace and type. taskType and isCoreType follow from
        	// it, and most later branches depend on both.
        	ScheduledTaskUtilities.SelectedTaskTypeInfo selectedTaskInfo = ScheduledTaskUtilities.parseSelectOptionValue(typePartsString);
        	selectedNamespace = selectedTaskInfo.namespace;
        	type = selectedTaskInfo.type;
        	taskType = AllTaskTypes.getTaskOfType(type, selectedNamespace);
        	isCoreType = taskType instanceof CoreScheduledTaskType;
        	enabled         = getParameterAsBoolean("enabled");
        	
        	// Drives both switches below. A code outside 1..5 leaves the calendar, timeout and
        	// recurrence fields as they were.
        	frequency   = getParameterAsInteger("frequency");
            if( !isParameterNull("tesScanType") ) {
                tesScanType = getParameterAsInteger("tesScanType");
            }
            // A failure while parsing any date, time or zone shows error.invalidDateOrTime, but
            // processing continues with the calendar in whatever state it reached.
            try {
            	switch (frequency) {
				// The zone is set before the minute so that MINUTE is applied in the chosen zone;
				// the hour and date stay as they were.
				case 1: // hourly
                    timezoneID = getParameterAsString("timezoneHourly");
                    calendar.setTimeZone(TimeZone.getTimeZone(timezoneID));
	            	calendar.set(Calendar.MINUTE, getParameterAsInteger("time1").intValue());
					break;
				// Both the date and the time come from the form and are read in the chosen zone.
				case 2: // daily
                    timezoneID = getParameterAsString("timezoneDaily");
	            	calendar.setTime(DateUtilities.parseDateTime(context,
	            			getParameterAsString("date2"),
	            			getParameterAsString("time2"),
	            			TimeZone.getTimeZone(timezoneID)));
					break;
				// Only the time of day comes from the form. It is paired with today's date in the
				// user's zone and fixed in the task's zone, and the calendar object is replaced
				// rather than updated.
				case 3: // weekly
				{
					timezoneID = getParameterAsString("timezoneWeekly");
					LocalDate userNowWeekly = LocalDate.now(context.getTimeZone().toZoneId());
					LocalTime taskTimeWeekly = DateUtilities.parseTimeLocal(context, getParameterAsString("time3"));
					ZonedDateTime zdtw = ZonedDateTime.of(userNowWeekly, taskTimeWeekly, ZoneId.of(timezoneID));
					calendar = GregorianCalendar.from(zdtw);
					break;
				}
				case 4: // monthly
				{
					// Built the same way as weekly: today in the user's zone plus the form's time,
					// fixed in the chosen zone.
					timezoneID = getParameterAsString("timezoneMonthly");
					LocalDate userNowMonthly = LocalDate.now(context.getTimeZone().toZoneId());
					LocalTime taskTimeMonthly = DateUtilities.parseTimeLocal(context, getParameterAsString("time4"));
					ZonedDateTime zdtm = ZonedDateTime.of(userNowMonthly, taskTimeMonthly, ZoneId.of(timezoneID));
					calendar = GregorianCalendar.from(zdtm);
					break;
				}
				// As with daily, the full date and time come from the form in the chosen zone.
				case 5: // once only
					timezoneID = getParameterAsString("timezoneOnceOnly");
	            	calendar.setTime(DateUtilities.parseDateTime(context,
	            			getParameterAsString("date5"),
	            			getParameterAsString("time5"),
	            			TimeZone.getTimeZone(timezoneID)));
					break;
				default:
	            	break;
            	}
            } catch( Exception ex ) {
                setMessage(Severity.ERROR, rm.getString("error.invalidDateOrTime"));
            }
            
            // Second pass fills in the timeout and the recurrence fields that computeSchedule
            // needs for the selected frequency.
            switch (frequency) {
			case 1:
				timeout = 0;
				break;
			case 2:
				timeout = getParameterAsInt("timeoutDaily");
				// A dailyFreq value above 1 is replaced by the dailyFreqDays value when that
				// parameter is sent. For example, dailyFreq 2 with dailyFreqDays 5 gives dailyFreq
				// 5, stored as schedule "5".
				dailyFreq  = getParameterAsInteger("dailyFreq");
                if( dailyFreq > 1 && getParameterAsInteger("dailyFreqDays") != null ) {
                    dailyFreq  = getParameterAsInteger("dailyFreqDays");
                }
				break;
			case 3:
                // Keeps its previous value when the parameter is missing.
                if( getParameterAsInteger("weeklyFreq") != null ) {
                    weeklyFreq = getParameterAsInteger("weeklyFreq");
                }
				timeout = getParameterAsInt("timeoutWeekly");
				// Checkboxes weeklyDay1..weeklyDay7 count only when their value is exactly "true".
				weeklyDays = 0; //clear previous selections (can change at any time)
				for (int i = 1; i <= 7; ++i) {
					if ("true".equals(getParameterAsString("weeklyDay" + i))) {
						setWeeklyDay(i);
					}
				}
				break;
			case 4:
				timeout = getParameterAsInt("timeoutMonthly");
				// Checkboxes month0..month11 map to bits 0..11. For example, only month0 and
				// month11 checked gives 1 + 2048 = 2049.
				monthlyMonths = 0; //clear previous selections (can change at any time)
				for (int i = 0; i < 12; ++i) {
					if ("true".equals(getParameterAsString("month" + i))) {
						setMonthlyMonth(i);
					}
				}
				// Mode 0 keeps a fixed day (the previous one when monthlyIndex is absent), mode 2
				// stores 32 for the last day, and any other mode sets the index to 0 so that
				// position and weekday apply. A missing mode counts as 0.
				Integer mode = getParameterAsInteger("monthlyMode");
				if (mode == null) {
				    mode = 0;
				}
				if (mode == 0) {
                    if( getParameterAsInteger("monthlyIndex") != null ) {
                        monthlyIndex = getParameterAsInteger("monthlyIndex");
                    }
				} else if (mode == 2) {
					// Last day of each selected month
					monthlyIndex = 32;
				} else {
					// Example: mode 1 with position 2 and weekday 3 leaves the index at 0, and
					// computeSchedule then yields "0,2,3," followed by the twelve month flags.
					monthlyIndex = 0;
				    if( getParameterAsInteger("monthlyPosition") != null ) {
				        monthlyPosition = getParameterAsInteger("monthlyPosition");
				    }
				    if( getParameterAsInteger("monthlyWeekday") != null ) {
				        monthlyWeekday  = getParameterAsInteger("monthlyWeekday");
				    }
				}
				break;
			case 5:
				timeout = getParameterAsInt("timeoutOnceOnly");
				break;
			default:
	        	break;
        	}
            
        	// form data
            path = getParameterAsString("path");
            
            // Extract the host filter parameters from the request if they exist.
            if( isTypeNeedHostFilter() ) {
                // Only types that take a host filter read these parameters; the include flags are
                // then folded into the code below.
                targetHost.setHostFilter(getParameterAsInt("hostFilter"));
                targetHost.setHostID(getParameterAsInteger("hostID"));
                targetHost.setSmartFolderID(getParameterAsLongObj("smartFolderID"));
                targetHost.setHostGroupID(getParameterAsInteger("hostGroupID"));
                targetHost.setSecurityProfileID(getParameterAsInteger("securityProfileID"));
                targetHost.setIncludeSubGroups(getParameterAsBoolean("includeSubGroups"));
                targetHost.setIncludeSubPolicies(getParameterAsBoolean("includeSubPolicies"));
                // 1 with subgroups becomes 5 and 2 with subpolicies becomes 7; the flags
                // themselves are left as sent.
                if( targetHost.getHostFilter() == 1 && targetHost.isIncludeSubGroups() ) {
                    targetHost.setHostFilter(5);
                } else if( targetHost.getHostFilter() == 2 && targetHost.isIncludeSubPolicies() ) {
                    targetHost.setHostFilter(7);
                }
            }
            
            // Extract task notification parameters
            allAdministratorsFlag                   = getParameterAsBoolean("allAdministratorsFlag");
            
            // Extract discovery task parameters
            discoveryHostGroupID                    = getParameterAsInteger("discoveryHostGroupID");
            // Discovery fields are read on every postback, whatever the type, and discoveryIPRange
            // is derived from them further down.
            discoveryType                           = getParameterAsString("discoveryType");
            discoveryIP                             = getParameterAsString("discoveryIP");
            discoveryIPMask                         = getParameterAsString("discoveryIPMask");
            discoveryIPRangeFrom                    = getParameterAsString("discoveryIPRangeFrom");
            discoveryIPRangeTo                      = getParameterAsString("discoveryIPRangeTo");
            discoveryScanDiscoveredHosts            = getParameterAsBoolean("discoveryScanDiscoveredHosts");
            discoveryResolveIPs                     = getParameterAsBoolean("discoveryResolveIPs");
            
            // Bsh script
            file = getParameterAsString("file");
            
            // Report tasks read their own report-prefixed host filter parameters into the same
            // targetHost, replacing anything set above.
            if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue())) {
                reportTemplateName = getParameterAsString("reportTemplates");
                reportTimeRangeUnit = getParameterAsInt("reportTimeRangeUnit");
                if (!isParameterNull("reportTimeRangeValue")) {
                    reportTimeRangeValue = getParameterAsString("reportTimeRangeValue");
                }
                
                // Extract the host filter parameters from the request if they exist.
                targetHost.setHostFilter(getParameterAsInt("reportHostFilter"));
                targetHost.setHostID(getParameterAsInteger("reportHostID"));
                targetHost.setSmartFolderID(getParameterAsLongObj("reportSmartFolderID"));
                targetHost.setHostGroupID(getParameterAsInteger("reportHostGroupID"));
                targetHost.setSecurityProfileID(getParameterAsInteger("reportSecurityProfileID"));
                targetHost.setIncludeSubGroups(getParameterAsBoolean("reportIncludeSubGroups"));
                targetHost.setIncludeSubPolicies(getParameterAsBoolean("reportIncludeSubPolicies"));
                if( targetHost.getHostFilter() == 1 && targetHost.isIncludeSubGroups() ) {
                    targetHost.setHostFilter(5);
                } else if( targetHost.getHostFilter() == 2 && targetHost.isIncludeSubPolicies() ) {
                    targetHost.setHostFilter(7);
                }
            	reportTagFilter = getParameterAsInt("tagFilter_type");
            	reportTagString = getParameterAsString("tagFilter_tags");

                if (isParameterNull("reportIncludeNonHost")) {
                    reportIncludeNonHost = true; // fake using this as a key to see if the host filter is enabled
                } else {
                    reportIncludeNonHost = getParameterAsBoolean("reportIncludeNonHost");
                }

                reportAllAdministratorsFlag = getParameterAsBoolean("reportAllAdministratorsFlag");

                // populate the formats supported by the selected template
                ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
                // Refreshes the format list for the chosen template; an unknown name keeps the
                // previous list.
                if (metadata != null) {
                    populateSupportedReportFormats(metadata);
                }
                // Format and classification change only when their parameters are sent.
                if (!isParameterNull("reportFormat")) {
                    reportFormat = ReportUtilities.ReportFormat.getReportFormat(getParameterAsInt("reportFormat"));
                }
                if (!isParameterNull("reportClassification")) {
                    reportClassification = ReportUtilities.ReportClassification.getReportClassification(getParameterAsInt("reportClassification"));
                }
            }
            
            directoryHostGroupID = getParameterAsInteger("directoryHostGroupID");
            virtualHostGroupID = getParameterAsInteger("virtualHostGroupID");
            cloudProviderHostGroupID = getParameterAsInteger("cloudProviderHostGroupID");
            // discoveryIPRange is rebuilt from the discovery fields on every postback; for
            // example, range mode with ends x and y gives "x-y".
            if ("maskedIP".equals(discoveryType)) {
                if (discoveryIPMask.length() == 0) {
                    discoveryIPRange = discoveryIP;
                } else {
                    discoveryIPRange = discoveryIP + "/" + discoveryIPMask;
                }
            } else {
                discoveryIPRange = discoveryIPRangeFrom + "-" + discoveryIPRangeTo;
            }
            
            // Fill in the summary fields
            TNConnection connection1 = null;
            // Summaries use a fresh connection, and a failure here throws before any save is
            // attempted.
            try {
            	connection1 = context.beginConnection();
                populateSummaryFields(connection1);
            } catch (Exception ex) {
                log.error("Unable to populate summary fields", ex);
                throw new ModelException("Unable to populate summary fields", ex);
            } finally {
            	context.close(connection1);
            }
            
            // Save away the scheduled task info if appropriate
            if ( isCommand("SAVE") ) {
                // Without TASK_UPDATE, a SAVE only shows the rights error and writes nothing.
                if (can(Rights.Right.TASK_UPDATE)) {
                	TNTransaction transaction = null;
                    try {
                    	// Everything below runs in one transaction; the finally rollback discards
                    	// all writes whenever an exception leaves before the commit.
                    	transaction = context.beginTransaction();

                    	// This path only edits: the task must already exist under scheduledTaskID.
                    	ScheduledTask scheduledTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, transaction);

                        // Captured before any setter runs, so a component update task can flag the
                        // hosts of its previous target as well as those of the new one.
                        HostFilter oldHF = new HostFilter(scheduledTask.getHostFilterType().intValue(),
                                scheduledTask.getSmartFolderID(),
                                scheduledTask.getHostGroupID(),
                                scheduledTask.getSecurityProfileID(),
                                scheduledTask.getHostID(),
                                context);

                        // set properties for scheduledtasks table
                        scheduledTask.setName(name);
                        scheduledTask.setEnabled(enabled);
                        scheduledTask.setFrequency(frequency);
                        scheduledTask.setTime(calendar.getTime());
                        // Encodes the per-frequency fields; computeSchedule documents the layout.
                        scheduledTask.setSchedule(computeSchedule());
                        scheduledTask.setTimeoutMinutes(timeout);
                        scheduledTask.setTimezoneID(timezoneID);
                        
                        // set host filter
                        if (isTypeNeedHostFilter()) {
                            // The rights check runs before the filter is copied onto the task, so
                            // a refusal throws before saveHostFilter changes it.
                            targetHost.validate();
                            saveHostFilter(scheduledTask);
                        }

                        // save properties that may not apply to all scheduled tasks
                        if (taskType.usesTESScanType()) {
                            // Only task types that use a TES scan type store it.
                            scheduledTask.setTESScanType(tesScanType);
                        }
                        // Core types save their own extra fields here; non-core types get only the
                        // generic fields and the host filter.
                        if (isCoreType) {
                            switch (CoreScheduledTaskType.Type.valueOf(type)) {
                            case ALERT_SUMMARY:
                                scheduledTask.setAllAdministratorsFlag(allAdministratorsFlag);
                                break;
                            case DISCOVER_HOSTS:
                                // Discovery needs HOST_CREATE on the target group, whereas host
                                // filters check HOST_UPDATE.
                                if( !canWithHostGroup(Rights.QualifiedRight.HOST_CREATE, discoveryHostGroupID) ) {
                                    // Wrong!  User does not have rights to the group!
                                    log.error("Invalid attempt to save discovery task for group: " + discoveryHostGroupID);
                                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
                                }
                                scheduledTask.setHostGroupID(discoveryHostGroupID);
                                scheduledTask.setIPRange(discoveryIPRange);
                                scheduledTask.setScanDiscoveredHosts(discoveryScanDiscoveredHosts);
                                scheduledTask.setResolveIPs(discoveryResolveIPs);
                                break;
                            case RUN_SCRIPT:
                            	// The file must be non-empty and equal the name of one of the
                            	// scripts getFiles lists; otherwise the save stops with
                            	// error.invalidScheduledTaskFile.
                            	if(StringUtils.isEmpty(file) || getFiles().stream().noneMatch(availableScript -> availableScript.getName().equals(file))) {
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidScheduledTaskFile"));
                            	}
                                scheduledTask.setFilename(file);
                                break;
                            case REPORT:
                                // The template name must be a key of reportTemplates, or the save
                                // stops with error.reportMustBeSelected.
                                if (!reportTemplates.containsKey(reportTemplateName))
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.reportMustBeSelected"));
                                scheduledTask.setAllAdministratorsFlag(reportAllAdministratorsFlag);

                                ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);

                                // save the host filter if applicable
                                if (metadata.getHostFilter()) {
                                    // Each report filter is saved only if the template declares
                                    // it. The host filter is copied first and then validated on
                                    // the task.
                                    saveHostFilter(scheduledTask);
                                    scheduledTask.validateReportHostFilter();
                                }

                                // save the period filter if applicable
                                if (metadata.getPeriodFilter()) {
                                    // Validated before saveReportPeriodFilter, which parses the
                                    // value with Integer.valueOf.
                                    ScheduledTask.validateReportTimeFilter(reportTimeRangeUnit, reportTimeRangeValue);
                                    saveReportPeriodFilter(scheduledTask);
                                }

                                // save the tag filter if applicable
                                if (metadata.getTagFilter()) {
                                    // Validated before saving; saveTagFilter stores the tag string
                                    // only for code 2.
                                    ScheduledTask.validateReportTagFilter(reportTagFilter);
                                    saveTagFilter(scheduledTask, reportTagFilter, reportTagString);
                                }

                                // save the template
                                scheduledTask.setReportTemplateMetadataID(metadata.getReportTemplateMetadataID());
                                scheduledTask.setReportFormat(reportFormat.getTypeValue());
                                scheduledTask.setReportClassification(reportClassification.getTypeValue());

                                break;
                            case DIRECTORY_SYNCHRONIZATION:
                                scheduledTask.setHostGroupID(directoryHostGroupID);
                                break;
                            case VIRTUAL_HOST_SYNCHRONIZATION:
                                scheduledTask.setHostGroupID(virtualHostGroupID);
                                break;
                            case CLOUD_HOST_SYNCHRONIZATION:
                                scheduledTask.setHostGroupID(cloudProviderHostGroupID);
                                break;
                            case COMPONENT_UPDATE:
							{
								// ~0L sets all 64 bits, which is the value -1.
								long select_mask = ~0L;  // all components selected
								scheduledTask.setComponentSelection(select_mask);
								break;
							}
                            default:
                                break;
                            }
                        }

                        // Save all the changes we've made to the task that we haven't saved yet
                        scheduledTask.validate(transaction);
                        scheduledTask.setContext(context);
                        scheduledTask.setNextRunTime();

                        // Built after every setter has run, so it captures the updated target for
                        // the host update below.
                        HostFilter newHF = new HostFilter(scheduledTask.getHostFilterType().intValue(),
                                scheduledTask.getSmartFolderID(),
                                scheduledTask.getHostGroupID(),
                                scheduledTask.getSecurityProfileID(),
                                scheduledTask.getHostID(),
                                context);

                        // Save and audit both run inside the transaction, so a later subscriber
                        // error rolls them back too.
                        scheduledTask.save(transaction);
                        scheduledTask.auditUpdated(transaction);
                        
                        // For component update tasks, the hosts covered by either the old or the new
                        // host filter require an update
                        if (type.equals(CoreScheduledTaskType.Type.COMPONENT_UPDATE.getValue())) {
                        	HostPeer.requireUpdateOnHosts(oldHF, transaction);
                        	HostPeer.requireUpdateOnHosts(newHF, transaction);
                        }

                        // child tables
                        if (isCoreType) {
                            // Subscriber rows are replaced for the two types that have recipients:
                            // alert summaries read administrator_ and contact_ checkboxes, reports
                            // read reportAdministrator_ and reportContact_ ones. If no subscriber
                            // is checked and the all-administrators flag is off,
                            // error.noReportSubscribers is thrown and the whole save rolls back.
                            if (type.equals(CoreScheduledTaskType.Type.ALERT_SUMMARY.getValue())) {
                                boolean found1 = saveTaskAdmins("administrator_", transaction, scheduledTask);
                                boolean found2 = saveTaskContacts("contact_", transaction, scheduledTask);
                                if (!scheduledTask.getAllAdministratorsFlag() && !found1 && !found2) {
                                    throw new ValidationException(new Resource( CoreNamespace.CNS, "error.noReportSubscribers" ));
                                }
                            } else if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue())) {
                                boolean found1 = saveTaskAdmins("reportAdministrator_", transaction, scheduledTask);
                                boolean found2 = saveTaskContacts("reportContact_", transaction, scheduledTask);
                                if (!scheduledTask.getAllAdministratorsFlag() && !found1 && !found2) {
                                    throw new ValidationException(new Resource( CoreNamespace.CNS, "error.noReportSubscribers" ));
                                }
                            }
                        }

                        // We only save to the database if all of our updates are successful.
                        context.commit(transaction);
                        // The scheduler is poked only after the commit, so nothing is signalled
                        // for a save that rolled back.
                        pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                        onloadPostOpener();
                        
                        // A CLOSE argument closes the dialog; otherwise the page stays open with
                        // its changed flag cleared.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        } else {
                            setChanged( false );
                        }
                    } catch (ValidationException ex) {
                        // Validation problems show their localized message; the finally rollback
                        // still runs.
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch (Exception e) {
                        // An integrity constraint violation is reported as the task name being in
                        // use; any other error is logged and shown as a generic save failure.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            setMessage(Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
                        } else {
                            log.error("Unable to save: ", e);
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    } finally {
                    	// Reached after a commit as well as after a failure.
                    	context.rollback(transaction);
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else {
                // Any postback other than SAVE marks the page as changed.
                setChanged(true);
            }
        } else {
            // First load: fields come from the stored task instead of the request.
            TNConnection connection1 = null;
            try {
            	connection1 = context.beginConnection();

            	scheduledTaskID = getParameterAsInteger("scheduledTaskID");

                // Get the scheduleTaskID, and display the associated information.
                ScheduledTask scheduledTask = ScheduledTaskPeer.retrieveByPK(scheduledTaskID, connection1);
        		
        		name = scheduledTask.getName();
        		enabled = scheduledTask.isEnabled();
        		frequency = scheduledTask.getFrequency();
                type = scheduledTask.getType();
                // This first lookup uses the namespace left in the field from before; the lookup
                // after selectedNamespace is read from the task is the one kept.
                taskType = AllTaskTypes.getTaskOfType(type, selectedNamespace);
                selectedNamespace = Namespace.getNamespace(scheduledTask.getNamespace());
                taskType = AllTaskTypes.getTaskOfType(type, selectedNamespace);
                typePartsString = ScheduledTaskUtilities.getSelectOptionValue(selectedNamespace, type);
                // Here isCoreType comes from the namespace, whereas the postback branch derives it
                // from the task type's class.
                isCoreType = selectedNamespace.isCore();
                tesScanType = scheduledTask.getTESScanType();
        		timeout = scheduledTask.getTimeoutMinutes();
                timezoneID = scheduledTask.getTimezoneID(context);
        		calendar.setTime(scheduledTask.getTime());
        		// Stored layouts are: daily "n", weekly "n,fffffff", monthly "i,p,w,ffffffffffff".
        		// A string whose part count or flag length doesn't match leaves init's defaults.
        		// Example: weekly "2,0100010" gives weeklyFreq 2, and the flags at positions 1 and
        		// 5 set days 2 and 6.
        		String schedule = scheduledTask.getSchedule();
        		if (schedule != null) {
        			String[] array = schedule.split(",");
        			if (array != null) {
        				switch (frequency) {
						case 2:
							if (array.length == 1) {
								// A non-numeric part throws NumberFormatException, which the catch
								// below turns into ModelException.
								dailyFreq = new Integer(array[0]);
							}
							break;
						case 3:
							if (array.length == 2) {
								weeklyFreq = new Integer(array[0]);
								weeklyDays = 0; //clear previous selections (possibly set by default by init() method)
                                if (array[1].length() == 7) {
                                    for (int i = 0; i < array[1].length(); ++i) {
                                        if (array[1].charAt(i) == '1') {
                                            setWeeklyDay(i + 1);
                                        }
                                    }
                                }
							}
							break;
						case 4:
							if (array.length == 4) {
								// Example: "32,0,0,111111111111" loads the last day of the month
								// in every month.
								monthlyIndex    = new Integer(array[0]);
								monthlyPosition = new Integer(array[1]);
								monthlyWeekday  = new Integer(array[2]);
								monthlyMonths = 0; //clear previous selections (possibly set by default by init() method)
                                if (array[3].length() == 12) {
                                    for (int i = 0; i < array[3].length(); ++i) {
                                        if (array[3].charAt(i) == '1') {
                                            setMonthlyMonth(i);
                                        }
                                    }
                                }
							}
							break;
						default:
						}
	    			}
        		}

        		path = null;

            	if (isTypeNeedHostFilter()) {
                    // The include flags are rebuilt from the stored code, so 5 checks subgroups
                    // and 7 checks subpolicies.
                    targetHost.setHostFilter(scheduledTask.getHostFilterType());
                    targetHost.setSmartFolderID(scheduledTask.getSmartFolderID());
                    targetHost.setHostGroupID(scheduledTask.getHostGroupID());
                    targetHost.setHostID(scheduledTask.getHostID());
                    targetHost.setSecurityProfileID(scheduledTask.getSecurityProfileID());
                    targetHost.setIncludeSubGroups(targetHost.getHostFilter()==5);
                    targetHost.setIncludeSubPolicies(targetHost.getHostFilter()==7);
            	}
            	
        		if (isCoreType) {
                    switch (CoreScheduledTaskType.Type.valueOf(type)) {
                    case ALERT_SUMMARY:
                        allAdministratorsFlag = scheduledTask.getAllAdministratorsFlag();
                        break;
                    case DISCOVER_HOSTS: {
                        discoveryHostGroupID = scheduledTask.getHostGroupID();
                        // The mode is chosen by whether the stored range is in range form; the
                        // other discovery fields come from the task's parsed parts.
                        discoveryType = DiscoveryJob.isIPRange(scheduledTask.getIPRange()) ? "range" : "maskedIP";
                        discoveryIP = scheduledTask.getIP();
                        discoveryIPMask = scheduledTask.getMask();
                        discoveryIPRangeFrom = scheduledTask.getIPRangeFrom();
                        discoveryIPRangeTo = scheduledTask.getIPRangeTo();
                        discoveryScanDiscoveredHosts = scheduledTask.getScanDiscoveredHosts();
                        discoveryResolveIPs = scheduledTask.getResolveIPs();
                        discoveryIPRange = scheduledTask.getIPRange();
                        break;
                    }
                    case RUN_SCRIPT:
                        file = scheduledTask.getFilename();
                        break;
                    case REPORT:
                    	// Template metadata is read on a separate T0 connection that the finally
                    	// block closes, including when the try is left through the break.
                    	T0Connection t0Connection = null;
                    	try {
                    		t0Connection = context.beginT0Connection();

                    		reportAllAdministratorsFlag = scheduledTask.getAllAdministratorsFlag();
	                        ReportTemplateMetadata metadata = ReportTemplateMetadataPeer.retrieveByPK(scheduledTask.getReportTemplateMetadataID(), t0Connection);
	                        
	                        reportTemplateName = metadata.getName();
	                        if (metadata.getPeriodFilter()) {
	                            // Each report filter is loaded only if the template declares it,
	                            // mirroring the save path.
	                            reportTimeRangeUnit = scheduledTask.getReportTimeRangeUnit();
	                            reportTimeRangeValue = scheduledTask.getReportTimeRangeValue().toString();
	                        }
	                        if (metadata.getHostFilter()) {
                                targetHost.setHostFilter(scheduledTask.getHostFilterType());
                                targetHost.setHostID(scheduledTask.getHostID());
                                targetHost.setSmartFolderID(scheduledTask.getSmartFolderID());
                                targetHost.setHostGroupID(scheduledTask.getHostGroupID());
                                targetHost.setSecurityProfileID(scheduledTask.getSecurityProfileID());
                                targetHost.setIncludeSubGroups(targetHost.getHostFilter()==5);
                                targetHost.setIncludeSubPolicies(targetHost.getHostFilter()==7);
	                        }
	                        if (metadata.getTagFilter()) {
	                            reportTagFilter = scheduledTask.getTagFilterType();
	                            reportTagString = scheduledTask.getTagFilterTagString();
	                        }
	
	                        populateSupportedReportFormats(metadata);
	
	                        // A task with no stored format shows PDF, and one with no stored
	                        // classification shows Blank.
	                        Integer scheduledTaskFormat = scheduledTask.getReportFormat();
	                        if (scheduledTaskFormat != null) {
	                            reportFormat = ReportUtilities.ReportFormat.getReportFormat(scheduledTaskFormat);
	                        } else {
	                            reportFormat = ReportUtilities.ReportFormat.PDF;
	                        }
	
	                        Integer scheduledTaskClassification = scheduledTask.getReportClassification();
	                        if (scheduledTaskClassification != null) {
	                            reportClassification = ReportUtilities.ReportClassification.getReportClassification(scheduledTaskClassification);
	                        } else {
	                            reportClassification = ReportUtilities.ReportClassification.Blank;
	                        }
	                        break;
                    	} finally {
							context.close(t0Connection);
                    	}
                    case DIRECTORY_SYNCHRONIZATION:
                        directoryHostGroupID = scheduledTask.getHostGroupID();
                        break;
                    case VIRTUAL_HOST_SYNCHRONIZATION:
                    	virtualHostGroupID = scheduledTask.getHostGroupID();
                        break;
                    case CLOUD_HOST_SYNCHRONIZATION:
                        cloudProviderHostGroupID = scheduledTask.getHostGroupID();
                        break;
                    default:
                    }
        		}
                populateSummaryFields(connection1);
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
            	context.close(connection1);
            }
        }
        
        // The third phase runs for both branches, after the summaries have been built.
        TNConnection connection1 = null;
        try { 
        	connection1 = context.beginConnection();
        	
            populateAdministratorList(connection1);
            populateContactList(connection1);
            populateSecurityProfileList(connection1);
            
            // Saved subscriber rows are read only on first load; on postback,
            // isAdministratorChecked and isContactChecked read the checkboxes instead.
            if( !isPostback() ) {
            	scheduledTaskAdministrators = ScheduledTaskAdministratorsPeer.doSelect( new Criteria().where("ScheduledTaskID",scheduledTaskID) , connection1 );
            	scheduledTaskContacts = ScheduledTaskContactsPeer.doSelect( new Criteria().where("ScheduledTaskID",scheduledTaskID) , connection1 );
            }  
            
            // Reloaded only if the first phase left it null.
            if (reportTemplates == null) {
                reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, connection1);
            }
            // Takes the address and port of the first directory row with HostGroupID 0; both stay
            // empty strings when no such row exists.
            Criteria dirCrit = new Criteria( new Where( "HostGroupID", Integer.valueOf(0) ) );
            List<Directory> list = DirectoryPeer.doSelect( dirCrit, connection1 );
            if( list != null && !list.isEmpty() ) {
                Directory dir = list.get(0);
                administratorHost = dir.getServerAddress();
                administratorPort = Integer.toString( dir.getServerPort() );
            }
            // Takes the name of the first SSOGroup marked Selected, or stays empty when none is
            // marked.
            Criteria groupCrit = new Criteria( new Where( "Selected", true ) );
            List<SSOGroup> groupList = SSOGroupPeer.doSelect( groupCrit, connection1 );
            if( groupList != null && !groupList.isEmpty() ) {
                administratorGroup = groupList.get(0).getName();
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
        	context.close(connection1);
        }

        return true;
    }

    /**
     * Parses the template's comma-separated integer format codes into a new list, trimming spaces.
     * For example, "1, 3" gives the formats for codes 1 and 3. A non-numeric entry throws
     * NumberFormatException.
     */
    private void populateSupportedReportFormats(ReportTemplateMetadata metadata) {
        supportedReportFormats = new ArrayList<ReportUtilities.ReportFormat>();
        String supportedFormats = metadata.getSupportedFormats();
        // Fall back to the default formats when the template declares none
        if (supportedFormats.isEmpty()) {
        	supportedFormats = "0,4";
        }
        String[] formatArray = supportedFormats.split(",");
        for (String format : formatArray) {
            int formatType = Integer.parseInt(format.trim());
            supportedReportFormats.add(ReportUtilities.ReportFormat.getReportFormat(formatType));
        }
    }

    /**
     * Encodes the recurrence: hourly and once-only give "x", daily gives the day count, weekly
     * gives the week interval plus seven day flags, and monthly gives index, position, weekday and
     * twelve month flags. An unknown frequency gives "". For example, every 2 weeks on Monday and
     * Friday gives "2,0100010", and day 15 in January and December gives "15,0,0,100000000001".
     * The load branch in processRequest decodes this same layout.
     */
    private String computeSchedule() {
        String schedule = "";
		switch (frequency) {
		case 1:
			schedule = "x";
			break;
		case 2:
			schedule = dailyFreq.toString();
			break;
		case 3:
			schedule = weeklyFreq.toString() + ",";
			for (int i = 1; i <= 7; ++i) {
				// getWeeklyDay returns the masked bit rather than 1, so the test compares against
				// 0.
				schedule += (getWeeklyDay(i)==0) ? "0" : "1";
			}
			break;
		case 4:
			if (monthlyIndex == 0) {
				// Position and weekday are written only when the index is 0.
				schedule = "0," + monthlyPosition.toString() + "," + monthlyWeekday.toString() + ",";
			} else {
				// A fixed or last day writes zeros for position and weekday; index 32, for
				// example, starts the string with "32,0,0,".
				schedule = monthlyIndex.toString() + ",0,0,";
			}
			for (int i = 0; i < 12; ++i) {
				schedule += (getMonthlyMonth(i)==0) ? "0" : "1";
			}
			break;
		case 5:
			schedule = "x";
			break;
		default:
		}
		return schedule;
    }
    
    /**
     * Sets summarySchedule, summaryNextRun and summaryDetails. Host-filter types get the host
     * filter summary and return early, so they never show type-specific details.
     */
    private void populateSummaryFields(TNSession session) {
    	// Computed / friendly-printing fields, built from the form values without changing the stored task
        String schedule = computeSchedule();
        summarySchedule = ScheduledTask.computeScheduleString(
                rm,
                frequency,
                calendar.getTime(),
                schedule,
                TimeZone.getTimeZone( timezoneID ), session);
        // The next run is computed directly from the form's frequency, time, schedule string and
        // zone.
        ZonedDateTime next = ScheduledTask.computeNextRunTimeDirect(frequency,
        		calendar.getTime(),
        		schedule,
        		timezoneID);
        if (next != null) {
        	summaryNextRun = DateUtilities.getDatetime(context, Date.from(next.toInstant()));
        } else {
        	summaryNextRun = "";
        }
        
        summaryDetails = "";
        
        //Get the details about the host filter.
        if( isTypeNeedHostFilter() ) {
            summaryDetails = targetHost.getSummary();
            return;
        }
        
        // throw in types-specific-details as well.
        if (type != null && isCoreType) {
            switch (CoreScheduledTaskType.Type.valueOf(type)) {
            case ALERT_SUMMARY:
                summaryDetails = ScheduledTask.computeAlertDetailsString(
                        rm,
                        allAdministratorsFlag);
                break;
            case DISCOVER_HOSTS:
                summaryDetails = ScheduledTask.computeDiscoveryDetailsString(
                        rm,
                        DiscoveryJob.isIPRange( discoveryIPRange ),
                        discoveryIPRangeFrom,
                        discoveryIPRangeTo,
                        discoveryIP,
                        discoveryIPMask);
                break;
            case REPORT:
                // Requires a chosen template name. The map is loaded here if it is still null, and
                // an SQL failure is only logged.
                if (reportTemplateName != null && reportTemplateName.length() > 0) {
                    if (reportTemplates == null) {
                        try {
                            reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, session);
                        } catch (SQLException e) {
                            log.error("Error populating reportTemplates map, ignoring.", e);
                        }
                    }
                    if (reportTemplates != null) {
                        ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
                        // A non-numeric time range leaves summaryDetails empty rather than failing
                        // the page.
                        try {
                            summaryDetails = ScheduledTask.computeReportDetailsString(
                                    rm,
                                    metadata,
                                    Integer.valueOf(reportTimeRangeValue),
                                    reportTimeRangeUnit);
                        } catch (NumberFormatException e) {
                            // display nothing if it can't be parsed
                        }
                    } else {
                        summaryDetails = "";
                    }
                } else {
                    summaryDetails = "";
                }
                break;
            case DIRECTORY_SYNCHRONIZATION:
                // Sync types summarize their chosen group, looked up on the given session.
                summaryDetails = ScheduledTask.computeDirectorySyncDetailsString(rm, directoryHostGroupID, session);
                break;
            case VIRTUAL_HOST_SYNCHRONIZATION:
                summaryDetails = ScheduledTask.computeVirtualSyncDetailsString(rm, virtualHostGroupID, session);
                break;
            case CLOUD_HOST_SYNCHRONIZATION:
                summaryDetails = ScheduledTask.computeCloudProviderSyncDetailsString(rm, cloudProviderHostGroupID, session);
                break;
            default:
            }
        }
    }
    
    /*------------------------------------------------------------------------------------------------------------------
     * Accessors
     ------------------------------------------------------------------------------------------------------------------*/
    
	public Integer getScheduledTaskID() {
		return scheduledTaskID;
	}

	public String getTypeSelectOptions() {
		// Opens and closes its own connection on every call; an SQLException is logged and null is
		// returned.
		TNConnection connection = null;
		try{
			connection = context.beginConnection();
			return ScheduledTaskUtilities.getTypeSelectOptions(selectedNamespace, type, connection);
		} catch (SQLException ex) {
			log.error("Could not get options", ex);
		} finally {
			context.close(connection);
		}
		return null;
	}

    public String getTypeName() {
        return taskType.getNameResource().getString(locale);
    }

	public String getMinuteSelectOptions() {
		// Set the timezone to the one whose time we're currently viewing so we reapply the correct DST settings!
		calendar.setTimeZone(TimeZone.getTimeZone(timezoneID));
        // The minute is read after switching to the task's zone. There are twelve options in
        // 5-minute steps, so a minute such as 17 leaves none selected.
        int n = calendar.get(Calendar.MINUTE);
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 60; i+= 5) {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
        }
        return html.toString();
    }

	public String getDaySelectOptions() {
        // Options run from 2 to 31, so dailyFreq 1 selects none of them.
        int n = dailyFreq;
        StringBuilder html = new StringBuilder();
		for (int i=2; i<=31; i++) {
			html.append("<option value=\"" + String.valueOf(i) + "\" " + (n==i ? "selected=\"true\"" : "") + ">" + i + "</option>");
		}
		return html.toString();
	}

	public String getWeekSelectOptions() {
        // Week intervals from 1 to 52.
        int n = weeklyFreq;
        StringBuilder html = new StringBuilder();
		for (int i=1; i<=52; ++i) {
			html.append("<option value=\"" + String.valueOf(i) + "\" " + (n==i ? "selected=\"true\"" : "") + ">" + i + "</option>");
		}
		return html.toString();
	}
	
	/**
	 * Returns the bit's value rather than 0 or 1: with day 3 set, it returns 8.
	 */
	public int getWeeklyDay(int i) {
		return weeklyDays & (1<<(i));
	}
	
	/**
	 * Only days 1..7 are read back by computeSchedule, so other values of i never reach the stored
	 * schedule.
	 */
	public void setWeeklyDay(int i) {
		weeklyDays = new Integer(weeklyDays | (1<<(i)));
	}

	public void resetWeeklyDay(int i) {
		weeklyDays = new Integer(weeklyDays & ~(1<<(i)));
	}

	public String getMonthIndexSelectOptions() {
        // Options run from 1 to 31, so the last-day value 32 and the position mode's 0 select
        // none.
        int n = monthlyIndex;
        StringBuilder html = new StringBuilder();
		for (int i = 1; i <= 31; ++i) {
			html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
		}
		return html.toString();
	}

    public Integer getMonthlyIndex() {
        return monthlyIndex;
    }
    
	public String getMonthPositionSelectOptions() {
        int n = monthlyPosition;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 5; ++i) {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.monthly.position." + i) + "</option>");
        }
        return html.toString();
    }

    public Integer getMonthlyPosition() {
        return monthlyPosition;
    }
    
	public String getMonthWeekdaySelectOptions() {
        int n = monthlyWeekday;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 7; ++i) {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.weekday." + i) + "</option>");
        }
        return html.toString();
    }

	public String getTimeoutOptionsHTML() {
		return ScheduledTaskUtilities.getTimeoutOptionsHTML( timeout, taskType.getTimeoutOptions(), rm, locale );
	}

	public String getTimeoutTooltip() {
        return taskType.getTimeoutTooltip( locale );
    }
    
	/**
	 * Month i is bit 1<<i, with 0 as January; with December set, getMonthlyMonth(11) returns 2048.
	 */
	public int getMonthlyMonth(int i) {
		return monthlyMonths & (1<<(i));
	}
	
	public void setMonthlyMonth(int i) {
		monthlyMonths = new Integer(monthlyMonths | (1<<(i)));
	}

	public void resetMonthlyMonth(int i) {
		monthlyMonths = new Integer(monthlyMonths & ~(1<<(i)));
	}

    public String getTimeZoneID() {
        return timezoneID;
    }

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public String getTypePartsString() {
		return typePartsString;
	}

	public boolean isEnabled() {
        return enabled;
    }

    public Integer getFrequency() {
        return frequency;
    }

	public Integer getDailyFreq() {
        return dailyFreq;
    }
	
    public String getSummarySchedule() {
        return summarySchedule;
    }

    public String getSummaryNextRun() {
        return summaryNextRun;
    }

    public String getDate() {
    	// Both getters format the calendar in the task's zone, not the user's.
    	return DateUtilities.getDate(context, calendar.getTime(), TimeZone.getTimeZone(timezoneID));
    }

    public String getTime() {
    	return DateUtilities.getTime(context, calendar.getTime(), TimeZone.getTimeZone(timezoneID));
    }

    @Override
    public String getTitle() {
        return rm.format("scheduledTaskProperties.title", new Object[]{name});
    }

	public String getPath() {
		return path;
	}

	public List<LightHost> getHosts() {
		return hosts;
	}

	public boolean getAllAdministratorsFlag() {
		return allAdministratorsFlag;
	}

	public List<Administrator> getAdministrators() {
		return administratorList;
	}

	public List<Contact> getContacts() {
		return contactList;
	}

	public List<ScheduledTaskAdministrators> getScheduledTaskAdministrators() {
		return scheduledTaskAdministrators;
	}

	public List<ScheduledTaskContacts> getScheduledTaskContacts() {
		return scheduledTaskContacts;
	}

	public Integer getDiscoveryHostGroupID() {
		return discoveryHostGroupID;
	}

	public String getDiscoveryType() {
		return discoveryType;
	}

	public String getDiscoveryIP() {
		return discoveryIP;
	}

	public String getDiscoveryIPMask() {
		return discoveryIPMask;
	}

	public String getDiscoveryIPRangeFrom() {
		return discoveryIPRangeFrom;
	}

	public String getDiscoveryIPRangeTo() {
		return discoveryIPRangeTo;
	}

	public boolean getDiscoveryScanDiscoveredHosts() {
		return discoveryScanDiscoveredHosts;
	}

	public boolean getDiscoveryResolveIPs() {
		return discoveryResolveIPs;
	}

	public String getDiscoveryIPRange() {
		return discoveryIPRange;
	}
	
    /**
     * Loads the administrators matching getAdministratorWhere, ordered by username; any failure
     * becomes a ModelException.
     */
    private void populateAdministratorList(TNSession session) throws ModelException {
        try {
            Criteria criteria = new Criteria().where( Administrator.getAdministratorWhere() );
        	criteria.orderBy( Administrator.getSchemaTableStatic().get("Username"), true );
        	administratorList = AdministratorPeer.doSelect( criteria , session );
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
    }
    
    private void populateContactList(TNSession session) throws ModelException {
        try {
        	contactList = ContactPeer.doSelect( new Criteria().orderBy( Contact.getSchemaTableStatic().get("Name"), true ) , session );
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
    }

    /**
     * On postback, the answer is the checkbox named prefix + ID + "_check_box", for example
     * "reportAdministrator_7_check_box". On first load, it is whether a saved row has that
     * administrator ID.
     */
    public boolean isAdministratorChecked(String administratorPrefix, Integer administratorID) {
        if (isPostback()) {
            return getParameterAsBoolean(administratorPrefix + administratorID + "_check_box");
        } else {
            if (scheduledTaskAdministrators != null) {
                for (ScheduledTaskAdministrators admin : scheduledTaskAdministrators) {
                    if (admin.getAdministratorID().equals( administratorID )) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Same rule as isAdministratorChecked, applied to contacts and the saved contact rows.
     */
    public boolean isContactChecked(String contactPrefix, Integer contactID) {
        if (isPostback()) {
            return getParameterAsBoolean(contactPrefix + contactID + "_check_box");
        } else {
            if (scheduledTaskContacts != null) {
                for (ScheduledTaskContacts contact : scheduledTaskContacts) {
                    if (contact.getContactID().equals(contactID)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    public String getSummaryDetails() {
		return summaryDetails;
	}

    public String getFile() {
        return file;
    }
    
    public List<File> getFiles() {
        if (files == null) {
            files = Scripts.getAvailableBshScripts();
        }
        return files;
    }

    public int getReportTimeRangeUnit() {
        return reportTimeRangeUnit;
    }
    
    /**
     * Falls back to 1 when the stored text isn't a number.
     */
    public int getReportTimeRangeValue() {
        try {
            return Integer.parseInt(reportTimeRangeValue);
        } catch (NumberFormatException e) {
            return 1;
        }
    }
    
    public boolean getReportAllAdministratorsFlag() {
        return reportAllAdministratorsFlag;
    }    
    
    public int getReportFormat() {
        return reportFormat.getTypeValue();
    }
    
	/**
	 * Lists only the template's supported formats and marks the current one by comparing type
	 * values.
	 */
	public String getReportFormatSelectOptions() {
	    StringBuilder html = new StringBuilder();
        if (supportedReportFormats != null) {
        	for (ReportUtilities.ReportFormat format : supportedReportFormats) {
	            html.append("<option value=\"" + (format.getTypeValue()) + "\" " 
                    + ((format.getTypeValue() == reportFormat.getTypeValue()) ? "selected=\"true\"" : "") 
                    + ">" 
                    + format.getResource().getString(locale) + "</option>\n");
	        }
	    }
	    return html.toString();
	}

	/**
	 * Lists every classification; formats, by contrast, are limited by the template.
	 */
	public String getReportClassificationSelectOptions() {
	    StringBuilder html = new StringBuilder();
	    for( ReportUtilities.ReportClassification secretLv : ReportUtilities.ReportClassification.values() ) {
	    	html.append("<option value=\"" + (secretLv.getTypeValue()) + "\" "
		    	+ ((secretLv == reportClassification) ? "selected=\"true\"" : "")
		    	+ ">"
		    	+ secretLv.getResource().getString(locale) + "</option>\n");
	    }
	    return html.toString();
	}

	/**
	 * The control is disabled without TASK_UPDATE or when no known template is chosen; otherwise
	 * it follows the template's period filter flag.
	 */
	public boolean disableReportTimeRange() {
	    if ( !can( Rights.Right.TASK_UPDATE ) ) {
            return true;
        }
        if (reportTemplateName != null && reportTemplateName.length() > 0) {
            ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
            if (metadata != null) {
                return !metadata.getPeriodFilter();
            }
        }
        return true;
	}

	public boolean disableReportHostFilter() {
	    if ( !can( Rights.Right.TASK_UPDATE ) ) {
            return true;
        }
	    if (reportTemplateName != null && reportTemplateName.length() > 0) {
	        ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
	        if (metadata != null) {
	            return !metadata.getHostFilter();
	        }
	    }
	    return true;
	}

	/**
	 * Unlike its sibling methods, this returns the template flag without negating it, so a
	 * host-based report disables the include-non-host option.
	 */
	public boolean disableReportIncludeNonHost() {
	    if ( !can( Rights.Right.TASK_UPDATE ) ) {
            return true;
        }
	    if (reportTemplateName != null && reportTemplateName.length() > 0) {
	        ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
	        if (metadata != null) {
	            return metadata.getHostBasedReport();
	        }
	    }
	    return true;
	}

    /**
     * Each per-picker check disables its picker when the whole report host filter is disabled or
     * the selected code doesn't match the picker. disableReportHost stays enabled for both code 3
     * and code 6.
     */
    public boolean disableReportSmartFolder() {
        return disableReportHostFilter() ||
        	(targetHost.getHostFilter() != 8);
    }
    
    public boolean disableReportHostGroup() {
        return disableReportHostFilter() ||
               (targetHost.getHostFilter() != 1 &&
                targetHost.getHostFilter() != 5);
    }
    
    public boolean disableReportHost() {
        return disableReportHostFilter() ||
               (targetHost.getHostFilter() != 3 && targetHost.getHostFilter() != 6);
    }
    
    public boolean disableReportSpecificHost() {
        return disableReportHostFilter() ||
        	(targetHost.getHostFilter() != 6);
    }

    public boolean disableReportSecurityProfile() {
        return disableReportHostFilter() ||
               (targetHost.getHostFilter() != 2 &&
                targetHost.getHostFilter() != 7);
    }

    /**
     * The subgroups checkbox follows the group picker's state, and the subpolicies checkbox
     * follows the profile picker's.
     */
    public boolean disableReportIncludeSubGroups() {
        return disableReportHostGroup();
    }
    
    public boolean disableReportIncludeSubPolicies() {
        return disableReportSecurityProfile();
    }
	
	public boolean disableReportTagFilter() {
        if ( !can( Rights.Right.TASK_UPDATE ) ) {
            return true;
        }
	    if (reportTemplateName != null && reportTemplateName.length() > 0) {
	        ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
	        if (metadata != null) {
	            return !metadata.getTagFilter();
	        }
	    }
	    return true;
	}
	
    // Used to save host filter parameters to a ScheduledTask object
    private void saveHostFilter(ScheduledTask scheduledTask) {
        // Stores the code and sets the one target ID that goes with it, nulling the rest. For
        // example, code 5 stores the host group ID and clears the host, smart folder and profile
        // IDs. A code outside the listed cases sets only the type.
        scheduledTask.setHostFilterType(targetHost.getHostFilter());
        switch(targetHost.getHostFilter()) {
        case 0: // all hosts
            scheduledTask.setHostID( null );
            scheduledTask.setSmartFolderID( null );
            scheduledTask.setHostGroupID( null );
            scheduledTask.setSecurityProfileID( null );
            break;
        case 1: // host group
        case 5: // host group and children
            scheduledTask.setHostID( null );
            scheduledTask.setSmartFolderID( null );
            scheduledTask.setHostGroupID( targetHost.getHostGroupID() );
            scheduledTask.setSecurityProfileID( null );
            break;
        case 2: // security profile
        case 7: // security profile and children
            scheduledTask.setHostID( null );
            scheduledTask.setSmartFolderID( null );
            scheduledTask.setHostGroupID( null );
            scheduledTask.setSecurityProfileID( targetHost.getSecurityProfileID() );
            break;
        case 3: // host
        case 6: // specific host
            scheduledTask.setHostID( targetHost.getHostID() );
            scheduledTask.setSmartFolderID( null );
            scheduledTask.setHostGroupID( null );
            scheduledTask.setSecurityProfileID( null );
            break;
        case 8: // smart folder
            scheduledTask.setHostID( null );
            scheduledTask.setSmartFolderID( targetHost.getSmartFolderID() );
            scheduledTask.setHostGroupID( null );
            scheduledTask.setSecurityProfileID( null );
            break;
        }
    }

    // Used to save from report period parameters to a ScheduledTask object
    private void saveReportPeriodFilter(ScheduledTask scheduledTask) {
        // reportTimeRangeValue must parse as an integer here; the save path validates it before
        // calling this.
        scheduledTask.setReportTimeRangeUnit(reportTimeRangeUnit);
        scheduledTask.setReportTimeRangeValue(Integer.valueOf(reportTimeRangeValue));
    }
    
    // Used to save tag filter parameters to a ScheduledTask object
    private void saveTagFilter(ScheduledTask scheduledTask, int reportTagFilter, String reportTagString) {
        // For any other code, the task's existing tag string is left unchanged.
        scheduledTask.setTagFilterType(reportTagFilter);
        if (reportTagFilter == 2)
            scheduledTask.setTagFilterTagString(reportTagString);
    }

    public List<SecurityProfile> getSecurityProfiles() {
        return securityProfiles;
    }

    public boolean getReportTagAllFlag() {
        return reportTagFilter == 0;
    }

    public boolean getReportTagUntaggedFlag() {
        return reportTagFilter == 1;
    }

    public boolean getReportTagTagsFlag() {
        return reportTagFilter == 2;
    }

    public String getReportTagString() {
        return reportTagString;
    }

    private boolean saveTaskAdmins( String administratorParameterPrefix, TNSession connection, ScheduledTask scheduledTask ) throws ModelException, SQLException {
        // Replaces rather than merges: all rows for this task are deleted, then one row is saved
        // for each checked administrator. Returns whether any box was checked, which the caller
        // uses to require at least one subscriber.
        ScheduledTaskAdministratorsPeer.doDelete(new Where( "ScheduledTaskID", scheduledTaskID ), connection);
        if (administratorList == null) {
            populateAdministratorList(connection);
        }
        boolean foundSubscriber = false;
        for (Administrator administrator : administratorList) {
            if (getParameterAsBoolean( administratorParameterPrefix + administrator.getAdministratorID() + "_check_box" )) {
                foundSubscriber = true;
                ScheduledTaskAdministrators taskAdmin = new ScheduledTaskAdministrators();
                taskAdmin.setAdministratorID( administrator.getAdministratorID() );
                taskAdmin.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
                taskAdmin.save(connection);
            }
        }
        return foundSubscriber;
    }

    private boolean saveTaskContacts( String contactParameterPrefix, TNSession session, ScheduledTask scheduledTask )
    		throws ModelException, SQLException {
        // Uses the same delete-then-insert pattern for contacts and returns whether any contact
        // was checked.
        ScheduledTaskContactsPeer.doDelete(new Where( "ScheduledTaskID", scheduledTaskID ), session);
        if (contactList == null) {
            populateContactList(session);
        }
        boolean foundSubscriber = false;
        for (Contact contact : contactList) {
            if (getParameterAsBoolean( contactParameterPrefix + contact.getContactID() + "_check_box" )) {
                foundSubscriber = true;
                ScheduledTaskContacts taskContact = new ScheduledTaskContacts();
                taskContact.setContactID( contact.getContactID() );
                taskContact.setScheduledTaskID( scheduledTask.getScheduledTaskID() );
                taskContact.save(session);
            }
        }
        return foundSubscriber;
    }

    public String getReportTemplateSelectOptions() {
        StringBuilder html = new StringBuilder();
        // The first option is the blank prompt, selected when no template name is set. Each
        // template's label comes from its own report resource manager, in the map's key order.
        html.append("<option value=\"\" " + (reportTemplateName == null ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.selectReport") + "</option>");
        for (String templateName : reportTemplates.keySet()) {
            ResourceManager resourceManager = ReportUtilities.getReportResourceManager(rm, reportTemplates.get(templateName));
            html.append("<option value=\"" + templateName +"\" " + (templateName != null && templateName.equals(reportTemplateName) ? "selected=\"true\"" : "") + ">" + resourceManager.getString(templateName) + "</option>");
        }
        return html.toString();
    }

    public String getReportTimeRangeSelectOptions() {
        StringBuilder html = new StringBuilder();
        html.append("<option value=\"0\" " + (reportTimeRangeUnit == 0 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.hours") + "</option>");
        html.append("<option value=\"1\" " + (reportTimeRangeUnit == 1 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.days") + "</option>");
        html.append("<option value=\"2\" " + (reportTimeRangeUnit == 2 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.weeks") + "</option>");
        html.append("<option value=\"3\" " + (reportTimeRangeUnit == 3 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.months") + "</option>");
        return html.toString();
    }

    public Integer getDirectoryHostGroupID() {
        return directoryHostGroupID;
    }

    public Integer getVirtualHostGroupID() {
        return virtualHostGroupID;
    }
    
    public Integer getCloudProviderHostGroupID() {
        return cloudProviderHostGroupID;
    }
    
    public boolean isIncludeNonHost() {
        return reportIncludeNonHost;
    }
    
    public boolean hasSmartFolders() {
    	return allSmartFolders != null && !allSmartFolders.isEmpty();
    }

    public List<SmartFolder> getAllSmartFolders() {
    	return allSmartFolders;
    }

    public List<HostGroup> getAllHostGroups() {
        return allHostGroups;
    }
    
    public TreeviewItem getSmartFolderTreeRoot() {
    	return smartFolderTreeRoot;
    }

    public TreeviewItem getRegularHostGroupTreeRoot() {
        return regularHostGroupTreeRoot;
    }

    public TreeviewItem getAllHostGroupTreeRoot() {
        return allHostGroupTreeRoot;
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
    	return securityProfileTreeRoot;
    }
    
    public List<HostGroup> getDirectoryHostGroups() {
        return directoryHostGroups;
    }
    
    public List<HostGroup> getVirtualHostGroups() {
        return virtualHostGroups;
    }
    
    public List<HostGroup> getCloudProviderHostGroups() {
        return cloudProviderHostGroups;
    }
    
    public List<HostGroup> getRegularHostGroups() {
        return regularHostGroups;
    }

    public String getAdministratorHost() {
        return administratorHost;
    }

    public String getAdministratorPort() {
        return administratorPort;
    }

    public String getAdministratorGroup() {
        return administratorGroup;
    }

    public void populateSecurityProfileList(TNSession con) throws SQLException {
    	// The current selection comes from targetHost for host-filter types and for reports; other
    	// types supply none.
    	Integer securityProfileID = null;
    	if( isTypeNeedHostFilter() ) {    		
    		securityProfileID = targetHost.getSecurityProfileID();
    	}
    	if( isCoreType ) {
           	switch (CoreScheduledTaskType.Type.valueOf(type)) {
           	case REPORT:
           		securityProfileID = targetHost.getSecurityProfileID();           		
            	break;
       		default:
       			break;
           	}    		
    	}
    	
        Criteria crit = new Criteria();
        crit.orderBy( SecurityProfile.getSchemaTableStatic().get("Name"), true );
        // When the user can't view the selected profile, the query returns the user's own profiles
        // OR that one profile, so a saved selection still appears; otherwise the standard view
        // restrictions apply.
        if( securityProfileID != null && !canViewSecurityProfile( securityProfileID ) ){
	        crit.where(Where.AND, 
                new Where(Security.getWhereForMySecurityProfiles("securityprofiles", "SecurityProfileID", context),
		                Where.OR, 
		                new Where("securityprofiles", "SecurityProfileID",  Where.Operator.EQUAL, Types.Type.INTEGER, securityProfileID) ) ); 
        } else {
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");
        }
        securityProfiles = SecurityProfilePeer.doSelect(crit, con);
        
        Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
        // The tree is built from the same filtered list; itemMap is a local map that is discarded
        // afterwards.
        securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview( itemMap, securityProfiles, true, context.getLocale() );
    }

	/**
	 * @return boolean - true if the selected task type is a core type, false otherwise.
	 */
	public boolean isCoreType() {
		return isCoreType;
	}

	/**
	 * The timeout is shown only when the task type offers timeout options.
	 */
	public boolean isShowTimeout() {
	    if (taskType != null)
	        return taskType.getTimeoutOptions() != null;
		return false;
	}

    public boolean isFrequencyEnabled( int aFrequency ) {
        return ScheduledTask.isFrequencyEnabledForType( selectedNamespace, type, aFrequency );
    }
    
    public static int getWidth( ResourceManager rm ) {
        return new CommonBean.Width(rm.getLocale()).screenWidthWide(CoreNamespace.CNS, "scheduledTaskProperties");
    }
    
    public boolean canUpdateDSRU() {
    	return ManagerGlobals.canUpdateDsruFeature(context);
    }
    
    /**
     * Non-core types answer through usesHostFilter. Core types return true only for component
     * update, scan, scan for recommendations, update hosts and suspicious objects update; reports
     * are not among them and use the separate report host filter.
     */
    public boolean isTypeNeedHostFilter() {
        if( taskType == null ) {
            return false;
        }
        if( !isCoreType ) {
            return taskType.usesHostFilter();
        }
        if( type == null ) {
            return false;
        }

        switch( CoreScheduledTaskType.Type.valueOf(type) ) {
		case COMPONENT_UPDATE:
        case SCAN:
        case SCAN_FOR_RECOMMENDATIONS:
        case UPDATE_HOSTS:
        case SUSPICIOUS_OBJECTS_UPDATE:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Title for the host filter details section. Core types outside the three listed cases, and
     * non-core types without a title, get an empty string.
     */
    public String getHostFilterDetailTitle() {
        if( isCoreType ) {
            switch(CoreScheduledTaskType.Type.valueOf(type)) {
            case SCAN:
                return rm.getString("scheduledTaskProperties.tab.details.scan");
            case SCAN_FOR_RECOMMENDATIONS:
                return rm.getString("scheduledTaskProperties.tab.details.scanForRecommendationsHosts");
            case UPDATE_HOSTS:
                return rm.getString("scheduledTaskProperties.tab.details.updateHosts");
            default:
                return "";
            }
        } else {
            if( taskType.usesHostFilter() && taskType.getHostFilterDetailTitle( false ) != null ) {
                return taskType.getHostFilterDetailTitle( false ).getString(locale);
            } else {
                return "";
            }
        }
    }
    
    public TargetHost getTargetHost() {
        return targetHost;
    }
    
    public String getGuid() {
    	return guid;
    }
    
    /**
     * A null scan type reads as 0.
     */
    public int getTESScanType() {
        return tesScanType == null ? 0 : tesScanType.intValue();
    }
    
    public AbstractTaskType getTaskType() {
        return taskType;
    }
    
    /**
     * Core types show details unless skipDetails says otherwise; non-core types show them only
     * when they use a host filter.
     */
    public boolean showDetails() {
        if( taskType == null )    return false;
        if( isCoreType() )    return !((CoreScheduledTaskType)getTaskType()).skipDetails();
        return getTaskType().usesHostFilter();
    }
    
    public int getDropdownWidth() {
        return SCHEDULED_TASK_DROPDOWN.getWidth( locale );
    }
    
    public int getPropertiesGeneralWidth() {
        return SCHEDULED_TASK_PROPERTIES_GENERAL.getWidth( locale );
    }
    
    /**
     * Delegates to SmartFolderUtilities with the folder tree and list, then narrows the Long
     * result to an Integer.
     */
    public Integer getValidSmartFolderID() {
    	return IntegerUtilities.longToInteger( SmartFolderUtilities.getValidSmartFolderID(
    	   targetHost.getSmartFolderID(), smartFolderTreeRoot, allSmartFolders ));
    }
}
