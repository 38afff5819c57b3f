/*
 * Loads, stores and caches event database server records whose user ID and password are encrypted
 * in the database but handled as plaintext in memory. initializePeer must run first to set the
 * static instance with the encrypt and decrypt callbacks and the context provider. Writes encrypt
 * the caller's object for the insert or update, then restore its plaintext, and put a plaintext
 * copy into a cache keyed by server ID. doSelect decrypts every row it reads, retrieveByPK tries
 * the cache before querying, and doDelete drops the entry once the row is gone.
 */
package com.pelsavio.ds.events.peer;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.ICryptCallback;
import com.pelsavio.ds.events.db.EventDatabaseServer;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special PersistentPeer implementation to get EventDatabaseServer objects
 * that can have decrypted connection parameters (username/password). Each
 * component only needs to instantiate one EventPeer singleton instance.
 * 
 */
public class EventDatabaseServerPeer extends PersistentPeer {

    private static Logger log = LoggerFactory.getLogger(EventDatabaseServerPeer.class);
    /**
     * Stays null until initializePeer or setInstanceForUnitTest assigns it, so instance() returns
     * null before then.
     */
    static EventDatabaseServerPeer instance;
    private ICryptCallback dsmEncryptCallback;
    private ICryptCallback dsmDecryptCallback;
    private IContextProvider contextProvider;

    // Cache of event database servers keyed by their ID.
    private Map<Integer, EventDatabaseServer> eventsOnlyDBs = new ConcurrentHashMap<>();

    public static EventDatabaseServerPeer instance() {
        return instance;
    }

    public static void initializePeer(ICryptCallback dsmEncryptCallback, ICryptCallback dsmDecryptCallback, IContextProvider cp) {
        if ((dsmEncryptCallback == null) || (dsmDecryptCallback == null) || (cp == null)) {
            throw new IllegalArgumentException("EventDatabaseServerPeer parameters cannot be null.");
        }

        // Each call replaces the singleton, and with it the previous instance's cache.
        instance = new EventDatabaseServerPeer(dsmEncryptCallback, dsmDecryptCallback, cp);
    }

    private EventDatabaseServerPeer(ICryptCallback dsmEncryptCallback, ICryptCallback dsmDecryptCallback, IContextProvider cp) {
        this.dsmEncryptCallback = dsmEncryptCallback;
        this.dsmDecryptCallback = dsmDecryptCallback;
        this.contextProvider = cp;
    }

    private void addToCache(EventDatabaseServer db) {
        // ConcurrentHashMap rejects null keys and values, so a server without an ID cannot be
        // cached.
        eventsOnlyDBs.put(db.getEventDatabaseServerID(), db);
    }

    private void removeFromCache(EventDatabaseServer db) {
        eventsOnlyDBs.remove(db.getEventDatabaseServerID());
    }

    public SelectiveEncryptionProperties getDBProperties(Integer dbid) throws SQLException {
        // Uses the cache-first lookup, and converts copy() of the result rather than the object
        // returned.
        EventDatabaseServer server = retrieveByPK(dbid);
        if (server != null) {
            return server.copy().toSelectiveEncryptionProperties();
        } else {
            throw new ObjectNotFoundSQLException("EventDatabaseServer not found: " + dbid);
        }
    }

    public List<SelectiveEncryptionProperties> getAllDBProperties() throws SQLException {
        List<EventDatabaseServer> servers;
        // Queries every row through doSelect, so credentials arrive decrypted. The connection
        // closes before mapping, and this path neither reads nor fills the cache.
        try (IT0Connection c = contextProvider.getContext(0).beginT0Connection()) {
            servers = doSelect(new Criteria(), c);
        }
        return servers.stream().map(EventDatabaseServer::copy).map(EventDatabaseServer::toSelectiveEncryptionProperties)
                .collect(Collectors.toList());
    }

    // Only for unit tests - shouldn't be used externally!
    public void clearEventDbCacheForUnitTests() {
        eventsOnlyDBs.clear();
    }

    protected Collection<EventDatabaseServer> getAllFromCache() {
        return eventsOnlyDBs.values();
    }

    public EventDatabaseServer retrieveByPK(Integer primaryKeyID) throws SQLException {
        // A hit answers without touching the database, returning copy() so callers do not hold the
        // cached object.
        EventDatabaseServer server = eventsOnlyDBs.get(primaryKeyID);
        if (server != null) {
            return server.copy(); // return distinct copy
        }
        Criteria crit = new Criteria().where(EventDatabaseServer.EVENTDATABASESERVERID_COLUMN, primaryKeyID);
        try (IT0Connection c = contextProvider.getContext(0).beginT0Connection()) {
            List<EventDatabaseServer> servers = doSelect(crit, c);
            // Duplicate keys are tolerated: a warning is logged and the first row wins. An empty
            // result falls through to the exception, so null is never returned.
            if (servers.size() > 1) {
                log.warn("Multiple EventDatabaseServer with the same primary key... Returning first one.");
            }
            if (!servers.isEmpty()) {
                EventDatabaseServer eds = servers.get(0);
                // On a miss, the object goes into the cache and a distinct copy goes back to the caller.
                addToCache(eds);
                return eds.copy(); // return distinct copy
            }
        }
        throw new ObjectNotFoundSQLException("EventDatabaseServer not found: " + primaryKeyID);
    }

    /**
     * Inserts a new EventDatabaseServer into the database. Connection params
     * are encrypted. All objects returned/stored by this peer will have
     * unencrypted connection params to make it easy for internal DS components
     * to deal with them.
     * 
     * @param db
     *            database entry
     */
    public void doInsert(EventDatabaseServer db) throws SQLException {
        try (IT0Connection con = contextProvider.getContext(0).beginT0Connection()) {
            doInsert(db, con);
        }
    }

    public void doInsert(EventDatabaseServer db, IT0Session session) throws SQLException {
        // validate runs outside the try, so its failures are not wrapped in SQLException, and no
        // credentials have been changed yet.
        db.validate();
        // Update peer's cached object with new ID
        EventDatabaseServer eds;
        String userID = db.getUserID();
        String userPassword = db.getUserPassword();
        try {
            // The copy is taken before encryption, so the cached object keeps the plaintext user
            // ID and password.
            eds = db.copy();
            db.setUserID(dsmEncryptCallback.apply(session.getContext(), userID));
            db.setUserPassword(dsmEncryptCallback.apply(session.getContext(), userPassword));
            // The insert sees only the encrypted values. Any exception from the callbacks or the
            // insert is rethrown as SQLException, and nothing is cached.
            PersistentPeer.doInsert(db, session);
            // The ID is read back from db after the insert and the copy is marked not new, so the
            // cached copy matches the stored row.
            eds.setEventDatabaseServerID(db.getEventDatabaseServerID());
            eds.setNew(false);
            addToCache(eds);
        } catch (Exception e) {
            // Wrap any exceptions in SQLException
            throw new SQLException(e);
        } finally {
            // Runs on success and failure alike, so the caller's object ends with its original
            // plaintext credentials.
            db.setUserID(userID);
            db.setUserPassword(userPassword);
        }
    }

    /**
     * Mirrors doInsert: it encrypts in place, updates, restores the plaintext, replaces the cache
     * entry under the same ID, and returns the count from PersistentPeer.doUpdate.
     */
    public int doUpdate(EventDatabaseServer db, IT0Session session) throws SQLException {
        db.validate();
        // Update peer's cached object with new ID
        EventDatabaseServer eds;
        int returnValue;
        String userID = db.getUserID();
        String userPassword = db.getUserPassword();
        try {
            eds = db.copy();
            db.setUserID(dsmEncryptCallback.apply(session.getContext(), userID));
            db.setUserPassword(dsmEncryptCallback.apply(session.getContext(), userPassword));
            returnValue = PersistentPeer.doUpdate(db, session);
            eds.setEventDatabaseServerID(db.getEventDatabaseServerID());
            eds.setNew(false);
            addToCache(eds);
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            db.setUserID(userID);
            db.setUserPassword(userPassword);
        }
        return returnValue;
    }

    // Selects servers and decrypts their connection credentials
    public List<EventDatabaseServer> doSelect(Criteria criteria, IT0Session session) throws SQLException {
        // Decryption rewrites each loaded object in place. If any callback fails, the whole call
        // fails with SQLException and no list is returned.
        List<EventDatabaseServer> dbs = PersistentPeer.doSelect(EventDatabaseServer.class, criteria, session);
        try {
            for (EventDatabaseServer db : dbs) {
                db.setUserID(dsmDecryptCallback.apply(session.getContext(), db.getUserID()));
                db.setUserPassword(dsmDecryptCallback.apply(session.getContext(), db.getUserPassword()));
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return dbs;
    }

    public void doDelete(EventDatabaseServer eds, IT0Session session) throws SQLException {
        // The cache entry is removed only after the delete returns, so if the delete throws, the
        // cached copy stays.
        PersistentPeer.doDelete(eds, session);
        removeFromCache(eds);
    }

    // Only used by unit tests
    public static void setInstanceForUnitTest(EventDatabaseServerPeer peer) {
        // Replaces the singleton directly, skipping the null checks in initializePeer.
        instance = peer;
    }
}
