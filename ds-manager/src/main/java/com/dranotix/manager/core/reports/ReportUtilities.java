/*
 * Gathers the report formats and classifications with their stored type values, the registry of
 * module icon mappers for counters, the report string bundle, and the two ways a report is made.
 * generateReport checks that the template is visible, picks the report class with newReport, sets
 * it up and generates it. runScheduledReport reads a task's template, format, classification,
 * period and tag filter and gathers the recipients who have e-mail addresses. For each recipient
 * it makes, or reuses, a report limited to what that recipient's role may see and mails it as an
 * attachment. The mapper registry is static and shared by all callers.
 */
package com.dranotix.manager.core.reports;

import com.dranotix.commoncore.email.Email;
import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministrators;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.Counter;
import com.dranotix.manager.core.util.CounterForReport;
import com.dranotix.manager.core.util.EmailUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The report formats and classifications, the modules' counter icons, the report strings, and
 * the generation of a report (on demand and by a scheduled task).
 */
public class ReportUtilities
{
    /**
     * Used only for the outcome of scheduled runs.
     */
    private static final Log log = LogFactory.getLog(ReportUtilities.class);

    /** The bundle of the report strings. */
    public static final String REPORTS_BUNDLE = "com.dranotix.manager.core.reports.ReportStrings";

    /** The formats a report is made in; the type value is what screens, tasks and the API store. */
    public enum ReportFormat
    {
        /**
         * The arguments are the stored type value, MIME type, file extension, whether images are
         * included, whether a password may protect the report and whether a browser shows it; PDF
         * is the only format with encryption.
         */
        PDF(0, "application/pdf", "pdf", true, true, true),
        CSV(1, "text/csv", "csv", false, false, false),
        HTML(2, "text/html", "html", true, false, true),
        PLAINTEXT(3, "text/plain", "txt", false, false, true),
        RTF(4, "application/rtf", "rtf", true, false, false),
        XLS(5, "application/vnd.ms-excel", "xls", false, false, false),
        XML(6, "text/xml", "xml", false, false, true);

        /**
         * Stored values map back through getReportFormat, so changing one would make old rows read
         * as another format.
         */
        private final int typeValue;
        private final String contentType;
        private final String fileExtension;
        private final boolean includesImages;
        private final boolean supportsEncryption;
        private final boolean displayInBrowser;

        ReportFormat(int typeValue, String contentType, String fileExtension, boolean includesImages, boolean supportsEncryption,
                        boolean displayInBrowser)
        {
            this.typeValue = typeValue;
            this.contentType = contentType;
            this.fileExtension = fileExtension;
            this.includesImages = includesImages;
            this.supportsEncryption = supportsEncryption;
            this.displayInBrowser = displayInBrowser;
        }

        public int getTypeValue()
        {
            return typeValue;
        }

        public String getContentType()
        {
            return contentType;
        }

        public String getFileExtension()
        {
            return fileExtension;
        }

        public boolean getIncludesImages()
        {
            return includesImages;
        }

        /** Whether the report can be protected with a password (PDF). */
        public boolean getSupportsEncryption()
        {
            return supportsEncryption;
        }

        /** Whether a browser shows it (else it is downloaded). */
        public boolean getDisplayInBrowser()
        {
            return displayInBrowser;
        }

        public Resource getResource()
        {
            // The string key comes from the lower-case name, e.g. reportFormat.pdf.
            return new Resource(CoreNamespace.CNS, "reportFormat." + name().toLowerCase());
        }

        /** The format of the type value; PDF for an unknown one. */
        public static ReportFormat getReportFormat(int typeValue)
        {
            // A linear search over the seven formats.
            for (ReportFormat f : values())
            {
                if (f.typeValue == typeValue)
                {
                    return f;
                }
            }
            // An unknown value, such as 9, gives PDF rather than an error.
            return PDF;
        }
    }

    /** The classification printed on a report. */
    public enum ReportClassification
    {
        /**
         * Blank (0) prints no classification; the numbers are the stored type values.
         */
        Blank(0), TopSecret(1), Secret(2), Confidential(3), Official(4), LES(5), Limited(6), Unclassified(7), Internal(8);

        private final int typeValue;

        ReportClassification(int typeValue)
        {
            this.typeValue = typeValue;
        }

        public int getTypeValue()
        {
            return typeValue;
        }

        public Resource getResource()
        {
            // The key keeps the constant's case, e.g. reportClassification.TopSecret.
            return new Resource(CoreNamespace.CNS, "reportClassification." + name());
        }

        /** The classification of the type value; Blank for an unknown one. */
        public static ReportClassification getReportClassification(int typeValue)
        {
            for (ReportClassification c : values())
            {
                if (c.typeValue == typeValue)
                {
                    return c;
                }
            }
            // An unknown value prints no classification.
            return Blank;
        }
    }

    /** A module's icon for the counters of one class in reports. */
    public abstract static class CounterForReportMapper
    {
        /**
         * A mapper that returns null here matches no counter.
         */
        public abstract Class<? extends Counter> getForClass();

        /**
         * May return null; the counter then gets no icon path.
         */
        public abstract AssetPath getIcon(Counter counter);
    }

    /**
     * Static and grouped by namespace, so deregisterAllCounterForReportMappers removes one
     * module's mappers together.
     */
    private static final ThingsByNamespace<CounterForReportMapper> mappers = new ThingsByNamespace<>();

    private ReportUtilities()
    {
    }

    public static void registerCounterForReportMapper(Namespace namespace, CounterForReportMapper mapper)
    {
        mappers.addTo(namespace, mapper);
    }

    public static void deregisterAllCounterForReportMappers(Namespace namespace)
    {
        mappers.removeAllFrom(namespace);
    }

    /** The mapper of the counter's class (or a superclass's), or null. */
    static CounterForReportMapper getMapper(Counter counter)
    {
        // The first mapper in registry order whose class the counter is an instance of wins, so a
        // superclass mapper met first also takes a subclass's counters.
        for (CounterForReportMapper m : mappers.getAll())
        {
            if (m.getForClass() != null && m.getForClass().isInstance(counter))
            {
                return m;
            }
        }
        return null;
    }

    /** The counters for a report list, each with its module's icon (its own when no module maps its class). */
    public static ArrayList<CounterForReport> convertCountersToCounterForReports(List<? extends Counter> counters)
    {
        ArrayList<CounterForReport> result = new ArrayList<>();
        if (counters == null)
        {
            // A null input gives an empty list that can still be modified.
            return result;
        }
        for (Counter c : counters)
        {
            CounterForReportMapper mapper = getMapper(c);
            // With no mapper or a null icon, the icon path stays null.
            AssetPath icon = mapper == null ? null : mapper.getIcon(c);
            result.add(new CounterForReport(c, icon == null ? null : mapReportIconAssetPathToPath(icon)));
        }
        return result;
    }

    /** Where a report reads an icon: its path on the class path. */
    public static String mapReportIconAssetPathToPath(AssetPath assetPath)
    {
        // A null asset gives null.
        return assetPath == null ? null : assetPath.getResourcePath();
    }

    /** "(NN.N%)" of part in total, in the locale; "(0%)" for an empty total. */
    public static String calculatePercentOfTotalString(long part, long total, Locale locale)
    {
        // Uses the locale's percent format; for example, part 1 of total 3 is 0.333, shown as
        // (33.3%) in US English.
        NumberFormat f = NumberFormat.getPercentInstance(locale == null ? Locale.getDefault() : locale);
        f.setMaximumFractionDigits(1);
        // A zero or negative total gives 0, so the result is (0%) and there is no division by
        // zero.
        return "(" + f.format(total <= 0 ? 0.0 : ((double) part) / total) + ")";
    }

    /** The report strings in the locale of the screen's strings. */
    public static ResourceManager getReportResourceManager(ResourceManager rm, ReportTemplateMetadata reportTemplateMetadata)
    {
        // Without screen strings, the JVM default locale is used.
        return getReportResourceManager(rm == null ? Locale.getDefault() : rm.getLocale(), reportTemplateMetadata);
    }

    /** The report strings in the locale. */
    public static ResourceManager getReportResourceManager(Locale locale, ReportTemplateMetadata reportTemplateMetadata)
    {
        // One bundle serves all reports, in the given locale.
        return ResourceManager.getInstance(locale, REPORTS_BUNDLE);
    }

    /** The report class of a template: its class name, else the generic report of its module data. */
    static Report newReport(ReportTemplateMetadata metadata) throws Exception
    {
        // A null, blank or whitespace-only class name gives the base Report, which fills itself
        // from the providers.
        String className = metadata.getClassName();
        if (className == null || className.trim().isEmpty())
        {
            return new Report();
        }
        // The trimmed name is loaded as given; an unknown class throws ClassNotFoundException to
        // the caller.
        Class<?> c = Class.forName(className.trim());
        // Checked before instantiating, so no class that is not a report gets constructed.
        if (!Report.class.isAssignableFrom(c))
        {
            throw new IllegalArgumentException(className + " is not a report");
        }
        // Needs a no-argument constructor; any exception it throws reaches the caller.
        return (Report) c.getDeclaredConstructor().newInstance();
    }

    /**
     * Makes a report of the template.
     *
     * @param fullHosts the computers the user may see, for a computer-based template (else null)
     * @param lightHosts the computers of the screen's filter lists
     * @param generatedBy who the report is for, as printed (null: the administrator's name)
     * @return the report in the format
     */
    public static byte[] generateReport(ReportTemplateMetadata metadata, ReportFormat format, ReportClassification classification,
                    TimeFilter timeFilter, HostFilter hostFilter, boolean includeNonHost, List<Host> fullHosts, List<LightHost> lightHosts,
                    List<SmartFolder> smartFolders, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, TagFilter tagFilter,
                    Integer administratorID, String generatedBy, Context context, ResourceManager reportResourceManager, boolean encryptReport,
                    String reportPassword, boolean userChooseToHideUnlicensedModules, TNConnection connection) throws Exception
    {
        // Checked against the caller's context before anything is built.
        if (!metadata.isVisible(context))
        {
            throw new IllegalStateException("Report " + metadata.getName() + " is not available");
        }
        Report report = newReport(metadata);
        // A null classification becomes Blank and the full hosts are copied into a new list; the
        // other lists are passed as given, and setUp turns nulls into empty lists.
        report.setUp(metadata, format, classification == null ? ReportClassification.Blank : classification, timeFilter, hostFilter, includeNonHost,
                        fullHosts == null ? new ArrayList<Host>() : new ArrayList<Host>(fullHosts), lightHosts, smartFolders, hostGroups,
                        securityProfiles, tagFilter, administratorID, generatedBy, context, reportResourceManager, encryptReport, reportPassword,
                        userChooseToHideUnlicensedModules, connection);
        return report.generate();
    }

    /** The period of a scheduled report: the last value units (0 hours, 1 days, 2 weeks, 3 months) to now. */
    static TimeFilter scheduledTimeFilter(Integer unit, Integer value, Date now)
    {
        // Starts from now and moves back.
        Calendar from = Calendar.getInstance();
        from.setTime(now);
        // A null value counts as 1.
        int amount = value == null ? 1 : value.intValue();
        // A null or unknown unit means days; for example, unit 2 with value 3 goes back three
        // weeks.
        switch (unit == null ? 1 : unit.intValue())
        {
            case 0:
                from.add(Calendar.HOUR_OF_DAY, -amount);
                break;
            case 2:
                from.add(Calendar.WEEK_OF_YEAR, -amount);
                break;
            case 3:
                from.add(Calendar.MONTH, -amount);
                break;
            default:
                from.add(Calendar.DAY_OF_MONTH, -amount);
        }
        // Ends now, as a custom range.
        return new TimeFilter(from.getTime(), now, TimeFilter.CUSTOM_RANGE);
    }

    /**
     * Runs a scheduled report task: makes the report of its template with its filters and mails
     * it to its administrators (to every administrator with an e-mail address when the task says
     * all). An administrator who protects reports with a password gets a PDF protected with it.
     */
    public static void runScheduledReport(ScheduledTask task, Context context) throws Exception
    {
        ReportTemplateMetadata metadata;
        // The template row is read through a T0 connection that is closed before the tenant work
        // starts.
        try (T0Connection t0 = Tenants.getT0SystemContext().beginT0Connection())
        {
            metadata = ReportTemplateMetadataPeer.retrieveByPK(task.getReportTemplateMetadataID(), t0);
        }
        // A null format means PDF, and an unknown value also gives PDF.
        ReportFormat format = ReportFormat.getReportFormat(task.getReportFormat() == null ? ReportFormat.PDF.getTypeValue() : task.getReportFormat());
        // A null classification is 0, which is Blank.
        ReportClassification classification = ReportClassification
                        .getReportClassification(task.getReportClassification() == null ? 0 : task.getReportClassification());
        // One period serves all recipients and ends when the run starts.
        TimeFilter timeFilter = scheduledTimeFilter(task.getReportTimeRangeUnit(), task.getReportTimeRangeValue(), new Date());
        // Without a stored type the default tag filter is used; otherwise the filter is built from
        // the type and tag string in the task's context.
        TagFilter tagFilter = task.getTagFilterType() == null ? new TagFilter()
                        : new TagFilter(task.getTagFilterType().intValue(), task.getTagFilterTagString(), context);

        // One tenant connection serves all recipients and is closed on return or on an exception.
        try (TNConnection connection = context.beginConnection())
        {
            List<Administrator> recipients = new ArrayList<>();
            // With the all flag set, every administrator that getAdministratorWhere selects is a
            // recipient.
            if (task.getAllAdministratorsFlag())
            {
                recipients.addAll(AdministratorPeer.doSelect(new Criteria(Administrator.getAdministratorWhere()), connection));
            }
            else
            {
                // Otherwise the task's bridge rows name the recipients, and each is looked up by
                // ID.
                for (ScheduledTaskAdministrators bridge : ScheduledTaskAdministratorsPeer
                                .doSelect(new Criteria(new Where("ScheduledTaskID", task.getScheduledTaskID())), connection))
                {
                    recipients.add(AdministratorPeer.retrieveByPK(bridge.getAdministratorID(), connection));
                }
            }
            // Recipients without an address are dropped before any report is made.
            recipients.removeIf(a -> a.getEmailAddress() == null || a.getEmailAddress().trim().isEmpty());
            // With nobody left, the run logs and returns without making a report.
            if (recipients.isEmpty())
            {
                log.info("Scheduled report " + task.getName() + " has no recipient with an e-mail address");
                return;
            }
            // Loaded once and shared by every recipient's host restriction and report.
            List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
            // Strings in the task context's locale, the same for every recipient.
            ResourceManager rm = getReportResourceManager(context.getLocale(), metadata);
            SMTPMailer mailer = EmailUtilities.getConfiguredSMTPMailer(context);

            // Holds the reports made so far by sharing key, so recipients with the same key get
            // the same bytes.
            Map<String, byte[]> reports = new LinkedHashMap<>();
            for (Administrator administrator : recipients)
            {
                // A protected report needs a format with encryption, the administrator's flag
                // turned on and a non-empty password.
                boolean encrypt = format.getSupportsEncryption() && administrator.getEnableReportPDFPassword()
                                && administrator.getReportPDFPassword() != null && !administrator.getReportPDFPassword().isEmpty();
                // Administrators of one role may see the same computers, so they share a report.
                String key = encrypt ? "admin:" + administrator.getAdministratorID() : "role:" + administrator.getAdministratorRoleID();
                byte[] bytes = reports.get(key);
                if (bytes == null)
                {
                    // The report holds only what the recipient may see, as one made on the reports screen.
                    UserContext recipientContext = new UserContext(context.getTenantInfo(), new RoleInfo(administrator.getAdministratorRoleID()),
                                    new UserInfo(administrator.getAdministratorID(), administrator.getUsername()), administrator.getLocale(), "", "",
                                    null, administrator.getTimeZone(), administrator.getTimeFormat());
                    // A null filter type counts as 0; the filter is resolved in the recipient's
                    // context.
                    HostFilter hostFilter = new HostFilter(task.getHostFilterType() == null ? 0 : task.getHostFilterType().intValue(), task.getSmartFolderID(),
                                    task.getHostGroupID(), task.getSecurityProfileID(), task.getHostID(), recipientContext);
                    List<Host> fullHosts = null;
                    // Only computer-based templates get the full host list, ordered by host name
                    // and restricted by appendToCriteriaHostViewRestrictions for the recipient's
                    // context.
                    if (metadata.getHostBasedReport())
                    {
                        Criteria criteria = new Criteria();
                        criteria.orderBy(Host.getSchemaTableStatic().get("Hostname"), true);
                        HostFilter.appendToCriteriaHostViewRestrictions(recipientContext, criteria, "hosts", "HostID", hostGroups, securityProfiles);
                        fullHosts = HostPeer.doSelectNoHidden(criteria, connection);
                    }
                    // No light hosts, smart folders or administrator ID are given; the header
                    // prints the task name as generatedBy, non-host data follows the recipient's
                    // permission, and the hide-unlicensed choice is false.
                    bytes = generateReport(metadata, format, classification, timeFilter, hostFilter, Security.canViewNonHost(recipientContext), fullHosts, null, null, hostGroups,
                                    securityProfiles, tagFilter, null, task.getName(), context, rm, encrypt,
                                    encrypt ? administrator.getReportPDFPassword() : null, false, connection);
                    reports.put(key, bytes);
                }
                // Each recipient gets a separate mail, even when sharing report bytes with others.
                Email email = new Email();
                email.addTo(administrator.getEmailAddress());
                String reportName = rm.getString(metadata.getName());
                // The subject and body come from the core system strings, with the report name and
                // the task name as arguments.
                email.setSubject(ManagerGlobals.getCoreSystemDefaultRM().format("all.scheduledReport.subject", new Object[] { reportName, task.getName() }));
                email.setMsg(ManagerGlobals.getCoreSystemDefaultRM().format("all.scheduledReport.message", new Object[] { reportName, task.getName() }));
                // The attachment's file name comes from the template and the format's extension,
                // and its type is the format's MIME type.
                email.addAttachment(metadata.getGeneratedReportFileName(rm, format.getFileExtension(), true), format.getContentType(), bytes);
                // A failed send propagates and stops the remaining recipients; the connection is
                // still closed.
                mailer.send(email);
            }
            // The count covers only recipients with an address.
            log.info("Scheduled report " + task.getName() + " sent to " + recipients.size() + " administrator(s)");
        }
    }
}
