/*
 * Maps rows of the inventorymetadatas table to a persistent object for one inventory run. It holds
 * a name, description, state, start and completed times, host, administrator and a ruleset flag.
 * The column definitions feed one shared schema table, built in the static block and rebuilt by
 * reinitialize. Callers fill the display-only summary fields with populateSummaryFields before
 * getTransportObject copies them into an InventoryMetadataItem, along with the stored host ID,
 * state and ID. Validation checks the name and description, and of the audit hooks only deletion
 * writes a system event.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AdministratorNameProvider;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.rest.object.InventoryMetadataItem;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class InventoryMetadata extends TNPersistentObject implements ITNAuditable {

	protected static final Log log = LogFactory.getLog(InventoryMetadata.class);

	public static final String TABLE_NAME = "inventorymetadatas";

	/**
	 * Stored states use the integers shown; the gaps (3, 5) have no constant, so such stored
	 * values read back as UNKNOWN.
	 */
	public enum State {
		UNKNOWN(0),
		BUILDING(1),
		COMPLETE(2),
		FAILED(4),
		REQUESTED_USER(6);
		
		private final int value;
		State(int value) {
			this.value = value;
		}
		/**
		 * Linear scan over the constants; null is treated as 0, so a null column and any unmatched
		 * value such as 3 both give UNKNOWN.
		 */
		public static State forValue(Integer value) {
			if(value == null) value = 0;
			for (State state : State.values()) {
				if (state.value == value) {
					return state;
				}
			}
			return UNKNOWN;
		}
		public Integer getValue() {
			return value;
		}
		public int getIntValue() {
			return value;
		}
	}

	public static final SchemaColumn<Long> INVENTORYMETADATAID = new SchemaColumn<Long>("InventoryMetadataID", Types.BIGINT, long0, false, 0, 0, 0, true, true, true);
	/**
	 * New rows default to the UNKNOWN state value, 0.
	 */
	public static final SchemaColumn<Integer> STATE = new SchemaColumn<Integer>("State", Types.INTEGER, State.UNKNOWN.getValue(), false);
	public static final SchemaColumn<Date> STARTDATE = new SchemaColumn<Date>("StartDate", Types.TIMESTAMP, null, false);
	public static final SchemaColumn<Date> COMPLETEDDATE = new SchemaColumn<Date>("CompletedDate", Types.TIMESTAMP, null, true);
	public static final SchemaColumn<Integer> ADMINISTRATORID = new SchemaColumn<Integer>("AdministratorID", Types.INTEGER, integer0, false);
	public static final SchemaColumn<Boolean> CREATERULESET = new SchemaColumn<Boolean>("CreateRuleset", Types.BOOLEAN, Boolean.FALSE, true);
	/**
	 * 254 is the column width; validate reports the same number when ValidationUtilities rejects
	 * the name.
	 */
	public static final SchemaColumn<String> DISPLAYNAME = new SchemaColumn<String>("DisplayName", Types.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>("Description", Types.VARCHAR, "", true, 2000, new SchemaColumn.TrimOption(false));
	/**
	 * The host foreign-key column is obtained from DatabaseManager rather than built here.
	 */
	public static final SchemaColumn<Integer> HOSTID = DatabaseManager.getHostForeignKeyColumn();
	public static String INDEX_HOSTID;
	public static String INDEX_STARTDATE;
	
	/**
	 * These summary fields are not columns; they keep these defaults until populateSummaryFields
	 * fills them for display.
	 */
	private Integer summaryHostID = null;
	private String summaryHostname = "";
	private Integer summaryAdministratorID = null;
	private String summaryAdministratorUsername = "";
	private String summaryStartDate = "";
	private String summaryCompletedDate = "";
	
	/**
	 * Search property names for the display-only summary fields, each mapped to a stored column:
	 * the hostname to HostID and the administrator username to AdministratorID.
	 */
	private static final Map<String, AbstractSearchConverter.PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, AbstractSearchConverter.PropertyMapping>();
	/**
	 * Per summary property, the display value that stands for a missing host or administrator,
	 * paired with null as its database value.
	 */
	private static final Map<String, Map<Resource, String>> VALUES_TO_DB_VALUES = new HashMap<String, Map<Resource, String>>();
	static {
		// Runs at class load; the later schemaTable declaration has no initializer, so it does not
		// clear the table built here.
		initSchemaTable();
		PROPERTY_MAPPINGS.put("summaryHostname", new AbstractSearchConverter.PropertyMapping("HostID"));
		PROPERTY_MAPPINGS.put("summaryAdministratorUsername", new AbstractSearchConverter.PropertyMapping(ADMINISTRATORID));
		VALUES_TO_DB_VALUES.put("summaryHostname", Collections.singletonMap(PlatformResources.UNKNOWN_HOSTNAME, (String)null));
		VALUES_TO_DB_VALUES.put("summaryAdministratorUsername", Collections.singletonMap(PlatformResources.UNKNOWN_ADMINISTRATOR, (String)null));
	}
	
	private static SchemaTable schemaTable;

	public InventoryMetadata() {
		super();
		this.friendlyNameResourceKey = "all.databaseObjectNames.inventoryMetadata";
	}

	@Override
	public SchemaTable getSchemaTable() {
		// Rebuilds the static table only if it is null, so every instance returns the same table.
		if(schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}
	
	public static SchemaTable getSchemaTableStatic() {
		if(schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}
	
	@Override
	public void reinitialize() {
		initSchemaTable();
	}
	
	/**
	 * Each call resets the index name fields and replaces the static table with nine columns and
	 * one index over StartDate.
	 */
	private static void initSchemaTable() {
		INDEX_HOSTID = "inventorymetadata_hostid";
		INDEX_STARTDATE = "inventorymetadata_startdate";
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn<?>[] {
				INVENTORYMETADATAID,
				DISPLAYNAME,
				DESCRIPTION,
				STATE,
				STARTDATE,
				COMPLETEDDATE,
				HOSTID,
				ADMINISTRATORID,
				CREATERULESET
		}, new SchemaIndex[] {
				new SchemaIndex(INDEX_STARTDATE, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(STARTDATE, true),
				}, true)
		});
	}

	/**
	 * Reads the summary fields, so without a prior populateSummaryFields call the admin name, host
	 * name and dates are empty strings. The state crosses over by its integer value, so COMPLETE
	 * goes across as 2.
	 */
	public InventoryMetadataItem getTransportObject() {
		InventoryMetadataItem transportObject = new InventoryMetadataItem();
		transportObject.setAdminName(summaryAdministratorUsername);
		transportObject.setCompletedDate(summaryCompletedDate);
		transportObject.setHostID(getHostID());
		transportObject.setHostName(summaryHostname);
		transportObject.setStartDate(summaryStartDate);
		transportObject.setState(InventoryMetadataItem.State.fromValue(getState().getIntValue()));
		transportObject.setInventoryID(getInventoryMetadataID());
		return transportObject;
	}
	
	public Long getInventoryMetadataID() {
		return getProperty(INVENTORYMETADATAID);
	}
	
	public void setInventoryMetadataID(Long inventoryMetadataID) {
		setProperty(INVENTORYMETADATAID, inventoryMetadataID);
	}
	
	public String getDisplayName() {
		return getProperty(DISPLAYNAME);
	}
	
	public void setDisplayName(String displayName) {
		setProperty(DISPLAYNAME, displayName);
	}
	
	public String getDescription() {
		return getProperty(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}
	
	/**
	 * Converts the stored integer, so a null or unknown stored state comes back as UNKNOWN rather
	 * than null.
	 */
	public State getState() {
		return InventoryMetadata.State.forValue(getProperty(STATE));
	}

	public void setState(InventoryMetadata.State state) {
		// A null state throws NullPointerException here, since its value is read before storing.
		setProperty(STATE, state.getValue());
	}

	public Date getStartDate() {
		return getProperty(STARTDATE);
	}

	public void setStartDate(Date startDate) {
		setProperty(STARTDATE, startDate);
	}

	public Date getCompletedDate() { return getProperty(COMPLETEDDATE); }

	public void setCompletedDate(Date completedDate) { setProperty(COMPLETEDDATE, completedDate); }

	public Integer getHostID() {
		return getProperty(HOSTID);
	}

	public void setHostID(Integer hostID) {
		// Sets the property by its column name string, the same name the search mapping uses,
		// rather than through HOSTID.
		setProperty("HostID", hostID);
	}
	
	public Integer getAdministratorID() {
		return getProperty(ADMINISTRATORID);
	}

	public void setAdministratorID(Integer administratorID) {
		setProperty(ADMINISTRATORID, administratorID);
	}
	
	public Boolean getCreateRuleset() {
		return getProperty(CREATERULESET);
	}

	public void setCreateRuleset(Boolean createRuleset) {
		setProperty(CREATERULESET, createRuleset);
	}

	/**
	 * Checks run in order, so a blank or whitespace-only name is reported before any length
	 * problem; a null description passes.
	 */
	public void validate() throws ValidationException {
		if (getDisplayName() == null || getDisplayName().trim().isEmpty()) {
			throw new ValidationException(new Resource(
					AppControlPluginConstants.NAMESPACE, 
					"error.inventoryNameCanNotBeBlank"));
		}
		if (!ValidationUtilities.isValidName(getDisplayName())) {
			throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { 254 }));
		}
		if (getDescription() != null && !ValidationUtilities.isValidDescription(getDescription())) {
			throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
		}
	}


	/**
	 * Formats both dates with seconds for the session and resolves names through the providers in
	 * the session locale. Names are set whether or not the host or administrator exists. The
	 * summary IDs are set only when doesExist is true; otherwise they keep their prior value,
	 * which is null on a fresh object.
	 */
	public void populateSummaryFields(HostNameProvider hostNameProvider,
			AdministratorNameProvider administratorNameProvider,
			TNSession session) throws SQLException {
		Locale locale = session.getLocale();
		
		this.summaryStartDate = DateUtilities.getDatetimeWithSeconds(session, getStartDate());
		this.summaryCompletedDate = DateUtilities.getDatetimeWithSeconds(session, getCompletedDate());

		Integer hostID = getHostID();
		this.summaryHostname = hostNameProvider.getName(hostID, locale);
		if(hostNameProvider.doesExist(hostID)) {
			this.summaryHostID = hostID;
		}
		
		Integer administratorID = getAdministratorID();
		this.summaryAdministratorUsername = administratorNameProvider.getName(administratorID, locale);
		if(administratorNameProvider.doesExist(administratorID)) {
			this.summaryAdministratorID = administratorID;
		}
	}

	public Integer getSummaryAdministratorID() {
		return this.summaryAdministratorID;
	}
	
	public String getSummaryAdministratorUsername() {
		return this.summaryAdministratorUsername;
	}

	public Integer getSummaryHostID() {
		return this.summaryHostID;
	}
	
	public String getSummaryHostname() {
		return this.summaryHostname;
	}
	
	public String getSummaryStartDate() {
		return this.summaryStartDate;
	}

	public String getSummaryCompletedDate() { return summaryCompletedDate; }

	/**
	 * Audit events and descriptions use the display name as the object's name.
	 */
	@Override
	public String getName() {
		return getDisplayName();
	}
	
	/**
	 * Creation and updates produce no audit event; only deletion does.
	 */
	@Override
	public void auditCreated(TNSession session) throws SQLException {
		// do nothing
	}

	@Override
	public void auditUpdated(TNSession session) throws SQLException {
		// do nothing
	}

	@Override
	public void auditDeleted(TNSession session) throws SQLException {
		// Records the deletion under the app-control inventory-deleted event, named by the display
		// name.
		SystemEventPeer.savePersistentObjectEvent(AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_DELETED, this, getName(), session);
	}

	/**
	 * Builds an audit text of name and description, adding the host name as it stood at the given
	 * date when it can be found.
	 */
	@Override
	public String getFullDescription(Date date, Document document, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		AuditBuilder result = new AuditBuilder(session.getLocale());
		result.append(AuditBuilder.NAME, getName());
		result.append(AuditBuilder.DESCRIPTION, getDescription());
		// Any failure in the lookup or cast, including a null result, leaves the hostname out
		// instead of failing the whole description.
		try {
			// Look the host up from history so its name is available even if the host was deleted.
			Host hostObj = (Host) (Object) SystemEventPeer.getPersistentObjectFromHistory(Host.class, getHostID(), date, session);
			result.append(AuditBuilder.HOSTNAME, hostObj.getName());
		} catch (Exception e) {
			//skip
		}
		return result.toString();
	}

	/**
	 * No field-level change description is produced; null is returned for every pair of versions.
	 */
	@Override
	public String getChangedDescription(Date date, Document document, PersistentObject<?> object, Date date1, Document document1, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
		return null;
	}
}
