package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * Represents a Connection Type's Override in the Deep Security
 * data model.
 */
public class ConnectionTypeOverride extends TNPersistentObject implements IRecommendationsModeOverride, Serializable, IRuleOverride<ConnectionType>
{
	private static final long serialVersionUID = 1L;

	/** Represents any port */
	public static final int PORT_TYPE_ANY			= 0;
	/** 
	 * Represents a connection type that uses ports.  For instance, a TCP connection
	 * utilizes port numbers.  Although the UDP protocol doesn't utilize port numbers, PORT_TYPE_PORTS is still the
	 * type for UDP.
	 */
	public static final int PORT_TYPE_PORTS			= 1;
	/** Represents a defined list of port(s) */
	public static final int PORT_TYPE_DEFINED_LIST	= 3;
	
	
	/** Default port type */
	public static final int PORT_TYPE_DEFAULT = PORT_TYPE_ANY;
	
	/** The table name */
	public static String TABLE_NAME = "connectiontypeoverrides";
	// Primary Key property
	public static String CONNECTIONTYPEOVERRIDEID = "ConnectionTypeOverrideID";
	/** Connection type override's HostID column name  */
	public static final String HOSTID = "HostID";
	/** ConnectionType override's SecurityProfileID column name */
	public static final String SECURITYPROFILEID = "SecurityProfileID";
	/** ConnectionType override's ConnectionTypeID column name */
	public static final String CONNECTIONTYPEID = "ConnectionTypeID";
	/** ConnectionType override's Override Ports column name  */
	public static final String OVERRIDEPORTS = "OverridePorts";
	/** ConnectionType override's Port Type column name */
	public static final String PORTTYPE = "PortType";
	/** ConnectionType override's Ports column name */
	public static final String PORTS = "Ports";
	/** Connection Override's Port List ID column name */
	public static final String PORTLISTID = "PortListID";
	/** ConnectionType override's override metadata flag */
	public static final String OVERRIDEMETADATA = "OverrideMetadata";
	/** Connection override's recommendations mode column name */
	public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
	
	/** Table definition of ConnectionTypeOverride mapping to the database */
	private static SchemaTable schemaTable = null;
	
	static
	{
		ConnectionTypeOverride.initSchemaTable();
	}

	public ConnectionTypeOverride()
	{
		super();
		this.friendlyNameResourceKey = "all.databaseObjectNames.connectionTypeOverride";
	}
	
	/**
	 * @return This object's SchemaTable, if initialized.
	 * @see com.dranotix.persistence1.TNPersistentObject#getSchemaTable()
	 */
	public SchemaTable getSchemaTable()
	{
		// Guards against use before the static initializer has set the table.
		if (schemaTable == null)
		{
			initSchemaTable();
		}

		return schemaTable;
	}

	/**
	 * @see com.dranotix.persistence1.TNPersistentObject#reinitialize()
	 */
	public void reinitialize()
	{
		// schemaTable is static, so rebuilding it here replaces the table for every instance.
		initSchemaTable();
	}

	/**
	 * Initalize the schema of the class.
	 */
	private static void initSchemaTable()
	{
		// An override belongs to either a security profile or a host, so both of those columns
		// allow null. Deleting the referenced profile, host or connection type cascades to these
		// rows. The port list key uses NO_ACTION instead of a cascade.
		schemaTable = new SchemaTable(
			TABLE_NAME,
			new SchemaColumn[] {
            	new SchemaColumn(ConnectionTypeOverride.CONNECTIONTYPEOVERRIDEID),
				// Security Profile is null if the this override is a host's connection type override. 
				new SchemaColumn(ConnectionTypeOverride.SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
				// HostID is null if the override is a security profile connection type override.
				new SchemaColumn(ConnectionTypeOverride.HOSTID, Types.INTEGER, null, true).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
				new SchemaColumn(ConnectionTypeOverride.CONNECTIONTYPEID, Types.INTEGER, null, false).foreignKey("connectiontypes", "ConnectionTypeID", SchemaColumn.CASCADE),
				new SchemaColumn(ConnectionTypeOverride.OVERRIDEPORTS, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(ConnectionTypeOverride.PORTTYPE, Types.INTEGER, Integer.valueOf(PORT_TYPE_DEFAULT), false),
				new SchemaColumn(ConnectionTypeOverride.PORTS, Types.VARCHAR, "", false, 254), // just the schema, nothing more.  Use ValidationUtilities to validate correct mask
				new SchemaColumn(ConnectionTypeOverride.PORTLISTID, Types.INTEGER, null, true).foreignKey("portlists", "PortListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(ConnectionTypeOverride.OVERRIDEMETADATA, Types.BOOLEAN, Boolean.FALSE, false),
				// this is not required for the database
				new SchemaColumn(ConnectionTypeOverride.RECOMMENDATIONSMODE, Types.INTEGER, null, true),
						
				}
			);

	}

	/**
	 * Accessor for Connection Type Override ID.
	 * @return A connection type override id (unique).
	 */
	public Integer getConnectionTypeOverrideID()
	{
		return getPropertyAsInteger(ConnectionTypeOverride.CONNECTIONTYPEOVERRIDEID);
	}

	/**
	 * set the ID for this connection type override, can be null
	 * @param id the id to set for this override
	 */
	public void setConnectionTypeOverrideID(Integer id)
	{
		setProperty(ConnectionTypeOverride.CONNECTIONTYPEOVERRIDEID, id);
	}
	/**
	 * Accessor for HostID.
	 * @return The ID of the host this object is an override for.
	 */
	public Integer getHostID()
	{
		return getPropertyAsInteger(ConnectionTypeOverride.HOSTID);
	}

	/**
	 * Mutator method for member variable HostID.
	 * @param hostID Value to assign to this.hostID (can be null if a security profile id was assigned)
	 */
	public void setHostID(Integer hostID)
	{
		setProperty(ConnectionTypeOverride.HOSTID, hostID);
	}

	/**
	 * Accessor for SecurityProfileID.
	 * @return The ID of the security profile this object is an override for. Can be null if the override is for a host's connection type.
	 */
	public Integer getSecurityProfileID()
	{
		return getPropertyAsInteger(ConnectionTypeOverride.SECURITYPROFILEID);
	}

	/**
	 * Mutator method for member variable SecurityProfileID.
	 * @param securityProfileID Value to assign to this.securityProfileID.
	 */
	public void setSecurityProfileID(Integer securityProfileID)
	{
		setProperty(ConnectionTypeOverride.SECURITYPROFILEID, securityProfileID);
	}
	
	/**
	 * Accessor for ConnectionTypeID
	 * @return The ID of the connection type this object is an override for.
	 */
	public Integer getConnectionTypeID(){
		return getPropertyAsInteger(CONNECTIONTYPEID);
	}
	
	/**
	 * Returns the connection type ID, the same value as getOverriddenID, not this override's own
	 * key.
	 */
	public Integer getObjectID()
	{
		return getPropertyAsInteger(CONNECTIONTYPEID);
	}
	
	/**
	 * Mutator method for member variable connectionTypeID
	 * @param connectionTypeID Value to assign this.connectionTypeID
	 */
	public void setConnectionTypeID(Integer connectionTypeID) {
		setProperty(CONNECTIONTYPEID,connectionTypeID);
	}

	/**
	 * Accessor for OverridePorts.
	 * @return Whether or not this security profile contains an override for this connection type's ports.
	 */
	public boolean getOverridePorts()
	{
		return getPropertyAsBoolean(ConnectionTypeOverride.OVERRIDEPORTS);
	}

	/**
	 * Mutator method for member variable OverridePorts.
	 * @param overridePorts Value to assign to this.overridePorts.
	 */
	public void setOverridePorts(boolean overridePorts)
	{
		setProperty(ConnectionTypeOverride.OVERRIDEPORTS, overridePorts);
	}

	/**
	 * Accessor for PortType.
	 * @return The type of port that this connection uses.
	 */
	public int getPortType()
	{
		// The stored Integer is unboxed here, so a null PORTTYPE would throw NullPointerException.
		return getPropertyAsInteger(ConnectionTypeOverride.PORTTYPE);
	}

	/**
	 * Mutator method for setting the type of port this connection override uses.
	 * @param portType Value to assign to this.portType.
	 */
	public void setPortType(int portType)
	{
		setProperty(ConnectionTypeOverride.PORTTYPE, portType);
	}

	/**
	 * Accessor for Ports.
	 * @return The connection type's ports.
	 */
	public String getPorts()
	{
		return getPropertyAsString(ConnectionTypeOverride.PORTS);
	}

	/**
	 * Mutator method for member variable Ports.
	 * @param ports Value to assign to this.ports.
	 */
	public void setPorts(String ports)
	{
		setProperty(ConnectionTypeOverride.PORTS, ports);
	}

	/**
	 * Accessor for PortListID.
	 * @return portListID
	 */
	public Integer getPortListID() {
		return getPropertyAsInteger(PORTLISTID);
	}

	/**
	 * Mutator method for member variable portListID.
	 * @param portListID
	 */
	public void setPortListID(Integer portListID) {
		setProperty(PORTLISTID, portListID);
	}

	/**
	 * Accessor for OverrideMetadata.
	 * @return OverrideMetadata
	 */
	public boolean getOverrideMetadata() {
		return getPropertyAsBoolean(OVERRIDEMETADATA);
	}
	
	/**
	 * Mutator method for member variable OverrideMetadata.
	 * @param overrideMetadata
	 */
	public void setOverrideMetadata(boolean overrideMetadata) {
		setProperty(OVERRIDEMETADATA, overrideMetadata);
	}
	
	/**
	 * Accessor for RecommendationsMode.  This field can be null
	 * @return RecommendationsMode
	 */
	public Integer getRecommendationsMode()
	{
		return getPropertyAsInteger(ConnectionTypeOverride.RECOMMENDATIONSMODE);
	}

	/**
	 * Mutator method for member variable RecommendationsMode.
	 * @param recommendationsMode Value to assign to this.recommendationsMode
	 */
	public void setRecommendationsMode(Integer recommendationsMode)
	{
		setProperty(ConnectionTypeOverride.RECOMMENDATIONSMODE, recommendationsMode);
	}
	
	/**
	 * Get the Connection Type which this Connection Type Override
	 * is overriding.
	 * @return The Connection Type object this is an override for.
	 */
	public ConnectionType getAutoJoinedConnectionType(){
		// The joined connection type is returned only if a "connectiontypes" property was loaded
		// along with this row. Otherwise the result is null even when the ID is set.
		if (getConnectionTypeID() == null) {
			return null;
		}
		if (containsProperty("connectiontypes")) {
			return (ConnectionType)getProperty("connectiontypes");
		}
		return null;
	}
	//*************************************
	//* Functions
	//*************************************
	public void validate() throws ValidationException {
		// Nothing is checked while overridePorts is false, so the port fields can hold anything
		// then. With the flag on, only PORT_TYPE_PORTS and PORT_TYPE_DEFINED_LIST can pass: any
		// other type that gets past the first check ends in ERROR_INVALID_INPUT.
		if(getOverridePorts()){
			if (!NetworkValidationUtilities.isValidConnectionTypeOverridePortType(getPortType()))
				throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_TYPE);
			if(getPortType() == PORT_TYPE_PORTS){
				// For PORT_TYPE_PORTS the string must be a valid port list with no repeats. The
				// port list ID is not checked in this case.
				if (!ValidationUtilities.isValidPortList(getPorts(),false))
					throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS);
				if (!ValidationUtilities.isPortListFreeOfDuplicates(getPorts(),false))
					throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS_DUPLICATE);
			}
			else if(getPortType() == PORT_TYPE_DEFINED_LIST){
				// if port list id is null
				if (getPortListID() == null)
					throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_LIST_NULL);
			}
			else // this is an unexpected port type, this should never happen
				throw new ValidationException(PlatformResources.ERROR_INVALID_INPUT);
		}
	}


	/**
	 * Only a ValidationException becomes false. Any other exception from validate still
	 * propagates.
	 */
	public boolean isValid() {
		try {
			validate();
			return true;
		} catch (ValidationException e) {
			return false;
		} 
	}
	
	/**
	 * Checks all the properties (column values) against the corresponding 
	 *  database validation properties and reports if the validation
	 *  passes or not.
	 */
	public void validateProperties() throws Exception
	{
		// Column-level checks run first, then the port rules in validate.
		super.validateProperties();
		
		validate();

	}

	/**
	 * @param connectionType The connectionType we are applying the override to.
	 * @param calculateSummaryInformation A boolean representing whether or not
	 * 									  we should actually calculate summary statistics for
	 * 									  the display.  This calculation can take time, and we
	 * 									  don't need to do it during the regular calculations of
	 * 									  effective rules, for example.  So, if this method
	 * 									  is called during the regular retrieving of effective rules,
	 * 									  then we would set this to false.  When it is called during displays,
	 * 									  we would set it to true.
	 */
	public void applyTo(ConnectionType connectionType, boolean calculateSummaryInformation)
	{
		//ProtocolDetails
		if( getOverridePorts() && ConnectionType.isProtocolUsingPorts(connectionType.getProtocol()) ){
			// Ports are copied only when the override flag is on and the protocol uses ports.
			// Otherwise the connection type keeps its inherited port values. The ports string is
			// copied whatever the port type, so a defined-list override also writes its own,
			// possibly empty, string.
			connectionType.setPortType(getPortType());
			connectionType.setPorts(getPorts());
			//this is always set, even if it is null
			connectionType.setPortListID(getPortListID());
			if(calculateSummaryInformation) {
				connectionType.setSummaryProtocolDetailsOverride(true);
			}
		}
		
		// Metadata
		if(getOverrideMetadata() && calculateSummaryInformation){
			connectionType.setSummaryMetadataOverride(true);
		}
		
		// Recommendations mode
		if(getRecommendationsMode() != null) {
			int rMode = getRecommendationsMode().intValue();
			if(rMode != 0) {
				connectionType.setRecommendationsMode(rMode);
				if(calculateSummaryInformation) {
					connectionType.setSummaryRecommendableOverride(true);
				}
			}
		}
		
	}

	/**
	 * @see com.dranotix.manager.core.db.IRuleOverride#getOverriddenID()
	 */
	public Integer getOverriddenID()
	{
		return getConnectionTypeID();
	}

	/**
	 * @see com.dranotix.manager.core.db.IRuleOverride#getTableName()
	 */
	public String getTableName()
	{
		return ConnectionTypeOverride.TABLE_NAME;
	}

	/**
	 * @see com.dranotix.manager.core.db.IRuleOverride#getOverriddenIDColumn()
	 */
	public String getOverriddenIDColumn()
	{
		return ConnectionTypeOverride.CONNECTIONTYPEID;
	}

	/**
	 * @see com.dranotix.manager.core.db.IRuleOverride#getSecurityProfileIDColumn()
	 */
	public String getSecurityProfileIDColumn() 
	{
		return ConnectionTypeOverride.SECURITYPROFILEID;
	}

	/**
	 * @see com.dranotix.manager.core.db.IRuleOverride#getHostIDColumn()
	 */
	public String getHostIDColumn()
	{
		return ConnectionTypeOverride.HOSTID;
	}

	/**
	 * Lets generic override code query this table through an instance instead of the peer class.
	 */
	public List<? extends IRuleOverride<ConnectionType>> doSelect(Criteria criteria, TNSession session) throws SQLException  {
		return ConnectionTypeOverridePeer.doSelect(criteria, session);
	}
	
	/**
	 * Reads the parameters and sets up the object.
	 * 
	 * @param parameters An IParameters read into into this ConnectionTypeOverride object.
	 */
	public void readParameters(IParameters parameters) {
		// HostID is never read here, so the object is built as a security profile override unless
		// the caller sets HostID.
		setConnectionTypeID(parameters.getParameterAsInteger("connectionTypeID"));
		setSecurityProfileID(parameters.getParameterAsInteger("securityProfileID"));
		int portType = parameters.getParameterAsInt("portType");
		// Any portType other than 3 or 1, including 0, turns the port override off. The
		// PORT_TYPE_DEFINED_LIST branch leaves an earlier ports value in place, and the
		// PORT_TYPE_PORTS branch leaves an earlier port list ID in place.
		if (portType == PORT_TYPE_DEFINED_LIST){
			setOverridePorts(true);
			setPortType(PORT_TYPE_DEFINED_LIST);
			setPortListID(parameters.getParameterAsInteger("portListID"));
		}
		else if (portType == PORT_TYPE_PORTS){
			setOverridePorts(true);
			setPortType(PORT_TYPE_PORTS);
			setPorts(parameters.getParameterAsString("ports"));
		}
		else {
			setOverridePorts(false);
			setPortType(PORT_TYPE_ANY);
		}
		// true stores mode 2. false stores null, which applyTo treats as no recommendations
		// override.
		boolean ignoreRecommendations = parameters.getParameterAsBoolean("ignoreRecommendations");
		if (ignoreRecommendations) {
			setRecommendationsMode(2);
		} else {
			setRecommendationsMode(null);
		}

	}
}
