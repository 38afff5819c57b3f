/*
 * Backs the list of tenant database servers, open only to T0 users with VIEW_TENANTS in a
 * multi-tenant setup. Each request sets up sorting, paging and grouping from the request with
 * stored administrator settings as defaults, and writes any changed sort or group choice back to
 * those settings. It then runs an optional DELETE command and reloads the list afterwards, so
 * deletions are reflected at once. The T0 default server is put in front of the queried rows
 * before post-select processing.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.TenantsDatabaseServerDeleteCommand;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

public class TenantsDatabaseServersBean extends AbstractTenantsDatabaseServersBean
{
    /**
     * Rebuilt on every processRequest call; it is never null after a successful call.
     */
    private List<TenantDatabaseServer> list = null;

    private Sorting2<TenantDatabaseServer> sorting = new Sorting2<TenantDatabaseServer>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    
    /** config setting key names */
    public static final String SCREEN_SETTING_KEY = "tenantDatabaseServer.";
    
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        if (!context.isT0() || !can(Rights.Right.VIEW_TENANTS))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        else if(!ManagerGlobals.isMultiTenant(context))
        {
            throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
        }
            
        // The sort definitions must be set before Helpers2.processRequest reads the requested sort
        // column.
        SortingDefinitions.setSortingForTenantDatabaseServers(sorting);
        grouping.setLocale(locale);
        
        // process sorting/paging/grouping
        Helpers2.processRequest(
            request,
            sorting,
            paging,
            null,
            grouping,
            "mainTable",
            getAdministratorSettingAsString(
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
                "ipAddress"),
            getAdministratorSettingAsBoolean(
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
                false),
            getAdministratorSettingAsInt(
                PlatformSettingsKeys.PAGE_SIZE),
            getAdministratorSettingAsString( 
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"),
                ""), 
            ""
            );

        // save sorting/grouping to user preferences
        if (sorting.isChanged())
        {
           setAdministratorSettingAsString(
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
                sorting.getColumnName());

            setAdministratorSettingAsBoolean(
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
                sorting.isAsc());
        }
        
        if (grouping.isChanged()) 
        {
            setAdministratorSettingAsString(
                new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), 
                grouping.getColumnNameWithEmptyForNull());
        }
        
        // The DELETE command's arguments are read as integer server IDs; deleting needs
        // DELETE_TENANT_DATABASE_SERVERS rather than the edit right.
        if (isCommand("DELETE"))
        {
            if (!can(Rights.Right.DELETE_TENANT_DATABASE_SERVERS))
            {
                throw new AuthenticationException("Invalid request. this user is not allowed to delete tenant database servers.");
            }
            else
            {
                try
                {
                    TenantsDatabaseServerDeleteCommand deleteCommand = new TenantsDatabaseServerDeleteCommand(getArgumentsAsIntegers(), context);
                    deleteCommand.execute();
                }
                catch (MTException mtEx)
                {
                    // if MT exception is about tenant database in use, display warning message.
                    setMessage(Severity.WARNING,rm.getString("error.tenantDatabaseServerInUse"));
                }
                // catch the integrity constraint violation to display a more reasonable message.
                catch (Exception e)
                {
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                    {
                        setMessage(Severity.WARNING,rm.getString("error.tenantDatabaseServerInUse"));
                    }
                    else
                    {
                        log.error("Error unable to delete: ", e);
                        setMessage(Severity.ERROR,PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    }
                }
            }
        }

        
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // load list
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        initTenantDatabaseStateLabels();
        
        try (T0Connection con = context.beginT0Connection())
        {
            Criteria crit = new Criteria();
            
            // process any pre select params
            Helpers2.preSelect(crit, sorting, paging, null, grouping);
            // get list using database
            list = TenantDatabaseServerPeer.doSelect(crit, con);
            // A null result is replaced with an empty list so that the default server can still be
            // inserted.
            if (list == null)
            {
                list = new ArrayList<TenantDatabaseServer>();
            }
            // add the default T0 database server at the top
            list.add(0, Core.getDefaultTenantDatabaseServer());
            // process any post select params
            Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex); 
        }

        
        return true;
    }

    public List<TenantDatabaseServer> getList()
    {
        return list;
    }

    public Sorting2<TenantDatabaseServer> getSorting()
    {
        return sorting;
    }
    
    public Paging2 getPaging()
    {
        return paging;
    }
    
    public Grouping2 getGrouping()
    {
        return grouping;
    }
    
    public String getSettingKey()
    {
        return SCREEN_SETTING_KEY;
    }
    
    /**
     * Returns the same Integer.MIN_VALUE sentinel that the properties screen uses as the ID of the
     * T0-configured server.
     */
    public int getPrimaryDatabaseId()
    {
        return Integer.MIN_VALUE;
    }
    
    public boolean canCreate()
    {
        return can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
    }
    
    public boolean canDelete()
    {
        return can(Rights.Right.DELETE_TENANT_DATABASE_SERVERS);
    }
}
