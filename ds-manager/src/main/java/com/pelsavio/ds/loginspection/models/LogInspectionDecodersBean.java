/*
 * Backs the list screen for log inspection decoders on top of DBCollectionModelBean, which asks it
 * for rows (doSelect), summary fields, custom grouping order and export, ID and name details.
 * setupHelpers sets up the search, sorting and grouping helpers held in the fields below.
 * processCommands handles the row actions DUPLICATE, DELETE, CHECKOUT and CANCELCHECKOUT, each
 * working on the decoder IDs passed as command arguments. Editor mode decides three things:
 * whether tags can be searched, whether check-out state is loaded, and whether the two check-out
 * commands run at all. The getters at the end expose the helpers and the IMultiColumnSearch
 * defaults.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.DBCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.command.LogInspectionDecoderDeleteCommand;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.util.LogInspectionGroupOrderDefinitions;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogInspectionDecodersBean extends DBCollectionModelBean<LogInspectionDecoder> implements IMultiColumnSearch<LogInspectionDecoder>
{
    /**
     * Prefix under which this screen's settings are kept; getSettingKey returns it.
     */
    public static final String SCREEN_SETTING_KEY = "logInspectionDecoders.";
    public static final int DIALOG_DEFAULT_WIDTH = 1020;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;

    /**
     * The search helper is given this bean, which implements IMultiColumnSearch, so it is tied to
     * the default and setting-key callbacks defined at the end of the class.
     */
    private AdvancedSearch2<LogInspectionDecoder> search = new AdvancedSearch2<LogInspectionDecoder>(this);

    private Sorting2<LogInspectionDecoder> sorting = new Sorting2<LogInspectionDecoder>();

    private Paging2 paging = new Paging2();

    private Grouping2 grouping = new Grouping2();
    @Override
    protected void setupHelpers()
    {
        // A missing license only posts a license-severity message; the helpers are still set up,
        // so the screen renders with the warning.
        if (!isFeatureLicensed())
        {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }

        search.addSearchColumnMap("fullName");
        search.addSearchColumnMap("summaryDescription");
        search.addSearchColumnMap("summarySeverity");
        search.addSearchColumnMap("summaryRecommendable");
        search.addSearchColumnMap("summaryMinimumAgentVersion");
        // Tags can only be searched in editor mode; other sessions never get that column.
        if(isEditorMode())
        {
            search.addSearchColumnMap("tags");
        }
        // The number of advanced search bars comes from a hidden system setting, not from the
        // user.
        search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));

        LogInspectionSortingDefinitions.setSortingForLogInspectionDecoders(sorting);

        grouping.setLocale(locale);
    }

    @Override
    protected void processCommands()
    {
        // Needs the decoder-create right; without it, only a rights error is shown and nothing is
        // read.
        if (isCommand("DUPLICATE"))
        {
            if(can(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE))
            {
                TNTransaction transaction = null;
                try
                {
                    transaction = context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();
                    // All selected decoders are loaded in one IN query, so IDs that no longer
                    // exist are just left out.
                    List<LogInspectionDecoder> decoders = LogInspectionDecoderPeer.doSelect(new Criteria().where("LogInspectionDecoderID", Where.IN, Types.INTEGER, ids), transaction);
                    String selected = "";
                    for (LogInspectionDecoder decoder : decoders)
                    {
                        // Each decoder is turned into a duplicate together with the metadata rows
                        // loaded for its current ID, then saved and audited, all in the same
                        // transaction.
                        decoder.createDuplicate(LogInspectionDecoderMetadataPeer.doSelectWhereLogInspectionDecoderID(decoder.getLogInspectionDecoderID(), transaction), transaction);
                        decoder.save(transaction);
                        decoder.auditCreated(transaction);
                        // Adds a comma only between entries, so IDs 12 and 13 give "12,13" and the
                        // onload script below gets "mainTableSelectItems([12,13])".
                        if(!selected.isEmpty())
                            selected += ",";
                        selected += decoder.getLogInspectionDecoderID();
                    }
                    // The client-side selection of the IDs read after each save is queued before
                    // the commit.
                    onloadCustom("mainTableSelectItems(["+selected+"])");
                    // The commit comes only after the loop, so a failure on any decoder leaves
                    // none of this request's copies in place.
                    context.commit(transaction);
                }
                catch (ValidationException ex)
                {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                }
                catch (Exception e)
                {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                }
                finally
                {
                    // Runs on every path so that work not committed is rolled back, including
                    // after a validation error or any other exception.
                    context.rollback(transaction);
                }
            }
            else
            {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }

        }
        else if (isCommand("DELETE"))
        {
            // DELETE has no rights check here; LogInspectionDecoderDeleteCommand does it and
            // reports a refusal as AuthorizationException.
            try
            {
                Integer[] ids = getArgumentsAsIntegers();
                Command deleteCommand = new LogInspectionDecoderDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            }
            catch (AuthorizationException ex)
            {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
            catch (ValidationException ex)
            {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            }
            catch (Exception e)
            {
                // A foreign-key style violation means the decoder is still referenced, so it is
                // shown as an in-use warning and not logged as an error.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                {
                    setMessage(Severity.WARNING, rm.getString("error.logInspectionDecoderInUse"));
                }
                else
                {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        }
        else if(isCommand("CHECKOUT"))
        {
            // Outside editor mode this command is silently ignored.
            if(isEditorMode())
            {
                TNTransaction t=null;
                try
                {
                    t=context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();
                    List<LogInspectionDecoder> decoders = LogInspectionDecoderPeer.doSelect(new Criteria(new Where("LogInspectionDecoderID", Where.IN, Types.INTEGER, ids)), t);
                    // Summary fields are filled against every checked-out record (the Criteria has
                    // no condition), which gives the version-control state tested below.
                    LogInspectionDecoderPeer.populateSummaryFields(decoders, CheckedOutObjectPeer.doSelect(new Criteria(),t),t);
                    List<LogInspectionDecoder> checkedInLogInspectionDecoders=new ArrayList<LogInspectionDecoder>();
                    for(LogInspectionDecoder logInspectionDecoder:decoders)
                    {
                        // Only decoders now checked in are passed on, so already checked-out
                        // selections are skipped rather than failing.
                        if(logInspectionDecoder.isSummaryVersionControlCheckedIn())
                            checkedInLogInspectionDecoders.add(logInspectionDecoder);
                    }
                    SourceControlUtilities.checkOutOne(checkedInLogInspectionDecoders, t);
                    context.commit(t);
                }
                catch(Exception e)
                {
                    log.error("Error unable to check out: ", e);
                    // The exception's own message is shown to the user as it is, not as a
                    // localized fallback.
                    setMessage(Severity.ERROR, e.getMessage());
                }
                finally
                {
                    context.rollback(t);
                }
            }
        }
        else if(isCommand("CANCELCHECKOUT"))
        {
            // Mirrors CHECKOUT: same loading and summary step, but it cancels check-out.
            if(isEditorMode())
            {
                TNTransaction t=null;
                try
                {
                    t=context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();
                    List<LogInspectionDecoder> decoders = LogInspectionDecoderPeer.doSelect(new Criteria(new Where("LogInspectionDecoderID", Where.IN, Types.INTEGER, ids)), t);
                    LogInspectionDecoderPeer.populateSummaryFields(decoders, CheckedOutObjectPeer.doSelect(new Criteria(),t),t);
                    List<LogInspectionDecoder> checkedInLogInspectionDecoders=new ArrayList<LogInspectionDecoder>();
                    for(LogInspectionDecoder logInspectionDecoder:decoders)
                    {
                        // This list collects the decoders that are currently checked out, the only
                        // ones whose check-out can be cancelled.
                        if(logInspectionDecoder.isSummaryVersionControlCheckedOut())
                            checkedInLogInspectionDecoders.add(logInspectionDecoder);
                    }
                    SourceControlUtilities.cancelCheckOutOne(checkedInLogInspectionDecoders, t);
                    context.commit(t);
                }
                catch(Exception e)
                {
                    log.error("Error unable to cancel out: ", e);
                    setMessage(Severity.ERROR, e.getMessage());
                }
                finally
                {
                    context.rollback(t);
                }
            }
        }
    }
    @Override
    protected List<LogInspectionDecoder> doSelect(Criteria crit, TNSession connection) throws SQLException
    {
        return LogInspectionDecoderPeer.doSelect(crit, connection);
    }

    @Override
    protected void populateSummaryFields(TNSession connection) throws SQLException
    {
        // Check-out records are only loaded in editor mode; otherwise null is passed and the peer
        // fills summaries without them.
        LogInspectionDecoderPeer.populateSummaryFields(list, isEditorMode()?CheckedOutObjectPeer.doSelect(new Criteria(), connection):null, connection);
    }

    @Override
    protected void applyCustomGrouping(TNSession connection) throws SQLException
    {
        // Only these three group columns get an absolute group order from
        // LogInspectionGroupOrderDefinitions; any other column keeps the helper's default
        // ordering.
        if (grouping.columnIs("summaryType"))
        {
            grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionDecoderAbsoluteGroupOrder(2, list, rm, connection));
        }
        else if (grouping.columnIs("summaryIssued"))
        {
            grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionDecoderAbsoluteGroupOrder(3, list, rm, connection));
        }
        else if (grouping.columnIs("summaryOriginallyIssued"))
        {
            grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionDecoderAbsoluteGroupOrder(7, list, rm, connection));
        }
    }

    @Override
    protected SystemEventType getExportSystemEventType() {
        return LogInspectionPluginConstants.LOG_INSPECTION_DECODER_EXPORTED;
    }

    @Override
    protected Integer getID(LogInspectionDecoder obj)
    {
        return obj.getLogInspectionDecoderID();
    }

    @Override
    protected String getName(LogInspectionDecoder obj)
    {
        return obj.getName();
    }

    @Override
    protected Class<LogInspectionDecoder> getObjectClass()
    {
        return LogInspectionDecoder.class;
    }

    public Sorting2<LogInspectionDecoder> getSorting()
    {
        return sorting;
    }

    public AdvancedSearch2<LogInspectionDecoder> getSearch()
    {
        return search;
    }

    public Paging2 getPaging()
    {
        return paging;
    }

    public Grouping2 getGrouping()
    {
        return grouping;
    }

    /**
     * The list starts sorted by fullName, ascending (see getDefaultSortAscending).
     */
    public String getDefaultSortColumn()
    {
        return "fullName";
    }

    public boolean getDefaultSortAscending()
    {
        return true;
    }

    public String getDefaultGroupByColumn()
    {
        return "";
    }

    public String getSettingKey()
    {
        return SCREEN_SETTING_KEY;
    }

    public boolean implementsASearchConverter()
    {
        return false;
    }

    /**
     * Checked on each call against the current context, not cached.
     */
    public boolean isFeatureLicensed()
    {
        return ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI,context);
    }
}
