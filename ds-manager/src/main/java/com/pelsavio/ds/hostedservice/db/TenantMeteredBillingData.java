/*
 * Maps one row of tenantmeteredbillingdata to a persistent object. The static block builds the
 * shared SchemaTable once, getSchemaTableStatic rebuilds it if the field is still null, and the
 * typed getters and setters read and write named properties. Variant is stored as its string form
 * and Status as the int of a TenantMeteredBillingDataStatus, converted on each get and set.
 */
package com.pelsavio.ds.hostedservice.db;

import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.hostedservice.billing.TenantMeteredBillingDataStatus;

import java.util.Date;

/**
 * Hours billed for one tenant and one host variant over an hour ending at IntervalEnding, with the
 * state of billing them. Kept in the primary tenant's database.
 */
public class TenantMeteredBillingData extends T0PersistentObject {

    /**
     * Every instance shares this table, and each call to initSchemaTable reassigns it, including
     * the call made by reinitialize.
     */
    private static SchemaTable schemaTable;
    public static final String TABLE_NAME = "tenantmeteredbillingdata";
    public static final String TENANTMETEREDBILLINGDATAID = "TenantMeteredBillingDataID";
    public static final String TENANTID = "TenantID";
    public static final String INTERVALENDING = "IntervalEnding";
    public static final String VARIANT = "Variant";
    public static final String QUANTITY = "Quantity";
    public static final String STATUS = "Status";

    /**
     * The index covers TenantID then IntervalEnding, the same columns TenantMeteredBillingDataPeer
     * filters on when it selects a tenant's records in a time range.
     */
    public static final String INDEX_TENANT_INTERVALENDING = "tenantmeteredbillingdata_tenant_interval";

    static {
        initSchemaTable();
    }

    /**
     * This replaces the shared schemaTable for all instances, not just this one.
     */
    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // New rows default to Status 0, which is PENDING, a TenantID and Quantity of 0, and an
        // empty Variant of at most 254 characters.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn<?>[]{
                new SchemaColumn<Long>(TENANTMETEREDBILLINGDATAID, Types.BIGINT, 0L, false, 0, 0, 0, true, true, false),
                new SchemaColumn<Integer>(TENANTID, Types.INTEGER, PersistentObject.integer0, false),
                new SchemaColumn<Date>(INTERVALENDING, Types.TIMESTAMP, PersistentObject.defaultDate, false),
                new SchemaColumn<String>(VARIANT, Types.VARCHAR, "", false, 254),
                new SchemaColumn<Integer>(QUANTITY, Types.INTEGER, PersistentObject.integer0, false),
                new SchemaColumn<Integer>(STATUS, Types.INTEGER, TenantMeteredBillingDataStatus.PENDING.getStatus(), false)
            },
            new SchemaIndex[]{
                new SchemaIndex(INDEX_TENANT_INTERVALENDING, false,
                    new SchemaIndex.Column[]{
                        new SchemaIndex.Column(TENANTID, true),
                        new SchemaIndex.Column(INTERVALENDING, true)
                    })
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
     * No setter is declared for the ID.
     */
    public Long getTenantMeteredBillingDataID() {
        return getPropertyAsLong(TENANTMETEREDBILLINGDATAID);
    }

    public Integer getTenantID() {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID) {
        setProperty(TENANTID, tenantID);
    }

    public Date getIntervalEnding() {
        return getPropertyAsDate(INTERVALENDING);
    }

    public void setIntervalEnding(Date intervalEnding) {
        setProperty(INTERVALENDING, intervalEnding);
    }

    /**
     * Variant.fromString turns the stored string back into a Variant, and setVariant writes it
     * with asString, so the two must round-trip.
     */
    public Variant getVariant() {
        return Variant.fromString(getPropertyAsString(VARIANT));
    }

    /**
     * variant must not be null, since asString is called on it directly.
     */
    public void setVariant(Variant variant) {
        setProperty(VARIANT, variant.asString());
    }

    public int getQuantity() {
        return getPropertyAsInteger(QUANTITY);
    }

    public void setQuantity(Integer quantity) {
        setProperty(QUANTITY, quantity);
    }

    /**
     * A stored number that no status has, for example 5, makes fromStatus throw
     * IllegalArgumentException.
     */
    public TenantMeteredBillingDataStatus getStatus() {
        return TenantMeteredBillingDataStatus.fromStatus(getPropertyAsInteger(STATUS));
    }

    public void setStatus(TenantMeteredBillingDataStatus status) {
        setProperty(STATUS, status.getStatus());
    }
}
