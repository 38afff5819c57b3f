/*
 * Creates, reads, updates, deletes and lists event database server records through
 * EventDatabaseServer and its peer, converting them to and from the API type EventStorageServer.
 * Reads, updates and lists return records through db2api, which leaves out the password and the
 * connection-validation flag. Updates copy only the fields the request supplies. Deletion is
 * guarded first by the record's state and then by the injected ITenantAPI's count of tenants still
 * using the server.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.ITenantEventStorageServerAPI;
import com.pelsavio.ds.events.peer.EventDatabaseServerPeer;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the database CRUD API for managing tenant databases hosted for event storage that
 * are not the DSM database. This is an implementation of {@link ITenantEventStorageServerAPI}.
 */
public class TenantEventStorageServerAPI implements ITenantEventStorageServerAPI
{

    private static Logger log = LoggerFactory.getLogger(TenantEventStorageServerAPI.class);

    /**
     * Used only by delete, to count the tenants still assigned to a server.
     */
    private ITenantAPI tenantAPI;

    public TenantEventStorageServerAPI(ITenantAPI tenantAPI) {
        this.tenantAPI = tenantAPI;
    }

    @Override
    public int addTenantEventStorageServer(EventStorageServer storageServer, IT0Session session) throws Exception
    {
        // Unlike update, add copies every field as given, nulls included, and this includes the
        // password and the validation flag.
        EventDatabaseServer db = new EventDatabaseServer();

        db.setServerType(storageServer.getServerType());
        db.setName(storageServer.getName());
        db.setDescription(storageServer.getDescription());
        db.setHostname(storageServer.getHostName());
        db.setUserID(storageServer.getUsername());
        db.setUserPassword(storageServer.getPassword());
        db.setState(storageServer.getState());
        db.setMiscConnectionParams(storageServer.getMiscConnParms());
        db.setValidateDbConnection(storageServer.getValidateDbConnection());
        db.save(session);

        return db.getEventDatabaseServerID();
    }

    @Override
    public EventStorageServer getTenantEventStorageServer(int id, IT0Session session) throws Exception
    {
        EventDatabaseServer db = EventDatabaseServerPeer.instance().retrieveByPK(id);
        return db2api(db);
    }

    private EventStorageServer db2api( EventDatabaseServer db)
    {
        // The password and validate flag are not copied, so no get, update or list result carries
        // them.
        return new EventStorageServer()
                    .withID(db.getEventDatabaseServerID())
                    .withServerType(db.getServerType())
                    .withName(db.getName())
                    .withDescription(db.getDescription())
                    .withHostName(db.getHostname())
                    .withUsername(db.getUserID())
                    .withMiscConnectionParms(db.getMiscConnectionParams())
                    .withState(db.getState());
    }

    @Override
    public EventStorageServer updateTenantEventStorageServer(int id, EventStorageServer storageServer, IT0Session session) throws Exception
    {
        // Each applyChange call below writes a field only when the request holds a non-null value
        // for it.
        EventDatabaseServer db = EventDatabaseServerPeer.instance().retrieveByPK(id);

        // only apply changes that are non-null
        applyChange(storageServer::getName, db::setName);
        applyChange(storageServer::getDescription, db::setDescription);
        applyChange(storageServer::getHostName, db::setHostname);
        applyChange(storageServer::getUsername, db::setUserID);
        applyChange(storageServer::getPassword, db::setUserPassword);
        applyChange(storageServer::getMiscConnParms, db::setMiscConnectionParams);
        applyChange(storageServer::getValidateDbConnection, db::setValidateDbConnection);

        // undefined means state is ignored.
        if (storageServer.getState() != EventDatabaseServer.EventDatabaseState.UNDEFINED.getStateCode()) {
            db.setState(storageServer.getState());
        }

        // if the serverType is specified, we'll also change the server type.
        if (storageServer.getServerType() != null && !storageServer.getServerType().equals(db.getServerType())) {
            db.setServerType(storageServer.getServerType());
        }

        // All changes are saved together in one save call.
        db.save(session);

        return db2api(db);
    }

    /**
     * The setter runs only when the getter returns non-null, so a null in the request keeps the
     * stored value, and update can never clear a field to null.
     */
    private <T> void  applyChange(Supplier<T> getter, Consumer<T> setter)
    {
        T obj = getter.get();
        if (obj != null) {
            setter.accept(obj);
        }
    }

    @Override
    public void deleteTenantEventStorageServer(int id, IT0Session session) throws Exception
    {
        EventDatabaseServer db = EventDatabaseServerPeer.instance().retrieveByPK(id);

        log.debug("Deleting events-only DB with id " + id);

        // A missing state counts as UNDEFINED, which then fails the check below.
        int state = db.getState() == null ? EventDatabaseServer.EventDatabaseState.UNDEFINED.getStateCode()
                : db.getState();
        // Only a server in NO_LONGER_ACCEPTING_TENANT may be deleted; the state is checked before
        // any tenants are counted.
        if (EventDatabaseServer.EventDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode() != state)
        {
            throw new CantDeleteServerDueToWrongState("Cannot delete an events database that is accepting tenants");
        }

        // Passes 1 as the maxCount argument; any count above zero blocks the delete.
        if (tenantAPI.countTenantsUsingEventDB(id, 1) > 0)  
        {
            throw new CantDeleteServerDueToTenants("Cannot delete an events database that has tenants assigned to it");
        }

        db.delete(session);

        log.info("Deleted events-only database with id " + id);
    }

    @Override
    public List<EventStorageServer> listTenantEventStorageServers(IT0Session session) throws Exception
    {
        // Fetches every server ordered by the id column and maps each one through db2api.
        return EventDatabaseServerPeer.instance()
                .doSelect(new Criteria().orderBy(EventDatabaseServer.EVENTDATABASESERVERID_COLUMN, true), session)
                .stream().map(db -> db2api(db))
                .collect(Collectors.toList());
    }

}
