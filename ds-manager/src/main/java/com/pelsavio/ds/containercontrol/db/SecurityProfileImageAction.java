/*
 * Maps one row of the securityprofileimageactions table, which links a container control security
 * profile and an image to an integer action and an optional reason. The column definitions are
 * static constants shared by all instances. getSchemaTable builds the table description from them
 * on first use, and reinitialize rebuilds it on demand. The typed getters and setters read and
 * write values through the inherited property store, keyed by the same column objects, so each
 * setter and its getter always use the same column.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container Control Security Profile Image Action
 */
public class SecurityProfileImageAction extends TNPersistentObject
{
	protected static final Log log = LogFactory.getLog(SecurityProfileImageAction.class);

	public static final String TABLE_NAME = "securityprofileimageactions";
	/**
	 * Names the index over profile ID then image ID that initSchemaTable declares.
	 */
	public static final String INDEX_CCTRL_SECURITY_PROFILE_ID_CCTRL_IMAGE_ID = "SecPfImgAct_CCSecPfID_CCImgID";

	// Column names
	public static final String SECURITY_PROFILE_IMAGE_ACTION_ID = "SecurityProfileImageActionID";

	/**
	 * Rebuilds the schema description every time it is called, replacing the one cached by
	 * getSchemaTable; because the field is static, every instance sees the new object.
	 */
	public void reinitialize()
	{
		initSchemaTable();
	}
	
	/**
	 * Constructor
	 */
	public SecurityProfileImageAction()
	{
		// Enables the inherited tracking of really modified properties for each new instance,
		// before any setter runs.
		trackReallyModifiedProperties(true);
	}

	public static final SchemaColumn<Long> SECURITY_PROFILE_IMAGE_ACTION_ID_COLUMN = new SchemaColumn<Long>(SECURITY_PROFILE_IMAGE_ACTION_ID,
		Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
	public static final String CONTAINER_CONTROL_SECURITY_PROFILE_ID = "ContainerControlSecurityProfileID";
	/**
	 * Links each row to a security profile row by its ID, with cascade as the foreign key action.
	 */
	public static final SchemaColumn<Integer> CONTAINER_CONTROL_SECURITY_PROFILE_ID_COLUMN = new SchemaColumn<Integer>(CONTAINER_CONTROL_SECURITY_PROFILE_ID,
		Types.INTEGER, PersistentObject.integer0, false).foreignKey("containercontrolsecurityprofiles", "ContainerControlSecurityProfileID", SchemaColumn.CASCADE);
	public static final String CONTAINER_CONTROL_IMAGE_ID = "ContainerControlImageID";
	/**
	 * The image ID is a BIGINT held as a Long, unlike the Integer profile ID; it also references
	 * its parent table with cascade.
	 */
	public static final SchemaColumn<Long> CONTAINER_CONTROL_IMAGE_ID_COLUMN = new SchemaColumn<Long>(CONTAINER_CONTROL_IMAGE_ID,
		Types.BIGINT, PersistentObject.long0, false).foreignKey("containercontrolimages", "ContainerControlImageID", SchemaColumn.CASCADE);
	public static final String ACTION = "Action";
	public static final SchemaColumn<Integer> ACTION_COLUMN = new SchemaColumn<Integer>(ACTION,	Types.INTEGER,	Integer.valueOf(0), false);
	public static final String ACTION_REASON = "ActionReason";
	/**
	 * Unlike the other columns, the reason has a null default, and its setter accepts null.
	 */
	public static final SchemaColumn<Integer> ACTION_REASON_COLUMN = new SchemaColumn<Integer>(ACTION_REASON, Types.INTEGER, null, true);

	/**
	 * Schema definition
	 */
	private static SchemaTable schemaTable;
	/**
	 * Returns the cached description and builds it only on the first call; because the field is
	 * static, the first call from any instance fills it for all of them.
	 */
	public SchemaTable getSchemaTable()
	{
		if (schemaTable == null)
		{
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Lists the five columns in a fixed order and defines one index over profile ID then image ID;
	 * it runs only after class initialization, so the column constants it reads are already set.
	 */
	private static void initSchemaTable()
	{
		schemaTable = new SchemaTable(
			TABLE_NAME,

			new SchemaColumn<?>[]
			{
				SECURITY_PROFILE_IMAGE_ACTION_ID_COLUMN,
				CONTAINER_CONTROL_SECURITY_PROFILE_ID_COLUMN,
				CONTAINER_CONTROL_IMAGE_ID_COLUMN,
				ACTION_COLUMN,
				ACTION_REASON_COLUMN
			},

			new SchemaIndex[]
			{
				new SchemaIndex(INDEX_CCTRL_SECURITY_PROFILE_ID_CCTRL_IMAGE_ID, false, new SchemaIndex.Column[]
				{
					new SchemaIndex.Column(CONTAINER_CONTROL_SECURITY_PROFILE_ID_COLUMN, true),
					new SchemaIndex.Column(CONTAINER_CONTROL_IMAGE_ID_COLUMN, true)
				})
			}
		);
	}

	/**
	 * Accessor methods
	 */
	public Long getSecurityProfileImageActionID() {
		return getProperty(SECURITY_PROFILE_IMAGE_ACTION_ID_COLUMN);
	}

	/**
	 * Takes a primitive, so this method can never store a null ID, although the getter still
	 * returns a boxed Long.
	 */
	public void setSecurityProfileImageActionID(long securityProfileImageActionID) {
		setProperty(SECURITY_PROFILE_IMAGE_ACTION_ID_COLUMN, securityProfileImageActionID);
	}

	public Integer getContainerControlSecurityProfileID() {
		return getProperty(CONTAINER_CONTROL_SECURITY_PROFILE_ID_COLUMN);
	}

	public void setContainerControlSecurityProfileID(int containerControlSecurityProfileID) {
		setProperty(CONTAINER_CONTROL_SECURITY_PROFILE_ID_COLUMN, containerControlSecurityProfileID);
	}

	public Long getContainerControlImageID() {
		return getProperty(CONTAINER_CONTROL_IMAGE_ID_COLUMN);
	}

	public void setContainerControlImageID(long containerControlImageID) {
		setProperty(CONTAINER_CONTROL_IMAGE_ID_COLUMN, containerControlImageID);
	}

	public Integer getAction() {
		return getProperty(ACTION_COLUMN);
	}

	public void setAction(int action) {
		setProperty(ACTION_COLUMN, action);
	}

	public Integer getActionReason() {
		return getProperty(ACTION_REASON_COLUMN);
	}

	/**
	 * Takes a boxed parameter so callers can clear the reason by passing null.
	 */
	public void setActionReason(Integer actionReason) {
		setProperty(ACTION_REASON_COLUMN, actionReason);
	}
	
}
