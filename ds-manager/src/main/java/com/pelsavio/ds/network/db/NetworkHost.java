/*
 * Maps one row of the networkhosts table, which holds per-host network settings, onto typed
 * getters and setters over the inherited property store. There is at most one such row per host.
 * The column layout lives in a single static SchemaTable shared by all instances. It is built when
 * the class loads and rebuilt on request. The two state columns default to -1, meaning the value
 * is inherited. The effective-state methods resolve that value against licensing and a security
 * profile chain, and validate checks the stateful filter reference.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Each instance is one networkhosts row; its values pass through the property methods inherited
 * from HostExtension, keyed by the column name constants below.
 */
public class NetworkHost extends HostExtension {
	public NetworkHost() {
		// Set in the constructor so every instance carries the resource key used for this object
		// type's display name.
		this.friendlyNameResourceKey = "all.databaseObjectNames.networkHost";
	}
	
	public static final String TABLE_NAME = "networkhosts";
	public static final String NETWORKHOSTID = "NetworkHostID";
    public static final String STATEFULFILTERID = "StatefulFilterID";
	public static final String LASTPACKETLOGFETCH = "LastPacketLogFetch";
	/**
	 * Kept as column objects, not only names, so NetworkHostPeer can build Values for targeted
	 * timestamp updates from the same definition used in the schema.
	 */
	public static final SchemaColumn<Date> LASTPACKETLOGFETCH_COLUMN = new SchemaColumn<Date>(LASTPACKETLOGFETCH, Types.Type.TIMESTAMP, null, true);
	public static final String LASTPAYLOADLOGFETCH = "LastPayloadLogFetch";
	public static final SchemaColumn<Date> LASTPAYLOADLOGFETCH_COLUMN = new SchemaColumn<Date>(LASTPAYLOADLOGFETCH, Types.Type.TIMESTAMP, null, true);
	public static final String NETWORKCONTROLSTATE = "NetworkControlState";
	public static final String VULNERABILITYSHIELDSTATE = "VulnerabilityShieldState";
	public static final String MOSTRECENTPACKETEVENT = "MostRecentPacketEvent";
	public static final String MOSTRECENTPAYLOADEVENT = "MostRecentPayloadEvent";
	
	/**
	 * Shared by every instance, so a rebuild through reinitialize changes the table seen by all
	 * NetworkHost objects at once.
	 */
	private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    /**
     * The static initializer normally fills the table already; the null check only rebuilds it if
     * the field is unset when asked.
     */
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Although an instance method, this replaces the static table used by every instance and
     * fetches the host foreign key column from DatabaseManager again.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The host foreign key is marked unique, giving at most one row per host; the stateful
        // filter column is nullable with a NO_ACTION foreign key to statefulfilters, and both
        // state columns default to -1.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(NETWORKHOSTID),
            DatabaseManager.getHostForeignKeyColumn().uniqueKey(),
            new SchemaColumn<Integer>(STATEFULFILTERID, Types.Type.INTEGER, null, true).foreignKey("statefulfilters", "StatefulFilterID", SchemaColumn.Action.NO_ACTION).exportable(SchemaColumn.LIMITED),
            LASTPACKETLOGFETCH_COLUMN,
            LASTPAYLOADLOGFETCH_COLUMN,
            new SchemaColumn<Integer>(NETWORKCONTROLSTATE, Types.INTEGER, new Integer(-1), false),
            new SchemaColumn<Integer>(VULNERABILITYSHIELDSTATE, Types.INTEGER, Integer.valueOf(-1), false),
            new SchemaColumn<Date>(MOSTRECENTPACKETEVENT, Types.Type.TIMESTAMP, null, true),
            new SchemaColumn<Date>(MOSTRECENTPAYLOADEVENT, Types.Type.TIMESTAMP, null, true)
        });
    }

	public Integer getNetworkHostID() {
		return getPropertyAsInteger(NETWORKHOSTID);
	}
	public void setNetworkHostID(Integer networkHostID) {
		setProperty(NETWORKHOSTID, networkHostID);
	}

	@Override
	public Integer getHostID() {
		// Reads the host foreign key by its literal column name HostID, the same name
		// NetworkHostPeer filters on.
		return getPropertyAsInteger("HostID");
	}
	public void setHostID(Integer hostID) {
		setProperty("HostID", hostID);
	}
    
    public Integer getStatefulFilterID() {
        return getPropertyAsInteger(STATEFULFILTERID);
    }
    public void setStatefulFilterID(Integer statefulFilterID) {
        setProperty(STATEFULFILTERID, statefulFilterID);
    }

    public Date getLastPacketLogFetch() {
        return getPropertyAsDate(LASTPACKETLOGFETCH);
    }
    public void setLastPacketLogFetch(Date lastPacketLogFetch) {
        setProperty(LASTPACKETLOGFETCH, lastPacketLogFetch);
    }
    
    public Date getLastPayloadLogFetch() {
        return getPropertyAsDate(LASTPAYLOADLOGFETCH);
    }
    public void setLastPayloadLogFetch(Date lastPayloadLogFetch) {
        setProperty(LASTPAYLOADLOGFETCH, lastPayloadLogFetch);
    }
    
    /**
     * The stored Integer is auto-unboxed, so the property must be set: a null value throws
     * NullPointerException here and in the vulnerability shield getter.
     */
    public int getNetworkControlState() {
    	return getPropertyAsInteger(NETWORKCONTROLSTATE);
    }
    public void setNetworkControlState(int networkControlState) {
    	setProperty(NETWORKCONTROLSTATE, networkControlState);
    }
    
    public int getVulnerabilityShieldState() {
    	return getPropertyAsInteger(VULNERABILITYSHIELDSTATE);
    }
    public void setVulnerabilityShieldState(int vulnerabilityShieldState) {
    	setProperty(VULNERABILITYSHIELDSTATE, vulnerabilityShieldState);
    }
    
    public Date getMostRecentPacketEvent() {
        return getPropertyAsDate(MOSTRECENTPACKETEVENT);
    }
    public void setMostRecentPacketEvent(Date mostRecentPacketEvent) {
        setProperty(MOSTRECENTPACKETEVENT, mostRecentPacketEvent);
    }
    
    public Date getMostRecentPayloadEvent() {
        return getPropertyAsDate(MOSTRECENTPAYLOADEVENT);
    }
    public void setMostRecentPayloadEvent(Date mostRecentPayloadEvent) {
        setProperty(MOSTRECENTPAYLOADEVENT, mostRecentPayloadEvent);
    }
    
    /**
     * Clears only the four fetch and event timestamps; the host link, stateful filter and both
     * state values are kept.
     */
    public void setPropertiesToNew() {
        this.setLastPacketLogFetch(null);
        this.setLastPayloadLogFetch(null);
        this.setMostRecentPacketEvent(null);
        this.setMostRecentPayloadEvent(null);
    }
    
    /**
     * Get the effective network control state for this host.
     * @throws SQLException
     */
    public int getEffectiveNetworkControlState(List<NetworkSecurityProfile> networkSecurityProfileChain, TNSession session) throws SQLException {
		// without a firewall licence the state is always 2
		boolean fwOn = ManagerGlobals.isLicensed(NetworkPluginConstants.FW, session.getContext());
		// The licence check runs before the host value is read, so an explicit host setting such
		// as 1 is still reported as 2 when unlicensed.
		if (!fwOn) {
			return 2;
		}

		// This initial 2 is always overwritten by one of the two branches below.
		int retVal = 2;
		
		// -1 means inherited from the security profile chain; any other host value is used as is
		if (getNetworkControlState() == -1) {
			// Example: licensed with host value -1 returns whatever the chain resolves in this
			// session's context; host value 1 skips the chain and returns 1.
			retVal = NetworkSecurityProfile.getEffectiveNetworkControlState(networkSecurityProfileChain, session.getContext());
		} else {
			retVal = getNetworkControlState();
		}
		
		return retVal;
    }    
    
    /**
     * Get the effective Vulnerability Shield state for this host.
     * @param networkSecurityProfilesInChain
     * @throws SQLException
     */
    public int getEffectiveVulnerabilityShieldState(List<NetworkSecurityProfile> networkSecurityProfilesInChain, TNSession session) throws SQLException {
		// without a DPI licence the state is always 2
		boolean dpiOn = ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, session.getContext());
		// Same shape as the network control method but gated on the DPI licence; for example,
		// licensed with host value 0 returns 0 without consulting the chain.
		if (!dpiOn) {
			return 2;
		}

		int retVal = 2;
		
		// -1 means inherited from the security profile chain; any other host value is used as is
		if (getVulnerabilityShieldState() == -1) {
			retVal = NetworkSecurityProfile.getEffectiveVulnerabilityShieldState(networkSecurityProfilesInChain, session.getContext());
		} else {
			retVal = getVulnerabilityShieldState();
		}
		
		return retVal;
    }



	/**
     * Checks that the StatefulFilterID, if set, refers to a stateful filter
     * that can be retrieved with the given session.
     * @param session -
     * @throws ValidationException
     */
    public void validate(TNSession session) throws ValidationException {
        // Check foreign key
        if (getStatefulFilterID() != null) {
            try {
                // The retrieved filter is discarded; only whether the lookup completes without
                // throwing matters.
                StatefulFilterPeer.retrieveByPK(getStatefulFilterID(), session);
            } catch (Exception ex) {
                // Every exception from the lookup, of any kind, maps to this one validation
                // resource; a null StatefulFilterID never reaches the lookup and passes.
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidStatefulConfigurationAssignment"));
            }
        }
    }
}
