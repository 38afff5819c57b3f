/*
 * Implements the event storage server REST contract by translating between the API's
 * EventsStorageServer objects and ITenantEventStorageServerAPI.EventStorageServer objects and
 * delegating each operation to ITenantEventStorageServerAPI. Every method reads the IContext
 * stored on the request under the UserContext attribute, opens a T0 connection from it in
 * try-with-resources, and makes its service call on that connection. Create and modify also stamp
 * the validateDbConnection flag onto the outgoing object, and delete turns the service's two
 * refusal exceptions into NotAllowedException. The private converters api2evt and evt2api hold the
 * field mapping and the defaults for state and server type.
 */
package com.pelsavio.ds.api.base.storageserver.impl;

import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.storageserver.contract.IStorageServerAPI;
import com.pelsavio.ds.api.base.storageserver.objects.EventsStorageServer;
import com.pelsavio.ds.api.base.storageserver.objects.EventsStorageServers;
import com.pelsavio.ds.api.exceptions.NotAllowedException;
import com.pelsavio.ds.events.api.ITenantEventStorageServerAPI;
import com.pelsavio.manager.core.tenants.TenantEventsAPI;

import javax.servlet.http.HttpServletRequest;

public class StorageServerAPI extends API<Integer> implements IStorageServerAPI {
    /**
     * Fixed at construction: true through the public constructor and false only through
     * createWithoutConnectionValidation, then copied onto every object sent by create and modify.
     */
    private final boolean validateDbConnection;

    /**
     * The public no-argument constructor always validates the database connection.
     */
    public StorageServerAPI() {
        this(true);
    }

    private StorageServerAPI(boolean validateDbConnection) {
        super(null);
        this.validateDbConnection = validateDbConnection;
    }

    /**
     * This static helper method creates a StorageServerAPI with the validateDbConnection field set to false such that it
     * will not validate the database connection before creating or modifying servers.
     * @return a StorageServerAPI that skips database connection validation
     */
    public static StorageServerAPI createWithoutConnectionValidation() {
        return new StorageServerAPI(false);
    }

    @Override
    public EventsStorageServer createEventStorageServer(HttpServletRequest request, EventsStorageServer requestEventStorageServer)
        throws Exception
    {
        // The flag is applied after conversion because api2evt only copies request fields and
        // never sets validation.
        ITenantEventStorageServerAPI.EventStorageServer evtStore = api2evt(requestEventStorageServer)
                                                                        .withValidateDbConnection(validateDbConnection);
        IContext context = (IContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        int id;
        // The connection is closed at the end of this block, before the read-back below opens its
        // own connection.
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            ITenantEventStorageServerAPI api = api();
            id = api.addTenantEventStorageServer(evtStore, t0Connection);
        }

        // The server is read back by its new ID so the response shows the stored values, including
        // the generated ID, rather than echoing the request.
        return describeEventStorageServer(request, id);
    }

    @Override
    public EventsStorageServer describeEventStorageServer(HttpServletRequest request, Integer eventStorageServerID)
        throws Exception
    {
        IContext context = (IContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            ITenantEventStorageServerAPI api = api();
            // The ID comes from the path, where the contract's regex allows digits only.
            ITenantEventStorageServerAPI.EventStorageServer evtStore = api.getTenantEventStorageServer(eventStorageServerID,
                                                                                                       t0Connection);
            return evt2api(evtStore);
        }
    }

    @Override
    public EventsStorageServer modifyEventStorageServer(HttpServletRequest request,
                                                        Integer eventStorageServerID,
                                                        EventsStorageServer requestEventStorageServer)
        throws Exception
    {
        IContext context = (IContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            ITenantEventStorageServerAPI api = api();
            // The updated object returned by the service is converted directly, so modify needs no
            // second read the way create does.
            return evt2api(api.updateTenantEventStorageServer(eventStorageServerID,
                                                              api2evt(requestEventStorageServer)
                                                                      .withValidateDbConnection(validateDbConnection),
                                                              t0Connection));
        }
    }

    @Override
    public void deleteEventStorageServer(HttpServletRequest request, Integer eventStorageServerID)
        throws Exception
    {
        IContext context = (IContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The outer try also covers opening and closing the connection; only the two refusal
        // exceptions are mapped, and any other exception propagates unchanged.
        try {
            try (IT0Connection t0Connection = context.beginT0Connection()) {
                ITenantEventStorageServerAPI api = api();
                api.deleteTenantEventStorageServer(eventStorageServerID, t0Connection);
            }
        } catch (ITenantEventStorageServerAPI.CantDeleteServerDueToTenants | ITenantEventStorageServerAPI.CantDeleteServerDueToWrongState e) {
            // A refusal because tenants are still assigned, or because the server is in the wrong
            // state, surfaces as NotAllowedException with the original exception as its cause.
            throw new NotAllowedException(e);
        }
    }

    @Override
    public EventsStorageServers listEventStorageServers(HttpServletRequest request)
        throws Exception
    {
        IContext context = (IContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            EventsStorageServers result = new EventsStorageServers();
            ITenantEventStorageServerAPI api = api();
            // Each stored server is converted with evt2api and added to one result object in the
            // order the service returns them; an empty list gives an empty result.
            api.listTenantEventStorageServers(t0Connection)
                .stream()
                .map(this::evt2api)
                .forEach(result::withEventStorageServer);
            return result;
        }
    }

    /**
     * Copies the name, host, username, password, description and connection parameters as they
     * are, including nulls, while type and state are set only when the request supplies them.
     */
    private ITenantEventStorageServerAPI.EventStorageServer api2evt(EventsStorageServer requestEventStorageServer) {
        ITenantEventStorageServerAPI.EventStorageServer evt = new ITenantEventStorageServerAPI.EventStorageServer()
                .withName(requestEventStorageServer.getStorageName())
                .withHostName(requestEventStorageServer.getHostname())
                .withUsername(requestEventStorageServer.getUsername())
                .withPassword(requestEventStorageServer.getPassword())
                .withDescription(requestEventStorageServer.getDescription())
                .withMiscConnectionParms(requestEventStorageServer.getConnectionParameters());
        if (requestEventStorageServer.getStorageServerType() != null) {
            // The type's value is mapped in two steps, first to DatabaseServerType and then to the
            // persistence layer's DatabaseType that the service expects.
            DatabaseServerType dst = DatabaseServerType.getDatabaseServerType(requestEventStorageServer.getStorageServerType().getValue());
            Persistence1Interface.DatabaseType dbType = DatabaseServerType.convertToP1DatabaseType(dst);
            evt.withServerType(dbType);
        }
        // A null state leaves the state unset on the outgoing object instead of writing a value.
        if (requestEventStorageServer.getStorageState() != null) {
            evt.withState(requestEventStorageServer.getStorageState().getValue());
        }

        return evt;
    }

    private EventsStorageServer evt2api(ITenantEventStorageServerAPI.EventStorageServer evtStore) {
        // The state and type set here are defaults: NOT_ACCEPTING_TENANTS and POSTGRES are
        // returned whenever the stored values below are treated as unset.
        EventsStorageServer edb = new EventsStorageServer()
                .withEventStorageID(evtStore.getID())
                .withStorageName(evtStore.getName())
                .withHostname(evtStore.getHostName())
                .withUsername(evtStore.getUsername())
                .withPassword(evtStore.getPassword())
                .withDescription(evtStore.getDescription())
                .withConnectionParameters(evtStore.getMiscConnParms())
                .withStorageState(EventsStorageServer.StorageState.NOT_ACCEPTING_TENANTS)
                .withDatabaseServerType(EventsStorageServer.StorageServerType.POSTGRES);

        // A stored state of 0 counts as unset, so a server with state 0 is reported as
        // NOT_ACCEPTING_TENANTS; any other value is mapped through StorageState.forValue.
        if (evtStore.getState() != 0) {
            EventsStorageServer.StorageState state = EventsStorageServer.StorageState.forValue(evtStore.getState());
            edb.setStorageState(state);
        }
        // Both a null server type and one whose code is 0 keep the POSTGRES default; otherwise the
        // type is mapped back through DatabaseServerType to its API code.
        if (evtStore.getServerType() != null && evtStore.getServerType().getCode() != 0) {
            DatabaseServerType dbType = DatabaseServerType.fromP1DatabaseType(evtStore.getServerType());
            EventsStorageServer.StorageServerType dbtype = EventsStorageServer.StorageServerType.forValue(dbType.getDatabaseServerTypeCode());
            edb.setStorageServerType(dbtype);
        }
        return edb;
    }

    private ITenantEventStorageServerAPI api() {
        // Each call builds a new TenantEventsAPI and passes it to getInstance, so this class keeps
        // no service reference between requests.
        return ITenantEventStorageServerAPI.getInstance(new TenantEventsAPI());
    }
}
