/*
 * Maps one row of the connectorlocks table to a persistent object. Static SchemaColumn constants
 * describe each column, and every getter and setter reads or writes through the base class's
 * property store keyed by those constants. A single static SchemaTable joins the nine columns to
 * three indexes and is shared by all instances. validateProperties adds a null check on the four
 * columns that make up the first index to the base class's own validation.
 */
package com.pelsavio.ds.connector.common.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectorLock extends T0PersistentObject {
    protected static final Log log = LogFactory.getLog(ConnectorLock.class);
    public static final String TABLE_NAME = "connectorlocks";
    /**
     * Set by the static block during class initialization, replaced by reinitialize, and built on
     * demand by getSchemaTableStatic if it is still null.
     */
    private static SchemaTable schemaTable;

    public ConnectorLock() {
    }

    /**
     * Builds a new SchemaTable and replaces the static field, so every ConnectorLock sees the new
     * table afterwards, not just this instance.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    /**
     * Delegates to the static accessor so that each instance reports the one shared table.
     */
    public SchemaTable getSchemaTable() {
        return ConnectorLock.getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // The static block normally sets the table while the class loads, so this branch only
        // builds it when the field is still null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Reads the column constants at call time, so a call made before those static fields are
     * assigned would put nulls into the arrays. The first index has its flag set to true and spans
     * tenant, job type, provider type and object id. Each date index has the flag set to false and
     * covers one timestamp column.
     */
    private static void initSchemaTable() {
        schemaTable = new SchemaTable(
                TABLE_NAME,
                new SchemaColumn[] {
                        CONNECTORLOCKID_COLUMN,
                        TENANTID_COLUMN,
                        JOBTYPE_COLUMN,
                        CONNECTORPROVIDERTYPE_COLUMN,
                        OBJECTID_COLUMN,
                        CONNECTORJOBID_COLUMN,
                        CREATEDATE_COLUMN,
                        HEARTBEATDATE_COLUMN,
                        SERVICEID_COLUMN
                },
                new SchemaIndex[] {
                        new SchemaIndex(INDEX_UNIQUE_COMBINATION, true, new SchemaIndex.Column[] {
                                new SchemaIndex.Column(TENANTID_COLUMN, true),
                                new SchemaIndex.Column(JOBTYPE_COLUMN, true),
                                new SchemaIndex.Column(CONNECTORPROVIDERTYPE_COLUMN, true),
                                new SchemaIndex.Column(OBJECTID_COLUMN, true),
                        }),
                        new SchemaIndex(INDEX_CREATEDATE, false, new SchemaIndex.Column[] {
                                new SchemaIndex.Column(CREATEDATE_COLUMN, true)
                        }),
                        new SchemaIndex(INDEX_HEARTBEATDATE, false, new SchemaIndex.Column[] {
                                new SchemaIndex.Column(HEARTBEATDATE_COLUMN, true)
                        })
                });
    }

    public static final String CONNECTORLOCKID = "ConnectorLockID";
    public static final SchemaColumn<Long> CONNECTORLOCKID_COLUMN = new SchemaColumn<>(
            CONNECTORLOCKID,
            Types.BIGINT,
            0L,
            false,
            0,
            0,
            0,
            true,
            true,
            false);

    /**
     * Each accessor passes its column constant to the base property store, and the value type
     * comes from that column's generic parameter, for example Long here and Date for the two
     * timestamps.
     */
    public Long getConnectorLockID() {
        return getProperty(CONNECTORLOCKID_COLUMN);
    }

    public void setConnectorLockID(Long i) {
        setProperty(CONNECTORLOCKID_COLUMN, i);
    }

    public static final String TENANTID = "TenantID";
    public static final SchemaColumn<Integer> TENANTID_COLUMN = new SchemaColumn<>(
            TENANTID,
            Types.INTEGER,
            null,
            false);

    public Integer getTenantID() {
        return getProperty(TENANTID_COLUMN);
    }

    public void setTenantID(Integer i) {
        setProperty(TENANTID_COLUMN, i);
    }

    public static final String JOBTYPE = "JobType";
    public static final SchemaColumn<Integer> JOBTYPE_COLUMN = new SchemaColumn<>(
            JOBTYPE,
            Types.INTEGER,
            null,
            false);

    public Integer getJobType() {
        return getProperty(JOBTYPE_COLUMN);
    }

    public void setJobType(Integer i) {
        setProperty(JOBTYPE_COLUMN, i);
    }

    public static final String CONNECTORPROVIDERTYPE = "ConnectorProviderType";
    public static final SchemaColumn<Integer> CONNECTORPROVIDERTYPE_COLUMN = new SchemaColumn<>(
            CONNECTORPROVIDERTYPE,
            Types.INTEGER,
            DatabaseLockProvider.CONNECTOR_PROVIDER_TYPE_NONE,
            false);

    public Integer getConnectorProviderType() {
        return getProperty(CONNECTORPROVIDERTYPE_COLUMN);
    }

    public void setConnectorProviderType(Integer i) {
        setProperty(CONNECTORPROVIDERTYPE_COLUMN, i);
    }

    public static final String OBJECTID = "ObjectID";
    public static final SchemaColumn<String> OBJECTID_COLUMN = new SchemaColumn<>(
            OBJECTID,
            Types.VARCHAR,
            "",
            false,
            256);

    public String getObjectID() {
        return getProperty(OBJECTID_COLUMN);
    }

    public void setObjectID(String s) {
        setProperty(OBJECTID_COLUMN, s);
    }

    public static final String CONNECTORJOBID = "ConnectorJobID";
    public static final SchemaColumn<Long> CONNECTORJOBID_COLUMN = new SchemaColumn<>(
            CONNECTORJOBID,
            Types.BIGINT,
            null,
            true);

    public Long getConnectorJobID() {
        return getProperty(CONNECTORJOBID_COLUMN);
    }

    public void setConnectorJobID(Long i) {
        setProperty(CONNECTORJOBID_COLUMN, i);
    }

    public static final String CREATEDATE = "CreateDate";
    public static final SchemaColumn<Date> CREATEDATE_COLUMN = new SchemaColumn<>(
            CREATEDATE,
            Types.TIMESTAMP,
            null,
            false);

    public Date getCreateDate() {
        return getProperty(CREATEDATE_COLUMN);
    }

    public void setCreateDate(Date d) {
        setProperty(CREATEDATE_COLUMN, d);
    }

    public static final String HEARTBEATDATE = "HeartbeatDate";
    public static final SchemaColumn<Date> HEARTBEATDATE_COLUMN = new SchemaColumn<>(
            HEARTBEATDATE,
            Types.TIMESTAMP,
            null,
            true);

    public Date getHeartbeatDate() {
        return getProperty(HEARTBEATDATE_COLUMN);
    }

    public void setHeartbeatDate(Date d) {
        setProperty(HEARTBEATDATE_COLUMN, d);
    }

    public static final String SERVICEID = "ServiceID";
    public static final SchemaColumn<String> SERVICEID_COLUMN = new SchemaColumn<>(
            SERVICEID,
            Types.VARCHAR,
            null,
            false);

    public String getServiceID() {
        return getProperty(SERVICEID_COLUMN);
    }

    public void setServiceID(String s) {
        setProperty(SERVICEID_COLUMN, s);
    }

    /**
     * These are compile-time string constants, so initSchemaTable can use them whatever their
     * declaration order, unlike the SchemaColumn objects.
     */
    public static final String INDEX_UNIQUE_COMBINATION = "connectorlocks_unique_combination";
    public static final String INDEX_CREATEDATE = "connectorlocks_create_date";
    public static final String INDEX_HEARTBEATDATE = "connectorlocks_heartbeat_date";

    // Must run after the column definitions above have been initialized
    static {
        initSchemaTable();
    }

    @Override
    public void validateProperties() throws Exception {
        super.validateProperties();
        validate();
    }

    /**
     * Checks tenant, job type, provider type and object id in that order, the same columns as the
     * first index. It throws on the first null with INVALID_NULL_VALUE, so a lock missing both
     * tenant and object id reports only the tenant. ServiceID, CreateDate and the other columns
     * are not checked here.
     */
    public void validate() throws ConnectorException {
        if (getTenantID() == null) {
            throw new ConnectorException("TenantID should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        if (getJobType() == null) {
            throw new ConnectorException("JobType should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        if (getConnectorProviderType() == null) {
            throw new ConnectorException("ConnectorProviderType should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        if (getObjectID() == null) {
            throw new ConnectorException("ObjectID should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
    }

    @Override
    public String toString() {
        // Uses the column-name constants as labels so the printed field names match the table's
        // column names.
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(CONNECTORLOCKID, getConnectorLockID());
        builder.append(TENANTID, getTenantID());
        builder.append(JOBTYPE, getJobType());
        builder.append(CONNECTORPROVIDERTYPE, getConnectorProviderType());
        builder.append(OBJECTID, getObjectID());
        builder.append(CONNECTORJOBID, getConnectorJobID());
        builder.append(CREATEDATE, getCreateDate());
        builder.append(HEARTBEATDATE, getHeartbeatDate());
        builder.append(SERVICEID, getServiceID());
        return builder.toString();
    }
}
