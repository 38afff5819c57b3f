/*
 * Serves the contacts list screen. It checks the view right, maps the search columns, restores the
 * sort, group and search state from per-administrator settings, and writes back any changes. It
 * then handles a DELETE command for the selected contacts inside one transaction, and only after
 * that loads the current page, so a delete shows in the list it returns. The sorting, paging,
 * search and grouping helpers are shared state: Helpers2 fills them from the request, then uses
 * them to build the query and to post-process the loaded list.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

/**
 * Passed to its own search helper as the IMultiColumnSearch partner, so the helper can call back
 * into this bean.
 */
public class ContactsBean extends ScreenBean implements IMultiColumnSearch
{
    /**
     * Rows for the current page; null until processRequest has finished loading.
     */
    private List<Contact> list = null;
    private AdvancedSearch2<Contact> search = new AdvancedSearch2<Contact>(this);
    private Sorting2<Contact> sorting = new Sorting2<Contact>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    /**
     * Prefix for every per-screen setting key. For example, "contacts." + "sortColumnName" gives
     * contacts.sortColumnName.
     */
    public static final String SCREEN_SETTING_KEY = "contacts.";

    /**
     * Returns true once the page is loaded. A failure while loading is thrown as ModelException,
     * while a failed delete is only reported as a message and loading still goes on.
     */
    public boolean processRequest()
        throws ModelException, AuthenticationException
    {
        // The view right gates the whole screen, including the delete path below, which also
        // checks its own delete right.
        if (!can(Rights.Right.CONTACT_VIEW))
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");

      //Search Criteria
        search.addSearchColumnMap("name", "contacts", "Name", Types.VARCHAR);
        // Unlike the other mappings, this one names no table or SQL type.
        search.addSearchColumnMap("summaryDescription", "summaryDescription");
        search.addSearchColumnMap("phoneNumber", "contacts", "PhoneNumber", Types.VARCHAR);
        search.addSearchColumnMap("mobileNumber", "contacts", "MobileNumber", Types.VARCHAR);
        search.addSearchColumnMap("pagerNumber", "contacts", "PagerNumber", Types.VARCHAR);
        search.addSearchColumnMap("emailAddress", "contacts", "EmailAddress", Types.VARCHAR);
        // Role search reaches into the administratorroles table, which the page query joins in
        // before selecting.
        search.addSearchColumnMap("role", "autoJoinedAdministratorRole", "administratorroles", "Name", Types.VARCHAR);
        search.setNumberOfAdvancedSearchBars(1);

        //Sorting
        SortingDefinitions.setSortingForContacts(sorting);

        //Grouping
        grouping.setLocale(locale);

        // Stays empty when search persistence is off, so no earlier search is restored.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));

        //Process the request (Parse and load session details)
        Helpers2.processRequest(
            request, sorting, paging, search, grouping, "mainTable",
            getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
            getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
            getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
            getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
            lastSearch);

        //Update sort/group
        if (sorting.isChanged())
        {
            // Column and direction are both stored, so the next visit starts in the same order.
            // When nothing is stored, the defaults read above are name, ascending.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());        
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());        
        }
        // An unset grouping is stored as an empty string, which matches the empty default read
        // back above.
        if (grouping.isChanged())
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());

        //Persist Search Criteria
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));

        //Determine action
        if (isCommand("DELETE"))
        {
            if (can(Rights.Right.CONTACT_DELETE))
            {
                TNTransaction connection = null;
                try
                {
                    // Auditing and deleting share this one transaction, so the audit records and
                    // the deletions are committed together.
                    connection = context.beginTransaction();
                    //Delete selected records
                    Integer[] ids = getArgumentsAsIntegers();
                    
                    // Only contacts whose IDs arrived as command arguments are loaded; IDs that
                    // match no contact are simply left out.
                    List<Contact> contacts = ContactPeer.doSelect(
                        new Criteria().where("ContactID", Where.IN, Types.INTEGER, ids), connection);
                    // Every selected contact is audited before any of them is deleted.
                    for (Contact contact : contacts)
                    {
                        contact.auditDeleted(connection);
                    }
                    for (Contact contact : contacts)
                    {
                        contact.delete(connection);
                    }
                    context.commit(connection);
                }
                catch (Exception ex)
                {
                    // A failed delete is logged and shown to the user, and the request continues
                    // on to load the list.
                    log.error("Error unable to delete: ", ex);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
                finally
                {
                    // Runs whether or not commit was reached.
                    context.rollback(connection);
                }
            }
            else
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        }

        //Common setup - loads the current page
        TNConnection con = null;
        try
        {
            con = context.beginConnection();
            Criteria crit = new Criteria();
            // Applies the current sort, page, search and group to the criteria before the query
            // runs.
            Helpers2.preSelect(crit, sorting, paging, search, grouping);
            crit.join(AdministratorRole.class);
            list = ContactPeer.doSelect(crit, con);
            // Summary fields are filled in before postSelect receives the list.
            ContactPeer.populateSummaryFields(list, context);
            Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);
        }
        catch (Exception ex)
        {
            // Any load failure aborts the request; the connection is still closed in the finally
            // block.
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            context.close(con);
        }
        return true;
    }

    public List<Contact> getList()
    {
        return list;
    }

    public Sorting2<Contact> getSorting()
    {
        return sorting;
    }

    public AdvancedSearch2<Contact> getSearch()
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
     * Returns the prefix only, not a full setting key.
     */
    public String getSettingKey()
    {
        return SCREEN_SETTING_KEY;
    }

    /**
     * Always false for this screen.
     */
    public boolean implementsASearchConverter()
    {
        return false;
    }

    public boolean isActiveDirectoryDisabled()
    {
        return ManagerGlobals.isActiveDirectoryDisabled();
    }

    /**
     * A T0 context always allows directory sync; any other context reads the flag from T0's system
     * settings.
     */
    public boolean isAllowSyncWithDirectories()
    {
        if (context.isT0())
            return true;
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithDirectories);
    }
}
