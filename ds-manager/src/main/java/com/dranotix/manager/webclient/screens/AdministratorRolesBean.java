/*
 * Serves the administrator roles list screen, with search, sorting, paging and grouping, and runs
 * its DUPLICATE and DELETE commands. processRequest checks the view right and sets up the search
 * columns and sorting. It reads the administrator's saved sort, group and search settings and
 * passes them to Helpers2 with the request, then writes back any that changed. Commands run next,
 * so the list loaded at the end already shows any duplicated or deleted roles. The helper objects
 * live in fields that the page reads through the accessors.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AdministratorRoleDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRoleHost;
import com.dranotix.manager.core.db.AdministratorRoleHostGroup;
import com.dranotix.manager.core.db.AdministratorRoleHostGroupPeer;
import com.dranotix.manager.core.db.AdministratorRoleHostPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.AdministratorRoleRightPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.Arrays;
import java.util.List;

public class AdministratorRolesBean extends ScreenBean implements IMultiColumnSearch {
    //*******************************************************************************************************
    // data properties =====================================================================================
    //*******************************************************************************************************

    private List<AdministratorRole> list = null;
    /**
     * The search helper is given this bean, which implements IMultiColumnSearch.
     */
    private AdvancedSearch2<AdministratorRole> search = new AdvancedSearch2<AdministratorRole>(this);
    
    private Sorting2<AdministratorRole> sorting = new Sorting2<AdministratorRole>();

    

    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    /**
     * Prefix for this screen's per-administrator settings, so the sort column is stored under
     * "administratorRoles.sortColumnName".
     */
    public static final String SCREEN_SETTING_KEY = "administratorRoles.";

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // The check runs before any setup, so a user without the view right gets no data and no
        // commands.
        if (!can(Rights.Right.ADMINISTRATOR_ROLE_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // A single-user license only adds a message here and the screen still loads; the DUPLICATE
        // branch refuses to run in this mode.
        if (isSingleUser()) {
            setMessage(SEVERITY_LICENSE, rm.getString("all.singleUserLicense"));
        }

        // Setup the search panel
        search.addSearchColumnMap("name", "administratorroles", "Name", Types.VARCHAR);
        // Unlike the name column, this mapping gives no table or SQL type.
        search.addSearchColumnMap("summaryDescription", "summaryDescription");
        search.setNumberOfAdvancedSearchBars(1);
        // Setup sorting
        SortingDefinitions.setSortingForAdministratorRoles(sorting);

        grouping.setLocale(locale);

        // Stays empty when search persistence is off, so Helpers2 starts with no saved search; the
        // saved sort defaults to "name" ascending and the saved grouping to "".
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // Initialize the sort, page, search, and grouping helpers
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
                lastSearch);

        // Persist the sort settings
        if (sorting.isChanged()) {
            // Settings are written only when the helper reports a change, not on every request.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        // Persist the group by settings
        if (grouping.isChanged()) {
            // An empty string is stored when there is no grouping, which matches the "" default
            // read above.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            // Unlike sort and grouping, the search is saved on every request while persistence is
            // on.
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // Process any commands
        if (isCommand("DUPLICATE")) {
            // Duplicating needs the create right and a license that is not single-user.
            if (!can(Rights.Right.ADMINISTRATOR_ROLE_CREATE) || isSingleUser()) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } else {
                // Declared outside the try so the finally block can reach it.
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    // The arguments are role ids, and each one is copied in turn inside a single
                    // transaction.
                    Integer[] ids = getArgumentsAsIntegers();
                    String selected = "";
                    
                    for (Integer id : ids) {
                        // The loaded role is reused as the copy: setNew(true) makes save insert it
                        // as a new row. The loop variable id still holds the source key for the
                        // child queries below, and getAdministratorRoleID() gives the copy's key.
                        AdministratorRole administratorRole = AdministratorRolePeer.retrieveByPK(id, transaction);

                        // Save as a new role under a unique name
                        administratorRole.setNew(true);
                        // The copy gets a unique name and is never read-only, so even a read-only
                        // source role yields an editable copy.
                        administratorRole.setName(AdministratorRolePeer.getUniqueName(administratorRole.getName(), transaction));
                        administratorRole.setReadOnly(false);
                        administratorRole.save(transaction);
                        
                        // Create the Right instances
                        List<AdministratorRoleRight> administratorRoleRights = AdministratorRoleRightPeer.doSelect(new Criteria().where("AdministratorRoleID", id), transaction);
                        // Each right row of the source is inserted again as a new row that points
                        // at the copy.
                        for (AdministratorRoleRight administratorRoleRight : administratorRoleRights) {
                            administratorRoleRight.setNew(true);
                            administratorRoleRight.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
                            administratorRoleRight.save(transaction);
                        }
                        
                        // Create the AdministratorRoleHost instances
                        List<AdministratorRoleHost> administratorRoleHosts = AdministratorRoleHostPeer.doSelect(new Criteria().where("AdministratorRoleID", id), transaction);
                        // Host links are copied the same way as rights.
                        for (AdministratorRoleHost administratorRoleHost : administratorRoleHosts) {
                            administratorRoleHost.setNew(true);
                            administratorRoleHost.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
                            administratorRoleHost.save(transaction);
                        }
                        // Create the AdministratorRoleHostGroup instances
                        List<AdministratorRoleHostGroup> administratorRoleHostGroups = AdministratorRoleHostGroupPeer.doSelect(new Criteria().where("AdministratorRoleID", id), transaction);
                        // Host group links are copied the same way.
                        for (AdministratorRoleHostGroup administratorRoleHostGroup : administratorRoleHostGroups) {
                            administratorRoleHostGroup.setNew(true);
                            administratorRoleHostGroup.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
                            administratorRoleHostGroup.save(transaction);
                        }

                        
                        // The creation is audited only after the role and all its child rows are
                        // saved.
                        administratorRole.auditCreated(transaction);
                        // Builds a comma list of the new ids: copies 12 and 13 give "12,13", so
                        // the page runs mainTableSelectItems([12,13]) and selects them.
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += administratorRole.getAdministratorRoleID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");
                    // The commit runs once after every id is copied. If any copy throws, control
                    // jumps to the catch, so none of them is committed and no broadcast is sent.
                    context.commit(transaction);
                    ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                } catch (Exception e) {
                    // The failure is logged and shown as a warning, not rethrown, so the list
                    // below still loads.
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    // The rollback runs on every path, including after a successful commit.
                    context.rollback(transaction);
                }
            }
        }
        if (isCommand("DELETE")) {
            try {
            	// This branch has no rights check of its own. The command takes the id list and
            	// the context, and the catches below turn its exceptions into messages.
            	new AdministratorRoleDeleteCommand(Arrays.asList(getArgumentsAsIntegers()), context).execute();
            } catch (AuthorizationException e) {
                 setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));        
            } catch (ValidationException e) {
                 // Validation errors show their own text in the context's locale, while other
                 // failures get generic messages.
                 setMessage(Severity.ERROR, e.getMessage(context.getLocale()));        
            } catch (Exception e) {
                 setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                 log.error("Error unable to delete administrator role(s): ", e);
            }
        }

        // Get a list of objects
        TNConnection con = null;
        try {
            // The read uses a plain connection, not a transaction.
            con = context.beginConnection();
            Criteria crit = new Criteria();
            // preSelect applies the sort, page, search and grouping state to the criteria before
            // the query, and postSelect gets the results and the same criteria afterwards.
            Helpers2.preSelect(crit, sorting, paging, search, grouping);
            list = AdministratorRolePeer.doSelect(crit, con);
            // Summary fields are filled in for the loaded rows before postSelect runs.
            AdministratorRolePeer.populateSummaryFields(list, con);
            Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);

        } catch (Exception ex) {
            // Unlike command errors, a load failure is rethrown as a ModelException instead of
            // becoming a page message.
            throw new ModelException("Error loading data", ex);
        } finally {
            // The connection is closed whether the load succeeds or fails.
            context.close(con);
        }
        return true;
    }

    //*******************************************************************************************************
    // accessors ===========================================================================================
    //*******************************************************************************************************

    public List<AdministratorRole> getList() {
        return list;
    }

    public Sorting2<AdministratorRole> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<AdministratorRole> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    /**
     * Exposes the same prefix used to build this screen's setting keys.
     */
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    /**
     * Always false; this screen declares no search converter.
     */
    public boolean implementsASearchConverter() {
        return false;
    }

    public boolean isSingleUser() {
        // Reads the global single-user flag, which both the license message and the DUPLICATE
        // check rely on.
        return ManagerGlobals.isSingleUser();
    }
}
