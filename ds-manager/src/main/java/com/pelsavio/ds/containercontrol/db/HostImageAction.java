/*
 * Persistent record holding one action for a given image on a given container-control host, stored
 * in table hostimageactions. Static SchemaColumn constants give each column's name, SQL type,
 * default and flags; the host and image columns are foreign keys with the CASCADE option.
 * initSchemaTable gathers these columns and a composite index on host and image into one
 * class-wide SchemaTable. Getters and setters read and write values through the inherited
 * getProperty and setProperty, keyed by those columns. The constructor turns on tracking of really
 * modified properties.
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
 * Contains action for each image to be performed on host
 */

public class HostImageAction extends TNPersistentObject {
    protected static final Log log = LogFactory.getLog(HostImageAction.class);

    public static final String TABLE_NAME = "hostimageactions";
    /**
     * Name of the composite index built in initSchemaTable, covering the host ID column and then
     * the image ID column; it is declared with false rather than true.
     */
    public static final String INDEX_CCTRL_HOST_ID_CCTRL_IMAGE_ID = "HostImgActions_CCHost_CCImage";

    public static final String HOST_IMAGE_ACTION_ID = "HostImageActionID";
    /** Primary key */
    public static final SchemaColumn<Long> HOST_IMAGE_ACTION_ID_COLUMN =
            new SchemaColumn<Long>(HOST_IMAGE_ACTION_ID, Types.BIGINT,
                    PersistentObject.long0, false, 0, 0, 0, true, true, true ) ;

    /** parent host - FK containercontrolhosts.ContainerControlHostID */
    public static final String CONTAINER_CONTROL_HOST_ID = "ContainerControlHostID";
    /** Column for {@link #CONTAINER_CONTROL_HOST_ID} */
    public static final SchemaColumn<Integer> CONTAINER_CONTROL_HOST_ID_COLUMN =
            new SchemaColumn<Integer>(CONTAINER_CONTROL_HOST_ID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("containercontrolhosts","ContainerControlHostID", SchemaColumn.CASCADE);

    /** parent image - FK containercontrolimages.ContainerControlImageID*/
    public static final String CONTAINER_CONTROL_IMAGE_ID = "ContainerControlImageID";
    /** Column for {@link #CONTAINER_CONTROL_IMAGE_ID} */
    public static final SchemaColumn<Long> CONTAINER_CONTROL_IMAGE_ID_COLUMN =
            new SchemaColumn<Long>(CONTAINER_CONTROL_IMAGE_ID, Types.BIGINT, PersistentObject.long0, false).foreignKey("containercontrolimages","ContainerControlImageID", SchemaColumn.CASCADE);

    /** the action to perform, defaults to 0 */
    public static final String ACTION = "Action";
    /** Column for {@link #ACTION} */
    public static final SchemaColumn<Integer> ACTION_COLUMN = new SchemaColumn<Integer>(ACTION, Types.INTEGER, Integer.valueOf(0), false);

    /**
     * Unlike Action, this column's default is null rather than 0 and its fourth argument is true,
     * and setActionReason accepts a null Integer.
     */
    public static final String ACTION_REASON = "ActionReason";
    /** Column for {@link #ACTION_REASON} */
    public static final SchemaColumn<Integer> ACTION_REASON_COLUMN = new SchemaColumn<Integer>(ACTION_REASON, Types.INTEGER, null, true);

    /**
     * Shared by every instance; filled on the first getSchemaTable call and replaced whenever
     * reinitialize runs.
     */
    private static SchemaTable schemaTable;

    public HostImageAction() {
        super();
        // Enabled in the constructor so the tracking covers every setter call made after
        // construction.
        trackReallyModifiedProperties(true);
    }

    @Override
    public void reinitialize() {
       // Always rebuilds the static table, replacing the one that all instances share rather than
       // only this object's.
       initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        // Lazy build on first use; later calls return the same object until reinitialize swaps it.
        if ( null == schemaTable ) {
            initSchemaTable();
        }
        return schemaTable;
    }

    private static void initSchemaTable() {
        // Builds a new table from the static column constants on each call; the ID column is
        // listed first, followed by host, image, action and reason.
        schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[] {
                HOST_IMAGE_ACTION_ID_COLUMN, // primary key and ID.
                CONTAINER_CONTROL_HOST_ID_COLUMN,
                CONTAINER_CONTROL_IMAGE_ID_COLUMN,
                ACTION_COLUMN, ACTION_REASON_COLUMN
                },
                new SchemaIndex[] {
                    new SchemaIndex(INDEX_CCTRL_HOST_ID_CCTRL_IMAGE_ID, false, new SchemaIndex.Column[] {new SchemaIndex.Column(CONTAINER_CONTROL_HOST_ID_COLUMN,true), new SchemaIndex.Column(CONTAINER_CONTROL_IMAGE_ID_COLUMN,true)})
                }
        );
    }

    /*
    getters and setters
     */

    public Long getHostImageActionID() {
        // No setter for the ID exists here, so the value only comes from the persistence layer.
        return getProperty(HOST_IMAGE_ACTION_ID_COLUMN);
    }

    public Integer getContainerControlHostID() {
        return getProperty(CONTAINER_CONTROL_HOST_ID_COLUMN);
    }
    
    public void setContainerControlHostID(int containerControlHostID) {
        // The parameter is a primitive int, so this method cannot store null; the value is boxed
        // before storage.
        setProperty(CONTAINER_CONTROL_HOST_ID_COLUMN, Integer.valueOf(containerControlHostID));
    }
    
    /**
     * @return ID of the parent image
     */
    public Long getContainerControlImageID() {
        return getProperty(CONTAINER_CONTROL_IMAGE_ID_COLUMN);
    }

    /**
     * @param containerControlImageID ID of the parent image
     */
    public void setContainerControlImageID(long containerControlImageID) {
        setProperty(CONTAINER_CONTROL_IMAGE_ID_COLUMN, Long.valueOf(containerControlImageID));
    }

    public Integer getAction() {
        return getProperty(ACTION_COLUMN);
    }

    public void setAction(int action) {
        setProperty(ACTION_COLUMN, Integer.valueOf(action));
    }

    public Integer getActionReason() {
        return getProperty(ACTION_REASON_COLUMN);
    }

    public void setActionReason(Integer actionReason) {
        // Keyed by the column name string ACTION_REASON, whereas the getter and the other setters
        // pass the SchemaColumn constant.
        setProperty(ACTION_REASON, actionReason);
    }
}
