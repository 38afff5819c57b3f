/*
 * Maps one row of the managermessages table, through which ManagerMessages passes messages between
 * manager nodes. The static schema lists the columns and an index on CreateTime, and the typed
 * getters and setters read and write the row's properties under those column names.
 * ManagerMessagePeer selects, inserts and deletes these rows.
 */
package com.pelsavio.manager.core.messaging;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A message one manager node leaves for all nodes, kept in the primary tenant's database until
 * the nodes have read it.
 */
public class ManagerMessage extends T0PersistentObject {

    public static final String TABLE_NAME = "managermessages";
    public static final String MANAGERMESSAGEID = "ManagerMessageID";
    public static final String TYPE = "Type";
    public static final String TENANTID = "TenantID";
    public static final String SOURCEMANAGERNODEID = "SourceManagerNodeID";
    public static final String INTEGERPARAMETER = "IntegerParameter";
    public static final String STRINGPARAMETER = "StringParameter";
    public static final String CREATETIME = "CreateTime";
    /**
     * processNewMessages deletes rows whose CreateTime is older than the retention period,
     * filtering on this column.
     */
    public static final String INDEX_CREATETIME = "managermessages_createtime";

    /**
     * Shared by every instance; set by the static block, rebuilt by reinitialize, and rebuilt on
     * demand by getSchemaTableStatic if still null.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // createManagerMessage leaves TenantID null when its context has no tenant, and processing
        // then uses the primary tenant's context.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn<?>[]{
                new SchemaColumn<Long>(MANAGERMESSAGEID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
                new SchemaColumn<Integer>(TYPE, Types.INTEGER, PersistentObject.integer0, false),
                new SchemaColumn<Integer>(TENANTID, Types.INTEGER, null, true),
                new SchemaColumn<Integer>(SOURCEMANAGERNODEID, Types.INTEGER, null, true),
                new SchemaColumn<Integer>(INTEGERPARAMETER, Types.INTEGER, null, true),
                new SchemaColumn<String>(STRINGPARAMETER, Types.VARCHAR, null, true, 2000),
                new SchemaColumn<Date>(CREATETIME, Types.TIMESTAMP, PersistentObject.defaultDate, false)
            },
            new SchemaIndex[]{
                new SchemaIndex(INDEX_CREATETIME, false, new SchemaIndex.Column[]{new SchemaIndex.Column(CREATETIME, true)})
            });
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * No setter: processNewMessages sorts the rows it reads by this ID and keeps the last one as
     * the point to read after on its next call.
     */
    public Long getManagerMessageID() {
        return getPropertyAsLong(MANAGERMESSAGEID);
    }

    public Integer getType() {
        return getPropertyAsInteger(TYPE);
    }

    /**
     * Takes the number of a ManagerMessages.Type from getDatabaseType; reading maps it back with
     * getManagerMessageType, which gives null for a number no longer registered.
     */
    public void setType(Integer type) {
        setProperty(TYPE, type);
    }

    public Integer getTenantID() {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID) {
        setProperty(TENANTID, tenantID);
    }

    public Integer getSourceManagerNodeID() {
        return getPropertyAsInteger(SOURCEMANAGERNODEID);
    }

    public void setSourceManagerNodeID(Integer nodeID) {
        setProperty(SOURCEMANAGERNODEID, nodeID);
    }

    public Integer getIntegerParameter() {
        return getPropertyAsInteger(INTEGERPARAMETER);
    }

    public void setIntegerParameter(Integer value) {
        setProperty(INTEGERPARAMETER, value);
    }

    public String getStringParameter() {
        return getPropertyAsString(STRINGPARAMETER);
    }

    /**
     * Carries a plug-in's ID for the plug-in message types, read back as Message.getFlags.
     */
    public void setStringParameter(String value) {
        setProperty(STRINGPARAMETER, value);
    }

    public Date getCreateTime() {
        return getPropertyAsDate(CREATETIME);
    }

    public void setCreateTime(Date createTime) {
        setProperty(CREATETIME, createTime);
    }
}
