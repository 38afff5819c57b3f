/*
 * Serves the REST operations that list, read, create, update and delete tenant database servers.
 * Each public entry point first authenticates the session id against a multi-tenant right through
 * MultiTenantHelper, then works through a T0Connection taken from the UserContext and closed in a
 * finally block. Id 0 stands for the default primary server, which is not looked up by primary
 * key: it is built from Core.getDefaultTenantDatabaseServer and the tenants whose server id is
 * null, its update saves only the state as a system setting, and delete rejects it. Create and
 * update encrypt credentials with the manager private key, save through
 * TenantsDatabaseServerSaveCommand, and turn authorization, validation and integrity failures into
 * forbidden or bad-request responses.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.TenantsDatabaseServerDeleteCommand;
import com.dranotix.manager.core.command.TenantsDatabaseServerSaveCommand;
import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.ForbiddenException;
import com.pelsavio.ds.platform.rest.InternalServerErrorException;
import com.pelsavio.ds.platform.rest.api.ITenantDatabaseServerAPI;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.CreateTenantDatabaseServerRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.CreateTenantDatabaseServerResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.DeleteTenantDatabaseServerResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.TenantDatabaseServerElement;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.TenantDatabaseServerListing;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.UpdateTenantDatabaseServerRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.UpdateTenantDatabaseServerResponse;
import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantDatabaseServerAPI implements ITenantDatabaseServerAPI
{

    /**
     * Receives the wrapped SQLException that is logged before each fallback error response is
     * thrown.
     */
    private static final Log log = LogFactory.getLog(TenantDatabaseServerAPI.class);
    /**
     * Shared by both element builders below to turn each Tenant row into the TenantElement
     * attached to a server element.
     */
    private TenantAPI tenantApi = new TenantAPI();

    /**
     * Requires the VIEW_TENANTS right for the session, then delegates to the context overload,
     * which also puts the default server in the result.
     */
    @Override
    public TenantDatabaseServerListing getAllTenantDatabaseServers(String sID) throws Exception {
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getAllTenantDatabaseServers(context);
    }

    /**
     * Requires the VIEW_TENANTS right, then delegates to the context overload; id 0 returns the
     * default server element.
     */
    @Override
    public TenantDatabaseServerElement getTenantDatabaseServer(Integer tenantDatabaseServerId, String sID) throws Exception {
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getTenantDatabaseServer(tenantDatabaseServerId, context);
    }

    /**
     * Builds one server element with its assigned tenants, using a connection that it opens here
     * and always closes. SQL failures come back as a BadRequestException carrying the localized
     * load-failure text.
     */
    public TenantDatabaseServerElement getTenantDatabaseServer(Integer tenantDatabaseServerId, UserContext context) throws SQLException {
        TenantDatabaseServerElement result = null;
        T0Connection t0Connection = null;
        try {

            t0Connection = context.beginT0Connection();
            // equals is called on the literal, so a null id does not throw here; it falls through
            // to the primary-key lookup branch.
            if (new Integer(0).equals(tenantDatabaseServerId)) {
                result = getDefaultDatabaseServerElement(context, t0Connection);
            } else {
                TenantDatabaseServer tenantDB = TenantDatabaseServerPeer.retrieveByPK(tenantDatabaseServerId, t0Connection);
                Criteria tenantsUsingServer = new Criteria();
                // Selects tenants whose DATABASESERVERID equals this server's id, so that the
                // element lists every tenant assigned to it.
                tenantsUsingServer.setWhere(new Where(Tenant.DATABASESERVERID, tenantDB.getTenantDatabaseServerID()));
                List<Tenant> tenantsUsingCurrentServer = TenantPeer.doSelect(tenantsUsingServer, t0Connection);
                result = setAssignedTenantElements(context, tenantDB, tenantsUsingCurrentServer);
            }
        } catch (SQLException e) {
            // The original exception is kept as the cause so the log shows the underlying SQL
            // error, while the caller only sees the localized message.
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            // A load failure here is reported as a bad request, whereas the listing reports the
            // same failure as an internal server error.
            throw new BadRequestException(retExp.getLocalizedMessage());
        } finally {
            // Runs on success and on failure, so the connection opened above is released even when
            // the request ends with an exception.
            context.close(t0Connection);
        }
        return result;
    }

    /**
     * Returns every stored server with its tenants, plus the default server as the first entry. It
     * runs one tenant query per server on the same connection.
     */
    public TenantDatabaseServerListing getAllTenantDatabaseServers(UserContext context) throws SQLException {
        List<TenantDatabaseServerElement> result = new ArrayList<TenantDatabaseServerElement>();
        T0Connection t0Connection = null;
        try {
            t0Connection = context.beginT0Connection();
            // A Criteria without a where clause selects all server rows.
            Criteria crit = new Criteria();
            List<TenantDatabaseServer> tenantDatabaseServers = TenantDatabaseServerPeer.doSelect(crit, t0Connection);
            for (TenantDatabaseServer tenantDB : tenantDatabaseServers) {
                Criteria tenantsUsingServer = new Criteria();
                tenantsUsingServer.setWhere(new Where(Tenant.DATABASESERVERID, tenantDB.getTenantDatabaseServerID()));
                List<Tenant> tenantsUsingCurrentServer = TenantPeer.doSelect(tenantsUsingServer, t0Connection);
                result.add(setAssignedTenantElements(context, tenantDB, tenantsUsingCurrentServer));
            }
            // Inserted at index 0 after the loop, so the default server always comes first; with
            // two stored servers the listing has three entries, and entry 0 has id 0.
            result.add(0, getDefaultDatabaseServerElement(context, t0Connection));

        } catch (SQLException e) {
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw new InternalServerErrorException(retExp.getLocalizedMessage());
        } finally {
            context.close(t0Connection);
        }
        return new TenantDatabaseServerListing(result);
    }

    @Override
    public CreateTenantDatabaseServerResponse addTenantDatabaseServer(CreateTenantDatabaseServerRequest tenantDatabaseServerRequest) throws Exception {

        // Checked before authentication, so a missing body or element fails with an
        // invalid-arguments error even before the session is examined.
        if (tenantDatabaseServerRequest == null || tenantDatabaseServerRequest.getTenantDatabaseServerElement() == null) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        // Creating needs CREATE_AND_EDIT_TENANT_DATABASE_SERVERS; the returned context supplies
        // the locale, the private key and the connection used by the save command.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(tenantDatabaseServerRequest.getSessionId(), Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
        // Used only to fetch the localized name-in-use message when the save hits an integrity
        // constraint.
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        TenantDatabaseServer tenantDatabaseServer = new TenantDatabaseServer();
        TenantDatabaseServerElement tenantDatabaseServerElement = tenantDatabaseServerRequest.getTenantDatabaseServerElement();
        //Validate DB Server Type
        if (!(DatabaseServerType.ORACLE_SERVER.name().equalsIgnoreCase(tenantDatabaseServerElement.getDatabaseType())
            || DatabaseServerType.SQL_SERVER.name().equalsIgnoreCase(tenantDatabaseServerElement.getDatabaseType())
            || DatabaseServerType.POSTGRESQL.name().equalsIgnoreCase(tenantDatabaseServerElement.getDatabaseType()))) {
            // Reached when the type matches none of ORACLE_SERVER, SQL_SERVER or POSTGRESQL,
            // ignoring case; a null type lands here too, because equalsIgnoreCase(null) is false.
            throw BadRequestException.createUnsupportedTenantDatabaseServerTypeException(context);
        }

        // Upper-casing lets a value such as "postgresql" resolve to POSTGRESQL; valueOf cannot
        // fail here because the check above has already matched one of those constant names.
        DatabaseServerType newServerType = DatabaseServerType.valueOf(tenantDatabaseServerElement.getDatabaseType().toUpperCase());
        //Validate DB state
        TenantDatabaseState[] dbStates = TenantDatabaseState.values();
        boolean isSupported = false;
        for (TenantDatabaseState currentState : dbStates) {
            // A state is accepted if it matches any constant other than UNDEFINED, ignoring case
            // and surrounding spaces; a null state is rejected because of the null check.
            if (currentState != TenantDatabaseState.UNDEFINED && tenantDatabaseServerElement.getState() != null && currentState.toString().equalsIgnoreCase((tenantDatabaseServerElement.getState().trim()))) {
                isSupported = true;
            }
        }
        if (!isSupported) {
            throw BadRequestException.createUnsupportedTenantDatabaseServerStateException(context);
        }
        // Applies the same trim and upper-casing as the check, so input padded with spaces or
        // written in lower case maps to the constant the loop matched.
        TenantDatabaseState databaseState = TenantDatabaseState.valueOf(tenantDatabaseServerElement.getState().trim().toUpperCase());

        tenantDatabaseServer.setDatabaseServerType(newServerType);
        tenantDatabaseServer.setState(databaseState);
        // Null text fields are stored as empty strings rather than null.
        tenantDatabaseServer.setInstance((tenantDatabaseServerElement).getInstanceName() == null ? "" : tenantDatabaseServerElement.getInstanceName());
        tenantDatabaseServer.setIpAddress((tenantDatabaseServerElement).getHostName() == null ? "" : tenantDatabaseServerElement.getHostName());
        tenantDatabaseServer.setName((tenantDatabaseServerElement).getDatabaseName() == null ? "" : tenantDatabaseServerElement.getDatabaseName());
        tenantDatabaseServer.setUserDomain((tenantDatabaseServerElement).getDomain() == null ? "" : tenantDatabaseServerElement.getDomain());
        // The user name and password are stored only in encrypted form, using the context's
        // private key; a null or empty value is stored as an empty string instead.
        if (tenantDatabaseServerElement.getUserName() != null && !tenantDatabaseServerElement.getUserName().isEmpty()) {
            tenantDatabaseServer.setUserId(Crypt.encrypt(tenantDatabaseServerElement.getUserName(), ManagerGlobals.getPrivateKey(context)));
        } else {
            tenantDatabaseServer.setUserId("");
        }
        if (tenantDatabaseServerElement.getPassword() != null && !tenantDatabaseServerElement.getPassword().isEmpty()) {
            tenantDatabaseServer.setUserPassword(Crypt.encrypt(tenantDatabaseServerElement.getPassword(), ManagerGlobals.getPrivateKey(context)));
        } else {
            tenantDatabaseServer.setUserPassword("");
        }
        try {
            // The catch order matters: AuthorizationException and ValidationException must be
            // handled before the general Exception clause, or they would be reported with the
            // generic messages.
            TenantsDatabaseServerSaveCommand saveCommand = new TenantsDatabaseServerSaveCommand(tenantDatabaseServer, context);
            saveCommand.execute();
        } catch (AuthorizationException ae) {
            throw ForbiddenException.createNotPermittedException(context);
        } catch (ValidationException ex) {
            throw new BadRequestException(ex.getMessage(context.getLocale()));
        } catch (Exception e) {
            // A constraint violation is reported as the name being in use; any other failure gets
            // the generic unable-to-create message.
            if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                throw new BadRequestException(rm.getString("error.tenantDatabaseServerNameNameInUse"));
            }
            throw new BadRequestException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()));
        }
        CreateTenantDatabaseServerResponse response = new CreateTenantDatabaseServerResponse();
        // The id is read from the same object after the save command has run on it.
        response.setTenantDatabaseServerId(tenantDatabaseServer.getTenantDatabaseServerID());
        return response;
    }

    @Override
    public UpdateTenantDatabaseServerResponse updateTenantDatabaseServer(Integer tenantDatabaseServerId, UpdateTenantDatabaseServerRequest updateTenantDatabaseServerRequest) throws Exception {
        // Id 0 passes this check on purpose, because it selects the default server's state-only
        // update below.
        if (tenantDatabaseServerId == null || updateTenantDatabaseServerRequest == null || updateTenantDatabaseServerRequest.getTenantDatabaseServerElement() == null) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(updateTenantDatabaseServerRequest.getSessionId(), Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        T0Connection t0Connection = null;
        try {
            TenantDatabaseServerElement tenantDatabaseServerElement = updateTenantDatabaseServerRequest.getTenantDatabaseServerElement();
            // Opened before validation, so that an invalid state still goes through the finally
            // block that closes it.
            t0Connection = context.beginT0Connection();
            //Validate DB state
            TenantDatabaseState[] dbStates = TenantDatabaseState.values();
            boolean isSupported = false;
            for (TenantDatabaseState currentState : dbStates) {
                // Unlike create, the state is not checked for null here; a null state throws a
                // NullPointerException, which the outer catch reports as a bad request with the
                // load-failure message.
                if (currentState != TenantDatabaseState.UNDEFINED && currentState.toString().equalsIgnoreCase((tenantDatabaseServerElement.getState().trim()))) {
                    isSupported = true;
                }
            }
            if (!isSupported) {
                throw BadRequestException.createUnsupportedTenantDatabaseServerStateException(context);
            }

            // Check if we are updating the default primary database
            if (tenantDatabaseServerId == 0) {
                Settings.saveSystemSetting(SystemSettingEditable.primaryDatabaseServerState, TenantDatabaseState.valueOf(tenantDatabaseServerElement.getState().trim().toUpperCase()).getStateCode(), null, t0Connection);
            } else {

                // Partial update: each field below overwrites the stored value only when it is
                // non-null and non-empty, so an empty field keeps the existing value and, unlike
                // create, cannot clear it.
                TenantDatabaseServer tenantDB = TenantDatabaseServerPeer.retrieveByPK(tenantDatabaseServerId, t0Connection);
                if (tenantDatabaseServerElement.getState() != null && !tenantDatabaseServerElement.getState().isEmpty()) {
                    TenantDatabaseState databaseState = TenantDatabaseState.valueOf(tenantDatabaseServerElement.getState().trim().toUpperCase());
                    tenantDB.setState(databaseState);
                }

                if (tenantDatabaseServerElement.getInstanceName() != null && !tenantDatabaseServerElement.getInstanceName().isEmpty()) {
                    tenantDB.setInstance(tenantDatabaseServerElement.getInstanceName());
                }
                if ((tenantDatabaseServerElement).getHostName() != null && !tenantDatabaseServerElement.getHostName().isEmpty()) {
                    tenantDB.setIpAddress(tenantDatabaseServerElement.getHostName());
                }
                if ((tenantDatabaseServerElement).getDatabaseName() != null && !tenantDatabaseServerElement.getDatabaseName().isEmpty()) {
                    tenantDB.setName(tenantDatabaseServerElement.getDatabaseName());
                }
                if ((tenantDatabaseServerElement).getDomain() != null && !tenantDatabaseServerElement.getDomain().isEmpty()) {
                    tenantDB.setUserDomain(tenantDatabaseServerElement.getDomain());
                }
                if (tenantDatabaseServerElement.getUserName() != null && !tenantDatabaseServerElement.getUserName().isEmpty()) {
                    // Credentials are re-encrypted only when supplied, so omitting them leaves the
                    // stored encrypted values in place.
                    tenantDB.setUserId(Crypt.encrypt(tenantDatabaseServerElement.getUserName(), ManagerGlobals.getPrivateKey(context)));
                }
                if (tenantDatabaseServerElement.getPassword() != null && !tenantDatabaseServerElement.getPassword().isEmpty()) {
                    tenantDB.setUserPassword(Crypt.encrypt(tenantDatabaseServerElement.getPassword(), ManagerGlobals.getPrivateKey(context)));
                }
                try {
                    // Maps exceptions the same way as create, including the unable-to-create
                    // fallback message.
                    TenantsDatabaseServerSaveCommand saveCommand = new TenantsDatabaseServerSaveCommand(tenantDB, context);
                    saveCommand.execute();
                } catch (AuthorizationException ae) {
                    throw ForbiddenException.createNotPermittedException(context);
                } catch (ValidationException ex) {
                    throw new BadRequestException(ex.getMessage(context.getLocale()));
                } catch (Exception e) {
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        throw new BadRequestException(rm.getString("error.tenantDatabaseServerNameNameInUse"));
                    }
                    throw new BadRequestException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(context.getLocale()));
                }
            }
            return new UpdateTenantDatabaseServerResponse();
        } catch (Exception e) {
            // BadRequestException and ForbiddenException from the validation and save steps are
            // rethrown unchanged, so they are not replaced by the generic wrap below.
            if (e instanceof BadRequestException || e instanceof ForbiddenException) {
                throw e;
            }
            // Any other failure, whether an SQL error or a runtime error, is logged and reported
            // as a bad request with the load-failure text.
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw new BadRequestException(retExp.getLocalizedMessage());
        } finally {
            context.close(t0Connection);
        }
    }

    /**
     * Requires the DELETE_TENANT_DATABASE_SERVERS right; authentication happens before the id is
     * checked.
     */
    @Override
    public DeleteTenantDatabaseServerResponse deleteTenantDatabaseServerById(Integer tenantDatabaseServerId, String sID) throws Exception {

        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.DELETE_TENANT_DATABASE_SERVERS);
        try {
            // Id 0 is rejected because it stands for the default server, which this command does
            // not delete.
            if (tenantDatabaseServerId == null || tenantDatabaseServerId == 0) {
                throw BadRequestException.createRestAPIInvalidArgumentsException();
            }
            // The delete command takes an array of ids, so the single id is wrapped in a
            // one-element array.
            Integer[] tenantDatabaseServerIds = new Integer[1];
            tenantDatabaseServerIds[0] = (tenantDatabaseServerId);
            TenantsDatabaseServerDeleteCommand deleteCommand = new TenantsDatabaseServerDeleteCommand(tenantDatabaseServerIds, context);
            deleteCommand.execute();
        } catch (SQLException e) {
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context.getLocale()), e);
            log.error(retExp);
            throw new BadRequestException(retExp.getLocalizedMessage());
        }
        return new DeleteTenantDatabaseServerResponse();
    }

    /**
     * Copies the server row into an element, with the user name decrypted and no password field
     * set, and attaches the tenants in the order the query returned them.
     */
    private TenantDatabaseServerElement setAssignedTenantElements(UserContext context, TenantDatabaseServer tenantDB, List<Tenant> tenantsUsingCurrentServer) {
        List<TenantElement> tenantElements = new ArrayList<TenantElement>();
        for (Tenant currentTenant : tenantsUsingCurrentServer) {
            tenantElements.add(tenantApi.getTenantElement(currentTenant));
        }

        TenantDatabaseServerElement result = new TenantDatabaseServerElement();

        result.setTenantDatabaseServerId(tenantDB.getTenantDatabaseServerID());
        result.setDatabaseName(tenantDB.getName());
        result.setDatabaseType(tenantDB.getDatabaseServerType().name());
        result.setDomain(tenantDB.getUserDomain());
        result.setHostName(tenantDB.getIpAddress());
        result.setInstanceName(tenantDB.getInstance());
        // The state is exposed by constant name, the same form that create and update accept back
        // after upper-casing.
        result.setState(tenantDB.getStateAsTenantDatabaseState().name());
        result.setUserName(tenantDB.getDecryptedUserId(context));
        result.setTenants(tenantElements);

        return result;
    }

    /**
     * Builds the element for the default server under the fixed id 0. Its tenants are those with
     * no server id, and their summary fields are populated before conversion, which the per-server
     * path does not do.
     */
    private TenantDatabaseServerElement getDefaultDatabaseServerElement(UserContext context, T0Connection t0Connection) throws SQLException {
        TenantDatabaseServer defaultDatabaseServer = Core.getDefaultTenantDatabaseServer();
        TenantDatabaseServerElement defaultDatabaseServerElement = new TenantDatabaseServerElement();
        defaultDatabaseServerElement.setTenantDatabaseServerId(0);
        defaultDatabaseServerElement.setDatabaseName(defaultDatabaseServer.getName());
        defaultDatabaseServerElement.setDatabaseType(defaultDatabaseServer.getDatabaseServerType().name());
        defaultDatabaseServerElement.setDomain(defaultDatabaseServer.getUserDomain());
        defaultDatabaseServerElement.setHostName(defaultDatabaseServer.getIpAddress());
        defaultDatabaseServerElement.setInstanceName(defaultDatabaseServer.getInstance());
        defaultDatabaseServerElement.setState(defaultDatabaseServer.getStateAsTenantDatabaseState().name());
        defaultDatabaseServerElement.setUserName(defaultDatabaseServer.getDecryptedUserId(context));
        Criteria tenantsUsingDefaultServerClause = new Criteria();
        // A tenant with a null DATABASESERVERID runs on the default server, which is why this
        // query tests for IS_NULL rather than for an id.
        tenantsUsingDefaultServerClause.setWhere(new Where(Tenant.DATABASESERVERID, Where.Operator.IS_NULL));
        List<Tenant> tenantsUsingDefaultServer = TenantPeer.doSelect(tenantsUsingDefaultServerClause, t0Connection);
        // Fills the tenants' summary fields for the window from 24 hours ago to now, on the same
        // connection, before they are converted to elements.
        TenantPeer.populateSummaryFields(tenantsUsingDefaultServer, DateUtilities.get24HoursAgo(), DateUtilities.getNow(), 64783, t0Connection);
        List<TenantElement> tenantElements = new ArrayList<TenantElement>();
        for (Tenant currentTenant : tenantsUsingDefaultServer) {
            tenantElements.add(tenantApi.getTenantElement(currentTenant));
        }
        defaultDatabaseServerElement.setTenants(tenantElements);
        return defaultDatabaseServerElement;
    }
}
