package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.annotation.ConnectorProperty;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent row of the googlecomputeinstances table. Values live in the TNPersistentObject
 * property store and are keyed by the static column constants, so each getter and setter pair must
 * use the same constant. GoogleComputeInstanceLabel builds its foreign key from TABLE_NAME and
 * GOOGLECOMPUTEINSTANCEID, so renaming either also changes what the label table references.
 */
public class GoogleComputeInstance extends TNPersistentObject{
	
	protected static final Log log = LogFactory.getLog(GoogleComputeInstance.class);	

	public static final String TABLE_NAME = "googlecomputeinstances";

	private static SchemaTable schemaTable;

	@Override
	public void reinitialize() {
		// Rebuilds the static table definition. The new SchemaTable replaces the one shared by
		// every instance of this class, not only this one.
		initSchemaTable();
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	/**
	 * Access the <code>schemaTable</code> reference.
	 * 
	 * 
	 * @return The SchemaTable for the class.
	 */
	public static SchemaTable getSchemaTableStatic() {
		// Builds the table on first use if it is still null. After that the same object is
		// returned until reinitialize replaces it.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * initialize the schemaTable content
	 * 
	 * 
	 */
	private static void initSchemaTable() {

		// This reads the static column fields. Java runs static initializers in textual order, so
		// calling it before those fields are set would put nulls into this array. A column field
		// left out of this array is not part of this table definition.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				GOOGLECOMPUTEINSTANCEID_COLUMN, GOOGLEPROJECTID_COLUMN,
				INSTANCEID_COLUMN, INSTANCENAME_COLUMN, ZONENAME_COLUMN,
				STATUS_COLUMN, MACHINETYPE_COLUMN, CPUCOUNT_COLUMN,
				MEMORYMB_COLUMN, OPERATINGSYSTEM_COLUMN, PUBLICIP_COLUMN,
				PRIVATEIP_COLUMN, CREATIONTIME_COLUMN, CREATEDBY_COLUMN,  
				INSTANCETEMPLATE_COLUMN},
				
				new SchemaIndex[] { new SchemaIndex(INDEX_INSTANCEID, false,
						new SchemaIndex.Column[] { new SchemaIndex.Column(
								"InstanceID", true) }) });
	}

	public static final String GOOGLECOMPUTEINSTANCEID = "GoogleComputeInstanceID";
	/**
	 * Row key of this table. GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN references
	 * it.
	 */
	public static final SchemaColumn<Long> GOOGLECOMPUTEINSTANCEID_COLUMN = new SchemaColumn(
			GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID, Types.BIGINT, long0,
			false, 0, 0, 0, true, true, false);

	public static final String GOOGLEPROJECTID = "GoogleProjectID";
	/**
	 * References googleprojects.GoogleProjectID with NO_ACTION, so nothing here cascades from a
	 * project row.
	 */
	public static final SchemaColumn<Integer> GOOGLEPROJECTID_COLUMN = new SchemaColumn(
			GoogleComputeInstance.GOOGLEPROJECTID, Types.INTEGER, null, false)
			.foreignKey("googleprojects",
					"GoogleProjectID", SchemaColumn.NO_ACTION);

	public static final String INSTANCEID = "InstanceID";
	/**
	 * Kept separate from the row key GOOGLECOMPUTEINSTANCEID. It is the column indexed in
	 * initSchemaTable.
	 */
	public static final SchemaColumn<Long> INSTANCEID_COLUMN = new SchemaColumn(
			GoogleComputeInstance.INSTANCEID, Types.BIGINT, null, false);

	public static final String INSTANCENAME = "InstanceName";
	/**
	 * For VARCHAR columns the last argument is the maximum length: 128 here and for the OS and IP
	 * columns, 64 for zone, status and machine type.
	 */
	public static final SchemaColumn<String> INSTANCENAME_COLUMN = new SchemaColumn(
			GoogleComputeInstance.INSTANCENAME, Types.VARCHAR, "", true, 128);

	public static final String ZONENAME = "ZoneName";
	public static final SchemaColumn<String> ZONENAME_COLUMN = new SchemaColumn(
			GoogleComputeInstance.ZONENAME, Types.VARCHAR, "", true, 64);

	public static final String STATUS = "Status";
	public static final SchemaColumn<String> STATUS_COLUMN = new SchemaColumn(
			GoogleComputeInstance.STATUS, Types.VARCHAR, "", true, 64);

	public static final String MACHINETYPE = "MachineType";
	public static final SchemaColumn<String> MACHINETYPE_COLUMN = new SchemaColumn(
			GoogleComputeInstance.MACHINETYPE, Types.VARCHAR, "", true, 64);

	public static final String CPUCOUNT = "CPUCount";
	public static final SchemaColumn<Integer> CPUCOUNT_COLUMN = new SchemaColumn(
			GoogleComputeInstance.CPUCOUNT, Types.INTEGER, integer0, true);

	public static final String MEMORYMB = "MemoryMB";
	/**
	 * An INTEGER count of megabytes tops out at 2,147,483,647 MB, about 2 PiB.
	 */
	public static final SchemaColumn<Integer> MEMORYMB_COLUMN = new SchemaColumn(
			GoogleComputeInstance.MEMORYMB, Types.INTEGER, integer0, true);

	public static final String OPERATINGSYSTEM = "OperatingSystem";
	public static final SchemaColumn<String> OPERATINGSYSTEM_COLUMN = new SchemaColumn(
			GoogleComputeInstance.OPERATINGSYSTEM, Types.VARCHAR, "", true, 128);

	public static final String PUBLICIP = "PublicIP";
	public static final SchemaColumn<String> PUBLICIP_COLUMN = new SchemaColumn(
			GoogleComputeInstance.PUBLICIP, Types.VARCHAR, "", true, 128);

	public static final String PRIVATEIP = "PrivateIP";
	public static final SchemaColumn<String> PRIVATEIP_COLUMN = new SchemaColumn(
			GoogleComputeInstance.PRIVATEIP, Types.VARCHAR, "", true, 128);

	public static final String CREATIONTIME = "CreationTime";
	/**
	 * Defaults to the inherited defaultDate rather than null.
	 */
	public static final SchemaColumn<Date> CREATIONTIME_COLUMN = new SchemaColumn(
			GoogleComputeInstance.CREATIONTIME, Types.TIMESTAMP, defaultDate,
			true);

	public static final String CREATEDBY = "CreatedBy";
	/**
	 * CreatedBy and InstanceTemplate pass no length, unlike the other VARCHAR columns, so their
	 * limit is whatever SchemaColumn applies by default.
	 */
	public static final SchemaColumn<String> CREATEDBY_COLUMN = new SchemaColumn(
			GoogleComputeInstance.CREATEDBY, Types.VARCHAR, "", true);
	
	public static final String INSTANCETEMPLATE = "InstanceTemplate";
	public static final SchemaColumn<String> INSTANCETEMPLATE_COLUMN = new SchemaColumn(
			GoogleComputeInstance.INSTANCETEMPLATE, Types.VARCHAR, "", true);
	
	/**
	 * Index built in initSchemaTable. Its column is given there as the literal "InstanceID", not
	 * INSTANCEID, so a rename must change both.
	 */
	public static final String INDEX_INSTANCEID = "googlecomputeinstances_instanceid";

	// Runs after the column fields above are initialized.
	static {
		initSchemaTable();
	}

	/**
	 * Constructor
	 * 
	 */
	public GoogleComputeInstance() {
		super();
	}

	/**
	 * Access the <code>googleComputeInstanceID</code> property.
	 * 
	 * @return The value of the <code>googleComputeInstanceID</code> property.
	 */
	public Long getGoogleComputeInstanceID() {
		// A stored null comes back as null, since casting null to Long succeeds.
		return getProperty(GOOGLECOMPUTEINSTANCEID_COLUMN);
	}

	/**
	 * Set the value of <code>googleComputeInstanceID</code> property.
	 * 
	 * @param googleComputeInstanceID
	 *            The new value for the <code>googleComputeInstanceID</code>
	 *            property.
	 */
	public void setGoogleComputeInstanceID(Long googleComputeInstanceID) {
		setProperty(GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID_COLUMN,
				googleComputeInstanceID);
	}

	/**
	 * Access the <code>googleProjectID</code> property.
	 * 
	 * @return The value of the <code>googleProjectID</code> property.
	 */
	public Integer getGoogleProjectID() {
		return getProperty(GOOGLEPROJECTID_COLUMN);
	}

	/**
	 * Set the value of <code>googleProjectID</code> property.
	 * 
	 * @param googleProjectID
	 *            The new value for the <code>googleProjectID</code> property.
	 */
	public void setGoogleProjectID(Integer googleProjectID) {
		setProperty(GoogleComputeInstance.GOOGLEPROJECTID_COLUMN,
				googleProjectID);
	}

	/**
	 * Access the <code>instanceID</code> property.
	 * 
	 * @return The value of the <code>instanceID</code> property.
	 */
	@ConnectorProperty(domainSpecificID=true)
	public Long getInstanceID() {
		// This is the only getter here flagged domainSpecificID. The row key and project ID
		// getters carry no @ConnectorProperty at all.
		return getProperty(INSTANCEID_COLUMN);
	}

	/**
	 * Set the value of <code>instanceID</code> property.
	 * 
	 * @param instanceID
	 *            The new value for the <code>instanceID</code> property.
	 */
	public void setInstanceID(Long instanceID) {
		setProperty(GoogleComputeInstance.INSTANCEID_COLUMN, instanceID);
	}

	/**
	 * Access the <code>instanceName</code> property.
	 * 
	 * @return The value of the <code>instanceName</code> property.
	 */
	@ConnectorProperty
	public String getInstanceName() {
		return getProperty(INSTANCENAME_COLUMN);
	}

	/**
	 * Set the value of <code>instanceName</code> property.
	 * 
	 * @param instanceName
	 *            The new value for the <code>instanceName</code> property.
	 */
	public void setInstanceName(String instanceName) {
		setProperty(GoogleComputeInstance.INSTANCENAME_COLUMN, instanceName);
	}

	/**
	 * Access the <code>zoneName</code> property.
	 * 
	 * @return The value of the <code>zoneName</code> property.
	 */
	@ConnectorProperty
	public String getZoneName() {
		return getProperty(ZONENAME_COLUMN);
	}

	/**
	 * Set the value of <code>zoneName</code> property.
	 * 
	 * @param zoneName
	 *            The new value for the <code>zoneName</code> property.
	 */
	public void setZoneName(String zoneName) {
		setProperty(GoogleComputeInstance.ZONENAME_COLUMN, zoneName);
	}

	/**
	 * Access the <code>status</code> property.
	 * 
	 * @return The value of the <code>status</code> property.
	 */
	@ConnectorProperty
	public String getStatus() {
		return getProperty(STATUS_COLUMN);
	}

	/**
	 * Set the value of <code>status</code> property.
	 * 
	 * @param status
	 *            The new value for the <code>status</code> property.
	 */
	public void setStatus(String status) {
		setProperty(GoogleComputeInstance.STATUS_COLUMN, status);
	}

	/**
	 * Access the <code>machineType</code> property.
	 * 
	 * @return The value of the <code>machineType</code> property.
	 */
	@ConnectorProperty
	public String getMachineType() {
		return getProperty(MACHINETYPE_COLUMN);
	}

	/**
	 * Set the value of <code>machineType</code> property.
	 * 
	 * @param machineType
	 *            The new value for the <code>machineType</code> property.
	 */
	public void setMachineType(String machineType) {
		setProperty(GoogleComputeInstance.MACHINETYPE_COLUMN, machineType);
	}

	/**
	 * Access the <code>cPUCount</code> property.
	 * 
	 * @return The value of the <code>cPUCount</code> property.
	 */
	@ConnectorProperty
	public Integer getCPUCount() {
		return getProperty(CPUCOUNT_COLUMN);
	}

	/**
	 * Set the value of <code>cPUCount</code> property.
	 * 
	 * @param cpuCount
	 *            The new value for the <code>cPUCount</code> property.
	 */
	public void setCPUCount(Integer cpuCount) {
		setProperty(GoogleComputeInstance.CPUCOUNT_COLUMN, cpuCount);
	}

	/**
	 * Access the <code>memoryMB</code> property.
	 * 
	 * @return The value of the <code>memoryMB</code> property.
	 */
	@ConnectorProperty
	public Integer getMemoryMB() {
		return getProperty(MEMORYMB_COLUMN);
	}

	/**
	 * Set the value of <code>memoryMB</code> property.
	 * 
	 * @param memoryMB
	 *            The new value for the <code>memoryMB</code> property.
	 */
	public void setMemoryMB(Integer memoryMB) {
		setProperty(GoogleComputeInstance.MEMORYMB_COLUMN, memoryMB);
	}

	/**
	 * Access the <code>operatingSystem</code> property.
	 * 
	 * @return The value of the <code>operatingSystem</code> property.
	 */
	@ConnectorProperty
	public String getOperatingSystem() {
		return getProperty(OPERATINGSYSTEM_COLUMN);
	}

	/**
	 * Set the value of <code>operatingSystem</code> property.
	 * 
	 * @param operatingSystem
	 *            The new value for the <code>operatingSystem</code> property.
	 */
	public void setOperatingSystem(String operatingSystem) {
		setProperty(GoogleComputeInstance.OPERATINGSYSTEM_COLUMN,
				operatingSystem);
	}

	/**
	 * Access the <code>publicIP</code> property.
	 * 
	 * @return The value of the <code>publicIP</code> property.
	 */
	@ConnectorProperty
	public String getPublicIP() {
		return getProperty(PUBLICIP_COLUMN);
	}

	/**
	 * Set the value of <code>publicIP</code> property.
	 * 
	 * @param publicIP
	 *            The new value for the <code>publicIP</code> property.
	 */
	public void setPublicIP(String publicIP) {
		setProperty(GoogleComputeInstance.PUBLICIP_COLUMN, publicIP);
	}

	/**
	 * Access the <code>privateIP</code> property.
	 * 
	 * @return The value of the <code>privateIP</code> property.
	 */
	@ConnectorProperty
	public String getPrivateIP() {
		return getProperty(PRIVATEIP_COLUMN);
	}

	/**
	 * Set the value of <code>privateIP</code> property.
	 * 
	 * @param privateIP
	 *            The new value for the <code>privateIP</code> property.
	 */
	public void setPrivateIP(String privateIP) {
		setProperty(GoogleComputeInstance.PRIVATEIP_COLUMN, privateIP);
	}

	/**
	 * Access the <code>creationTime</code> property.
	 * 
	 * @return The value of the <code>creationTime</code> property.
	 */
	@ConnectorProperty
	public Date getCreationTime() {
		return getProperty(CREATIONTIME_COLUMN);
	}

	/**
	 * Set the value of <code>creationTime</code> property.
	 * 
	 * @param creationTime
	 *            The new value for the <code>creationTime</code> property.
	 */
	public void setCreationTime(Date creationTime) {
		setProperty(GoogleComputeInstance.CREATIONTIME_COLUMN, creationTime);
	}

	/**
	 * Access the <code>createdBy</code> property.
	 * 
	 * @return The value of the <code>createdBy</code> property.
	 */
	@ConnectorProperty
	public String getCreatedBy() {
		return getProperty(CREATEDBY_COLUMN);
	}

	/**
	 * Set the value of <code>createdBy</code> property.
	 * 
	 * @param createdBy
	 *            The new value for the <code>createdBy</code> property.
	 */
	public void setCreatedBy(String createdBy) {
		setProperty(GoogleComputeInstance.CREATEDBY_COLUMN, createdBy);
	}
	
	/**
	 * Access the <code>instanceTemplate</code> property.
	 * 
	 * @return The value of the <code>instanceTemplate</code> property.
	 */
	@ConnectorProperty
	public String getInstanceTemplate() {
		return getProperty(INSTANCETEMPLATE_COLUMN);
	}
	
	/**
	 * Set the value of <code>instanceTemplate</code> property.
	 * 
	 * @param instanceTemplate
	 *            The new value for the <code>instanceTemplate</code> property.
	 */
	public void setInstanceTemplate(String instanceTemplate) {
		setProperty(GoogleComputeInstance.INSTANCETEMPLATE_COLUMN, instanceTemplate);
	}
	
}
