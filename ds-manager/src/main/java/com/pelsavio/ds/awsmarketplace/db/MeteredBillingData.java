/*
 * Represents one stored billing row: the quantity used of one host-size variant in the hour ending
 * at a timestamp, and whether that quantity was billed. The variant is stored as a string and the
 * billed state as an integer code, and the getters convert both back to enums. Display strings
 * live in non-persistent fields that stay null until populateSummaryFields fills them from a
 * resource manager and session. toCSV and the summary getters read those fields, so that call must
 * come first. BilledHostDetails is a plain per-host holder built from usage rows.
 */
package com.pelsavio.ds.awsmarketplace.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.util.Date;

/**
 * Stored data for each variant type used over a one-hour span of time.
 */
public class MeteredBillingData extends T0PersistentObject {

    /**
     * These four fields are not schema columns; they hold only what populateSummaryFields computed
     * for display.
     */
    private String summaryIntervalEnding;
    private String summaryVariant;
    private String summaryBilledState;
    private String summaryBilledStateIcon;

    /**
     * Values stored for Billed State
     */
    public enum BilledState {
        /**
         * These integers are the values stored in the BilledState column, so renumbering them
         * would misread rows already saved.
         */
        PENDING(0), SUCCESS(1), FAILURE(2);
        private final int billedState;

        BilledState(int billedState) {
            this.billedState = billedState;
        }

        public int asInt() {
            return this.billedState;
        }

        /**
         * This is a linear search over the three constants: 1 yields SUCCESS, while 3 throws
         * IllegalArgumentException, which getBilledState lets propagate.
         */
        static BilledState fromInt(int state) {
            for (BilledState billedState : BilledState.values()) {
                if (billedState.asInt() == state) {
                    return billedState;
                }
            }

            throw new IllegalArgumentException("Unknown billed state: " + state);
        }
    }

    // ---- Persistence stuff ----
    private static SchemaTable schemaTable;
    public static final String TABLE_NAME = "meteredbillingdata";
    public static final String METEREDBILLINGDATAID = "MeteredBillingDataID";
    public static final String INTERVALENDING = "IntervalEnding";
    public static final String VARIANT = "Variant";
    public static final String QUANTITY = "Quantity";
    public static final String BILLEDSTATE = "BilledState";

    public static final String INDEX_INTERVALENDING = "meteredbillingdata_interval";

    static {
        initSchemaTable();
    }

    /**
     * @see T0PersistentObject#reinitialize()
     */
    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    /**
     * New rows default to the DEFAULT_VARIANT string, a quantity of zero and the PENDING code 0,
     * so a record counts as unbilled until its state is set. The IntervalEnding index is named by
     * INDEX_INTERVALENDING.
     */
    private static void initSchemaTable() {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[]{
                new SchemaColumn(METEREDBILLINGDATAID, Types.BIGINT, 0L, false, 0, 0, 0,
                true, true, false),
                new SchemaColumn(INTERVALENDING, Types.TIMESTAMP, PersistentObject.defaultDate, false),
                new SchemaColumn(VARIANT, Types.VARCHAR, TenantHostUsagePeer.DEFAULT_VARIANT.asString(), false, 254),
                new SchemaColumn(QUANTITY, Types.INTEGER, new Integer(0), false),
                new SchemaColumn(BILLEDSTATE, Types.INTEGER, BilledState.PENDING.asInt(), false)
            },
            new SchemaIndex[]{
                new SchemaIndex(INDEX_INTERVALENDING, false,
            new SchemaIndex.Column[]{
                new SchemaIndex.Column(INTERVALENDING, true)
            })
    });
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * The static form lets callers get the table without an instance, rebuilding it first if the
     * field is null.
     */
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    // ---- Convenience methods ----
    public Long getMeteredBillingDataID() {
        return getPropertyAsLong(METEREDBILLINGDATAID);
    }

    public Date getIntervalEnding() {
        return getPropertyAsDate(INTERVALENDING);
    }

    public void setIntervalEnding(Date intervalEnding) {
        setProperty(INTERVALENDING, intervalEnding);
    }

    public Variant getVariant() {
        String variant = getPropertyAsString(VARIANT);
        return Variant.fromString(variant);
    }

    public void setVariant(Variant variant) {
        setProperty(VARIANT, variant.asString());
    }

    public BilledState getBilledState() {
        // The Integer is unboxed when passed to fromInt, so a null property value would throw
        // NullPointerException here.
        Integer billedState =  getPropertyAsInteger(BILLEDSTATE);
        return BilledState.fromInt(billedState);
    }

    public void setBilledState(BilledState billedState) {
        setProperty(BILLEDSTATE, billedState.asInt());
    }

    /**
     * The int return type also unboxes the stored Integer.
     */
    public int getQuantity() {
        return getPropertyAsInteger(QUANTITY);
    }

    public void setQuantity(Integer quantity) {
        setProperty(QUANTITY, quantity);
    }

    /**
     * Returns a foreign key column referencing a {@code MeteredBillingData}
     * record. This foreign key declaration will delete the referencing record
     * if the parent is deleted.
     *
     * @return the foreign key column
     */
    public static SchemaColumn<Long> getForeignKeyColumn() {
        // Each call builds a new column object, so every referencing table gets its own instance.
        return new SchemaColumn(METEREDBILLINGDATAID, Types.BIGINT, PersistentObject.long0, false)
                .foreignKey(TABLE_NAME, METEREDBILLINGDATAID, SchemaColumn.CASCADE);
    }

    /**
     * Populates the summary fields used for reporting and for the table view.
     *
     * @param rm resource manager, used to fetch localized strings
     * @param session session, used for the locale
     */
    public void populateSummaryFields(ResourceManager rm, T0Session session) {
        // All three strings are reset to empty first, so a variant or state not matched by the
        // switches below shows "" rather than a value left from an earlier call.
        summaryVariant = "";
        summaryBilledState = "";
        summaryBilledStateIcon = "";
        // The interval end is formatted with seconds using the session passed in.
        summaryIntervalEnding = DateUtilities.getDatetimeWithSeconds(session, getIntervalEnding());

        // Each Variant case selects a resource key; a constant not listed keeps the empty string
        // set above.
        switch (getVariant()) {
            case AWS_MEDIUM_OR_SMALLER:
                summaryVariant = rm.getString("meteredbillingdata.variant.awsMediumOrSmaller");
                break;
            case AWS_LARGE:
                summaryVariant = rm.getString("meteredbillingdata.variant.awsLarge");
                break;
            case AWS_XLARGE_OR_BIGGER:
                summaryVariant = rm.getString("meteredbillingdata.variant.awsXlargeOrBigger");
                break;
            case AWS_WORKSPACE:
                summaryVariant = rm.getString("meteredbillingdata.variant.awsWorkspace");
                break;
            case OTHER_MEDIUM_OR_SMALLER:
                summaryVariant = rm.getString("meteredbillingdata.variant.azureMediumOrSmaller");
                break;
            case OTHER_LARGE:
                summaryVariant = rm.getString("meteredbillingdata.variant.azureLarge");
                break;
            case OTHER_XLARGE_OR_BIGGER:
                summaryVariant = rm.getString("meteredbillingdata.variant.azureXlargeOrBigger");
                break;
            case NOT_CLOUD:
                summaryVariant = rm.getString("meteredbillingdata.variant.dataCenterAny");
                break;
        }

        // PENDING gets an empty icon path, while SUCCESS and FAILURE get effective asset paths for
        // the check and critical-alert icons.
        switch (getBilledState()) {
            case PENDING:
                summaryBilledState = rm.getString("meteredbillingdata.billedState.pending");
                summaryBilledStateIcon = "";
                break;
            case SUCCESS:
                summaryBilledState = rm.getString("meteredbillingdata.billedState.success");
                summaryBilledStateIcon = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
                break;
            case FAILURE:
                summaryBilledState = rm.getString("meteredbillingdata.billedState.failure");
                summaryBilledStateIcon = PlatformAssetPaths.ICON_ALERT_CRITICAL.getEffectivePath();
                break;
        }
    }

    public String getSummaryIntervalEnding() {
        return summaryIntervalEnding;
    }

    public String getSummaryBilledState() {
        return summaryBilledState;
    }

    /**
     * Returns the icon path chosen in populateSummaryFields; it is empty for PENDING and null
     * before that method runs.
     */
    public String getBilledStateIcon() {
        return summaryBilledStateIcon;
    }

    public String getSummaryVariant() {
        return this.summaryVariant;
    }

    /**
     * A mutable holder with package-private fields, filled from a usage row or from explicit
     * values.
     */
    public static class BilledHostDetails {
        Integer hostID;
        Variant variant;
        String hostDisplayName;
        String hostInstanceType;
        
        public BilledHostDetails(Integer hostID, String hostDisplayName, String hostInstanceType, Variant variant){
           this.hostID = hostID;
           this.variant = variant;
           this.hostDisplayName = hostDisplayName;
           this.hostInstanceType = hostInstanceType;
        }
        
        public BilledHostDetails(TenantHostUsage tenantHostUsage, Variant variant){
            
            // The display name is taken from the usage's getHostID1 value, and the variant is
            // passed in rather than read from the usage.
            this(tenantHostUsage.getHostID(), tenantHostUsage.getHostID1(), tenantHostUsage.getInstanceType(), variant);
        }
        
        public Integer getHostID() {
            return hostID;
        }

        public void setHostID(Integer hostID) {
            this.hostID = hostID;
        }

        public Variant getVariant() {
            return variant;
        }

        public void setVariant(Variant variant) {
            this.variant = variant;
        }

        public String getHostDisplayName() {
            return hostDisplayName;
        }

        public void setHostDisplayName(String hostDisplayName) {
            this.hostDisplayName = hostDisplayName;
        }

        public String getHostInstanceType() {
            return hostInstanceType;
        }

        public void setHostInstanceType(String hostInstanceType) {
            this.hostInstanceType = hostInstanceType;
        }
        
    }

    public void toCSV(CsvWriter out) throws Exception {
        // Writes four cells in the same order as the header in MeteredBillingDataPeer.toCSV:
        // interval ending, variant, quantity and billed state. Three of them are summary fields,
        // so populateSummaryFields must run first or those cells are null. The quantity is
        // converted with String.valueOf, so zero is written as "0".
        out.writeLine(new String[]{getSummaryIntervalEnding(), getSummaryVariant(),
            String.valueOf(getQuantity()), getSummaryBilledState()});
    }

}
