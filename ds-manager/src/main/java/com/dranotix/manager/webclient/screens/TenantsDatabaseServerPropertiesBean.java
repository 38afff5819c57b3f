/*
 * Backs the properties dialog for one tenant database server: it checks access, loads or creates
 * the server record from the request, and on a postback applies and validates the posted fields
 * before running a SAVE or TEST_DATABASE_SERVER_CONNECTION command. An ID of Integer.MIN_VALUE
 * marks the T0-configured server, which is read-only here and whose tenants are those with no
 * server ID. A new server that is not that one skips the tenant query entirely. Getters expose the
 * loaded record to the page, with stored user IDs decrypted and passwords masked except for new
 * non-T0 servers.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.TenantsDatabaseServerSaveCommand;
import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.webclient.scheduler.jobschedulers.TenantInitializationJobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.DatabaseServerInfo;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;

public class TenantsDatabaseServerPropertiesBean extends AbstractTenantsDatabaseServersBean
{ 
    /**
     * Set at the start of every processRequest call, so all getters assume processRequest has
     * already run.
     */
    private TenantDatabaseServer tenantDatabaseServer;
    /**
     * Left unassigned when the dialog is closing or shows a new non-T0 server, because the tenant
     * query is skipped in those cases.
     */
    private List<Tenant> tenants;
    private List<Rights> rightlist = new ArrayList<Rights>();
    public final List<DatabaseServerType> SUPPORTED_DATABASE_SERVER_TYPES;
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;

    public TenantsDatabaseServerPropertiesBean()
    {
        List<DatabaseServerType> supportedDbs = new ArrayList<DatabaseServerType>();
        // With the multiDbTypes feature on, all three server types are offered; otherwise the only
        // choice is the type of the T0 database, converted through its string form.
        if (ManagerGlobals.featureEnabled("multiDbTypes"))
        {
            supportedDbs.add(DatabaseServerType.SQL_SERVER);
            supportedDbs.add(DatabaseServerType.ORACLE_SERVER);
            supportedDbs.add(DatabaseServerType.POSTGRESQL);
        }
        else
        {
            supportedDbs.add(DatabaseServerType.fromString(TenantInfo.getT0().getDatabaseType().toString()));
        }
        SUPPORTED_DATABASE_SERVER_TYPES = Collections.unmodifiableList(supportedDbs);
    }

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        // Both the T0 context and VIEW_TENANTS are required just to open the screen; saving and
        // testing need a further right, checked per command below.
        if (!context.isT0() || !can(Rights.Right.VIEW_TENANTS))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        else if(!ManagerGlobals.isMultiTenant(context))
        {
            throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
        }

        //
        // get tenantDatabaseServer
        //
        try (T0Connection con = context.beginT0Connection())
        {
            tenantDatabaseServer = TenantDatabaseServerPeer.createOrRetrieveTenantDatabaseServer(this, con);
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }

        if (isPostback())
        {
            try
            {
                // Not updating T0 info.
                if (!this.isT0ConfiguredDatabaseServer())
                {
                    tenantDatabaseServer.updateWithParameters(this, context);
                }
                // A ValidationException only sets an error message, so the page is redisplayed;
                // the encoding, security and decoder exceptions from updating abort the request
                // instead.
                tenantDatabaseServer.validate(context);
            }
            catch (ValidationException ex)
            {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new ModelException("Error Unsupported Encoding", ex);
            }
            catch (GeneralSecurityException ex)
            {
                throw new ModelException("Error General Security Exception", ex);
            }
            catch (DecoderException ex)
            {
                throw new ModelException("Error Decoder Exception", ex);
            }

            // An error message from validation blocks both commands.
            if (!isError())
            {
                if (isCommand("SAVE"))
                {
                    // Saving and testing each require CREATE_AND_EDIT_TENANT_DATABASE_SERVERS on
                    // top of the view right checked on entry.
                    if (!context.isT0() || !can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS))
                    {
                        throw new ModelException("Invalid request to tenant database");
                    }

                    saveNewDatabaseConnection();
                }
                else if (isCommand("TEST_DATABASE_SERVER_CONNECTION"))
                {
                    if (!context.isT0() || !can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS))
                    {
                        throw new ModelException("Invalid request to test tenant database connection.");
                    }
                    testDatabaseServerConnection();
                }
            }
        }
        else // !isPostback
        {
            try (T0Connection con = context.beginT0Connection())
            {
                // On the first display of a new server that is not the T0 one, the name is cleared
                // so the form starts blank.
                if (this.isNew() && tenantDatabaseServer.getTenantDatabaseServerID().intValue() != Integer.MIN_VALUE)
                {
                    tenantDatabaseServer.setName("");
                }
            }
            catch (Exception ex)
            {
                throw new ModelException("Error loading data", ex);
            }
        }

        //
        // get tenant list using database
        //
        try (T0Connection con = context.beginT0Connection())
        {
            // When the dialog is closing, no tenant list is needed, so the query is skipped.
            if (!isClosing())
            {
                // Do not select tenants for a new server that is not the T0 configured server.
                if (this.isNew() && tenantDatabaseServer.getTenantDatabaseServerID().intValue() != Integer.MIN_VALUE)
                {
                    return true;// bypass the tenant loading since the
                                // database is not yet created.
                }

                Criteria crit = new Criteria();
                // Tenants are matched on their DATABASESERVERID. For the T0-configured server (ID
                // Integer.MIN_VALUE), the tenants that belong to it are the ones whose server ID
                // IS NULL.
                if (tenantDatabaseServer.getTenantDatabaseServerID().intValue() != Integer.MIN_VALUE)
                {
                    crit.setWhere(new Where(Tenant.DATABASESERVERID, tenantDatabaseServer.getTenantDatabaseServerID()));
                }
                else
                {
                    crit.setWhere(new Where(Tenant.DATABASESERVERID, Where.Operator.IS_NULL));
                }
                crit.orderBy(Tenant.NAME, true);
                crit.setDistinct();

                // doSelectNoHidden returns the distinct matching tenants ordered by name
                // ascending.
                tenants = TenantPeer.doSelectNoHidden(crit, con);
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }

        return true;
    }

    public Integer getTenantDatabaseServerID()
    {
        return tenantDatabaseServer.getTenantDatabaseServerID();
    }

    public String getName()
    {
        return tenantDatabaseServer.getName();
    }

    @Override
    public String getTitle()
    {
        return tenantDatabaseServer.getName();
    }
    
    public boolean isNew()
    {
        return tenantDatabaseServer.isNew();
    }

    public List<Rights> getRightlist()
    {
        return rightlist;
    }

    public DatabaseServerType getDatabaseServerType()
    {
        return tenantDatabaseServer.getDatabaseServerType();
    }

    public String getServerIpAddress()
    {
        return tenantDatabaseServer.getIpAddress();
    }

    public String getServerInstance()
    {
        return tenantDatabaseServer.getInstance();
    }

    public String getUserId() throws ModelException
    {
        try
        {
            // The T0-configured server's user ID is returned as stored. Any other server's
            // non-empty user ID is passed through Crypt.decrypt with the manager private key, and
            // a null or empty one becomes "".
            if (tenantDatabaseServer.getTenantDatabaseServerID().intValue() == Integer.MIN_VALUE)
            {
                return tenantDatabaseServer.getUserId();// T0General does not encrypt.
            }
            else
            {
                if (tenantDatabaseServer.getUserId() != null && !tenantDatabaseServer.getUserId().isEmpty())
                {
                    return Crypt.decrypt(tenantDatabaseServer.getUserId(), ManagerGlobals.getPrivateKey(context));
                }
                else
                {
                    return "";
                }
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
    }

    public String getUserPassword() throws ModelException
    {
        try
        {
            // Only a new server that is not the T0 one gets its decrypted password back. In every
            // other case the fixed mask "********" is returned. Any failure is wrapped in a
            // ModelException.
            if (this.isNew() && tenantDatabaseServer.getTenantDatabaseServerID().intValue() != Integer.MIN_VALUE)
            {
                return tenantDatabaseServer.getDecryptedUserPassword(context);
            }
            else
            {
                return "********";
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
    }

    public String getUserDomain()
    {
        return tenantDatabaseServer.getUserDomain();
    }

    public String getDescription()
    {
        return tenantDatabaseServer.getDescription();
    }

    public boolean canTestDB()
    {
        return can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
    }

    public boolean canEdit()
    {
        // Editing needs the create-and-edit right and is never allowed for the T0-configured
        // server, even when the user holds that right.
        return can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS) && !this.isT0ConfiguredDatabaseServer();
    }

    public boolean isT0ConfiguredDatabaseServer()
    {
        return tenantDatabaseServer.getTenantDatabaseServerID().intValue() == Integer.MIN_VALUE;
    }

    public boolean isTNDatabaseServer()
    {
        // True for any ID other than 0 and Integer.MIN_VALUE. For example, 5 gives true, while
        // Integer.MIN_VALUE gives false.
        return tenantDatabaseServer.getTenantDatabaseServerID().intValue() != 0 && !this.isT0ConfiguredDatabaseServer();
    }

    public TenantDatabaseState getDatabaseState()
    {
        return tenantDatabaseServer.getStateAsTenantDatabaseState();
    }

    public List<Tenant> getTenants()
    {
        return tenants;
    }

    public String getObfuscatedUserPassword()
    {
        // Applies the same rule as getUserPassword but lets exceptions propagate unwrapped.
        if (this.isNew() && !isT0ConfiguredDatabaseServer())
        {
            return tenantDatabaseServer.getDecryptedUserPassword(context);
        }
        else
        {
            return "********";
        }
    }

    public List<TenantDatabaseState> getStateOptions()
    {
        // The state labels are initialised before the options are returned, and the choices are
        // limited to ACTIVE and NO_LONGER_ACCEPTING_TENANT.
        initTenantDatabaseStateLabels();
        return Arrays.asList(TenantDatabaseState.ACTIVE, TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT);
    }

    private void testDatabaseServerConnection()
    {
        // This placeholder TenantInfo (ID -1, fixed name and GUID) serves only to build the
        // DatabaseServerInfo for the test connection; only the server name comes from the record.
        TenantInfo bootstrapTenantInfo = new TenantInfo(-1, "Testing Connection", "Testing-Connection-GUID", TenantState.ACTIVE,
                        Locale.CANADA, TimeZone.getDefault(), tenantDatabaseServer.getName(), "", null, -1, true, new HashSet<>(),false);

        boolean validConnection = false;
        String tenantDatabaseName = null;

        try
        {
            DatabaseServerInfo databaseServerInfo = null;
            if (isT0ConfiguredDatabaseServer())
            {
                // For the T0-configured server, the connection details come from Core's default
                // server. Its user ID and password are encrypted first, because the other branch
                // passes the record's values as they are stored, which getUserId shows are
                // encrypted. The message then names the server by its description.
                TenantDatabaseServer defaultServer = Core.getDefaultTenantDatabaseServer();
                tenantDatabaseName = defaultServer.getDescription();
                databaseServerInfo = bootstrapTenantInfo.getTestConnectionDatabaseServerInfo(defaultServer.getName(),
                                defaultServer.getIpAddress(), defaultServer.getInstance(), defaultServer.getUserDomain(),
                                Crypt.encrypt(defaultServer.getUserId(), ManagerGlobals.getPrivateKey(context)),
                                Crypt.encrypt(defaultServer.getUserPassword(), ManagerGlobals.getPrivateKey(context)),
                                tenantDatabaseServer.getDatabaseServerType());
            }
            else
            {
                // For every other server, the success or failure message names it by IP address.
                tenantDatabaseName = tenantDatabaseServer.getIpAddress();
                databaseServerInfo = bootstrapTenantInfo.getTestConnectionDatabaseServerInfo(tenantDatabaseServer.getName(),
                                tenantDatabaseServer.getIpAddress(), tenantDatabaseServer.getInstance(),
                                tenantDatabaseServer.getUserDomain(), tenantDatabaseServer.getUserId(),
                                tenantDatabaseServer.getUserPassword(), tenantDatabaseServer.getDatabaseServerType());
            }

            // A false result and a thrown exception both end in an error message; only a true
            // result gives the CHECK message.
            validConnection = Persistence1.testConnection(databaseServerInfo);
            if (validConnection)
            {
                setMessage(Severity.CHECK,
                                rm.format("tenantsDatabaseServerProperties.testConnectionSucceeded",
                                new Object[] { tenantDatabaseName }));
            }
            else
            {
                setMessage(SEVERITY_ERROR,
                                rm.format("tenantsDatabaseServerProperties.testConnectionFailed",
                                new Object[] { tenantDatabaseName }));
            }

        }
        catch (Exception e)
        {
            log.error("Unable to connect to database", e);

            // Display the root cause to the user when the connection test fails
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            setMessage(Severity.ERROR, cause.getMessage());
        }
    }

    private void saveNewDatabaseConnection()
    {

        try
        {
            // The save command takes the validated record and the tenant-initialization scheduler
            // type; the screen only reports the outcome.
            TenantsDatabaseServerSaveCommand saveCommand = 
                new TenantsDatabaseServerSaveCommand(
                        tenantDatabaseServer,
                        TenantInitializationJobScheduler.getTenantInitializationJobSchedulerType(),
                        context);
            saveCommand.execute();

            // The opener is told the saved server's ID, taken from the command's result rather
            // than the form, so a newly created ID reaches the list.
            onloadPostOpener("TENANT_DATABASE_SERVER_CREATED", String.valueOf(saveCommand.getSaved()
                            .getTenantDatabaseServerID()));

            // An argument of "CLOSE" closes the dialog after a successful save. Any other argument
            // keeps it open with the changed flag cleared.
            if ("CLOSE".equals(getArgumentsAsString()))
                onloadClose();
            else
                setChanged(false);
        }
        catch (AuthorizationException ae)
        {
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        }
        catch (ValidationException ex)
        {
            setMessage(Severity.ERROR, ex.getMessage(locale));
        }
        // catch the integrity constraint violation to display a more reasonable
        // message to the users.
        catch (Exception e)
        {
            // An integrity-constraint violation is reported as the server name already being in
            // use, as a warning without logging. Any other failure is logged, and the message
            // wording depends on whether the record was new.
            if (ExceptionUtilities.isIntegrityConstraintViolation(e))
            {
                setMessage(Severity.WARNING, rm.getString("error.tenantDatabaseServerNameNameInUse"));
            }
            else
            {
                log.error("Unable to save: ", e);
                if (this.isNew())
                {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                }
                else
                {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                }
            }
        }
    }
}
