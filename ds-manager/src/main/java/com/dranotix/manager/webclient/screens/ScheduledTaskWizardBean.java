/*
 * Runs a multi-step web wizard that builds and saves one scheduled task. processRequest is the
 * entry point for every request. A first load resets to step 0 and creates the GUID cache keys. A
 * postback rebuilds the fields from request parameters, recomputes the schedule and detail
 * summaries, and then moves back or forward, validating the page being left. Step 4 writes the
 * task, its host filter, its type-specific settings and its subscribers in one transaction, then
 * wakes the scheduled-task scheduler. tidy ends every normal path by setting button states and
 * reloading report templates, administrators and contacts, while the TargetHost choice and the
 * host list outlive a post through Security's per-context object cache.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskContacts;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.ReportTaskType;
import com.dranotix.manager.core.scripts.Scripts;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.NetUtilities;
import com.dranotix.manager.core.util.ScheduledTaskUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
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
 * Steps run from 0 to 4: 0 picks the type, 1 the schedule, 2 the details or host filter page, 3 is
 * visited by report tasks and by task types whose usesTESScanType is true, and 4 saves. next() and
 * back() may be called two or three times in one request to jump over pages that do not apply. A
 * change to the forward jumps therefore needs the matching change in the BACK handling, or the
 * wizard lands on a different page in each direction.
 */
public final class ScheduledTaskWizardBean extends WizardModelBean
{
    /**
     * Holds the host filter picked on step 2: a filter code plus the one ID that code uses. That
     * is the host for codes 3 and 6, the group for 1 and 5, the security profile for 2 and 7, the
     * smart folder for 8, and none for 0, as saveHostFilter shows. It is an inner class so that
     * validate and getSummary can read the outer bean's taskType, context and lookup lists.
     * processRequest caches it under targetHostGuid after each step 2 post and restores it from
     * there on later steps and on BACK.
     */
    public class TargetHost {
        final Log log = LogFactory.getLog(TargetHost.class);
        /**
         * Filter code; the default 0 is the all-hosts case, so a wizard that never posts step 2
         * saves a task that targets every host.
         */
        private int hostFilter = 0;
        private Integer hostID = null;
        private Long smartFolderID = null;
        private Integer hostGroupID = null;
        private Integer securityProfileID = null;
        /**
         * Defaults to true, so a group choice posted with this box ticked is promoted from code 1
         * to code 5 by processRequest.
         */
        private boolean includeSubGroups = true;
        private boolean includeSubPolicies = false;
        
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
        
        /**
         * The view reads these flags to pick a radio button. Codes 5 and 7 count as the group and
         * profile choices, code 6 sets none of these flags, and getReportSpecificHostFlag tests it
         * on its own.
         */
        public boolean isAllHostsFlag() {
            return hostFilter == 0;
        }
        public boolean isSmartFolderFlag() {
            return hostFilter == 8;
        }
        public boolean isHostGroupFlag() {
            return hostFilter == 1 || hostFilter == 5;
        }
        public boolean isSecurityProfileFlag() {
            return hostFilter == 2 || hostFilter == 7;
        }
        public boolean isHostFlag() {
            return hostFilter == 3;
        }

        /**
         * Rights rules per filter code. Codes 3 and 6 need HOST_UPDATE on that host. Code 0 needs
         * HOST_UPDATE and, for a role limited to some hosts, no host outside the role. Codes 1 and
         * 5 need HOST_UPDATE on the group. Codes 2, 7 and 8 need HOST_UPDATE and no targeted host
         * outside the role. Report tasks are checked only for codes 3 and 6. Failures throw
         * ValidationException, which the save step shows as the error message.
         */
        public void validate() throws ValidationException
        {
            if (hostFilter == 3 || hostFilter == 6)
            {
                // A single host is checked with canWithHost. hostID is passed as posted, so the
                // posted hostID decides the outcome.
                if (!ScheduledTaskWizardBean.this.canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID))
                {
                    log.error("Invalid attempt to save scheduled task for host: " + hostID);
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                }
            }
            if (taskType instanceof ReportTaskType)
            {
                return;
            }
            if (hostFilter == 0)
            {
                if (!ScheduledTaskWizardBean.this.can(Rights.QualifiedRight.HOST_UPDATE))
                {
                    log.error("Insufficient rights to create the scheduled task, edit right is required!");
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
                }

                // A role that covers all hosts skips the count. Otherwise any host outside the
                // role, counted with doCountWithHidden across the whole host table, stops the
                // save.
                if (!Security.isAllHosts(ScheduledTaskWizardBean.this.context))
                {
                    try (final TNConnection connection = ScheduledTaskWizardBean.this.context.beginConnection()) {
                        // Worked example: a role lists host 10 and group 3. Host 11 in group 4
                        // passes both NOT IN tests and is counted, so the save fails. Host 12 in
                        // group 3 fails the group test and is not counted.
                        final Criteria critHosts = new Criteria().where(getWhereNotInRoleHosts(connection));
                        int noRightHosts = HostPeer.doCountWithHidden(critHosts, connection);
                        if (noRightHosts > 0)
                        {
                            log.error(noRightHosts + " hosts don't have sufficient rights to allow this scheduled task to be created!");
                            throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                        }                
                    }
                    catch (SQLException e)
                    {
                        // A database error is reported as the same rights error. A failed check
                        // therefore blocks the save instead of letting the task through unchecked.
                        log.error("Error when checking host rights for creating scheduled task " + e.getMessage());
                        throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                    }
                }
            }
            if (hostFilter == 1 || hostFilter == 5)
            {
                if (!ScheduledTaskWizardBean.this.canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID))
                {
                    log.error("Invalid attempt to save scheduled task for group: " + hostGroupID);
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
                }
            }
            if (hostFilter == 2 || hostFilter == 7 || hostFilter == 8)
            {
                if (!ScheduledTaskWizardBean.this.can(Rights.QualifiedRight.HOST_UPDATE))
                {
                    log.error("Insufficient rights to create the scheduled task, edit right is required!");
                    throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                }

                // The same role test as for code 0, but first narrowed to the hosts this task
                // would target.
                if (!Security.isAllHosts(ScheduledTaskWizardBean.this.context))
                {
                    try (final TNConnection connection = ScheduledTaskWizardBean.this.context.beginConnection()) {
                        final Criteria critHosts = new Criteria();
                        // The argument order matches the HostFilter built at save time: filter
                        // code, smart folder ID, host group ID, profile ID, host ID. Codes 2, 7
                        // and 8 need only the smart folder or profile ID, so the group and host
                        // slots are null.
                        final HostFilter filter = new HostFilter(hostFilter, smartFolderID, null, securityProfileID, null,
                            ScheduledTaskWizardBean.this.context);
                        filter.appendToCriteria(critHosts, "hosts", "HostID", connection);
                        // and() keeps only the targeted hosts that are also outside the role. Any
                        // count above zero means at least one target the administrator lacks
                        // rights to.
                        critHosts.and(getWhereNotInRoleHosts(connection));
                        int noRightHosts = HostPeer.doCountWithHidden(critHosts, connection);
                        if (noRightHosts > 0)
                        {
                            log.error(noRightHosts + " hosts don't have sufficient rights to allow this scheduled task to be created!");
                            throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                        }
                    }
                    catch (SQLException e)
                    {
                        log.error("Error when checking host rights for creating scheduled task " + e.getMessage());
                        throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
                    }
                }
            }
        }

        /**
         * Builds a condition that matches hosts outside the current role. Each host's HostID must
         * be absent from the role's administratorrolehosts rows, and its own HostGroupID column
         * must be absent from the role's administratorrolehostgroups rows. The IS NOT NULL filters
         * keep nulls out of both subquery lists. In SQL, a null inside a NOT IN list makes the
         * test never true, so no host would match and the rights check would always pass.
         */
        private Where getWhereNotInRoleHosts(TNConnection connection) throws SQLException
        {
            final Criteria critAdministratorRoleHost = new Criteria()
                    .where("administratorrolehosts", "AdministratorRoleID",
                            Where.Operator.EQUAL, Types.INTEGER, connection.getRoleInfo().getID());
            critAdministratorRoleHost.and(new Where("HostID", Where.Operator.IS_NOT_NULL));
            final Select selectAdministratorRoleHosts = Select.SelectHelper
                    .create("administratorrolehosts", "HostID", critAdministratorRoleHost);
            final Criteria critAdministratorRoleHostGroup = new Criteria()
                    .where("administratorrolehostgroups", "AdministratorRoleID",
                        Where.Operator.EQUAL, Types.Type.INTEGER, connection.getRoleInfo().getID());
            critAdministratorRoleHostGroup.and(new Where("HostGroupID", Where.Operator.IS_NOT_NULL));
            final Select selectAdministratorRoleHostGroup = Select.SelectHelper
                    .create("administratorrolehostgroups", "HostGroupID", critAdministratorRoleHostGroup);

            final Where whereNotInAdministratorRoleHosts = new Where("HostID", Where.NOT_IN, selectAdministratorRoleHosts);
            final Where whereNotInAdministratorRoleHostGroups = new Where("HostGroupID", Where.NOT_IN, selectAdministratorRoleHostGroup);
            return whereNotInAdministratorRoleHosts.and(whereNotInAdministratorRoleHostGroups);
        }

        /**
         * Passes the outer bean's host, smart folder, group and profile lists to
         * ScheduledTask.computeHostFilterDetailsString. populateSummaryFields fills those lists
         * through loadDataForHostFilterPage just before it calls this, whenever targetHost is set.
         */
        public String getSummary()
        {
            return ScheduledTask.computeHostFilterDetailsString(
                rm, hostFilter, hostID, smartFolderID, hostGroupID, securityProfileID,
                ScheduledTaskWizardBean.this.hosts, allSmartFolders, allHostGroups, securityProfiles);
        }
    }

    private Integer scheduledTaskID = 0;
    private String name = "";
    /**
     * Encoded value of the chosen type option. Each post splits it with
     * ScheduledTaskUtilities.parseSelectOptionValue into selectedNamespace and type.
     */
    private String typePartsString = "";
    private Namespace selectedNamespace = CoreNamespace.CNS;
    /**
     * Numeric type code within selectedNamespace, starting at NONE. tidy enables Next on step 0
     * only once it differs from NONE, and a postback with no type resets it to NONE.
     */
    private Integer type = CoreScheduledTaskType.Type.NONE.getValue();
    /**
     * Resolved from type and namespace through AllTaskTypes. isCoreType is true only for a
     * CoreScheduledTaskType. Switches over CoreScheduledTaskType.Type are reached only under that
     * flag, because valueOf is meaningful only for core codes.
     */
    private AbstractTaskType taskType = null;
    private boolean isCoreType = false;
    private boolean typeDisabled = false;
    /**
     * Recomputed on every post from the task type. When true, step 1 jumps forward past step 2,
     * and BACK from step 4 steps back past it.
     */
    private boolean skipDetails = false;
    /**
     * Result of taskType.canRun on the latest post. If opening the connection or the check throws,
     * the error is logged and the previous value stays.
     */
    private boolean canRun = true;
    private boolean enabled = true;
    private boolean runTaskNow = false;
    /**
     * Schedule kind from 1 to 5, matching the form's hourly, daily, weekly, monthly and once-only
     * field groups by their parameter names. The default 2 is replaced on each post when the type
     * does not allow the posted value.
     */
    private Integer frequency = 2;
    /**
     * Start time of the schedule. init rounds it forward, each post rebuilds it from the chosen
     * frequency's fields, and at save it becomes the task's time.
     */
    private GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Interval in days for frequency 2: 1 from the first choice, or 2 to 31 from the dailyFreqDays
     * dropdown.
     */
    private Integer dailyFreq = 1;
    private Integer weeklyFreq = 1;
    /**
     * Bit set indexed by Calendar.DAY_OF_WEEK, using bits 1 to 7; bit 0 is never set by this code.
     */
    private Integer weeklyDays = 0;
    /**
     * Bit set of months using bits 0 to 11, one per Calendar month index; init sets all twelve,
     * giving 4095.
     */
    private Integer monthlyMonths = 0;
    /**
     * First value of the monthly schedule string. It is 1 to 31 for a fixed day, and the monthly
     * mode handling in processRequest also gives it special values.
     */
    private Integer monthlyIndex = null;
    private Integer monthlyPosition = null;
    private Integer monthlyWeekday = null;
    /**
     * Timeout chosen for the frequency. It is stored through setTimeoutMinutes only when
     * isShowTimeout, and frequency 1 forces it to 0.
     */
    private int timeout = 0;
    /**
     * Zone ID used to read and display the start time. It starts as the user's zone and then
     * follows the zone field of the chosen frequency.
     */
    private String timezoneID = "";
    /**
     * These three summaries are recomputed by populateSummaryFields on each post. tidy enables
     * Next on step 1 only when summaryNextRun is non-empty, and on step 2 only when summaryDetails
     * is non-empty.
     */
    private String summarySchedule = "";
    private String summaryNextRun = "";
    private String summaryDetails = "";
    private String path = null;
    private TargetHost targetHost = new TargetHost();
    private boolean allAdministratorsFlag = false;
    private List<Administrator> administratorList = null;
    private List<Contact> contactList = null;
    private Integer discoveryHostGroupID = null;
    private String discoveryType = "range";
    private String discoveryIP = "";
    private String discoveryIPMask = "";
    private String discoveryIPRangeFrom = "";
    private String discoveryIPRangeTo = "";
    private boolean discoveryScanDiscoveredHosts = false;
    private boolean discoveryResolveIPs = true;
    /**
     * Derived on each post from the discovery fields: either a single IP, "ip/mask", or "from-to".
     */
    private String discoveryIPRange = null;
    private String file = "";
    private List<File> files = null;
    /**
     * Host list for the filter page, shared across posts through Security's cache under
     * hostListGuid so that it is queried once per wizard.
     */
    List<LightHost> hosts = null;
    List<SmartFolder> allSmartFolders = null;
    List<HostGroup> allHostGroups = null;
    private List<HostGroup> directoryHostGroups = null;
    private List<HostGroup> virtualHostGroups = null;
    private List<HostGroup> cloudProviderHostGroups = null;
    private List<HostGroup> regularHostGroups = null;
    /**
     * Report template metadata keyed by the template's name resource key. It is loaded when still
     * null, at the latest by tidy, and the report steps look templates up here by
     * reportTemplateName.
     */
    private Map<String, ReportTemplateMetadata> reportTemplates = null;
    private String reportTemplateName = null;
    private int reportTimeRangeUnit = 0;
    /**
     * Kept as the raw posted text. Callers parse it with different fallbacks: -1 in step 2
     * validation, 1 in getReportTimeRangeValue, and a single space in the summary.
     */
    private String reportTimeRangeValue = "1";
    private boolean reportAllAdministratorsFlag = true;
    private int reportTagFilter = 0;
    private String reportTagString = null;
    List<SecurityProfile> securityProfiles = null;
    /**
     * Formats offered for the selected template. tidy rebuilds this list on every request, and it
     * stays empty unless a report template is chosen.
     */
    private Collection<ReportUtilities.ReportFormat> supportedReportFormats = null;
    private ReportUtilities.ReportFormat reportFormat = ReportUtilities.ReportFormat.PDF;
    private ReportUtilities.ReportClassification reportClassification = ReportUtilities.ReportClassification.Blank;
    private Integer directoryHostGroupID = null;
    private Integer virtualHostGroupID = null;
    private Integer cloudProviderHostGroupID = null;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    /**
     * Keys into Security's per-context object cache. Each is created once on the first
     * non-postback request and then read back from the posted parameters, so every open wizard
     * keeps its own cache entries.
     */
    private String hostListGuid = "";
    private String securityProfileListGuid = "";
    private String smartFolderListGuid = "";
    private String hostGroupListGuid = "";
    private String targetHostGuid = "";
    
    /**
     * Posted scan type, copied onto the task only when taskType.usesTESScanType is true.
     */
    private Integer tesScanType = new Integer(0);
    
    /**
     * Tree roots for the host filter and discovery pages. Their loaders refill them, and the
     * getters return null until a loader has run.
     */
    private TreeviewItem smartFolderTreeRoot = null;
    private TreeviewItem regularHostGroupTreeRoot = null;
    private TreeviewItem allHostGroupTreeRoot = null;
    private TreeviewItem securityProfileTreeRoot = null;

    private static final WidthKey SCHEDULED_TASK_WIZARD_SUMMARY_TABLE_WIDTH = new WidthKey(CoreNamespace.CNS,
        "dimensions.scheduledTaskSummaryTable.width", 278);

    /**
     * Prefills the discovery range with the local IPv4 range, with element 0 as the start and
     * element 1 as the end. When NetUtilities returns null, both fields stay empty.
     */
    public ScheduledTaskWizardBean()
    {
        String ret[] = NetUtilities.getLocalIPv4Range();
        if (ret != null)
        {
            discoveryIPRangeFrom = ret[0];
            discoveryIPRangeTo = ret[1];
        }
    }

    /**
     * Seeds a default schedule in the user's zone: a start a few minutes ahead, today's weekday
     * ticked, all twelve months ticked, and today's day of month plus the first-week,
     * today's-weekday monthly choice.
     */
    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext,
            ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
    {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);

        timezoneID = context.getTimeZone().getID();
        calendar.setTimeZone(context.getTimeZone());
        calendar.setTime(new Date());
        // Seconds and milliseconds are zeroed so the default start falls on a whole minute before
        // the rounding below.
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        int min = 10 - (calendar.get(GregorianCalendar.MINUTE) % 10); // get increment from next 10-minute
        if (min < 5)
        {
            min += 5; // if increment was less than 5 minutes, add another 5 (i.e. minimum 5)
        }
        // Worked example: at 10:37 the increment is 3, raised to 8, giving 10:45. At 10:40 it is
        // 10, giving 10:50. The start is thus always 5 to 10 minutes ahead and on a multiple of 5,
        // which getMinuteSelectOptions can preselect.
        calendar.add(GregorianCalendar.MINUTE, min);

        // The weekly default is today's weekday. For example, on a Tuesday DAY_OF_WEEK is 3, so
        // weeklyDays becomes 8.
        setWeeklyDay(calendar.get(GregorianCalendar.DAY_OF_WEEK));
        for (int i = 0; i < 12; i++)
        {
            setMonthlyMonth(i);
        }
        monthlyIndex = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        monthlyPosition = 1; // first week
        monthlyWeekday = calendar.get(GregorianCalendar.DAY_OF_WEEK);
    }

    /**
     * Loads hosts through a HostFilter with code 4, sorted by Hostname ascending, using
     * doSelectNoHidden. SQL errors become a ModelException.
     */
    private void loadHost(TNSession con) throws ModelException {
        try
        {
            Criteria criteria = new Criteria();
            HostFilter hostFilter = new HostFilter(4, null, null, null, context);
            hostFilter.appendToCriteria(criteria, "hosts", "HostID", con);
            criteria.orderBy(Host.getSchemaTableStatic().get("Hostname"), true);
            hosts = LightHostPeer.doSelectNoHidden(criteria, con);
        }
        catch (SQLException ex)
        {
            throw new ModelException("Error loading host data", ex);
        }
    }
    
    /**
     * Loads all security profiles sorted by Name and builds their tree for the page. The item map
     * is only scratch space for SecurityProfileChainUtils.getTreeview.
     */
    private void loadSecurityProfile(TNSession session) throws ModelException {
        try
        {
            securityProfiles = SecurityProfilePeer.doSelect(new Criteria().orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true), session);
            Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
            securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(itemMap, securityProfiles, true, context.getLocale());
        }
        catch (SQLException ex)
        {
            throw new ModelException("Error loading security profile data", ex);
        }
    }

    private void loadSmartFolder(TNSession session) throws ModelException {
        try
        {
            // The smart folder tree root is hidden, so the page shows its children as the top
            // level; the flat list is kept for lookups by ID.
            smartFolderTreeRoot = SmartFolderUtilities.buildTree(session);
            smartFolderTreeRoot.setHiddenRoot(true);
            allSmartFolders = SmartFolderPeer.doSelect(new Criteria(), session);
        }
        catch (SQLException ex)
        {
            throw new ModelException("Error loading host data", ex);
        }
    }

    private void loadHostGroup(TNSession session) throws ModelException {
        try
        {
            // The administrator setting hostgroups.empty.visible is passed to buildTree and
            // decides whether empty groups of that kind appear in the tree.
            boolean emptyAwsGroupsVisible = getAdminBoolean("hostgroups.empty.visible");
            allHostGroupTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, true, true, true, true, emptyAwsGroupsVisible, 1, null, session), false, locale);
            allHostGroupTreeRoot.setRoot(true);
            allHostGroups = HostGroupUtilities.getHostGroupList(context, true, true, true, true, 1, session);
        }
        catch (SQLException ex)
        {
            throw new ModelException("Error loading host data", ex);
        }
    }

    /**
     * Fills every list the host filter page needs. The host list comes from the cache when present
     * and is cached after the first load. Profiles, smart folders and groups are queried again on
     * each call.
     */
    private void loadDataForHostFilterPage(TNSession session) throws ModelException {
        if (hosts == null)
        {
            Object obj = Security.getCachedObject(context, hostListGuid);
            // An entry of another type or a missing entry leaves hosts null, which triggers a
            // fresh load below.
            hosts = (obj instanceof List ? (List<LightHost>)obj : null);
        }
        if (hosts == null)
        {
            loadHost(session);
            Security.setCachedObject(context, hostListGuid, hosts);
        }
        loadSecurityProfile(session);
        loadSmartFolder(session);
        loadHostGroup(session);
    }
    
    /**
     * Rights come first. Without TASK_VIEW the request throws. Without TASK_CREATE it shows an
     * error and stops before reading any parameters. Every non-throwing path returns true, either
     * directly or through tidy.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        if (!can(Rights.Right.TASK_VIEW))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        if (!can(Rights.Right.TASK_CREATE))
        {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            setButtonState(0, 0, 1);
            return true;
        }

        if (isPostback())
        {
            // pull in request context
            setStep(getParameterAsInt("step"));
            scheduledTaskID = getParameterAsInteger("scheduledTaskID");
            name = getParameterAsString("name");
            typePartsString = getParameterAsString("typePartsString");
            ScheduledTaskUtilities.SelectedTaskTypeInfo selectedTaskInfo = ScheduledTaskUtilities.parseSelectOptionValue(typePartsString);
            selectedNamespace = selectedTaskInfo.namespace;
            type = selectedTaskInfo.type;
            typeDisabled = getParameterAsBoolean("typeDisabled");
            skipDetails = getParameterAsBoolean("skipDetails");
            frequency = getParameterAsInteger("frequency");
            hostListGuid = getParameterAsString("hostListGuid");
            securityProfileListGuid = getParameterAsString("securityProfileListGuid");
            smartFolderListGuid = getParameterAsString("smartFolderListGuid");
            hostGroupListGuid = getParameterAsString("hostGroupListGuid");
            targetHostGuid = getParameterAsString("targetHostGuid");
            // With no type posted, taskType and isCoreType keep their current values and the
            // frequency check is skipped; type itself is set to NONE further down.
            if (type != null)
            {
                taskType = AllTaskTypes.getTaskOfType(type, selectedNamespace);
                isCoreType = taskType instanceof CoreScheduledTaskType;
                TNConnection connection = null;
                try
                {
                    connection = context.beginConnection();
                    canRun = taskType.canRun(connection);
                }
                catch (SQLException ex)
                {
                    log.error("Error", ex);
                }
                finally
                {
                    // The connection is closed in finally even when canRun throws, so a failed
                    // check does not leak it.
                    context.close(connection);
                }
                // A frequency the type does not allow, including one carried over from an earlier
                // type choice, is replaced by the type's default before any date fields are read.
                if (!ScheduledTask.isFrequencyEnabledForType(selectedNamespace, type, frequency))
                {
                    frequency = ScheduledTask.getDefaultFrequency(selectedNamespace, type);
                }
            }
            enabled = getParameterAsBoolean("enabled");
            runTaskNow = getParameterAsBoolean("runTaskNow");
            try
            {
                switch (frequency)
                {
                case 1:
                    timezoneID = getParameterAsString("timezoneHourly");
                    calendar.setTimeZone(TimeZone.getTimeZone(timezoneID));
                    // Only the minute changes for frequency 1. Hour and date keep the value from
                    // init or the previous post, shown in the newly set zone.
                    calendar.set(GregorianCalendar.MINUTE, getParameterAsInteger("time1").intValue());
                    break;
                case 2:
                    timezoneID = getParameterAsString("timezoneDaily");
                    // Daily and once-only schedules post a full date and time, parsed in the
                    // chosen zone.
                    calendar.setTime(DateUtilities.parseDateTime(context, getParameterAsString("date2"), getParameterAsString("time2"), TimeZone.getTimeZone(timezoneID)));
                    break;
                case 3:
                    timezoneID = getParameterAsString("timezoneWeekly");
                    // Weekly and monthly post only a time of day. The date is today in the user's
                    // zone, and the time is read as wall-clock time in the task's zone; the
                    // calendar is replaced rather than updated.
                    LocalDate userNowWeekly = LocalDate.now(context.getTimeZone().toZoneId());
                    LocalTime taskTimeWeekly = DateUtilities.parseTimeLocal(context, getParameterAsString("time3"));
                    ZonedDateTime zdtw = ZonedDateTime.of(userNowWeekly, taskTimeWeekly, ZoneId.of(timezoneID));
                    calendar = GregorianCalendar.from(zdtw);
                    break;
                case 4:
                    timezoneID = getParameterAsString("timezoneMonthly");
                    LocalDate userNowMonthly = LocalDate.now(context.getTimeZone().toZoneId());
                    LocalTime taskTimeMonthly = DateUtilities.parseTimeLocal(context, getParameterAsString("time4"));
                    ZonedDateTime zdtm = ZonedDateTime.of(userNowMonthly, taskTimeMonthly, ZoneId.of(timezoneID));
                    calendar = GregorianCalendar.from(zdtm);
                    break;

                case 5:
                    timezoneID = getParameterAsString("timezoneOnceOnly");
                    // parse values from dropdown
                    calendar.setTime(DateUtilities.parseDateTime(context, getParameterAsString("date5"), getParameterAsString("time5"), TimeZone.getTimeZone(timezoneID)));
                    break;

                default:
                    break;
                }
            }
            catch (Exception ex)
            {
                return tidy(rm.getString("error.invalidDateOrTime"));
            }

            // Reads each frequency's recurrence details and timeout; frequencies 1 and 5 have no
            // recurrence fields.
            switch (frequency)
            {
            case 1:
                timeout = 0;
                break;
            case 2:
                dailyFreq = getParameterAsInteger("dailyFreq");
                timeout = getParameterAsInt("timeoutDaily");
                // Worked example: dailyFreq 2 with dailyFreqDays 5 stores 5, and computeSchedule
                // writes "5". dailyFreq 1 ignores the dropdown.
                if (dailyFreq.intValue() > 1 && getParameterAsInteger("dailyFreqDays") != null)
                {
                    dailyFreq = getParameterAsInteger("dailyFreqDays");
                }
                break;
            case 3:
                if (getParameterAsInteger("weeklyFreq") != null)
                {
                    weeklyFreq = getParameterAsInteger("weeklyFreq");
                }
                timeout = getParameterAsInt("timeoutWeekly");
                // Cleared before re-reading, so a day unticked on this post is dropped. Ticking
                // Monday (2) and Friday (6) gives 4 + 64 = 68.
                weeklyDays = 0;
                for (int i = 1; i <= 7; i++)
                {
                    if ("true".equals(getParameterAsString("weeklyDay" + i)))
                    {
                        setWeeklyDay(i);
                    }
                }
                break;
            case 4:
                timeout = getParameterAsInt("timeoutMonthly");
                // The months are cleared and re-read the same way. If none is ticked, the mask
                // stays 0 and scheduleValid rejects step 1.
                monthlyMonths = 0;
                for (int i = 0; i < 12; i++)
                {
                    if ("true".equals(getParameterAsString("month" + i)))
                    {
                        setMonthlyMonth(i);
                    }
                }
                // A missing mode counts as mode 0, the fixed day of month. Each mode leaves
                // monthlyPosition and monthlyWeekday unchanged unless it posts them.
                Integer mode = getParameterAsInteger("monthlyMode");
                if (mode == null)
                {
                    mode = 0;
                }
                if (mode.intValue() == 0)
                {
                    if (getParameterAsInteger("monthlyIndex") != null)
                    {
                        monthlyIndex = getParameterAsInteger("monthlyIndex");
                    }
                }
                else if (mode.intValue() == 2)
                {
                    monthlyIndex = 32;//last day of month
                }
                else
                {
                    monthlyIndex = 0; // 0 selects the position/weekday mode
                    if (getParameterAsInteger("monthlyPosition") != null)
                    {
                        monthlyPosition = getParameterAsInteger("monthlyPosition");
                    }
                    if (getParameterAsInteger("monthlyWeekday") != null)
                    {
                        monthlyWeekday = getParameterAsInteger("monthlyWeekday");
                    }
                }
                break;
            case 5:
                timeout = getParameterAsInt("timeoutOnceOnly");
                break;
            default:
                break;
            }
            // grab misc values
            path = getParameterAsString("path");
            allAdministratorsFlag = getParameterAsBoolean("allAdministratorsFlag");
            discoveryHostGroupID = getParameterAsInteger("discoveryHostGroupID");
            discoveryType = getParameterAsString("discoveryType");
            discoveryIP = getParameterAsString("discoveryIP");
            discoveryIPMask = getParameterAsString("discoveryIPMask");
            discoveryIPRangeFrom = getParameterAsString("discoveryIPRangeFrom");
            discoveryIPRangeTo = getParameterAsString("discoveryIPRangeTo");
            discoveryScanDiscoveredHosts = getParameterAsBoolean("discoveryScanDiscoveredHosts");
            discoveryResolveIPs = getParameterAsBoolean("discoveryResolveIPs");
            file = getParameterAsString("file");
            reportTemplateName = getParameterAsString("reportTemplates");
            reportTimeRangeUnit = getParameterAsInt("reportTimeRangeUnit");
            // An absent reportTimeRangeValue keeps the previous value, starting at "1".
            if (!this.isParameterNull("reportTimeRangeValue"))
            {
                reportTimeRangeValue = getParameterAsString("reportTimeRangeValue");
            }
            if (!this.isParameterNull("tesScanType"))
            {
                tesScanType = getParameterAsInteger("tesScanType");
            }
            // Only step 2 posts carry the filter fields. On other steps targetHost keeps whatever
            // was last restored from the cache.
            if (isTypeNeedHostFilter() && getStep() == 2) {
                targetHost.setHostFilter(getParameterAsInt("hostFilter"));
                targetHost.setHostID(getParameterAsInteger("hostID"));
                targetHost.setSmartFolderID(getParameterAsLongObj("smartFolderID"));
                targetHost.setHostGroupID(getParameterAsInteger("hostGroupID"));
                targetHost.setSecurityProfileID(getParameterAsInteger("securityProfileID"));
                targetHost.setIncludeSubGroups(getParameterAsBoolean("includeSubGroups"));
                targetHost.setIncludeSubPolicies(getParameterAsBoolean("includeSubPolicies"));
                // Worked example: filter 1 with includeSubGroups ticked is stored as 5, and filter
                // 2 with includeSubPolicies ticked as 7. Because includeSubGroups is tested first,
                // a post of 1 never becomes 7.
                if (targetHost.getHostFilter() == 1 && targetHost.isIncludeSubGroups())
                {
                    targetHost.setHostFilter(5);
                }
                else if (targetHost.getHostFilter() == 2 && targetHost.isIncludeSubPolicies())
                {
                    targetHost.setHostFilter(7);
                }
                // Caching here lets steps 3 and 4 and BACK restore the exact step 2 choice.
                Security.setCachedObject(context, targetHostGuid, targetHost);
            }
            else                    
            if (type != null && type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
            {
                // Report tasks use their own report-prefixed field names for the same TargetHost,
                // with the same 1 to 5 and 2 to 7 promotion.
                if (getStep() == 2) {
                    targetHost.setHostFilter(getParameterAsInt("reportHostFilter"));
                    targetHost.setHostID(getParameterAsInteger("reportHostID"));
                    targetHost.setSmartFolderID(getParameterAsLongObj("reportSmartFolderID"));
                    targetHost.setHostGroupID(getParameterAsInteger("reportHostGroupID"));
                    targetHost.setSecurityProfileID(getParameterAsInteger("reportSecurityProfileID"));
                    targetHost.setIncludeSubGroups(getParameterAsBoolean("reportIncludeSubGroups"));
                    targetHost.setIncludeSubPolicies(getParameterAsBoolean("reportIncludeSubPolicies"));
                    if (targetHost.getHostFilter() == 1 && targetHost.isIncludeSubGroups())
                    {
                        targetHost.setHostFilter(5);
                    }
                    else if (targetHost.getHostFilter() == 2 && targetHost.isIncludeSubPolicies())
                    {
                        targetHost.setHostFilter(7);
                    }
                    Security.setCachedObject(context, targetHostGuid, targetHost);
                }
            }            
            if (!this.isParameterNull("tagFilter_type"))
            {    
                reportTagFilter = getParameterAsInt("tagFilter_type");
            }
            // The tag string is read on every post. saveTagFilter stores it only when the tag
            // filter code is 2.
            reportTagString = getParameterAsString("tagFilter_tags"); // tag input from reportForm
            reportAllAdministratorsFlag = getParameterAsBoolean("reportAllAdministratorsFlag");
            if (!this.isParameterNull("reportFormat"))
            {    
                reportFormat = ReportUtilities.ReportFormat.getReportFormat(getParameterAsInt("reportFormat"));
            }
            if (!this.isParameterNull("reportClassification"))
            {    
                reportClassification = ReportUtilities.ReportClassification.getReportClassification(getParameterAsInt("reportClassification"));
            }

            directoryHostGroupID = getParameterAsInteger("directoryHostGroupID");
            virtualHostGroupID = getParameterAsInteger("virtualHostGroupID");
            cloudProviderHostGroupID = getParameterAsInteger("cloudProviderHostGroupID");

            // Worked example: IP A with mask M gives "A/M", and IP A with an empty mask gives "A"
            // alone. Any other discovery type gives "from-to".
            if ("maskedIP".equals(discoveryType))
            {
                if (discoveryIPMask.length() == 0)
                {
                    discoveryIPRange = discoveryIP;
                }
                else
                {
                    discoveryIPRange = discoveryIP + "/" + discoveryIPMask;
                }
            }
            else
            {
                discoveryIPRange = discoveryIPRangeFrom + "-" + discoveryIPRangeTo;
            }

            // Set to NONE so that the type.equals calls below and tidy always have a value.
            if (type == null)
            {
                type = CoreScheduledTaskType.Type.NONE.getValue();
            }

            // Tasks with no type, and non-core types without a host filter, have no details page.
            // Core types ask their own skipDetails, and non-core types that use a host filter keep
            // the posted value.
            if (taskType == null)
            {
                skipDetails = true;
            }
            else if (!isCoreType && !taskType.usesHostFilter())
            {
                skipDetails = true;
            }
            else if (taskType instanceof CoreScheduledTaskType)
            {
                skipDetails = ((CoreScheduledTaskType)taskType).skipDetails();
            }

            // Summaries are rebuilt before navigating. tidy's Next buttons then reflect this post,
            // and the page shown next sees current summary text.
            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();
                populateSummaryFields(connection);
            }
            catch (SQLException ex)
            {
                throw new ModelException("Unable to load summary fields", ex);
            }
            finally
            {
                context.close(connection);
            }

            // BACK restores the cached TargetHost and reloads the filter page lists when the page
            // being returned to may need them, then steps back.
            if (isCommand("BACK"))
            {
                // From step 3, a report task or a task with usesTESScanType returns to step 2,
                // which shows the host filter or report filter page.
                if ((getStep() == 3) && (matchesCoreType(getType(), CoreScheduledTaskType.Type.REPORT.getValue()) || taskType.usesTESScanType()))
                    {
                    Object obj = Security.getCachedObject(context, targetHostGuid);
                    if (obj != null) {
                        targetHost = (obj instanceof TargetHost ? (TargetHost)obj : null);
                    }
                    TNConnection connection1 = null;
                    try
                    {
                        connection1 = context.beginConnection();
                        loadDataForHostFilterPage(connection1);
                    }
                    catch (SQLException ex)
                    {
                        throw new ModelException("Unable to load summary fields", ex);
                    }
                    finally
                    {
                        context.close(connection1);
                    }
                }
                else
                {
                    // Worked example from step 4: a task that is neither a report nor
                    // usesTESScanType, without skipDetails, calls back() here and once more below,
                    // landing on step 2. With skipDetails it calls back() three times and lands on
                    // step 1.
                    if (getStep() == 4)
                    {
                        if (!matchesCoreType(type, CoreScheduledTaskType.Type.REPORT.getValue()) && !taskType.usesTESScanType())
                        {
                            back();
                        }
                        if (skipDetails)
                        {
                            back();
                        }
                        if (isTypeNeedHostFilter())
                        {
                            Object obj = Security.getCachedObject(context, targetHostGuid);
                            if (obj != null) {
                                targetHost = (obj instanceof TargetHost ? (TargetHost)obj : null);
                            }
                            TNConnection connection1 = null;
                            try
                            {
                                connection1 = context.beginConnection();
                                loadDataForHostFilterPage(connection1);
                            }
                            catch (SQLException ex)
                            {
                                throw new ModelException("Unable to load summary fields", ex);
                            }
                            finally
                            {
                                context.close(connection1);
                            }
                        }
                    }
                }
                // The single back() shared by every BACK path.
                back();
            }
            else
            {
                if (isCommand("NEXTORFINISH"))
                {
                    if (getStep() == 0)
                    {
                        // A core task must name a real CoreScheduledTaskType; otherwise the wizard
                        // stays on step 0 with an error.
                        if (isCoreType && (type == null || null == CoreScheduledTaskType.Type.valueOf(type)))
                        {
                            return tidy(rm.getString("error.invalidScheduledTaskType"));
                        }
                        // Names are suggested from the frequency and the type's short name. Report
                        // names wait for step 2 because they come from the chosen template.
                        if (!isCoreType)
                        {
                            name = computeScheduledTaskName(taskType.getShortNameResource().getString(locale));
                        }
                        else if (!type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                        {
                            name = computeScheduledTaskName();
                        }
                        next();
                    }
                    else
                    {
                        if (getStep() == 1)
                        {
                            // A weekly schedule with no day or a monthly one with no month stays
                            // on step 1. tidy(null) shows no message, and with no error set only
                            // the buttons are refreshed.
                            if (!scheduleValid())
                            {
                                return tidy(null);
                            }
                            // The filter page lists and the cached TargetHost are loaded before
                            // moving to step 2, which shows them.
                            if (isTypeNeedHostFilter() || getType().equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                            {
                                Object obj = Security.getCachedObject(context, targetHostGuid);
                                if (obj != null) {
                                    targetHost = (obj instanceof TargetHost ? (TargetHost)obj : null);
                                }
                                TNConnection connection1 = null;
                                try
                                {
                                    connection1 = context.beginConnection();
                                    loadDataForHostFilterPage(connection1);
                                }
                                catch (SQLException ex)
                                {
                                    throw new ModelException("Unable to load summary fields", ex);
                                }
                                finally
                                {
                                    context.close(connection1);
                                }
                            }
                            // With skipDetails the wizard passes over step 2. A report task or a
                            // task with usesTESScanType lands on step 3, and any other lands on
                            // step 4.
                            next();
                            if (skipDetails)
                            {
                                next();
                                if (!matchesCoreType(type, CoreScheduledTaskType.Type.REPORT.getValue()) && !taskType.usesTESScanType())
                                {
                                    next();
                                }
                            }
                        }
                        else
                        {
                            if (getStep() == 2)
                            {
                                // Type-specific checks for the details page. Each failure returns
                                // through tidy with a message and leaves the step unchanged.
                                if (isCoreType || taskType.usesTESScanType())
                                {
                                    if (type.equals(CoreScheduledTaskType.Type.ALERT_SUMMARY.getValue()))
                                    {
                                        boolean foundAdminSubscriber = false;
                                        // Loaded here when still null so that the checkbox scan
                                        // below has every administrator and contact.
                                        if (administratorList == null)
                                        {
                                            TNConnection connection1 = null;
                                            try
                                            {
                                                connection1 = context.beginConnection();
                                                populateAdministratorList(connection1);
                                            }
                                            catch (Exception ex)
                                            {
                                                throw new ModelException(ex);
                                            }
                                            finally
                                            {
                                                context.close(connection1);
                                            }
                                        }
                                        if (contactList == null)
                                        {
                                            TNConnection connection1 = null;
                                            try
                                            {
                                                connection1 = context.beginConnection();
                                                populateContactList(connection1);
                                            }
                                            catch (Exception ex)
                                            {
                                                throw new ModelException(ex);
                                            }
                                            finally
                                            {
                                                context.close(connection1);
                                            }
                                        }
                                        // At least one ticked administrator or contact checkbox,
                                        // or the all-administrators flag, is needed; the box names
                                        // embed each ID.
                                        for (Administrator administrator : administratorList)
                                        {
                                            if (getParameterAsBoolean("administrator_" + administrator.getAdministratorID() + "_check_box"))
                                            {
                                                foundAdminSubscriber = true;
                                                break;
                                            }
                                        }
                                        for (Contact contact : contactList)
                                        {
                                            if (getParameterAsBoolean("contact_" + contact.getContactID() + "_check_box"))
                                            {
                                                foundAdminSubscriber = true;
                                                break;
                                            }
                                        }
                                        if (!allAdministratorsFlag && !foundAdminSubscriber)
                                        {
                                            return tidy(rm.getString("error.noReportSubscribers"));
                                        }
                                    }
                                    else
                                    {
                                        if (type.equals(CoreScheduledTaskType.Type.DISCOVER_HOSTS.getValue()))
                                        {
                                            if ("range".equals(discoveryType))
                                            {
                                                if (!ValidationUtilities.isValidIPv4Range(discoveryIPRangeFrom, discoveryIPRangeTo))
                                                {
                                                    return tidy(rm.getString("error.ip.invalidipRange"));
                                                }
                                            }
                                            else
                                            {
                                                // With a mask, the IP and mask are checked
                                                // separately. Without one, the IP alone is checked,
                                                // with a different second argument to isValidIPv4.
                                                if (discoveryIPMask != null && discoveryIPMask.length() > 0)
                                                {
                                                    if (!ValidationUtilities.isValidIPv4(discoveryIP, false))
                                                    {
                                                        return tidy(rm.getString("error.ip.invalidip"));
                                                    }
                                                    if (!ValidationUtilities.isValidIPMask(discoveryIPMask))
                                                    {
                                                        return tidy(rm.getString("error.ip.invalidipMask"));
                                                    }
                                                }
                                                else
                                                {
                                                    if (!ValidationUtilities.isValidIPv4(discoveryIP, true))
                                                    {
                                                        return tidy(rm.getString("error.ip.invalidip"));
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (type.equals(CoreScheduledTaskType.Type.RUN_SCRIPT.getValue()))
                                            {
                                                // The script must be non-empty and match the name of
                                                // a file from getFiles().
                                                if (!isValidScript(file))
                                                {
                                                    return tidy(rm.getString("error.invalidScheduledTaskFile"));
                                                }
                                            }
                                            else if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                                            {
                                                TNConnection connection1 = null;
                                                try
                                                {
                                                    connection1 = context.beginConnection();
                                                    if (reportTemplates == null)
                                                    {
                                                        reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, connection1);
                                                    }
                                                }
                                                catch (Exception ex)
                                                {
                                                    throw new ModelException(ex);
                                                }
                                                finally
                                                {
                                                    context.close(connection1);
                                                }
                                                // An empty or unknown template name fails here,
                                                // because the key must be present in the loaded map.
                                                if (!reportTemplates.containsKey(reportTemplateName))
                                                {
                                                    return tidy(rm.getString("error.reportMustBeSelected"));
                                                }

                                                // This one template accepts only a filter of 2 with
                                                // a profile ID, or 3 with a host ID; the promoted
                                                // codes 7 and 6 are refused.
                                                if (reportTemplateName.equals("dpirecommendationreport.reportName"))
                                                {
                                                    if (!((targetHost.getHostFilter() == 2 && targetHost.getSecurityProfileID() != null)
                                                        || (targetHost.getHostFilter() == 3 && targetHost.getHostID() != null)))
                                                    {
                                                        return tidy(rm.getString("error.reportMustOnePolicyOnly"));
                                                    }
                                                }

                                                try
                                                {
                                                    // Each filter is validated only when its control is
                                                    // enabled for this user and template. A non-numeric
                                                    // range value reaches validateReportTimeFilter as
                                                    // -1.
                                                    if (!disableReportTimeRange())
                                                    {
                                                        int timeValue = -1;
                                                        try
                                                        {
                                                            timeValue = Integer.parseInt(reportTimeRangeValue);
                                                        }
                                                        catch (NumberFormatException nfe)
                                                        {}

                                                        ScheduledTask.validateReportTimeFilter(reportTimeRangeUnit, timeValue);
                                                    }
                                                    if (!disableReportHostFilter())
                                                    {
                                                        ScheduledTask.validateReportHostFilter(targetHost.getHostFilter(), targetHost.getHostID());
                                                    }
                                                    if (!disableReportTagFilter())
                                                    {
                                                        ScheduledTask.validateReportTagFilter(reportTagFilter);
                                                    }
                                                }
                                                catch (ValidationException e)
                                                {
                                                    return tidy(e.getMessage(locale));
                                                }
                                                // The report name is set here, after validation, so
                                                // it reflects the template now chosen.
                                                name = computeScheduledReportName();
                                            }
                                            else if (type.equals(CoreScheduledTaskType.Type.DIRECTORY_SYNCHRONIZATION.getValue()))
                                            {
                                                // Each sync type needs a positive group ID; null or
                                                // values below 1 keep the wizard on step 2.
                                                if (directoryHostGroupID == null || directoryHostGroupID.intValue() < 1)
                                                {
                                                    return tidy(rm.getString("error.invalidDirectory"));
                                                }
                                            }
                                            else if (type.equals(CoreScheduledTaskType.Type.VIRTUAL_HOST_SYNCHRONIZATION.getValue()))
                                            {
                                                if (virtualHostGroupID == null || virtualHostGroupID.intValue() < 1)
                                                {
                                                    return tidy(rm.getString("error.invalidVirtual"));
                                                }
                                            }
                                            else if (type.equals(CoreScheduledTaskType.Type.CLOUD_HOST_SYNCHRONIZATION.getValue()))
                                            {
                                                if (cloudProviderHostGroupID == null || cloudProviderHostGroupID.intValue() < 1)
                                                {
                                                    return tidy(rm.getString("error.invalidCloudProvider"));
                                                }
                                            }
                                        }
                                    }
                                }
                                // A task that is neither a report nor usesTESScanType goes
                                // straight from 2 to 4; the others stop on 3.
                                if (!type.equals(CoreScheduledTaskType.Type.REPORT.getValue()) && !taskType.usesTESScanType())
                                {
                                    next();
                                }
                                next();
                            }
                            else
                            {
                                if (getStep() == 3)
                                {
                                    // Reports need at least one subscriber
                                    if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                                    {
                                        // The same subscriber rule as for alert summaries, but
                                        // read from the reportAdministrator_ and reportContact_
                                        // checkboxes and the report flag.
                                        boolean foundAdminSubscriber = false;
                                        if (administratorList == null)
                                        {
                                            TNConnection connection1 = null;
                                            try
                                            {
                                                connection1 = context.beginConnection();
                                                populateAdministratorList(connection1);
                                            }
                                            catch (Exception ex)
                                            {
                                                throw new ModelException(ex);
                                            }
                                            finally
                                            {
                                                context.close(connection1);
                                            }
                                        }
                                        if (contactList == null)
                                        {
                                            TNConnection connection1 = null;
                                            try
                                            {
                                                connection1 = context.beginConnection();
                                                populateContactList(connection1);
                                            }
                                            catch (Exception ex)
                                            {
                                                throw new ModelException(ex);
                                            }
                                            finally
                                            {
                                                context.close(connection1);
                                            }
                                        }
                                        for (Administrator administrator : administratorList)
                                        {
                                            if (getParameterAsBoolean("reportAdministrator_" + administrator.getAdministratorID() + "_check_box"))
                                            {
                                                foundAdminSubscriber = true;
                                                break;
                                            }
                                        }
                                        for (Contact contact : contactList)
                                        {
                                            if (getParameterAsBoolean("reportContact_" + contact.getContactID() + "_check_box"))
                                            {
                                                foundAdminSubscriber = true;
                                                break;
                                            }
                                        }
                                        if (!reportAllAdministratorsFlag && !foundAdminSubscriber)
                                        {
                                            return tidy(rm.getString("error.noReportSubscribers"));
                                        }
                                    }
                                    next();
                                }
                                else
                                {
                                    // Final step: save the scheduled task
                                    if (getStep() == 4)
                                    {
                                        // The script name is checked again against getFiles()
                                        // before anything is written.
                                        if (type.equals(CoreScheduledTaskType.Type.RUN_SCRIPT.getValue()))
                                        {
                                            if (!isValidScript(file))
                                            {
                                                return tidy(rm.getString("error.invalidScheduledTaskFile"));
                                            }
                                        }

                                        TNTransaction transaction = null;
                                        try
                                        {
                                            // An empty name fails before a transaction is opened,
                                            // so there is nothing to roll back.
                                            if (name.length() == 0)
                                            {
                                                return tidy(rm.getString("error.scheduledTaskNameCanNotBeBlank"));
                                            }
                                            transaction = context.beginTransaction();

                                            // Names are unique regardless of case. The transaction
                                            // is rolled back and set to null here, so finally does
                                            // not roll it back twice.
                                            if (ScheduledTaskPeer.doSelect(new Criteria().where("Name", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name), transaction).size() > 0)
                                            {
                                                context.rollback(transaction);
                                                transaction = null;
                                                return tidy(rm.getString("error.scheduledTaskNameInUse"));
                                            }

                                            ScheduledTask scheduledTask = new ScheduledTask();
                                            scheduledTask.setName(name);
                                            scheduledTask.setNameSpace(selectedNamespace.toString());
                                            scheduledTask.setType(type);
                                            scheduledTask.setEnabled(enabled);
                                            scheduledTask.setFrequency(frequency);
                                            // The start time is saved as an instant. timezoneID is
                                            // saved beside it so the schedule can be read in the
                                            // task's own zone.
                                            scheduledTask.setTime(calendar.getTime());
                                            scheduledTask.setSchedule(computeSchedule());
                                            scheduledTask.setTimezoneID(timezoneID);
                                            // A timeout is stored only for types that offer
                                            // timeout options; other tasks do not have it set
                                            // here.
                                            if (isShowTimeout())
                                            {
                                                scheduledTask.setTimeoutMinutes(timeout);
                                            }
                                            if (isTypeNeedHostFilter() || type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                                            {
                                                // The rights check runs before the filter is copied.
                                                // Its ValidationException is caught below, shown,
                                                // and the transaction is rolled back.
                                                targetHost.validate();
                                                saveHostFilter(scheduledTask);
                                            }
                                            if (taskType.usesTESScanType())
                                            {
                                                scheduledTask.setTESScanType(tesScanType);
                                            }
                                            

                                            if (isCoreType)
                                            {
                                                switch (CoreScheduledTaskType.Type.valueOf(type))
                                                {
                                                case ALERT_SUMMARY:
                                                    scheduledTask.setAllAdministratorsFlag(allAdministratorsFlag);
                                                    break;
                                                case DISCOVER_HOSTS:
                                                    // Discovery also needs HOST_CREATE on the
                                                    // destination group, checked here at save time.
                                                    if (!canWithHostGroup(Rights.QualifiedRight.HOST_CREATE, discoveryHostGroupID))
                                                    {
                                                        log.error("Invalid attempt to save discovery task for group: " + discoveryHostGroupID);
                                                        throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
                                                    }
                                                    scheduledTask.setHostGroupID(discoveryHostGroupID);
                                                    scheduledTask.setIPRange(discoveryIPRange);
                                                    scheduledTask.setScanDiscoveredHosts(discoveryScanDiscoveredHosts);
                                                    scheduledTask.setResolveIPs(discoveryResolveIPs);
                                                    break;
                                                case RUN_SCRIPT:
                                                    scheduledTask.setFilename(file);
                                                    break;
                                                case REPORT:
                                                    if (reportTemplates == null)
                                                    {
                                                        reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, transaction);
                                                    }
                                                    scheduledTask.setAllAdministratorsFlag(reportAllAdministratorsFlag);
                                                    ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
                                                    // Template metadata decides which report filters are
                                                    // saved and validated. A filter the template does
                                                    // not use stays unset on the task.
                                                    if (metadata.getHostFilter())
                                                    {
                                                        saveHostFilter(scheduledTask);
                                                        scheduledTask.validateReportHostFilter();
                                                    }
                                                    if (metadata.getPeriodFilter())
                                                    {
                                                        saveReportPeriodFilter(scheduledTask);
                                                        scheduledTask.validateReportTimeFilter();
                                                    }
                                                    if (metadata.getTagFilter())
                                                    {
                                                        saveTagFilter(scheduledTask, reportTagFilter, reportTagString);
                                                        scheduledTask.validateReportTagFilter();
                                                    }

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
                                                    // All 64 bits are set.
                                                    long select_mask = -1L;
                                                    scheduledTask.setComponentSelection(select_mask);
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                                
                                            scheduledTask.setContext(context);
                                            // Task-level validation runs inside the transaction,
                                            // before the next run time is computed and before the
                                            // save.
                                            scheduledTask.validate(transaction);

                                            // runTaskNow makes the next run the current moment;
                                            // otherwise the task derives it from its schedule.
                                            if (runTaskNow)
                                            {
                                                scheduledTask.setNextRunTime(new Date());
                                            }
                                            else
                                            {
                                                scheduledTask.setNextRunTime();
                                            }
                                            // The subscriber rows below are written after save and
                                            // take the task's ID from it.
                                            scheduledTask.save(transaction);
                                            scheduledTask.auditCreated(transaction);

                                            if (type.equals(CoreScheduledTaskType.Type.COMPONENT_UPDATE.getValue()))
                                            {
                                                // The HostFilter is built from what was saved, so it
                                                // follows saveHostFilter's clearing of unused IDs.
                                                HostFilter hostFilter = new HostFilter(scheduledTask.getHostFilterType().intValue(), scheduledTask.getSmartFolderID(), scheduledTask.getHostGroupID(),
                                                    scheduledTask.getSecurityProfileID(), scheduledTask.getHostID(), context);
                                                if (hostFilter.getType() == 5)
                                                {    // include sub-groups, need all host groups
                                                    allHostGroups = HostGroupPeer.doSelect(new Criteria(), transaction);
                                                }
                                                HostPeer.requireUpdateOnHosts(hostFilter, transaction);
                                            }

                                            if (runTaskNow)
                                            {
                                                // Run-now tasks also record a
                                                // SCHEDULED_TASK_EXECUTED system event, inside the
                                                // same transaction.
                                                SystemEventPeer.saveEvent(SystemEvent.Type.SCHEDULED_TASK_EXECUTED, ScheduledTask.class, scheduledTask.getScheduledTaskID(), scheduledTask.getName(), transaction);
                                            }

                                            if (isCoreType)
                                            {
                                                if (type.equals(CoreScheduledTaskType.Type.ALERT_SUMMARY.getValue()))
                                                {
                                                    boolean found1 = saveTaskAdmins("administrator_", transaction, scheduledTask);
                                                    boolean found2 = saveTaskContacts("contact_", transaction, scheduledTask);
                                                    // If no subscriber is found after the task is saved,
                                                    // the exception skips the commit. The finally block
                                                    // then rolls back the task and any rows written so
                                                    // far.
                                                    if (!scheduledTask.getAllAdministratorsFlag() && !found1 && !found2)
                                                    {
                                                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.noReportSubscribers"));
                                                    }
                                                }                                            
                                                else if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
                                                {
                                                    boolean found1 = saveTaskAdmins("reportAdministrator_", transaction, scheduledTask);
                                                    boolean found2 = saveTaskContacts("reportContact_", transaction, scheduledTask);
                                                    if (!scheduledTask.getAllAdministratorsFlag() && !found1 && !found2)
                                                    {
                                                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.noReportSubscribers"));
                                                    }
                                                }                                            
                                            }

                                            // The dialog is closed and the scheduler woken only
                                            // after a successful commit.
                                            context.commit(transaction);
                                            onloadPostOpener();
                                            onloadClose();
                                            pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
                                        }
                                        catch (ValidationException ex)
                                        {
                                            setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                                        }
                                        catch (Exception e)
                                        {
                                            log.error("Error unable to save: ", e);
                                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                                        }
                                        finally
                                        {
                                            // Any failure before the commit leaves the transaction
                                            // open, and this rollback discards the task and any
                                            // subscriber rows.
                                            if (transaction != null)
                                            {
                                                context.rollback(transaction);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A first load starts at step 0. An optional type and sync group IDs from the request
            // preselect the wizard.
            setStep(0);
            selectedNamespace = Namespace.getNamespace(getParameterAsString("selectedNamespace"));
            if (!isParameterNull("type"))
            {
                type = getParameterAsInteger("type");
                taskType = AllTaskTypes.getTaskOfType(type, selectedNamespace);
            }
            if (!isParameterNull("directoryHostGroupID"))
            {
                directoryHostGroupID = getParameterAsInteger("directoryHostGroupID");
            }
            if (!isParameterNull("virtualHostGroupID"))
            {
                virtualHostGroupID = getParameterAsInteger("virtualHostGroupID");
            }
            if (!isParameterNull("cloudProviderHostGroupID"))
            {
                cloudProviderHostGroupID = getParameterAsInteger("cloudProviderHostGroupID");
            }
            typeDisabled = getParameterAsBoolean("typeDisabled");
            skipDetails = getParameterAsBoolean("skipDetails");
            // autoname uses the type's full name resource, unlike the frequency-prefixed names
            // from step 0.
            if (getParameterAsBoolean("autoname") && taskType != null)
            {
                name = taskType.getNameResource().getString(locale);
            }
            // Each key is created once. Postbacks read the same values back, so the cache entries
            // stay tied to this wizard.
            if (hostListGuid.equals(""))
            {
                hostListGuid = new GUIDGenerator().toString();
            }
            if (securityProfileListGuid.equals(""))
            {
                securityProfileListGuid = new GUIDGenerator().toString();
            }
            if (smartFolderListGuid.equals(""))
            {
                smartFolderListGuid = new GUIDGenerator().toString();
            }
            if (hostGroupListGuid.equals(""))
            {
                hostGroupListGuid = new GUIDGenerator().toString();
            }
            if (targetHostGuid.equals(""))
            {
                targetHostGuid = new GUIDGenerator().toString();
            }
        }
        // Every successful path ends in tidy, which sets the buttons and loads the lists the page
        // needs.
        return tidy(null);
    }

    /**
     * Copies the filter code and keeps exactly the one ID that code uses, clearing the other
     * three. An unknown code, such as 4, sets only the type and leaves the task's IDs untouched.
     */
    private void saveHostFilter(ScheduledTask scheduledTask) {
        scheduledTask.setHostFilterType(targetHost.getHostFilter());
        switch (targetHost.getHostFilter())
        {
        case 0:
            scheduledTask.setHostID(null);
            scheduledTask.setSmartFolderID(null);
            scheduledTask.setHostGroupID(null);
            scheduledTask.setSecurityProfileID(null);
            break;
        case 1:
        case 5:
            scheduledTask.setHostID(null);
            scheduledTask.setSmartFolderID(null);
            scheduledTask.setHostGroupID(targetHost.getHostGroupID());
            scheduledTask.setSecurityProfileID(null);
            break;
        case 2:
        case 7:
            scheduledTask.setHostID(null);
            scheduledTask.setSmartFolderID(null);
            scheduledTask.setHostGroupID(null);
            scheduledTask.setSecurityProfileID(targetHost.getSecurityProfileID());
            break;
        case 3:
        case 6:
            scheduledTask.setHostID(targetHost.getHostID());
            scheduledTask.setSmartFolderID(null);
            scheduledTask.setHostGroupID(null);
            scheduledTask.setSecurityProfileID(null);
            break;
        case 8:
            scheduledTask.setHostID(null);
            scheduledTask.setSmartFolderID(targetHost.getSmartFolderID());
            scheduledTask.setHostGroupID(null);
            scheduledTask.setSecurityProfileID(null);
            break;
        default:
            break;
        }
    }
    
    /**
     * Encodes the recurrence as text for the task. Weekly is the interval, a comma, then seven
     * digits for Sunday to Saturday, so every second week on Monday and Friday gives "2,0100010".
     * Monthly is the day, position and weekday, then twelve month digits: "15,0,0,111111111111"
     * for the 15th of every month, or "0,2,3,…" for the second Tuesday.
     */
    private String computeSchedule()
    {
        String schedule = "";
        switch (frequency)
        {
        case 1:
            schedule = "x"; // just needed a non-zero length;
            break;
        case 2:
            // Daily is only the day interval, for example "1" or "5".
            schedule = dailyFreq.toString();
            break;
        case 3:
            schedule = weeklyFreq.toString() + ",";
            for (int i = 1; i <= 7; i++)
            {
                schedule += (getWeeklyDay(i) == 0 ? "0" : "1");
            }
            break;
        case 4:
            if (monthlyIndex.intValue() == 0)
            {
                schedule = "0,"+monthlyPosition.toString()+","+monthlyWeekday.toString()+",";
            }
            else
            {
                schedule = monthlyIndex.toString()+",0,0,";
            }
            for (int i = 0; i < 12; i++)
            {
                schedule += (getMonthlyMonth(i) == 0 ? "0" : "1");
            }
            break;
        case 5:
            schedule = "x"; // just needed a non-zero length;
            break;
        default:
            break;
        }
        return schedule;
    }

    /**
     * Shows msg when given, then sets the back, next and cancel buttons for the current step.
     * After that it reloads templates, administrators and contacts and recomputes the report
     * formats. Any load error becomes a ModelException, and otherwise it always returns true,
     * which callers pass on as processRequest's result.
     */
    private boolean tidy(String msg) throws ModelException
    {
        if (msg != null)
        {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }
        
        if (getStep() == 0)
        {
            // On step 0, Next is enabled only once a real type is chosen.
            boolean next = !type.equals(CoreScheduledTaskType.Type.NONE.getValue());
            setButtonState(0, (next ? 1 : 0), 1);
        }
        else
        {
            if (getStep() == 1)
            {
                boolean next = summaryNextRun.length() > 0;
                setButtonState(1, (next ? 1 : 0), 1);
            }
            else
            {
                if (getStep() == 2)
                {
                    boolean next = summaryDetails.length() > 0;
                    setButtonState(1, (next ? 1 : 0), 1);
                }
                else
                {
                    if (getStep() == 3)
                    {
                        setButtonState(1, 1, 1);
                    }
                    else
                    {
                        if (getStep() == 4)
                        {
                            // Step 4 passes 3 as the second button state, where earlier steps pass
                            // 0 or 1.
                            setButtonState(1, 3, 1);
                        }
                    }
                }
            }
        }

        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();
            if (reportTemplates == null)
            {
                reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, connection);
            }
            // Administrators and contacts are queried again on every request, so the subscriber
            // lists always reflect the database.
            populateAdministratorList(connection);
            populateContactList(connection);
            supportedReportFormats = new ArrayList<ReportUtilities.ReportFormat>();

            if (type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
            {
                if (reportTemplateName != null && reportTemplateName.length() > 0)
                {
                    ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
                    String supportedFormats = metadata.getSupportedFormats();
                    // A template with no supported formats is offered the fixed list "0,4".
                    if (supportedFormats.isEmpty())
                    {
                        supportedFormats = "0,4";
                    }
                    String[] formatArray = supportedFormats.split(",");
                    for (String format : formatArray)
                    {
                        // Each comma-separated entry is trimmed and parsed. A non-numeric entry
                        // throws, which the catch below turns into a ModelException.
                        int formatType = Integer.parseInt(format.trim());
                        supportedReportFormats.add(ReportUtilities.ReportFormat.getReportFormat(formatType));
                    }
                    // Templates based on one specific host force filter 6. Leaving such a template
                    // drops 6 back to 0, and having no template selected also resets the filter to
                    // 0.
                    if (metadata.getSpecificHostBased() && targetHost.getHostFilter() != 6)
                    {
                        targetHost.setHostFilter(6);
                    }
                    else if (!metadata.getSpecificHostBased() && targetHost.getHostFilter() == 6)
                    {
                        targetHost.setHostFilter(0);
                    }
                }
                else
                {
                    targetHost.setHostFilter(0);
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
        return true;
    }

    /**
     * Recomputes the schedule text, next run text and details text from the current fields. It
     * reads the cached TargetHost when needed and loads the page lists each type's details page
     * uses.
     */
    private void populateSummaryFields(TNSession session) throws ModelException
    {
        final String schedule = computeSchedule();
        summarySchedule = ScheduledTask.computeScheduleString(rm, frequency, calendar.getTime(), schedule, TimeZone.getTimeZone(timezoneID), session);
        // A null next run time leaves summaryNextRun empty, which keeps Next disabled on step 1.
        final ZonedDateTime next = ScheduledTask.computeNextRunTimeDirect(frequency, calendar.getTime(), schedule, timezoneID);

        if (next != null)
        {
            summaryNextRun = DateUtilities.getDatetime(context, Date.from(next.toInstant()));
        }
        else
        {
            summaryNextRun = "";
        }
        summaryDetails = "";
        
        if (isCoreType || isTypeNeedHostFilter())
        {
            if (isTypeNeedHostFilter() || type.equals(CoreScheduledTaskType.Type.REPORT.getValue()))
            {
                // From step 3 on, the copy cached at step 2, when there is one, is authoritative
                // and replaces the in-memory one.
                if (targetHost == null || getStep() >= 3)
                {
                    Object obj = Security.getCachedObject(context, targetHostGuid);
                    targetHost = (obj instanceof TargetHost ? (TargetHost)obj : targetHost);
                }
                // The lists are loaded before getSummary, which reads them. If no TargetHost is
                // found, the details text stays empty.
                if (targetHost != null) {
                    loadDataForHostFilterPage(session);
                }
                summaryDetails = (targetHost != null ? targetHost.getSummary() : "");
            }
            else
            {
                if (isCoreType)
                {
                    switch (CoreScheduledTaskType.Type.valueOf(type))
                    {
                    case ALERT_SUMMARY:
                        summaryDetails = ScheduledTask.computeAlertDetailsString(rm, allAdministratorsFlag);
                        break;
                    case DISCOVER_HOSTS:
                        summaryDetails = ScheduledTask.computeDiscoveryDetailsString(rm, DiscoveryJob.isIPRange(discoveryIPRange), discoveryIPRangeFrom, discoveryIPRangeTo, discoveryIP, discoveryIPMask);
                        try
                        {
                            // Discovery's destination picker uses a regular-groups-only tree and
                            // list, rebuilt on every post.
                            regularHostGroupTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 1, null, session), false, locale);
                            regularHostGroupTreeRoot.setRoot(true);
                            regularHostGroups = HostGroupUtilities.getHostGroupList(context, false, false, false, false, 1, session);
                        }
                        catch (SQLException ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        catch (Exception ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        break;
                    case RUN_SCRIPT:
                        summaryDetails = ScheduledTask.computeRunScriptDetailsString(rm, file);
                        break;
                    case REPORT:
                        if (reportTemplateName != null && reportTemplateName.length() > 0)
                        {
                            if (reportTemplates == null)
                            {
                                try
                                {
                                    reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(false, session);
                                }
                                catch (SQLException e)
                                {
                                    log.error("Error populating reportTemplates map, ignoring.", e);
                                }
                            }
                            if (reportTemplates != null)
                            {
                                ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
                                try
                                {
                                    // A non-numeric range value gives a single space, whose length
                                    // of 1 keeps Next enabled on step 2. The value is then
                                    // rejected or accepted by the step 2 validation.
                                    summaryDetails = ScheduledTask.computeReportDetailsString(rm, metadata, Integer.valueOf(reportTimeRangeValue), reportTimeRangeUnit);
                                }
                                catch (NumberFormatException e)
                                {
                                    summaryDetails = " ";
                                }
                            }
                            else
                            {
                                summaryDetails = "";
                            }
                        }
                        else
                        {
                            summaryDetails = "";
                        }
                        break;
                    case DIRECTORY_SYNCHRONIZATION:
                        try
                        {
                            if (directoryHostGroupID != null)
                            {
                                // The summary names the selected directory group. The group list
                                // for the picker loads even with no group selected, and each
                                // group's summary fields are filled from the full map.
                                summaryDetails = ScheduledTask.computeDirectorySyncDetailsString(rm, directoryHostGroupID, session);
                            }
                            directoryHostGroups = HostGroupUtilities.getHostGroupDirectoryList(1, session);
                            Map<Integer,HostGroup> directoryHostGroupMap = HostGroupUtilities.getHostGroupMap(directoryHostGroups);
                            for (HostGroup directoryHostGroup : directoryHostGroups)
                            {
                                directoryHostGroup.populateSummaryFields(directoryHostGroupMap, context);
                            }
                        }
                        catch (SQLException ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        catch (Exception ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        break;
                    case VIRTUAL_HOST_SYNCHRONIZATION:
                        try
                        {
                            if (virtualHostGroupID != null)
                            {
                                summaryDetails = ScheduledTask.computeVirtualSyncDetailsString(rm, virtualHostGroupID, session);
                            }
                            virtualHostGroups = HostGroupUtilities.getHostGroupVirtualList(1, session);
                            Map<Integer,HostGroup> virtualHostGroupMap = HostGroupUtilities.getHostGroupMap(virtualHostGroups);
                            for (HostGroup virtualHostGroup : virtualHostGroups)
                            {
                                virtualHostGroup.populateSummaryFields(virtualHostGroupMap, context);
                            }
                        }
                        catch (SQLException ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        catch (Exception ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        break;
                    case CLOUD_HOST_SYNCHRONIZATION:
                        try
                        {
                            if (cloudProviderHostGroupID != null)
                            {
                                summaryDetails = ScheduledTask.computeCloudProviderSyncDetailsString(rm, cloudProviderHostGroupID, session);
                            }
                            cloudProviderHostGroups = HostGroupUtilities.getCloudProviderHostGroupList(1, session, context);
                        }
                        catch (SQLException ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        catch (Exception ex)
                        {
                            throw new ModelException("Error loading data", ex);
                        }
                        break;
                    case COMPONENT_UPDATE:
                        break;
                    case USER_SYNCHRONIZATION:
                        summaryDetails = ScheduledTask.computeUserSyncDetailsString(rm, session);
                        break;
                    default:
                        summaryDetails = "";
                        break;
                    }
                }
            }
        }
        else
        {
            if (taskType != null)
            {
                summaryDetails = taskType.getDescriptionResource().getString(locale);
            }
        }
    }

    /**
     * The check compares the name with each available script's file name only; an empty or null
     * name fails.
     */
    private boolean isValidScript(String scriptName)
    {
        return StringUtils.isNotEmpty(scriptName) && getFiles().stream().anyMatch(availableScript -> availableScript.getName().equals(scriptName));
    }

    public Integer getScheduledTaskID()
    {
        return scheduledTaskID;
    }

    /**
     * Returns null when the connection fails, after logging; the connection is closed in every
     * case.
     */
    public String getTypeSelectOptions()
    {
        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();
            return ScheduledTaskUtilities.getTypeSelectOptions(selectedNamespace, type, connection);
        }
        catch (SQLException ex)
        {
            log.error("Could not get options", ex);
            return null;
        }
        finally
        {
            context.close(connection);
        }
    }

    /**
     * With no type, no frequency is enabled. Non-core types allow every frequency, and core types
     * ask ScheduledTask for this namespace and type.
     */
    public boolean isFrequencyEnabledForType(int aFrequency)
    {
        if (type == null)
        {
            return false;
        }
        if (!isCoreType)
        {
            return true;
        }
        return ScheduledTask.isFrequencyEnabledForType(selectedNamespace, type, aFrequency);
    }

    /**
     * The empty first option is preselected when no template is chosen. Each template key is both
     * the option value and, through that template's own resource manager, the key of its label.
     */
    public String getReportTemplateSelectOptions()
    {
        StringBuilder html = new StringBuilder();
        html.append("<option value=\"\" " + (reportTemplateName == null ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.selectReport") + "</option>");
        if (reportTemplates != null)
        {
            for (String templateNameKey : reportTemplates.keySet())
            {
                ResourceManager resourceManager = ReportUtilities.getReportResourceManager(rm, reportTemplates.get(templateNameKey));
                html.append("<option value=\"" + templateNameKey + "\" " + (templateNameKey != null && templateNameKey.equals(reportTemplateName) ? "selected=\"true\"" : "") + ">" + resourceManager.getString(templateNameKey) + "</option>");
            }
        }
        return html.toString();
    }

    /**
     * Units 0 to 3 map to hours, days, weeks and months; the option whose value equals
     * reportTimeRangeUnit is preselected.
     */
    public String getReportTimeRangeSelectOptions()
    {
        StringBuilder html = new StringBuilder();

        html.append("<option value=\"0\" " + (reportTimeRangeUnit == 0 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.hours") + "</option>");
        html.append("<option value=\"1\" " + (reportTimeRangeUnit == 1 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.days") + "</option>");
        html.append("<option value=\"2\" " + (reportTimeRangeUnit == 2 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.weeks") + "</option>");
        html.append("<option value=\"3\" " + (reportTimeRangeUnit == 3 ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.report.months") + "</option>");

        return html.toString();
    }

    /**
     * This also moves the calendar into timezoneID, so the preselected minute is the one shown in
     * the task's zone. Only multiples of 5 are offered.
     */
    public String getMinuteSelectOptions()
    {
        calendar.setTimeZone(TimeZone.getTimeZone(timezoneID));
        int n = calendar.get(GregorianCalendar.MINUTE);
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 60; i += 5)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
        }
        return html.toString();
    }

    /**
     * Starts at 2, because an interval of 1 is its own choice in the form; see the dailyFreq
     * handling in processRequest.
     */
    public String getDaySelectOptions()
    {
        int n = dailyFreq;
        StringBuilder html = new StringBuilder();
        for (int i = 2; i <= 31; i++)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
        }
        return html.toString();
    }

    public String getWeekSelectOptions()
    {
        int n = weeklyFreq;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 52; i++)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
        }
        return html.toString();
    }

    /**
     * Returns the masked bit value, not 0 or 1. Tuesday (3) set gives 8, so callers compare the
     * result with 0.
     */
    public int getWeeklyDay(int i)
    {
        return weeklyDays.intValue() & (1 << i);
    }

    public void setWeeklyDay(int i)
    {
        weeklyDays = new Integer(weeklyDays.intValue() | (1 << i));
    }

    /**
     * Clears bit i, leaving the other days as they are.
     */
    public void resetWeeklyDay(int i)
    {
        weeklyDays = new Integer(weeklyDays.intValue() & ~(1 << i));
    }

    /**
     * Preselects the current day. When monthlyIndex is 0 or 32, no day option is preselected.
     */
    public String getMonthIndexSelectOptions()
    {
        int n = monthlyIndex;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 31; i++)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + i + "</option>");
        }
        return html.toString();
    }
    public Integer getMonthlyIndex()
    {
        return monthlyIndex;
    }
    
    /**
     * Positions 1 to 5 take their labels from resource keys all.scheduledTasks.monthly.position.1
     * to .5.
     */
    public String  getMonthPositionSelectOptions()
    {
        int n = monthlyPosition;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 5; i++)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.monthly.position."+i) + "</option>");
        }
        return html.toString();
    }
    public Integer getMonthlyPosition()
    {
        return monthlyPosition;
    }        
    
    /**
     * Weekdays use Calendar numbering, 1 to 7, the same values monthlyWeekday holds.
     */
    public String  getMonthWeekdaySelectOptions()
    {
        int n = monthlyWeekday;
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 7; i++)
        {
            html.append("<option value=\"" + String.valueOf(i) + "\" " + (n == i ? "selected=\"true\"" : "") + ">" + rm.getString("all.scheduledTasks.weekday."+i) + "</option>");
        }
        return html.toString();
    }
    
    /**
     * As with weekly days, the result is the bit value, for example 1024 for index 10, and not 0
     * or 1.
     */
    public int getMonthlyMonth(int i)
    {
        return monthlyMonths.intValue() & (1 << i);
    }

    public void setMonthlyMonth(int i)
    {
        monthlyMonths = new Integer(monthlyMonths.intValue() | (1 << i));
    }

    public void resetMonthlyMonth(int i)
    {
        monthlyMonths = new Integer(monthlyMonths.intValue() & ~(1 << i));
    }
    
    /**
     * Expects a chosen task type; the current timeout is passed in so it can be preselected.
     */
    public String getTimeoutOptionsHTML()
    {
        return ScheduledTaskUtilities.getTimeoutOptionsHTML(timeout, taskType.getTimeoutOptions(), rm, locale);
    }
    
    public String getTimeoutTooltip()
    {
        return taskType.getTimeoutTooltip(locale);
    }
    
    public String getTimeZoneID()
    {
        return timezoneID;
    }

    public String getName()
    {
        return name;
    }

    public Integer getType()
    {
        return type;
    }

    /**
     * A type offers timeouts only when its options are non-null. That same test decides whether
     * processRequest saves timeout.
     */
    public boolean isShowTimeout()
    {
        if (taskType != null)
        {
            return taskType.getTimeoutOptions() != null;
        }
        return false;
    }

    public String getTypePartsString()
    {
        return typePartsString;
    }

    public String getTypeName()
    {
        if (taskType != null)
        {
            return taskType.getNameResource().getString(locale);
        }
        else
        {
            return rm.getString("error.noScheduledTaskType");
        }
    }

    public Namespace getSelectedNamespace()
    {
        return selectedNamespace;
    }

    public boolean isTypeDisabled()
    {
        return typeDisabled;
    }

    public Integer getFrequency()
    {
        return frequency;
    }

    public Integer getDailyFreq()
    {
        return dailyFreq;
    }

    public String getSummarySchedule()
    {
        return summarySchedule;
    }

    public String getSummaryNextRun()
    {
        return summaryNextRun;
    }

    /**
     * Formatted in the task's zone, not the user's, so the field shows the time as it will run.
     */
    public String getDate()
    {
        return DateUtilities.getDate(context, calendar.getTime(), TimeZone.getTimeZone(timezoneID));
    }

    public String getTime()
    {
        return DateUtilities.getTime(context, calendar.getTime(), TimeZone.getTimeZone(timezoneID));
    }

    public String getSummaryIcon()
    {
        return "images/icons/scheduled_tasks.svg";
    }

    public boolean isSkipDetails()
    {
        return skipDetails;
    }

    public boolean getRunTaskNow()
    {
        return runTaskNow;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getPath()
    {
        return path;
    }

    public List<LightHost> getHosts()
    {
        return hosts;
    }

    public boolean getAllAdministratorsFlag()
    {
        return allAdministratorsFlag;
    }

    public List<Administrator> getAdministrators()
    {
        return administratorList;
    }

    public List<Contact> getContacts()
    {
        return contactList;
    }

    public Integer getDiscoveryHostGroupID()
    {
        return discoveryHostGroupID;
    }

    public String getDiscoveryType()
    {
        return discoveryType;
    }

    public String getDiscoveryIP()
    {
        return discoveryIP;
    }

    public String getDiscoveryIPMask()
    {
        return discoveryIPMask;
    }

    public String getDiscoveryIPRangeFrom()
    {
        return discoveryIPRangeFrom;
    }

    public String getDiscoveryIPRangeTo()
    {
        return discoveryIPRangeTo;
    }

    public boolean getDiscoveryScanDiscoveredHosts()
    {
        return discoveryScanDiscoveredHosts;
    }

    public boolean getDiscoveryResolveIPs()
    {
        return discoveryResolveIPs;
    }

    public String getDiscoveryIPRange()
    {
        return discoveryIPRange;
    }

    /**
     * Loads the administrators matched by Administrator.getAdministratorWhere, sorted by Username.
     * Any failure becomes a ModelException.
     */
    private void populateAdministratorList(TNSession session) throws ModelException
    {
        try
        {
            final Criteria criteria = new Criteria().where(Administrator.getAdministratorWhere());
            criteria.orderBy(Administrator.getSchemaTableStatic().get("Username"), true);

            administratorList = AdministratorPeer.doSelect(criteria, session);
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
    }

    private void populateContactList(TNSession session) throws ModelException
    {
        try
        {
            // Loads every contact, sorted by Name; tidy calls this on each request.
            contactList = ContactPeer.doSelect(new Criteria().orderBy(Contact.getSchemaTableStatic().get("Name"), true), session);
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
    }

    public String getSummaryDetails()
    {
        return summaryDetails;
    }

    public String getFile()
    {
        return file;
    }

    /**
     * The script list is loaded on first use and then reused for this bean.
     */
    public List<File> getFiles()
    {
        if (null == files)
        {
            files = Scripts.getAvailableBshScripts();
        }

        return files;
    }

    public int getReportTimeRangeUnit()
    {
        return reportTimeRangeUnit;
    }

    /**
     * A non-numeric value reads as 1, so the form shows 1 rather than the bad text.
     */
    public int getReportTimeRangeValue()
    {
        try
        {
            return Integer.parseInt(reportTimeRangeValue);
        }
        catch (NumberFormatException nfe)
        {
            return 1;
        }
    }
    public int getReportHostFilter()
    {
        return targetHost.getHostFilter();
    }

    public Integer getReportHostID()
    {
        return targetHost.getHostID();
    }

    /**
     * Narrowed with intValue; an ID outside the int range wraps around.
     */
    public Integer getReportSmartFolderID()
    {
        Long smartFolderID = targetHost.getSmartFolderID();
        if (smartFolderID == null)
        {
            return null;
        }
        return smartFolderID.intValue();
    }

    public Integer getReportHostGroupID()
    {
        return targetHost.getHostGroupID();
    }

    public Integer getReportSecurityProfileID()
    {
        return targetHost.getSecurityProfileID();
    }

    public boolean getReportAllAdministratorsFlag()
    {
        return reportAllAdministratorsFlag;
    }

    /**
     * Without TASK_UPDATE every report filter control is disabled. Otherwise the selected
     * template's metadata decides, and no template or an unknown one also disables it.
     */
    public boolean disableReportTimeRange()
    {
        if (!can(Rights.Right.TASK_UPDATE))
        {
            return true;
        }

        if (reportTemplateName != null && reportTemplateName.length() > 0)
        {
            ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
            if (metadata != null)
            {
                return !metadata.getPeriodFilter();
            }
        }
        return true;
    }

    public boolean disableReportHostFilter()
    {
        if (!can(Rights.Right.TASK_UPDATE))
        {
            return true;
        }

        if (reportTemplateName != null && reportTemplateName.length() > 0)
        {
            ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
            if (metadata != null)
            {
                return !metadata.getHostFilter();
            }
        }
        return true;
    }

    /**
     * Unlike the others, this returns the metadata flag itself, so host-based templates disable
     * this control.
     */
    public boolean disableReportIncludeNonHost()
    {
        if (!can(Rights.Right.TASK_UPDATE))
        {
            return true;
        }

        if (reportTemplateName != null && reportTemplateName.length() > 0)
        {
            ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
            if (metadata != null)
            {
                return metadata.getHostBasedReport();
            }
        }
        return true;
    }

    /**
     * The group picker is enabled only when the host filter is enabled and the code is 1 or 5. The
     * host, specific-host and profile pickers below follow the same pattern with codes 3 or 6, 6
     * alone, and 2 or 7.
     */
    public boolean disableReportHostGroup()
    {
        return disableReportHostFilter() || (targetHost.getHostFilter() != 1 && targetHost.getHostFilter() != 5);
    }

    public boolean disableReportHost()
    {
        return disableReportHostFilter() || (targetHost.getHostFilter() != 3 && targetHost.getHostFilter() != 6);
    }

    public boolean disableReportSpecificHost()
    {
        return disableReportHostFilter() || targetHost.getHostFilter() != 6;
    }

    public boolean disableReportSecurityProfile()
    {
        return disableReportHostFilter() || (targetHost.getHostFilter() != 2 && targetHost.getHostFilter() != 7);
    }
    
    /**
     * The sub-group and sub-policy boxes are enabled together with the picker they refine.
     */
    public boolean disableReportIncludeSubGroups()
    {
        return disableReportHostGroup();
    }
    
    public boolean disableReportIncludeSubPolicies()
    {
        return disableReportSecurityProfile();
    }

    /**
     * Follows the same rights and metadata rule as the time range control, using the template's
     * tag filter flag.
     */
    public boolean disableReportTagFilter()
    {
        if (!can(Rights.Right.TASK_UPDATE))
        {
            return true;
        }

        if (reportTemplateName != null && reportTemplateName.length() > 0)
        {
            ReportTemplateMetadata metadata = reportTemplates.get(reportTemplateName);
            if (metadata != null)
            {
                return !metadata.getTagFilter();
            }
        }
        return true;
    }
    
    /**
     * The tag string is stored only for code 2, the code getReportTagTagsFlag reports; other codes
     * leave it unset.
     */
    private void saveTagFilter(ScheduledTask scheduledTask, int tagFilter, String tagString)
    {
        scheduledTask.setTagFilterType(tagFilter);
        if (tagFilter == 2)
        {
            scheduledTask.setTagFilterTagString(tagString);
        }
    }
    
    private void saveReportPeriodFilter(ScheduledTask scheduledTask)
    {
        scheduledTask.setReportTimeRangeUnit(reportTimeRangeUnit);
        // A non-numeric value throws here. At save time the generic catch turns that into the
        // unable-to-create message.
        scheduledTask.setReportTimeRangeValue(Integer.valueOf(reportTimeRangeValue));
    }

 // This is used for the ReportFiltering section (step==2) of the taskWizard
    public boolean getReportAllHostsFlag()
    {
        // These report flags mirror TargetHost's flags for the report filtering page.
        return targetHost.isAllHostsFlag();
    }

    public boolean getReportSmartFolderFlag()
    {
        return targetHost.isSmartFolderFlag();
    }

    public boolean getReportHostGroupFlag()
    {
        return targetHost.isHostGroupFlag();
    }

    public boolean getReportSecurityProfileFlag()
    {
        return targetHost.isSecurityProfileFlag();
    }

    public boolean getReportHostFlag()
    {
        return targetHost.isHostFlag();
    }
    
    /**
     * Code 6 has no TargetHost flag of its own, so it is tested here.
     */
    public boolean getReportSpecificHostFlag()
    {
        return targetHost.getHostFilter() == 6;
    }

    /**
     * Tag codes 0, 1 and 2 each select one radio button through these three flags.
     */
    public boolean getReportTagAllFlag()
    {
        return reportTagFilter == 0;
    }

    public boolean getReportTagUntaggedFlag()
    {
        return reportTagFilter == 1;
    }

    public boolean getReportTagTagsFlag()
    {
        return reportTagFilter == 2;
    }

    public String getReportTagString()
    {
        return reportTagString;
    }
    
    /**
     * False both before the smart folders load and when none exist.
     */
    public boolean hasSmartFolders()
    {
        return allSmartFolders != null && !allSmartFolders.isEmpty();
    }

    public List<SmartFolder> getAllSmartFolders()
    {
        return allSmartFolders;
    }

    public List<SecurityProfile> getSecurityProfiles()
    {
        return securityProfiles;
    }

    public int getReportFormat()
    {
        return reportFormat.getTypeValue();
    }

    /**
     * Lists only the formats tidy allowed for the current template, preselecting the chosen one;
     * it is empty until a template is chosen.
     */
    public String getReportFormatSelectOptions()
    {
        final StringBuilder html = new StringBuilder();

        if (supportedReportFormats != null)
        {
            for (ReportUtilities.ReportFormat format : supportedReportFormats)
            {
                html.append("<option value=\"" + format.getTypeValue() + "\" " + (format.getTypeValue() == reportFormat.getTypeValue() ? "selected=\"true\"" : "") + ">" + format.getResource().getString(locale) + "</option>\n");
            }
        }

        return html.toString();
    }

    /**
     * Lists every classification with the current one preselected.
     */
    public String getReportClassificationSelectOptions()
    {
        final StringBuilder html = new StringBuilder();

        for (ReportUtilities.ReportClassification secretLv : ReportUtilities.ReportClassification.values())
        {
            html.append("<option value=\"" + secretLv.getTypeValue() + "\" " + (secretLv == reportClassification ? "selected=\"true\"" : "") + ">" + secretLv.getResource().getString(locale) + "</option>\n");
        }

        return html.toString();
    }
 
    /**
     * Writes one ScheduledTaskAdministrators row for each administrator whose checkbox under the
     * given prefix is ticked. The prefix selects the alert summary or the report fields. It loads
     * the list first when still null and returns whether any row was written.
     */
    private boolean saveTaskAdmins(String administratorParameterPrefix, TNSession session, ScheduledTask scheduledTask) throws ModelException, SQLException
    {
        ScheduledTaskContactsPeer.doDelete(new Where("ScheduledTaskID", scheduledTask.getScheduledTaskID()), session);
        if (administratorList == null)
        {
            populateAdministratorList(session);
        }

        boolean foundSubscriber = false;
        for (Administrator administrator : administratorList)
        {
            if (getParameterAsBoolean(administratorParameterPrefix + administrator.getAdministratorID() + "_check_box"))
            {
                foundSubscriber = true;
                ScheduledTaskAdministrators taskAdmin = new ScheduledTaskAdministrators();
                taskAdmin.setAdministratorID(administrator.getAdministratorID());
                taskAdmin.setScheduledTaskID(scheduledTask.getScheduledTaskID());
                taskAdmin.save(session);
            }
        }
        return foundSubscriber;
    }

    /**
     * Deletes this task's existing contact rows, then writes one row for each contact whose
     * checkbox under the given prefix is ticked. It returns whether any was ticked, so the caller
     * can require a subscriber.
     */
    private boolean saveTaskContacts(String contactParameterPrefix, TNSession session, ScheduledTask scheduledTask) throws ValidationException, ModelException, SQLException
    {
        ScheduledTaskContactsPeer.doDelete(new Where("ScheduledTaskID", scheduledTask.getScheduledTaskID()), session);
        if (contactList == null)
        {
            populateContactList(session);
        }

        boolean foundSubscriber = false;
        for (Contact contact : contactList)
        {
            if (getParameterAsBoolean(contactParameterPrefix + contact.getContactID() + "_check_box"))
            {
                foundSubscriber = true;
                ScheduledTaskContacts taskContact = new ScheduledTaskContacts();
                taskContact.setContactID(contact.getContactID());
                taskContact.setScheduledTaskID(scheduledTask.getScheduledTaskID());
                taskContact.save(session);
            }
        }
        return foundSubscriber;
    }
    
    public Integer getDirectoryHostGroupID()
    {
        return directoryHostGroupID;
    }

    public Integer getVirtualHostGroupID()
    {
        return virtualHostGroupID;
    }

    public Integer getCloudProviderHostGroupID()
    {
        return cloudProviderHostGroupID;
    }

    /**
     * Only weekly and monthly can be empty: they need at least one day or month bit. Every other
     * frequency passes.
     */
    private boolean scheduleValid()
    {
        switch (frequency)
        {
        case 3:
            if (weeklyDays.intValue() == 0)
            {
                return false;
            }
            break;
        case 4:
            if (monthlyMonths.intValue() == 0)
            {
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Builds the default name from the frequency's label, using key all.scheduledTasks.N for
     * frequency N, and the type's short name. Frequency 2, for example, reads
     * all.scheduledTasks.2.
     */
    private String computeScheduledTaskName()
    {
        return rm.format("all.scheduledTasks.defaultTaskNameFormat", new Object[] { rm.getString("all.scheduledTasks." + frequency.intValue()), taskType.getShortNameResource().getString(locale) });
    }

    private String computeScheduledTaskName(String shortName)
    {
        return rm.format("all.scheduledTasks.defaultTaskNameFormat", new Object[] { rm.getString("all.scheduledTasks." + frequency.intValue()), shortName });
    }

    /**
     * Uses the template's own resource manager for its display name and the wizard's for the
     * frequency label.
     */
    private String computeScheduledReportName()
    {
        ResourceManager resourceManager = ReportUtilities.getReportResourceManager(rm, reportTemplates.get(reportTemplateName));
        return rm.format("all.scheduledTasks.defaultScheduledReportNameFormat", new Object[] { rm.getString("all.scheduledTasks." + frequency.intValue()), resourceManager.getString(reportTemplateName) });
    }

    public List<HostGroup> getAllHostGroups()
    {
        return allHostGroups;
    }

    public TreeviewItem getRegularHostGroupTreeRoot()
    {
        return regularHostGroupTreeRoot;
    }

    public TreeviewItem getSmartFolderTreeRoot()
    {
        return smartFolderTreeRoot;
    }

    public TreeviewItem getAllHostGroupTreeRoot()
    {
        return allHostGroupTreeRoot;
    }
    
    public TreeviewItem getSecurityProfileTreeRoot()
    {
        return securityProfileTreeRoot;
    }

    public List<HostGroup> getDirectoryHostGroups()
    {
        return directoryHostGroups;
    }

    public List<HostGroup> getVirtualHostGroups()
    {
        return virtualHostGroups;
    }

    public List<HostGroup> getCloudProviderHostGroups()
    {
        return cloudProviderHostGroups;
    }

    public List<HostGroup> getRegularHostGroups()
    {
        return regularHostGroups;
    }    

    public boolean getReportIncludeSubGroups()
    {
        return targetHost.isIncludeSubGroups();
    }    
    
    public boolean getReportIncludeSubPolicies()
    {
        return targetHost.isIncludeSubPolicies();
    }
    
    public boolean getCanRun()
    {
        return canRun;
    }
    
    
    /**
     * Same rule as isFrequencyEnabledForType: false with no type, true for every non-core type,
     * and otherwise ScheduledTask decides.
     */
    public boolean isFrequencyEnabled(int aFrequency)
    {
        if (type == null)
        {
            return false;
        }
        if (!isCoreType)
        {
            return true;
        }
        return ScheduledTask.isFrequencyEnabledForType(selectedNamespace, type, aFrequency);
    }

    /**
     * Locale-dependent wizard width, looked up under scheduledTaskWizard.
     */
    public static int getWidth(ResourceManager rm)
    {
        final CommonBean.Width w = new CommonBean.Width(rm.getLocale());
        return w.wizardWidthWide(CoreNamespace.CNS, "scheduledTaskWizard");
    }
    
    public boolean canUpdateDSRU()
    {
        return ManagerGlobals.canUpdateDsruFeature(context);
    }

     /**
      * Non-core types answer through usesHostFilter. Core types need a host filter only for SCAN,
      * UPDATE_HOSTS, SCAN_FOR_RECOMMENDATIONS, SUSPICIOUS_OBJECTS_UPDATE and COMPONENT_UPDATE.
      */
     public boolean isTypeNeedHostFilter()
    {
        if (taskType == null)
        {
            return false;
        } 
        if (!isCoreType)
        {
            return taskType.usesHostFilter();
        }
             
        if (type == null)
        {
            return false;
        }
        switch (CoreScheduledTaskType.Type.valueOf(type))
        {
        case SCAN:
        case UPDATE_HOSTS:
        case SCAN_FOR_RECOMMENDATIONS:
        case SUSPICIOUS_OBJECTS_UPDATE:
        case COMPONENT_UPDATE:
            return true;
        default:
            return false;
        }
    }
    /**
     * Core types with a host filter get a fixed step 2 title. Other core types get an empty title,
     * and non-core types use their own detail title when they use a host filter and provide one.
     */
    public String getHostFilterScreenTitle()
    {
        if (isCoreType)
        {
            switch (CoreScheduledTaskType.Type.valueOf(type))
            {
            case SCAN:
                return rm.getString("scheduledTaskWizard.step2.scan");
            case UPDATE_HOSTS:
                return rm.getString("scheduledTaskWizard.step2.updateHosts");
            case COMPONENT_UPDATE:
                return rm.getString("scheduledTaskWizard.step2.updateComponents");
            case SCAN_FOR_RECOMMENDATIONS:
                return rm.getString("scheduledTaskWizard.step2.scanForRecommendationsHosts");
            case SUSPICIOUS_OBJECTS_UPDATE:
                return rm.getString("scheduledTaskWizard.step2.updateSuspiciousObjects");
            default:
                return "";
            }
        }
        else
        {
            return (taskType.usesHostFilter() && taskType.getHostFilterDetailTitle(true) != null ? taskType.getHostFilterDetailTitle(true).getString(locale) : "");
        }
    }
    
    public TargetHost getTargetHost()
    {
        return targetHost;
    }
    
    public String getHostListGuid()
    {
        return hostListGuid;
    }

    public String getSecurityProfileListGuid()
    {
        return securityProfileListGuid;
    }
    
    public String getSmartFolderListGuid()
    {
        return smartFolderListGuid;
    }
    
    public String getHostGroupListGuid()
    {
        return hostGroupListGuid;
    }

    /**
     * Locale-dependent width read from the dimensions.scheduledTaskSummaryTable.width key.
     */
    public static int getSummaryTableWidth(ResourceManager rm)
    {
        return SCHEDULED_TASK_WIZARD_SUMMARY_TABLE_WIDTH.getWidth(rm.getLocale());
    }

    public String getTargetHostGuid()
    {
        return targetHostGuid;
    }
    
    public boolean isCoreType()
    {
        return isCoreType;
    }

    /**
     * Unboxes the posted scan type, which starts at 0.
     */
    public int getTESScanType()
    {
        return tesScanType.intValue();
    }
    
    /**
     * Always false for non-core types, so a non-core type whose code equals a core code never
     * matches.
     */
    private boolean matchesCoreType(Integer toMatch, Integer coreType)
    {
        if (!isCoreType)
        {
            return false;
        }
        return toMatch.equals(coreType);
    }
    
    public AbstractTaskType getTaskType()
    {
        return taskType;
    }
    /**
     * Reuses the dropdown width key defined by ScheduledTaskPropertiesBean.
     */
    public int getDropdownWidth()
    {
        return ScheduledTaskPropertiesBean.SCHEDULED_TASK_DROPDOWN.getWidth(locale);
    }
    
    public int getTimeout()
    {
        return timeout;
    }
    /**
     * Divides the timeout by 60 with integer division: 120 gives 2, and 90 gives 1.
     */
    public String getTimeoutDetails()
    {
        return new Resource(CoreNamespace.CNS, "all.scheduledTasks.timeout.option").format(locale, new Object[] {Integer.valueOf(timeout/60)});

    }
    
    /**
     * Asks SmartFolderUtilities for a usable smart folder ID given the current choice and the
     * loaded tree and list, then converts the Long to an Integer.
     */
    public Integer getValidSmartFolderID()
    {
        return IntegerUtilities.longToInteger(SmartFolderUtilities.getValidSmartFolderID(targetHost.getSmartFolderID(), smartFolderTreeRoot, allSmartFolders));
    }
}
