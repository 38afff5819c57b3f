/*
 * Drives the schedules list screen. Each request first sets up the search columns, sorting and
 * grouping, lets Helpers2 fill them from the request, and writes any changed sort, group or search
 * choice back as administrator settings. It then runs a DUPLICATE or DELETE command and only after
 * that loads the list, so the rows shown already include the command's effect. Loading builds a
 * Criteria through Helpers2.preSelect, selects schedules, fills their summary fields and hands
 * everything to Helpers2.postSelect. EXPORT reuses the same load without paging, can narrow it to
 * the selected IDs, and records a system event.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScheduleDeleteCommand;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchedulesBean extends ScreenBean implements IMultiColumnSearch {
    /**
     * Stays null until the load at the end of processRequest succeeds, so getList returns null
     * before then.
     */
    private List<Schedule> list = null;
    /**
     * The search helper is given this bean as its IMultiColumnSearch.
     */
    private AdvancedSearch2<Schedule> search = new AdvancedSearch2<Schedule>(this);
    private Sorting2<Schedule> sorting = new Sorting2<Schedule>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Prefix for every per-screen administrator setting, so the sort column is stored under
     * "schedules.sortColumnName", the group column under "schedules.groupByColumnName" and the
     * saved search under "schedules.search".
     */
    public static final String SCREEN_SETTING_KEY = "schedules.";

    @Override
    public boolean processRequest() throws ModelException {
        // Only "name" is mapped to an explicit table, column and VARCHAR type; the two summary
        // columns use the single-argument form.
        search.addSearchColumnMap("name", "schedules", "Name", Types.VARCHAR);
        search.addSearchColumnMap("summaryDescription");
        search.addSearchColumnMap("summarySchedule");
        search.setNumberOfAdvancedSearchBars(1);

        SortingDefinitions.setSortingForSchedules(sorting);

        grouping.setLocale(locale);

        // The stored search string is used only while PERSIST_ADVANCED_SEARCH is on; otherwise an
        // empty string is passed as the last-search fallback.
        String lastSearch = (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "");

        // Defaults when nothing is stored: sort by "name", ascending, page size from the PAGE_SIZE
        // platform setting, and no grouping (empty column name).
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch);
        // Settings are written only when this request altered the sort state, so plain page loads
        // leave them untouched.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            // An empty string is stored when grouping is cleared, matching the "" default read
            // back in the processRequest call above.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // All selected schedules are copied inside one transaction, and only for users holding
        // SCHEDULE_CREATE.
        if (isCommand("DUPLICATE")) {
            if (can(Rights.Right.SCHEDULE_CREATE)) {
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();
                    String selected = "";
                    for (Integer id : ids) {
                        Schedule schedule = SchedulePeer.retrieveByPK(id, transaction);
                        // The loaded record is marked as new before saving, so the copy is stored
                        // as a separate schedule whose ID is read back below.
                        schedule.setNew(true);
                        // The copy gets a name derived from the original's that SchedulePeer
                        // reports as unique within the same transaction.
                        schedule.setName(SchedulePeer.getUniqueName(schedule.getName(), transaction));
                        // The TBUID is cleared so the copy does not carry the original's value.
                        schedule.setTBUID("");
                        schedule.save(transaction);
                        schedule.auditCreated(transaction);

                        // IDs are comma-joined; copies 41 and 42 give "41,42", so the page runs
                        // mainTableSelectItems([41,42]) on load and selects the new rows.
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += schedule.getScheduleID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");
                    // An exception anywhere in the loop skips this commit and leaves the
                    // transaction to the rollback in finally, with a warning shown instead.
                    context.commit(transaction);
                } catch (Exception e) {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        // No rights check is made here; an AuthorizationException thrown by ScheduleDeleteCommand
        // is turned into the rights message.
        if (isCommand("DELETE")) {
            try {
                Integer[] ids = getArgumentsAsIntegers();
                ScheduleDeleteCommand deleteCommand = new ScheduleDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (ValidationException ex) {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            } catch (AuthorizationException ex) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                // An integrity constraint violation means another record still refers to the
                // schedule, so it is reported as "in use" rather than logged as an error.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(Severity.WARNING, rm.getString("error.scheduleInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }

        }
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // For export, paging is passed as null to preSelect and postSelect, so every matching
            // row is loaded rather than one page.
            boolean isExport = isCommand("EXPORT");
            Criteria crit = new Criteria();
            Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
            list = SchedulePeer.doSelect(crit, connection);
            SchedulePeer.populateSummaryFields(list, connection);
            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport) {
                // Non-empty arguments limit the export to the schedules whose IDs are listed;
                // empty arguments export every row matching the current search.
                if (getArgumentsAsString().length() > 0) {
                    List<Schedule> old = list;
                    list = new ArrayList<Schedule>();
                    for (Schedule o : old) {
                        if (argumentsContainsInteger(o.getScheduleID())) {
                            list.add(o);
                        }
                    }
                }
                export(SCREEN_SETTING_KEY, Schedule.class, (List) list, connection);
                String targetName = "";
                Integer targetId = null;
                // A target name and ID are recorded only when exactly one schedule is exported;
                // otherwise the event carries a null ID and an empty name.
                if (list.size() == 1) {
                    targetName = list.get(0).getName();
                    targetId = list.get(0).getScheduleID();
                }
                SystemEventPeer.saveEvent(SystemEvent.Type.SCHEDULE_EXPORTED, Schedule.class, targetId, targetName, connection);
            }
        } catch (Exception ex) {
            // Any load or export failure becomes a ModelException; the connection is still closed
            // in finally.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }
        return true;
    }

    public List<Schedule> getList() {
        return list;
    }

    public Sorting2<Schedule> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<Schedule> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    /**
     * Always false.
     */
    public boolean implementsASearchConverter() {
        return false;
    }
}
