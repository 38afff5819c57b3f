/*
 * Maps one row of payloadfilter2metadataoverrides, which holds a replacement Value for one
 * PayloadFilter2Metadata row. Each override is scoped by a security profile ID and a host ID, and
 * both are CASCADE foreign keys. As in the metadata class, the schema is built in a static
 * initializer, shared by all instances, and rebuilt by reinitialize or when found missing. The
 * IRuleOverride methods report the overridden metadata ID and the column names used to find
 * overrides, load them through PayloadFilter2MetadataOverridePeer, and copy the stored value onto
 * a target with applyTo.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings({ "serial" })
public class PayloadFilter2MetadataOverride extends TNPersistentObject implements IRuleOverride<PayloadFilter2Metadata> {
    // Unlike the other column constants, these two are not final; initSchemaTable and getTableName
    // read whatever value they hold at the time of the call.
    public static String TABLE_NAME = "payloadfilter2metadataoverrides";
    public static String PAYLOADFILTER2METADATAOVERRIDEID = "PayloadFilter2MetadataOverrideID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String PAYLOADFILTER2METADATAID = "PayloadFilter2MetadataID";
    private static final String VALUE = "Value";
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public PayloadFilter2MetadataOverride() {
        this.friendlyNameResourceKey = "all.databaseObjectNames.payloadFilter2MetadataOverride";
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }

        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Security profile, host and metadata IDs each have a null default and a CASCADE foreign
        // key to securityprofiles, hosts and payloadfilter2metadatas respectively. Value is
        // LONGVARCHAR with an empty-string default, matching the Value column of the metadata
        // table.
        schemaTable = new SchemaTable(
                    TABLE_NAME,
                    new SchemaColumn[] {
                            new SchemaColumn(PAYLOADFILTER2METADATAOVERRIDEID),
                            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                            new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),
                            new SchemaColumn(PAYLOADFILTER2METADATAID, Types.INTEGER, null, true).foreignKey("payloadfilter2metadatas", PAYLOADFILTER2METADATAID, SchemaColumn.CASCADE),
                            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false) }
                );
    }

    public Integer getPayloadFilter2MetadataOverrideID() {
        return getPropertyAsInteger(PAYLOADFILTER2METADATAOVERRIDEID);
    }

    public void setPayloadFilter2MetadataOverrideID(Integer payloadFilter2MetadataOverrideID) {
        setProperty(PAYLOADFILTER2METADATAOVERRIDEID, payloadFilter2MetadataOverrideID);
    }

    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID) {
        setProperty(HOSTID, hostID);
    }

    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Integer getPayloadFilter2MetadataID() {
        return getPropertyAsInteger(PAYLOADFILTER2METADATAID);
    }

    public void setPayloadFilter2MetadataID(Integer payloadFilter2MetadataID) {
        setProperty(PAYLOADFILTER2METADATAID, payloadFilter2MetadataID);
    }

    public String getValue() {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value) {
        setProperty(VALUE, value);
    }

    // No checks are made, so validate never throws and isValid below always returns true.
    public void validate() throws ValidationException {

    }

    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }

    // Copies only Value onto the target metadata row; its Name, UserEditable and other columns are
    // left unchanged, and nothing is saved here.
    public void applyTo(PayloadFilter2Metadata target, boolean forceOverride) {
        target.setValue(getValue());
    }

    // Returns the metadata row ID this override points at, read from the PayloadFilter2MetadataID
    // column.
    public Integer getOverriddenID() {
        return getPayloadFilter2MetadataID();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public String getOverriddenIDColumn() {
        return PAYLOADFILTER2METADATAID;
    }

    public String getSecurityProfileIDColumn() {
        return SECURITYPROFILEID;
    }

    public String getHostIDColumn() {
        return HOSTID;
    }

    // Used through the interface: it ignores this object's own fields and passes the given
    // criteria and session to the peer.
    public List<? extends IRuleOverride<PayloadFilter2Metadata>> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PayloadFilter2MetadataOverridePeer.doSelect(criteria, session);
    }
}
