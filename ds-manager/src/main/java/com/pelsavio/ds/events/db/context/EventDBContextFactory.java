package com.pelsavio.ds.events.db.context;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Instance;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.session.BasicDBContext;
import com.dranotix.persistence1.session.LazyDBContext;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;
import com.pelsavio.ds.events.db.EventDatabaseServer;
import com.pelsavio.ds.events.peer.EventDatabaseServerPeer;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds contexts on event databases. The LAZY_DB_CONNECTION flag is read on each call to choose
 * between lazy and basic contexts.
 */
public class EventDBContextFactory {
    private static Logger log = LoggerFactory.getLogger(EventDBContextFactory.class);

    private Persistence1Interface p1 = new Persistence1Instance(); 
    /**
     * Set from the first tenant context built. Every later tenant context must use the same type.
     */
    private Persistence1Interface.DatabaseType dbType;
    private final IFeatureFlagClient featureFlagClient;

    /**
     * Constructor.
     * 
     * @param featureFlagClient the feature flag client
     */
    public EventDBContextFactory(IFeatureFlagClient featureFlagClient) {
        this.featureFlagClient = featureFlagClient;
    }

    /**
     * Used to create a context connected to the main event database of the tenant.
     * @param tinfo The tenant information. Should not be null. {@link TenantEventStorageProperties storageID}
     * 			on the tinfo should not be null.
     * @return IContext
     * @throws SQLException
     */
    public IContext getMainDBContext(EventTenantInfo tinfo) throws SQLException {
    	
    	// Get the database id from the tinfo
    	String dbid = tinfo.getProperties().getProperty(EventTenantInfo.DBID_KEY);
        // A missing DBID_KEY gives a null dbid, which is reported as an invalid database id.
        return getMainDBContext(dbid);		
    }
    
    /**
     * Get an event database context using the event database id.
     * @param dbid
     * @return the context
     * @throws SQLException
     */
    public IContext getMainDBContext(String dbid) throws SQLException {
    	SelectiveEncryptionProperties dbprops;
		try {
			// A non-numeric id and an unknown id both become IllegalArgumentException. Other
			// SQLExceptions propagate to the caller.
			dbprops = EventDatabaseServerPeer.instance().getDBProperties(Integer.valueOf(dbid));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid database id " + dbid);
		} catch (ObjectNotFoundSQLException e) {
			throw new IllegalArgumentException("Unknown event database id " + dbid);
		}
		
		// Create the ITenantInfo needed to connect to the database.
		ITenantInfo dbTinfo = new DBTenantInfo(dbid, dbprops);
        
        // These are the plain context classes, not the Event subclasses, so isEventsDBContext is
        // false for them. checkDBType is not applied here.
        if (featureFlagClient.boolVariation(DsEventsFeatureFlags.LAZY_DB_CONNECTION.getKey(), 0, false)) {
            return new LazyDBContext(p1, dbTinfo);
        } else {
            return new BasicDBContext(p1, dbTinfo);
        }    
    }

    /** 
     * Get an event database context for a tenant using its event storage properties.
     *
     */
    public IContext getContext( ITenantInfo dsmTenantInfo, TenantEventStorageProperties tenantProps )
    {
        SelectiveEncryptionProperties dbProps;
        try {
            // Unlike getMainDBContext, any SQLException here is wrapped as
            // IllegalArgumentException.
            dbProps = EventDatabaseServerPeer.instance().getDBProperties(Integer.valueOf(tenantProps.getStorageID()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid database id " + tenantProps.getStorageID());
        } catch (ObjectNotFoundSQLException e) {
            throw new IllegalArgumentException("Unknown event database id " + tenantProps.getStorageID());
        } catch (SQLException e) {
            throw new IllegalArgumentException("Unable to retrieve the database server for " + tenantProps.getStorageID());
        }
        // The storage id is stored under DBID_KEY so getMainDBContext(EventTenantInfo) and
        // EventTenantInfo equality can read it back.
        dbProps.setProperty(EventTenantInfo.DBID_KEY, tenantProps.getStorageID());

        // Modify the new properties with any changes, except for storageID

        if (tenantProps.getStorageName() != null) {
            dbProps.setProperty("database.name", tenantProps.getStorageName());
        }
        if (tenantProps.getUser() != null) {
            // The user and password keys depend on database.type. For a type T the keys are
            // "database.T.user" and "database.T.password".
            dbProps.setProperty("database." + dbProps.get("database.type") + ".user", tenantProps.getUser());
        }
        if (tenantProps.getPassword() != null) {
            dbProps.setProperty("database." + dbProps.get("database.type") + ".password", tenantProps.getPassword());
        }

        // Create the ITenantInfo needed to connect to the database.
        EventTenantInfo tinfo = new EventTenantInfo(dsmTenantInfo, dbProps);

        // The type is checked before a context is created, so a tenant whose type does not match
        // gets no context.
        checkDBType(tinfo);
        
        if (featureFlagClient.boolVariation(DsEventsFeatureFlags.LAZY_DB_CONNECTION.getKey(), 0, false)) {
            return new LazyEventDBContext(p1, tinfo);
        } else {
            return new EventDBContext(p1, tinfo);
        }
    }
    
    /**
     * The first caller fixes the type and returns without comparing. Every later caller must match
     * it or gets IllegalArgumentException.
     */
    private void checkDBType(ITenantInfo tinfo) {
        if( dbType == null )
        {
            synchronized(this)
            {
                if( dbType == null )
                {
                    dbType = tinfo.getDatabaseType();
                    return;
                }
            }
        }
        if(! dbType.equals(tinfo.getDatabaseType()))
        {
            throw(new IllegalArgumentException("Events database type is " + dbType + "; tenant " + tinfo.toString() + " uses " + tinfo.getDatabaseType()));
        }
        
    }
    
    /**
     * Matches EventDBContext and its subclasses only. The plain contexts from getMainDBContext do
     * not match.
     */
    public static boolean isEventsDBContext( IContext ctxt )
    {
        return ctxt instanceof EventDBContext;
    }
    
    public static boolean isLazyEventsDBContext( IContext ctxt )
    {
    	return ctxt instanceof LazyEventDBContext;
    }
    
	/**
	 * This method will find an ACTIVE event db that is eligible for tenant assignment.
	 * Pick randomly if there are multiple EventDatabases in the ACTIVE state.
	 * @return the event database id, or null if none is found
	 */
	public Integer getEventDBForNewTenant() {
		return getEventDBForNewTenant("events.");
	}

	public Integer getEventDBForNewTenant(String prefix) {
		// "dbwriter." selects DB_WRITER servers, and any other prefix selects ACTIVE ones. The
		// state is compared as a string because the properties hold strings.
		String STATE = prefix.equals("dbwriter.")
				? Integer.toString(EventDatabaseServer.EventDatabaseState.DB_WRITER.getStateCode())
				: Integer.toString(EventDatabaseServer.EventDatabaseState.ACTIVE.getStateCode());

		List<Integer> activeDBIds = new ArrayList<>();
		try {
			activeDBIds = EventDatabaseServerPeer.instance().getAllDBProperties()
			.stream()
			.filter(sep -> STATE.equals(sep.getProperty("database.state")))
			.map(sep -> sep.getProperty("database.dbid"))
			.map(Integer::parseInt)
			.collect(Collectors.toList());
		} catch (SQLException e) {
			// The list stays empty on failure, so the method returns null.
			log.error("Error retrieving event database servers while trying to create a new tenant... Returning null id");
		}

		// Return null when no databases found.
		if (activeDBIds.isEmpty()) {
			return null;
		}

		// Return feature flag storageID if prefix is "dbwriter."
		// and it is a valid DB-writer storage ID to use; otherwise, fall back to pick
		// a storage ID at random.
		if (prefix.equals("dbwriter.")) {
			// The default of -1 matches no id. The flagged id is used only if it is among the
			// eligible servers.
			int storageId = featureFlagClient.intVariation(DsEventsFeatureFlags.DBWRITER_STORAGE_ID.getKey(), 0, -1);
			if (activeDBIds.indexOf(storageId) != -1) {
				return storageId;
			}
		}

		// Picks uniformly at random among the eligible servers.
		return activeDBIds.get(ThreadLocalRandom.current().nextInt(activeDBIds.size()));
	}

	/**
	 * This method will determine if a user specified storage server ID is accepting new tenants.
	 * @param storageServerId
	 * @return True if the server ID is ok, or False if the server ID is not accepting new tenants.
	 */
	public boolean validateEventDBExistsAndIsAcceptingTenants(String prefix, Integer storageServerId) {
		// Same prefix rule as getEventDBForNewTenant: "dbwriter." needs DB_WRITER, any other
		// prefix needs ACTIVE.
		int STATE = prefix.equals("dbwriter.")
				? EventDatabaseServer.EventDatabaseState.DB_WRITER.getStateCode()
				: EventDatabaseServer.EventDatabaseState.ACTIVE.getStateCode();
		EventDatabaseServer databaseServer = null;
		try {
			databaseServer = EventDatabaseServerPeer.instance().retrieveByPK(storageServerId);
			if (databaseServer == null || STATE != databaseServer.getState()) {
				return false;
			}
			return true;
		} catch (SQLException e) {
			log.error("Error retrieving event database server with id: "+storageServerId+". Will randomly select a database server accepting tenants...");
		}
		
		// A lookup failure is reported as not accepting tenants.
		return false;
	}
}
