/*
 * Holds what one report is made with and turns it into bytes. ReportUtilities.generateReport picks
 * the class through newReport, calls setUp and then generate. Until setUp runs, the report name
 * and template key are null, so setUp must come first. The base generateReport asks every provider
 * factory registered under the report name for its parameters, passing this report so providers
 * read the filters, host lists and connection through the getters. It then adds the header
 * parameters, wraps the map in a ReportDataSource and renders the template, which is cached by key
 * and locale, in the chosen format.
 */
package com.dranotix.manager.core.reports;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.text.DateFormat;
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
 * A report being made: its template, format and filters, the connection and strings it is made
 * with. This class makes the reports whose content comes from the modules' data providers
 * (summary, attack, forensic audit, system reports: the providers registered under the
 * template's report name); a report with its own content overrides generateReport.
 */
public class Report
{
    protected static final Log log = LogFactory.getLog(Report.class);

    /**
     * Null when set up without a template; the header then takes its title from the report name
     * alone.
     */
    protected ReportTemplateMetadata reportTemplateMetadata;
    /** The template name the modules' providers are registered under, such as "SummaryReport". */
    protected String reportName;
    /** The template's key, such as "SummaryReport.jasper". */
    protected String repositoryKey;
    /**
     * PDF only until setUp, which stores the given format as it is.
     */
    protected ReportUtilities.ReportFormat format = ReportUtilities.ReportFormat.PDF;
    /**
     * Blank means the header gets no classification line.
     */
    protected ReportUtilities.ReportClassification classification = ReportUtilities.ReportClassification.Blank;
    protected TimeFilter timeFilter;
    protected HostFilter hostFilter;
    protected TagFilter tagFilter;
    /**
     * Read by providers through isIncludeNonHost; scheduled runs set it from
     * Security.canViewNonHost for the recipient.
     */
    protected boolean includeNonHost;
    /** The computers of a computer-based template (the user may see them). */
    protected List<Host> hosts = new ArrayList<>();
    /**
     * One of the lists behind the header's computers line; setUp turns a null list into an empty
     * one, so after setUp none of these lists is null.
     */
    protected List<LightHost> lightHosts = new ArrayList<>();
    protected List<SmartFolder> smartFolders = new ArrayList<>();
    protected List<HostGroup> hostGroups = new ArrayList<>();
    protected List<SecurityProfile> securityProfiles = new ArrayList<>();
    /**
     * Used only to find a name for the header when generatedBy is null.
     */
    protected Integer administratorID;
    /**
     * Printed as it is when set; scheduled runs pass the task's name.
     */
    protected String generatedBy;
    protected Context context;
    /** The report strings. */
    protected ResourceManager reportResourceManager;
    /** The manager's strings in the report's locale. */
    protected ResourceManager dsmResourceManager;
    /**
     * setUp replaces this with the report strings' locale, else the context's.
     */
    protected Locale locale = Locale.getDefault();
    /**
     * Handed to the template together with reportPassword when rendering.
     */
    protected boolean encryptReport;
    protected String reportPassword;
    /**
     * Not read here; providers read it through its getter.
     */
    protected boolean userChooseToHideUnlicensedModules;
    /**
     * The tenant connection that the providers query, that the administrator lookup uses and that
     * the template renders with.
     */
    protected TNConnection connection;

    /**
     * newReport builds report classes reflectively through a no-argument constructor, so every
     * report class needs one.
     */
    public Report()
    {
    }

    /** Gives the report what it is made with (ReportUtilities.generateReport). */
    void setUp(ReportTemplateMetadata metadata, ReportUtilities.ReportFormat format, ReportUtilities.ReportClassification classification,
                    TimeFilter timeFilter, HostFilter hostFilter, boolean includeNonHost, List<Host> hosts, List<LightHost> lightHosts,
                    List<SmartFolder> smartFolders, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, TagFilter tagFilter,
                    Integer administratorID, String generatedBy, Context context, ResourceManager reportResourceManager, boolean encryptReport,
                    String reportPassword, boolean userChooseToHideUnlicensedModules, TNConnection connection)
    {
        this.reportTemplateMetadata = metadata;
        // Without metadata both the key and the template name are null, and reportNameOf then
        // gives an empty name.
        this.repositoryKey = metadata == null ? null : metadata.getRepositoryKey();
        // Providers are looked up by this name, so a template key and a provider's registered name
        // must agree; for example, the key reports/AttackReport.jasper gives AttackReport.
        this.reportName = reportNameOf(repositoryKey, metadata == null ? null : metadata.getName());
        this.format = format;
        this.classification = classification;
        this.timeFilter = timeFilter;
        this.hostFilter = hostFilter;
        this.includeNonHost = includeNonHost;
        // A null list becomes a new empty one; a given list is kept by reference, not copied, so a
        // caller's later change shows in the report.
        this.hosts = hosts == null ? new ArrayList<Host>() : hosts;
        this.lightHosts = lightHosts == null ? new ArrayList<LightHost>() : lightHosts;
        this.smartFolders = smartFolders == null ? new ArrayList<SmartFolder>() : smartFolders;
        this.hostGroups = hostGroups == null ? new ArrayList<HostGroup>() : hostGroups;
        this.securityProfiles = securityProfiles == null ? new ArrayList<SecurityProfile>() : securityProfiles;
        // A default TagFilter replaces null, so providers get a filter object from getTagFilter.
        this.tagFilter = tagFilter == null ? new TagFilter() : tagFilter;
        this.administratorID = administratorID;
        this.generatedBy = generatedBy;
        this.context = context;
        this.reportResourceManager = reportResourceManager;
        // The locale is taken from the report strings, then from the context, then from the JVM
        // default; the number and date formats below all use it.
        this.locale = reportResourceManager != null ? reportResourceManager.getLocale() : context != null ? context.getLocale() : Locale.getDefault();
        // The core strings in the same locale, used for the header's computers line.
        this.dsmResourceManager = ResourceManager.getInstance(this.locale, CoreNamespace.CNS);
        this.encryptReport = encryptReport;
        this.reportPassword = reportPassword;
        this.userChooseToHideUnlicensedModules = userChooseToHideUnlicensedModules;
        this.connection = connection;
    }

    /** "SummaryReport.jasper" gives "SummaryReport"; without a key, the template's name. */
    static String reportNameOf(String repositoryKey, String templateName)
    {
        // A null or empty key falls back to the template name.
        String key = repositoryKey == null || repositoryKey.isEmpty() ? templateName : repositoryKey;
        if (key == null)
        {
            // With neither a key nor a name, the report name is empty.
            return "";
        }
        // Only the part after the last slash counts, e.g. reports/SummaryReport.jasper becomes
        // SummaryReport.jasper.
        int slash = key.lastIndexOf('/');
        if (slash >= 0)
        {
            key = key.substring(slash + 1);
        }
        int dot = key.indexOf('.');
        // The name is cut at the first dot: SummaryReport.jasper gives SummaryReport and
        // a.b.jasper gives a; a key with no dot, or one starting with a dot, is kept whole.
        return dot > 0 ? key.substring(0, dot) : key;
    }

    /** Makes the report. */
    public byte[] generate() throws Exception
    {
        // Subclasses with content of their own override generateReport, not this method.
        return generateReport();
    }

    /** The report's bytes: here the parameters of the modules' providers, laid out by the template. */
    protected byte[] generateReport() throws Exception
    {
        // Insertion order is kept, so parameters reach the data source in provider order.
        Map<String, Object> parameters = new LinkedHashMap<>();
        // ReportData returns the core's factories last, so on a shared key the core's value wins,
        // because each later putAll overwrites earlier entries.
        for (AbstractReportDataProvider.AbstractReportDataProviderFactory factory : ReportData.getProviderFactoryList(reportName))
        {
            parameters.putAll(factory.createReportDataProvider().getReportData(this));
        }
        // Added after the providers, so a header key overwrites a provider's value of the same
        // name.
        addCommonHeaderParameters(parameters);
        ReportDataSource dataSource = new ReportDataSource();
        dataSource.setParameters(parameters);
        // Without a key, the report name serves as the template key; ReportManager makes a
        // template once per key and locale.
        ReportTemplate template = ReportManager.loadReportTemplate(repositoryKey == null ? reportName : repositoryKey, locale);
        // encryptReport and reportPassword are passed to the template unchanged.
        return template.generateReportAsByteArray(format, dataSource, encryptReport, reportPassword, connection);
    }

    /**
     * Adds the header every report shows: title, classification, period, computers, tags, when
     * and for whom it was made, and the strings the labels come from.
     */
    protected void addCommonHeaderParameters(Map<String, Object> parameters)
    {
        // Templates read their labels through this manager, so it is put in even when null.
        parameters.put(ReportTemplate.PARAMETER_RESOURCE_MANAGER, reportResourceManager);
        String title = null;
        if (reportTemplateMetadata != null && reportResourceManager != null)
        {
            // The title is the template's name looked up in the report strings; with no metadata,
            // no strings or a null lookup, the humanized report name is used.
            title = reportResourceManager.get(reportTemplateMetadata.getName(), false);
        }
        parameters.put(ReportTemplate.PARAMETER_TITLE, title != null ? title : ReportTemplate.humanize(reportName));
        if (classification != null && classification != ReportUtilities.ReportClassification.Blank)
        {
            // The classification's string is resolved in the report's locale through its own
            // resource, not through the report strings.
            parameters.put("reportClassification", classification.getResource().getString(locale));
        }
        // Printed only when both ends are set, each with a medium date and a short time, joined by
        // " - ".
        if (timeFilter != null && timeFilter.getFrom() != null && timeFilter.getTo() != null)
        {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            parameters.put("reportTimeRange", df.format(timeFilter.getFrom()) + " - " + df.format(timeFilter.getTo()));
        }
        if (hostFilter != null)
        {
            // The computers line names the filter's target from the light hosts, folders, groups
            // and profiles; in scheduled runs the light hosts and folders are empty lists.
            parameters.put("reportComputers", ScheduledTask.computeHostFilterDetailsString(dsmResourceManager, hostFilter.getType(), hostFilter.getHostID(),
                            hostFilter.getSmartFolderID(), hostFilter.getHostGroupID(), hostFilter.getSecurityProfileID(), lightHosts, smartFolders, hostGroups,
                            securityProfiles));
        }
        // Tags appear only for a filter whose type is not ALL.
        if (tagFilter != null && tagFilter.getType() != TagFilter.ALL)
        {
            parameters.put("reportTags", tagFilter.toString());
        }
        // The time the header is built, which comes after the providers have run.
        parameters.put("reportGeneratedOn", new Date());
        parameters.put("reportGeneratedBy", getGeneratedBy());
    }

    /** Who the report was made for: the given name, else the administrator's name or user name. */
    protected String getGeneratedBy()
    {
        // A given name wins, even an empty one.
        if (generatedBy != null)
        {
            return generatedBy;
        }
        // The lookup needs both the ID and a connection; without them the name is empty.
        if (administratorID != null && connection != null)
        {
            try
            {
                Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                // Uses the administrator's name unless it is null or empty, and then the user
                // name.
                return administrator.getName() != null && !administrator.getName().isEmpty() ? administrator.getName() : administrator.getUsername();
            }
            catch (Exception ex)
            {
                // Any failure of the lookup, such as a missing row, is logged at debug level only
                // and gives an empty name, so the header never stops a report.
                log.debug("No administrator " + administratorID + " for the report header");
            }
        }
        return "";
    }

    /** A number in the report's locale. */
    public String getLocalizedString(long value)
    {
        // Grouped for the locale, e.g. 1234567 gives 1,234,567 in US English.
        return NumberFormat.getIntegerInstance(locale).format(value);
    }

    public String getLocalizedString(double value)
    {
        // At most two fraction digits, rounded: in US English 3.14159 gives 3.14 and 2.5 stays
        // 2.5.
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        f.setMaximumFractionDigits(2);
        return f.format(value);
    }

    /**
     * Moves the calendar on by amount units (a Calendar field), not past the limit.
     *
     * @return true when the calendar had reached the limit already (it is left as it is)
     */
    public boolean incrementPeriod(Calendar calendar, Calendar limit, int calendarUnit, int amount)
    {
        // Already at or past the limit: returns true and leaves the calendar unchanged, which ends
        // a caller's stepping loop.
        if (!calendar.before(limit))
        {
            return true;
        }
        calendar.add(calendarUnit, amount);
        if (calendar.after(limit))
        {
            // An overshoot is clamped; for example, a 7-day step taken 3 days before the limit
            // lands on the limit and returns false, and the next call returns true.
            calendar.setTime(limit.getTime());
        }
        return false;
    }

    /**
     * The unit of the report's counter graphs for its period: hours up to two days, days up to
     * 62 days, else months.
     */
    public int getReportPeriodUnitForCounters()
    {
        // Without both ends of a period the unit is days.
        if (timeFilter == null || timeFilter.getFrom() == null || timeFilter.getTo() == null)
        {
            return Calendar.DAY_OF_MONTH;
        }
        long ms = timeFilter.getTo().getTime() - timeFilter.getFrom().getTime();
        // For example, exactly 48 hours gives hours, 3 days gives days, 62 days is still days, and
        // 63 days gives months.
        long day = 24L * 60 * 60 * 1000;
        if (ms <= 2 * day)
        {
            return Calendar.HOUR_OF_DAY;
        }
        if (ms <= 62 * day)
        {
            return Calendar.DAY_OF_MONTH;
        }
        return Calendar.MONTH;
    }

    public TNConnection getConnection()
    {
        return connection;
    }

    public Context getContext()
    {
        return context;
    }

    public TimeFilter getTimeFilter()
    {
        return timeFilter;
    }

    public HostFilter getHostFilter()
    {
        return hostFilter;
    }

    public TagFilter getTagFilter()
    {
        return tagFilter;
    }

    /**
     * Returns the list itself, not a copy, so a provider's change is seen by providers that run
     * after it.
     */
    public List<Host> getHosts()
    {
        return hosts;
    }

    public List<LightHost> getLightHosts()
    {
        return lightHosts;
    }

    public List<SmartFolder> getSmartFolders()
    {
        return smartFolders;
    }

    public List<HostGroup> getHostGroups()
    {
        return hostGroups;
    }

    public List<SecurityProfile> getSecurityProfiles()
    {
        return securityProfiles;
    }

    public boolean isIncludeNonHost()
    {
        return includeNonHost;
    }

    public ResourceManager getReportResourceManager()
    {
        return reportResourceManager;
    }

    public ResourceManager getDsmResourceManager()
    {
        return dsmResourceManager;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public ReportUtilities.ReportFormat getFormat()
    {
        return format;
    }

    public ReportUtilities.ReportClassification getClassification()
    {
        return classification;
    }

    public String getReportName()
    {
        return reportName;
    }

    public String getRepositoryKey()
    {
        return repositoryKey;
    }

    public boolean isUserChooseToHideUnlicensedModules()
    {
        return userChooseToHideUnlicensedModules;
    }

    public Integer getAdministratorID()
    {
        return administratorID;
    }
}
