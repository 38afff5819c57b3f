/*
 * Drives the report screen: it reads the submitted report options, turns the chosen period into an
 * explicit from/to range, and either streams a generated report back to the browser or prepares
 * the form's default state. processRequest must run first, because the fields it fills (templates,
 * filters, encryption choice, GUIDs) are what every getter reads when the page renders. On a
 * postback, the progress and password GUIDs come back from the form, so the progress tracker and
 * cached password stay tied to the same entries across submissions. The remaining methods build
 * HTML option lists, JavaScript arrays and boolean flags from the filter type codes.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ReportTemplateMetadata;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class ReportsBean extends ScreenBean
{
  private TimeFilter timeFilter = null;
  private HostFilter hostFilter = null;
  private HostFilterLists hostFilterLists = null;
  private TagFilter tagFilter = null;

  /**
   * Keyed by template name and loaded in processRequest; it stays null until then, so the option
   * and array builders depend on processRequest having reached that step.
   */
  private Map<String, ReportTemplateMetadata> reportTemplates = null;
  private String reportTemplateName = null;
  private ReportUtilities.ReportClassification reportClassification = ReportUtilities.ReportClassification.Blank;
  private ReportUtilities.ReportFormat reportFormat = ReportUtilities.ReportFormat.PDF;
  /**
   * Holds one of the ENCRYPTION_* codes, which are the same values the form posts as
   * "reportEncryption".
   */
  private int reportEncryption = ENCRYPTION_DISABLED;
  /**
   * Kept as a string rather than null so that getReportPassword can call isEmpty on it.
   */
  private String reportPassword = "";
  private boolean adminPasswordAvailable = false;
  private boolean adminPasswordVisible = true;
  private boolean myComputersVisible = true;
  
  private boolean timeRangeLast24HoursRound = true;
  private boolean timeRangeLast7DaysRound = true;

  /**
   * A fresh pair of GUIDs is generated on first load, and each postback echoes them back.
   * progressGUID keys the Progress instance and passwordGUID keys the cached custom password.
   */
  private String progressGUID = "progressGUID";
  private String passwordGUID = "passwordGUID";

  public static final int ENCRYPTION_DISABLED = 0;
  public static final int ENCRYPTION_ADMIN_PASSWORD = 1;
  public static final int ENCRYPTION_CUSTOM_PASSWORD = 2;
  /**
   * The browser only ever receives this mask, never the real password; processRequest recognises
   * it on the way back.
   */
  public static final String PASSWORD_PLACEHOLDER = "*****";
  
  /**
   * The reports select defaults to 300 wide, and getSelectWidth resolves the actual value per
   * locale.
   */
  private static final WidthKey REPORTS_SELECT = new WidthKey(CoreNamespace.CNS, "dimensions.reportsSelect.width", 300);
  
  @Override
  public boolean processRequest() throws ModelException
  {
    // handle form submission
    if (isPostback())
    {
      progressGUID = getParameterAsString("progressGUID");
      passwordGUID = getParameterAsString("passwordGUID");
      reportTemplateName = getParameterAsString("reportTemplates");

      // Classification and format are only overwritten when posted, so the field defaults (Blank,
      // PDF) survive when the parameter is absent.
      if (!isParameterNull("reportClassification"))
      {
        reportClassification = ReportUtilities.ReportClassification.getReportClassification(getParameterAsInt("reportClassification"));
      }
      if (!isParameterNull("format"))
      {
        reportFormat = ReportUtilities.ReportFormat.getReportFormat(getParameterAsInt("format"));
      }
      // Encryption parameters are read only when the chosen format supports encryption; otherwise
      // reportEncryption keeps its current value.
      if (reportFormat.getSupportsEncryption())
      {
        reportEncryption = getParameterAsInt("reportEncryption");
        if (reportEncryption == ENCRYPTION_CUSTOM_PASSWORD)
        {
          // The NoTrim read keeps leading and trailing spaces as part of the password.
          String passwordInput = getParameterAsStringNoTrim("reportPassword");
          // getReportPassword renders the mask whenever a password exists, so receiving the mask
          // back means the user left it unchanged. In that case the real value is restored from
          // the cache under passwordGUID. A new value is cached instead, so the next round trip
          // can restore it.
          if (passwordInput.equals(PASSWORD_PLACEHOLDER))
          {
            reportPassword = (String) Security.getCachedObject(context, passwordGUID);
          }
          else
          {
            reportPassword = getParameterAsStringNoTrim("reportPassword");
            Security.setCachedObject(context, passwordGUID, reportPassword);
          }
        }
      }
      
      timeRangeLast24HoursRound = getParameterAsBoolean("timeRangeLast24HoursRound");
      timeRangeLast7DaysRound = getParameterAsBoolean("timeRangeLast7DaysRound");
    }
    else
    {
      progressGUID = new GUIDGenerator().toString();
      passwordGUID = new GUIDGenerator().toString();
    }

    // The filters are built against this bean, namespace and context, and hostFilterLists is
    // derived from the host filter just built.
    timeFilter = new TimeFilter(this, namespace, context, false, "");
    hostFilter = new HostFilter(this, namespace, context, false, "");
    hostFilterLists = getHostFilterLists(hostFilter, true);
    tagFilter = new TagFilter(this, namespace, context, false, "");

    // With no timeRange parameter, the parsed filter is replaced by range code 1, which
    // isTimeFilterLast24Hours treats as Last 24 Hours.
    if (isParameterNull("timeRange"))
    {
      // default to Last 24 Hours
      timeFilter = new TimeFilter(1, false);
    }

    String reportLabel = null;
    
    TNConnection connection = null;

    try
    {
      // The connection is read-only with read-uncommitted isolation, and the finally block closes
      // it on every exit path, including after the report is streamed.
      connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);  //use read-only transaction
      connection.setReadOnly(true);

      reportTemplates = ReportTemplateMetadataPeer.populateReportTemplateMap(true, connection);

      // A parse error in the time filter surfaces as a generic Exception, so the catch-all handler
      // reports it.
      if (timeFilter.getLastError() != null)
      {
        throw new Exception(timeFilter.getLastError());
      }
      // timeFilter2 is the range actually handed to generateReport. It is rebuilt as an explicit
      // range with code 3 for every code except 4, which keeps the filter as parsed from the
      // request.
      TimeFilter timeFilter2 = new TimeFilter(this, namespace, context, false, "");
      if (timeFilter.getTimeRange() == 1
        || timeFilter.getTimeRange() == 2)
      {
        // The calendars use the connection's time zone, so hour and day boundaries fall in that
        // zone.
        Calendar cal = Calendar.getInstance(connection.getTimeZone());
        if (timeFilter.getTimeRange() == 1)
        {
          // With rounding on, the end is truncated to the hour. For example, at 14:37 the range
          // becomes 14:00 yesterday to 14:00 today; without rounding, it ends at the filter's own
          // "to" time.
          if (timeRangeLast24HoursRound)
          {
            Date thisHour = DateUtilities.getStartOfCurrentHour(cal);
            cal.setTime(thisHour);
          }
          else
          {
            cal.setTime(timeFilter.getTo());
          }
        }
        else
        {
          // With rounding on, the last 7 days run from midnight seven days ago to today's
          // midnight; without rounding, they end at the filter's "to" time.
          if (timeRangeLast7DaysRound)
          {
            Date today = DateUtilities.getStartOfCurrentDay(cal); 
            cal.setTime(today);
          }
          else
          {
            cal.setTime(timeFilter.getTo());
          }
        }
        // The start is derived from the end by copying it and stepping back 7 days for code 2 or 1
        // day for code 1.
        Calendar cal2 = Calendar.getInstance(connection.getTimeZone());
        cal2.setTime(cal.getTime());
        if (timeFilter.getTimeRange() == 2)
        {
          cal2.add(Calendar.DATE, -7);
        }
        else
        {
          cal2.add(Calendar.DATE, -1);
        }
        timeFilter2 = new TimeFilter(cal2.getTime(), cal.getTime(), 3);
      }
      else if (timeFilter.getTimeRange() == 5)
      {
        Calendar cal = Calendar.getInstance(connection.getTimeZone());
        // The previous month spans from the start of last month up to the start of the current
        // month.
        timeFilter2 = new TimeFilter(DateUtilities.getStartOfPreviousMonth(cal), DateUtilities.getStartOfCurrentMonth(cal), 3);
      }
      else if (timeFilter.getTimeRange() != 4)
      {
        // Any other code uses the submitted from/to values. A pair that fails
        // calendarsInDifference(…, 1, 1) raises the error whose key names a from/to difference of
        // more than a year, and that error is reported through the ValidationException handler.
        Calendar cal1 = Calendar.getInstance(connection.getTimeZone());
        cal1.setTime(timeFilter.getFrom());
        Calendar cal2 = Calendar.getInstance(connection.getTimeZone());
        cal2.setTime(timeFilter.getTo());
        if (!DateUtilities.calendarsInDifference(cal1, cal2, 1, 1))
        {
          throw new ValidationException(new Resource(CoreNamespace.CNS, "error.fromAndToDifferenceMoreThanYearApart"));
        }
        timeFilter2 = new TimeFilter(cal1.getTime(), cal2.getTime(), 3);
      }

      if (isCommand("GENERATE"))
      {
        // The Progress entry is fetched by the GUID the page posted, and it is only marked
        // complete after the bytes are written.
        Progress progress = ProgressPool.getAutoDeregisterInstance(progressGUID);

        ReportTemplateMetadata reportTemplateMetadata = reportTemplates.get(reportTemplateName);
        ResourceManager reportResourceManager = ReportUtilities.getReportResourceManager(rm, reportTemplateMetadata);
        // reportLabel is set at this point, so any failure from here on uses the ".named" message
        // that includes the report's name.
        reportLabel = reportResourceManager.getString(reportTemplateName);

        boolean includeNonHost = canViewNonHost();
        // Only filter types 0 (all hosts) and 4 (my hosts) keep the non-host permission; every
        // other type forces includeNonHost to false.
        if (hostFilter.getType() != 0
            && hostFilter.getType() != 4)
        {
          // only the all-hosts and my-hosts filters may include non-host entries
          includeNonHost = false;
        }

        boolean encryptReport = false;
        String password = null;
        // Choosing the admin password only encrypts when the administrator has a report password
        // enabled; otherwise the report is generated unencrypted.
        if (reportEncryption == ENCRYPTION_ADMIN_PASSWORD)
        {
          Administrator admin = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), connection);
          if (admin.getEnableReportPDFPassword())
          {
            encryptReport = true;
            password = admin.getReportPDFPassword();
          }
        }
        else if (reportEncryption == ENCRYPTION_CUSTOM_PASSWORD)
        {
          encryptReport = true;
          password = reportPassword;
        }

        List<Host> fullHosts = null;
          
        // fullHosts is filled only for host-based templates and stays null otherwise. It is
        // ordered by Hostname and limited to the host groups and security profiles in
        // hostFilterLists.
        if (reportTemplateMetadata.getHostBasedReport())
        {
          Criteria crit = new Criteria();
          crit.orderBy(Host.getSchemaTableStatic().get("Hostname"), true);
          HostFilter.appendToCriteriaHostViewRestrictions(context,
                  crit, "hosts", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles());
          fullHosts = HostPeer.doSelectNoHidden(crit, connection);
        }
          
        byte[] reportBytes = ReportUtilities.generateReport(reportTemplateMetadata, 
            reportFormat,
            reportClassification,
            timeFilter2,
            hostFilter,
            includeNonHost,
            fullHosts,
            hostFilterLists.getHosts(),
            hostFilterLists.getSmartFolders(), 
            hostFilterLists.getHostGroups(), 
            hostFilterLists.getSecurityProfiles(),
            tagFilter,
            context.getUserInfo().getID(), 
            null, 
            context, 
            reportResourceManager,
            encryptReport,
            password,
            isUserChooseToHideUnlicensedModules(),
            connection);
        
        // Safari (other than Chrome) gets an ASCII-only file name unless the default locale is US English
        String agent = request.getUserAgent();
        // Non-ASCII file names are allowed when there is no user agent, when the agent lacks
        // "safari", when it contains "chrome", or when the default locale is US. A Chrome agent
        // string contains both words, so it gets true through the "chrome" check.
        boolean supportNonAsciiName = (null == agent || !agent.toLowerCase().contains("safari")
                                       || agent.toLowerCase().contains("chrome")
                                       || Locale.US.equals(connection.getDefaultLocale()) );
        response.setContentType(reportFormat.getContentType());
        // The format decides whether the file opens inline in the browser or downloads as an
        // attachment; the file name logic is the same in both cases.
        if (reportFormat.getDisplayInBrowser())
        {
          addHeaderWithAttachmentFileName(
              reportTemplateMetadata.getGeneratedReportFileName(reportResourceManager, reportFormat.getFileExtension(), supportNonAsciiName), "inline;");
        }
        else
        {
          addHeaderWithAttachmentFileName(
              reportTemplateMetadata.getGeneratedReportFileName(reportResourceManager, reportFormat.getFileExtension(), supportNonAsciiName), "attachment;");
        }
        response.setContentLength(reportBytes.length);
        response.getOutputStream().write(reportBytes, 0, reportBytes.length);

        progress.setComplete();
        // This is the only path that returns false, because the response body has already been
        // written; every other path returns true.
        return false;
      }
      else
      {
        // default state
        
        Administrator admin = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), connection);
        // In the default state, an administrator with an enabled report password gets that option
        // preselected and offered on the form.
        if (admin.getEnableReportPDFPassword())
        {
          // default to the administrator's report password
          reportEncryption = ENCRYPTION_ADMIN_PASSWORD;  
          adminPasswordAvailable = true;
        }
        
        myComputersVisible = ManagerGlobals.featureEnabled("screen.reports.myComputers");
        adminPasswordVisible = ManagerGlobals.featureEnabled("screen.reports.userReportPassword");
      }
    }
    catch (ValidationException ex)
    {
      // A ValidationException message is localized with the request locale; the label is included
      // only if the failure came after the template was resolved.
      if (reportLabel  == null)
      {
        setMessage(SEVERITY_ERROR, rm.format("error.unableToGenerateReport", new Object[] { ex.getMessage(locale) }));
      }
      else
      {
        setMessage(SEVERITY_ERROR, rm.format("error.unableToGenerateReport.named", new Object[] { reportLabel, ex.getMessage(locale) }));
      }
      return true;
    }
    catch (Exception ex)
    {
      // catch-all handler for everything other than ValidationException
      log.error("Could not generate report", ex);
      // Other exceptions are logged with their stack trace, and their unlocalized message is shown
      // to the user.
      if (reportLabel == null)
      {
        setMessage(SEVERITY_ERROR, rm.format("error.unableToGenerateReport", new Object[] { ex.getMessage() }));
      }
      else
      {
        setMessage(SEVERITY_ERROR, rm.format("error.unableToGenerateReport.named", new Object[] { reportLabel, ex.getMessage() }));
      }
      return true;
    }
    finally
    {
      context.close(connection);
    }
    return true;
  }

  /**
   * Returns true (disabled) when the user lacks TASK_UPDATE, when no template is selected, or when
   * the name is unknown. Otherwise it returns the inverse of the template's period-filter flag.
   */
  public boolean disableReportTimeRange()
  {
    // disable time filter widgets if the currently selected report doesn't use it
    if (!can(Rights.Right.TASK_UPDATE))
    {
      return true;
    }

    if (reportTemplateName != null && reportTemplateName.length() > 0)
    {
      ReportTemplateMetadata reportTemplateMetadata = reportTemplates.get(reportTemplateName);
      if (reportTemplateMetadata != null)
      {
        return !reportTemplateMetadata.getPeriodFilter();
      }
    }
    return true;
  }

  /**
   * Follows the same rules as disableReportTimeRange, but driven by the template's host-filter
   * flag.
   */
  public boolean disableReportHostFilter()
  {
    // disable host filter widgets if the currently selected report doesn't use it
    if (!can(Rights.Right.TASK_UPDATE))
    {
      return true;
    }

    if (reportTemplateName != null && reportTemplateName.length() > 0)
    {
      ReportTemplateMetadata reportTemplateMetadata = reportTemplates.get(reportTemplateName);
      if (reportTemplateMetadata != null)
      {
        return !reportTemplateMetadata.getHostFilter();
      }
    }
    return true;
  }

  /**
   * The TreeMap is keyed by localized label, so options come out sorted by label. If two templates
   * share a label, only the one iterated last remains.
   */
  public String getReportTemplateSelectOptions()
  {
    // to display report templates in alphabetical order by report name, we need to localize
    // and cache the results before writing them out, then sort them by label in a treemap

    Map<String, String> alphabetizedEntries = new TreeMap<String, String>();
    for (String templateName : reportTemplates.keySet())
    {
      ResourceManager reportResourceManager = ReportUtilities.getReportResourceManager(rm, reportTemplates.get(templateName));
      String label = reportResourceManager.getString(templateName);
      alphabetizedEntries.put(label,
          "<option value=\"" + templateName + "\" " +
          (templateName != null && templateName.equals(reportTemplateName) ? "selected=\"true\"" : "") + ">" +
          label + "</option>\n");
    }

    StringBuilder html = new StringBuilder();
    // A leading blank "select a report" option is emitted and marked selected when
    // reportTemplateName is null.
    html.append("<option value=\"\" " + (reportTemplateName == null ? "selected=\"true\"" : "") + ">" +
    		rm.getString("all.scheduledTasks.report.selectReport") + "</option>\n");
    for (String option : alphabetizedEntries.values())
    {
      html.append(option);
    }
    return html.toString();
  }

  public String getReportClassificationSelectOptions()
  {
    StringBuilder html = new StringBuilder();
    // Options follow enum order, and each value is getTypeValue, which processRequest maps back
    // through getReportClassification.
    for(ReportUtilities.ReportClassification secretLv : ReportUtilities.ReportClassification.values())
    {
      html.append("<option value=\"" + secretLv.getTypeValue() + "\" "
          + (secretLv == reportClassification ? "selected=\"true\"" : "" ) + ">"
          + secretLv.getResource().getString(locale) + "</option>\n");
    }
    return html.toString();
  }

  /**
   * Emits one JavaScript entry per template, in the map's iteration order. Each entry holds: name,
   * period filter, host filter, host based, specific time based, specific host based, tag filter,
   * then the supported format list.
   */
  public String generateReportInfoArray()
  {
    StringBuilder arrayString = new StringBuilder("var _reportInfoArray = new Array();\n");
    int i = 0;
    Iterator<ReportTemplateMetadata> iterator = reportTemplates.values().iterator();
    while (iterator.hasNext())
    {
      ReportTemplateMetadata template = iterator.next();
      arrayString.append("_reportInfoArray[" + i++ + "] = new Array(");
      arrayString.append("'" + template.getName() + "', ");
      arrayString.append(template.getPeriodFilter() + ", ");
      arrayString.append(template.getHostFilter() + ", ");
      arrayString.append(template.getHostBasedReport() + ", ");
      arrayString.append(template.getSpecificTimeBased() + ", ");
      arrayString.append(template.getSpecificHostBased() + ", ");
      arrayString.append(template.getTagFilter() + ", ");
      String supportedFormats=template.getSupportedFormats();
      
      // set default formats for an empty string
      if(supportedFormats.isEmpty())
          supportedFormats="0,4";
      arrayString.append("["+supportedFormats + "]");
      arrayString.append(");\n");
    }
    return arrayString.toString();
  }

  public String generateReportFormatInfoArray()
  {
    StringBuilder arrayString = new StringBuilder("var _reportFormatInfoArray = new Array();\n");
    for(ReportUtilities.ReportFormat format : ReportUtilities.ReportFormat.values())
    {
      // Entries are indexed by enum ordinal and hold: includes images, supports encryption, then
      // the localized label.
      arrayString.append("_reportFormatInfoArray[" + format.ordinal() + "] = new Array(");
      arrayString.append(format.getIncludesImages() + ", ");
      arrayString.append(format.getSupportsEncryption() + ", ");
      arrayString.append("'" + format.getResource().getString(locale) + "'");
      arrayString.append(");\n");
    }
    return arrayString.toString();
  }

  public int getReportEncryption()
  {
    return reportEncryption;
  }

  public boolean isAdminPasswordAvailable()
  {
    return adminPasswordAvailable;
  }

  public boolean isAdminPasswordVisible()
  {
    return adminPasswordVisible;
  }

  public boolean isMyComputersVisible()
  {
    return myComputersVisible;
  }
  
  public int getSelectWidth()
  {
    return REPORTS_SELECT.getWidth(locale);
  }
  
  public long getAdminGmtOffsetMillis()
  {
  	// The offset is taken at the current instant, so it includes any daylight-saving shift in
  	// effect now.
  	TimeZone adminTz = context.getTimeZone();
  	return adminTz.getOffset(System.currentTimeMillis());
  }

  public String getPreviousMonthLabel()
  {
    // The label names the month before the current one in the administrator's time zone, formatted
    // through the timebar resource.
    Calendar cal = Calendar.getInstance(context.getTimeZone());
    String previousMonth = DateUtilities.getMonthAndYear(context, DateUtilities.getStartOfPreviousMonth(cal));
    return PlatformResources.TIMEBAR_PREVIOUSMONTH.format(locale, new Object[] {previousMonth});
  }

  /**
   * Tag filter type codes: 0 is all, 1 is untagged, 2 is specific tags.
   */
  public boolean isTagFilterAll()
  {
  	return tagFilter.getType() == 0;
  }

  public boolean isTagFilterUntagged()
  {
  	return tagFilter.getType() == 1;
  }

  public boolean isTagFilterTags()
  {
  	return tagFilter.getType() == 2;
  }

  public String getTagFilterTags()
  {
  	return tagFilter.getUnparsedString();
  }

  /**
   * Time range codes: 1 is last 24 hours, 2 is last 7 days, 3 is custom range, 5 is previous
   * month; code 4 has no flag here.
   */
  public boolean isTimeFilterLast24Hours()
  {
  	return timeFilter.getTimeRange() == 1;
  }

  public boolean isTimeFilterLast7Days()
  {
  	return timeFilter.getTimeRange() == 2;
  }

  public boolean isTimeFilterPreviousMonth()
  {
  	return timeFilter.getTimeRange() == 5;
  }

  public boolean isTimeFilterCustomRange()
  {
  	return timeFilter.getTimeRange() == 3;
  }

  /**
   * The from, to and specific date/time values are formatted for the user through the context.
   */
  public String getTimeFilterFromDate()
  {
  	return DateUtilities.getDate(context, timeFilter.getFrom());
  }

  public String getTimeFilterFromTime()
  {
  	return DateUtilities.getTime(context, timeFilter.getFrom());
  }

  public String getTimeFilterToDate()
  {
  	return DateUtilities.getDate(context, timeFilter.getTo());
  }

  public String getTimeFilterToTime()
  {
  	return DateUtilities.getTime(context, timeFilter.getTo());
  }

  public String getTimeFilterSpecificDate()
  {
  	return DateUtilities.getDate(context, timeFilter.getSpecificDate());
  }

  public String getTimeFilterSpecificTime()
  {
  	return DateUtilities.getTime(context, timeFilter.getSpecificDate());
  }
  
  /**
   * Host filter type codes: 0 all, 4 my hosts, 8 smart folder, 1 or 5 group (5 adds subgroups), 2
   * or 7 security profile (7 adds subprofiles), 3 or 6 host.
   */
  public boolean isHostFilterAllHosts()
  {
  	return hostFilter.getType() == 0;
  }

  public boolean isHostFilterMyHosts()
  {
    return hostFilter.getType() == 4;
  }

  public boolean isHostFilterSmartFolder()
  {
  	return hostFilter.getType() == 8;
  }

  public Integer getHostFilterSmartFolderID()
  {
  	// The stored smart folder ID is checked against the loaded tree and list, and the resulting
  	// Long is narrowed to Integer.
  	Long smartFolderId = SmartFolderUtilities.getValidSmartFolderID(hostFilter.getSmartFolderID(), hostFilterLists.getSmartFolderTreeRoot(), hostFilterLists.getSmartFolders());
  	return IntegerUtilities.longToInteger(smartFolderId);
  }

  public List<SmartFolder> getHostFilterSmartFolders()
  {
  	return hostFilterLists.getSmartFolders();
  }

  public TreeviewItem getHostFilterSmartFolderTreeRoot()
  {
    return hostFilterLists.getSmartFolderTreeRoot();
  }

  public boolean isHostFilterGroup()
  {
  	// Both group codes return true here; isHostFilterGroupAndSubgroups singles out the code that
  	// adds subgroups.
  	return hostFilter.getType() == 1 || hostFilter.getType() == 5;
  }

  public Integer getHostFilterGroupID()
  {
  	return hostFilter.getHostGroupID();
  }

  public List<HostGroup> getHostFilterGroups()
  {
    return hostFilterLists.getHostGroups();
  }

  public TreeviewItem getHostFilterGroupTreeRoot()
  {
    return hostFilterLists.getHostGroupTreeRoot();
  }

  public boolean isHostFilterGroupAndSubgroups()
  {
  	return hostFilter.getType() == 5;
  }

  public boolean isHostFilterSecurityProfile()
  {
  	// Both profile codes return true here; isHostFilterSecurityProfileAndSubProfiles singles out
  	// the code that adds subprofiles.
  	return hostFilter.getType() == 2 || hostFilter.getType() == 7;
  }

  public Integer getHostFilterSecurityProfileID()
  {
  	return hostFilter.getSecurityProfileID();
  }

  public List<SecurityProfile> getHostFilterSecurityProfiles()
  {
    return hostFilterLists.getSecurityProfiles();
  }

  public TreeviewItem getHostFilterSecurityProfileTreeRoot()
  {
    return hostFilterLists.getSecurityProfileTreeRoot();
  }

  public boolean isHostFilterSecurityProfileAndSubProfiles()
  {
    return hostFilter.getType() == 7;
  }

  public boolean isHostFilterHost()
  {
  	return hostFilter.getType() == 3 || hostFilter.getType()  == 6;
  }

  public Integer getHostFilterHostID()
  {
    return hostFilter.getHostID();
  }

  public List<LightHost> getHostFilterHosts()
  {
    return hostFilterLists.getHosts();
  }
  
  public boolean isEncryptionDisabled()
  {
  	return reportEncryption == ENCRYPTION_DISABLED;
  }

  public boolean isEncryptionUseAdminPassword()
  {
  	return reportEncryption == ENCRYPTION_ADMIN_PASSWORD;
  }

  public boolean isEncryptionUseCustomPassword()
  {
  	return reportEncryption == ENCRYPTION_CUSTOM_PASSWORD;
  }
  
  public String getProgressGUID()
  {
    return progressGUID;
  }
  
  public String getPasswordGUID()
  {
    return passwordGUID;
  }
  
  public String getReportPassword()
  {
    // The real password is never rendered: the page gets an empty string when none is set and the
    // mask otherwise. processRequest relies on that mask coming back unchanged.
    if (reportPassword.isEmpty())
    {
      return "";
    }
    else
    {
      return PASSWORD_PLACEHOLDER;
    }
  }
  
  /**
   * These return the rounding choices as posted, so the checkboxes keep their state after a
   * postback.
   */
  public boolean isTimeRangeLast24HoursRound()
  {
    return timeRangeLast24HoursRound;
  }
  
  public boolean isTimeRangeLast7DaysRound()
  {
    return timeRangeLast7DaysRound;
  }
}
