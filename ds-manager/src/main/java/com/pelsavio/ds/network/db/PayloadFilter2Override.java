package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;

/**
 * Override of one PayloadFilter2's settings, tied to a host or a security profile (both columns
 * nullable). A null Mode, Alert or RecommendationsMode means that setting is not overridden. The
 * Override* booleans gate their paired values.
 */
public class PayloadFilter2Override extends TNPersistentObject implements IRecommendationsModeOverride, IRuleOverride<PayloadFilter2>
{
    /**
     * These two are not final, unlike the other names. initSchemaTable reads their current values
     * each time it runs.
     */
    public static String TABLE_NAME = "payloadfilter2overrides";
    public static String PAYLOADFILTER2OVERRIDEID = "PayloadFilter2OverrideID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String MODE = "Mode";
    public static final String OVERRIDELOG = "OverrideLog";
    public static final String DISABLELOG = "DisableLog";
    public static final String LOGPACKETDROP = "LogPacketDrop";
    public static final String LOGPACKETMODIFY = "LogPacketModify";
    public static final String INCLUDEPACKETDATA = "IncludePacketData";
    public static final String ALERT = "Alert";
    public static final String OVERRIDESCHEDULE = "OverrideSchedule";
    public static final String SCHEDULEID = "ScheduleID";
    public static final String OVERRIDEMETADATA = "OverrideMetadata";
    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
    public static final String DEBUGMODE = "DebugMode";

    public static final String OVERRIDERULECONTEXT = "OverrideRuleContext";

    public static final String RULECONTEXTID = "RuleContextID";

    private static SchemaTable schemaTable = null;
    /**
     * Builds the shared schema at class load. getSchemaTable still rebuilds it if it is ever null.
     */
    static
    {
        initSchemaTable();
    }

    /**
     * Constructor
     */
    public PayloadFilter2Override() {
        super();
        friendlyNameResourceKey = "all.databaseObjectNames.payloadFilter2Override";
    }

    /**
     * Returns the schema table definition for this object
     */
    public SchemaTable getSchemaTable() {

        if (schemaTable == null) {
            initSchemaTable();
        }

        return schemaTable;

    }

    /**
     * Rebuilds the static schema shared by every instance, not just this one.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {

        // PayloadFilter2ID is the only non-nullable foreign key. Deleting the referenced filter,
        // host or profile cascades to the override. Schedule and rule context use NO_ACTION.
        // LogPacketDrop and LogPacketModify default to true, the other flags to false.
        schemaTable = new SchemaTable(
                TABLE_NAME
                 , new SchemaColumn[] { new SchemaColumn(PAYLOADFILTER2OVERRIDEID)
                , new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE)
                , new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE)
                , new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, false).foreignKey("payloadfilter2s", PAYLOADFILTER2ID, SchemaColumn.CASCADE)
                , new SchemaColumn(MODE, Types.INTEGER, null, true)
                , new SchemaColumn(OVERRIDELOG, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(DISABLELOG, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(LOGPACKETDROP, Types.BOOLEAN, Boolean.TRUE, false)
                , new SchemaColumn(LOGPACKETMODIFY, Types.BOOLEAN, Boolean.TRUE, false)
                , new SchemaColumn(INCLUDEPACKETDATA, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(ALERT, Types.BOOLEAN, null, true)
                , new SchemaColumn(OVERRIDESCHEDULE, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true).foreignKey("schedules", SCHEDULEID, SchemaColumn.NO_ACTION)
                , new SchemaColumn(OVERRIDEMETADATA, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, null, true)
                , new SchemaColumn(DEBUGMODE, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(OVERRIDERULECONTEXT, Types.BOOLEAN, Boolean.FALSE, false)
                , new SchemaColumn(RULECONTEXTID, Types.INTEGER, null, true).foreignKey("rulecontexts", RULECONTEXTID, SchemaColumn.NO_ACTION)
                });

    }

    /**
     * Gets the payloadFilter2OverrideID
     *
     * @return Instance of Integer
     */
    public Integer getPayloadFilter2OverrideID() {
        return getPropertyAsInteger(PAYLOADFILTER2OVERRIDEID);
    }

    /**
     * Sets the payloadFilter2OverrideID
     *
     */
    public void setPayloadFilter2OverrideID(Integer payloadFilter2OverrideID) {
        setProperty(PAYLOADFILTER2OVERRIDEID, payloadFilter2OverrideID);
    }

    /**
     * Gets the hostID
     *
     * @return Instance of Integer
     */
    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    /**
     * Sets the hostID
     *
     */
    public void setHostID(Integer hostID) {
        setProperty(HOSTID, hostID);
    }

    /**
     * Gets the securityProfileID
     *
     * @return Instance of Integer
     */
    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    /**
     * Sets the securityProfileID
     *
     */
    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    /**
     * Gets the payloadFilter2ID
     *
     * @return Instance of Integer
     */
    public Integer getPayloadFilter2ID() {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }


    /**
     * Returns the overridden filter's ID, not this override's own key, same as getOverriddenID.
     */
    public Integer getObjectID()
    {
      return getPropertyAsInteger(PAYLOADFILTER2ID);
    }

    /**
     * Sets the payloadFilter2ID
     *
     */
    public void setPayloadFilter2ID(Integer payloadFilter2ID) {
        setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
    }

    /**
     * Gets the payloadFilter2's mode
     *
     * @return Instance of Integer
     */
    public Integer getMode() {
        return getPropertyAsInteger(MODE);
    }

    /**
     * Sets the payloadFilter2's mode
     *
     */
    public void setMode(Integer mode) {
        setProperty(MODE, mode);
    }

    /**
    * Should this override replace its associated PayloadFilter2's log settings?
    */
    public boolean getOverrideLog() {
        return getPropertyAsBoolean(OVERRIDELOG);
    }

    /**
    * Sets whether or not this override should replace its associated PayloadFilter2's log settings
    */

    public void setOverrideLog(boolean overrideLog) {
        setProperty(OVERRIDELOG, overrideLog);
    }

    /**
    * Gets whether or not logging is disabled for the associated PayloadFilter2.
    */

    public boolean getDisableLog() {
        return getPropertyAsBoolean(DISABLELOG);
    }

    /**
    * Sets whether or not logging is disabled for the associated PayloadFilter2
    */

    public void setDisableLog(boolean disableLog) {
        setProperty(DISABLELOG, disableLog);
    }

    /**
    * Gets whether or not the PayloadFilter2 will be written to the host's log when dropped.
    */

    public boolean getLogPacketDrop() {
        return getPropertyAsBoolean(LOGPACKETDROP);
    }

    /**
    * Sets whether or not PayloadFilter2 be written to the host's log when dropped
    */
    public void setLogPacketDrop(boolean logPacketDrop) {
        setProperty(LOGPACKETDROP, logPacketDrop);
    }

    /**
    * Gets whether or not the PayloadFilter2 will be written to the host's log when
    * a packet is modified by the filter
    */
    public boolean getLogPacketModify() {
        return getPropertyAsBoolean(LOGPACKETMODIFY);
    }

    /**
    * Sets whether or not the PayloadFilter2 be written to the host's log when a packet
    * is modified by the filter
    */
    public void setLogPacketModify(boolean logPacketModify) {
        setProperty(LOGPACKETMODIFY, logPacketModify);
    }

    /**
    * Gets whether or not the PayloadFilter2 log message will include the packet data.
    */
    public boolean getIncludePacketData() {
        return getPropertyAsBoolean(INCLUDEPACKETDATA);
    }

    /**
     * Sets whether or not the PayloadFilter2 log message will include the packet data.
     */


    public void setIncludePacketData(boolean includePacketData) {
        setProperty(INCLUDEPACKETDATA, includePacketData);
    }

     /**
	  * Retrieves this payloadFilter2's DebugMode
	  *
	  * @return true if it's DebugMode, false otherwise
	  */
     public boolean getDebugMode() {
    	 return getPropertyAsBoolean(DEBUGMODE);
     }

     /**
	     * Sets this payloadFilter2's debugMode
	     *
	     */
     public void setDebugMode(boolean debugMode) {
    	 setProperty(DEBUGMODE, debugMode);
     }

    /**
    * Gets the alert setting this override applies to its payloadFilter2, or null if it doesn't override it
    */
    public Boolean getAlert() {
        return getPropertyAsBoolean(ALERT);
    }

    /**
    * Sets the alert setting this override applies to its payloadFilter2; null for no override
    */
    public void setAlert(Boolean alert) {
        setProperty(ALERT, alert);
    }

    /**
    * Should this override replace its associated payloadFilter2's schedule settings
    */
    public boolean getOverrideSchedule() {
        return getPropertyAsBoolean(OVERRIDESCHEDULE);
    }

    /**
    * Sets whether or not the payloadFilter2 override should override its associated payloadFilter2's schedule settings.
    */
    public void setOverrideSchedule(boolean overrideSchedule) {
        setProperty(OVERRIDESCHEDULE, overrideSchedule);
    }

    /**
    * Gets the payloadFilter2 override's schedule id
    */
    public Integer getScheduleID() {
        return getPropertyAsInteger(SCHEDULEID);
    }

    /**
    * Sets the payloadFilter2 override's schedule id
    */
    public void setScheduleID(Integer scheduleID) {
        setProperty(SCHEDULEID, scheduleID);
    }

    /**
    * Gets whether or not this summary override will override any inherited metadata changes
    */

    public boolean getOverrideMetadata() {
        return getPropertyAsBoolean(OVERRIDEMETADATA);
    }

    /**
    * Sets whether or not this summary override will override any inherited metadata changes
    */
    public void setOverrideMetadata(boolean overrideMetadata) {
        setProperty(OVERRIDEMETADATA, overrideMetadata);
    }

    public Integer getRecommendationsMode() {
        return getPropertyAsInteger(RECOMMENDATIONSMODE);
    }

    public void setRecommendationsMode(Integer recommendationsMode) {
        setProperty(RECOMMENDATIONSMODE, recommendationsMode);
    }


    /**
     * Should the rule override its associated rule's context
     */
    public boolean getOverrideRuleContext() {
        return getPropertyAsBoolean(OVERRIDERULECONTEXT);
    }

    /**
     * Sets whether or not the rule override should override its associated rule's context
     */
    public void setOverrideRuleContext(boolean overrideRuleContext) {
        setProperty(OVERRIDERULECONTEXT, overrideRuleContext);
    }

    /**
     * Gets the rule override's rule context id
     */
    public Integer getRuleContextID() {
        return getPropertyAsInteger(RULECONTEXTID);
    }

    /**
     * Sets the rule override's rule context id
     */
    public void setRuleContextID(Integer ruleContextID) {
        setProperty(RULECONTEXTID, ruleContextID);
    }

    /**
     * Get the associated payloadFilter2 if it was joined into this object's properties.
     *
     * @return Instance of PayloadFilter2, or null if not joined
     */
    public PayloadFilter2 getAutoJoinedPayloadFilter2() {

        // With no filter ID there is nothing to return, even if a joined property is present.
        if (getPayloadFilter2ID() == null) {
            return null;
        }

        // A joined filter is stored under the payloadfilter2s table name as its property key.
        if (containsProperty("payloadfilter2s")) {
            return (PayloadFilter2)getProperty("payloadfilter2s");
        }
        return null;
    }

    /**
     * The check applies only when Mode is overridden. With a null Mode, DisableLog may be set
     * freely.
     */
    public void validate() throws ValidationException
    {
        // mode 1 is passive, which can't be combined with disabled logging
        if (getDisableLog() && getMode() != null && getMode().intValue() == 1)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterDisabledAndPassive"));
        }
    }

    /**
     * The ValidationException and its error resource are dropped. Call validate when the reason is
     * needed.
     */
    public boolean isValid()
    {
        try
        {
            validate();
            return true;
        }
        catch (ValidationException ex)
        {
            return false;
        }
    }

    public void validateProperties() throws Exception
    {
        // Base property checks run first, so their exceptions come before the
        // passive-with-disabled-log rule.
        super.validateProperties();
        validate();
    }

    /**
     * True when any field would change the filter in applyTo. DisableLog and the packet log flags
     * count only through OverrideLog. ScheduleID counts only through OverrideSchedule, and
     * RuleContextID only through OverrideRuleContext.
     */
    public boolean hasEffect()
    {
        if (getMode() != null)
        {
            return true;
        }

        if (getOverrideLog())
        {
            return true;
        }

        if (getAlert() != null)
        {
            return true;
        }

        if (getOverrideSchedule())
        {
            return true;
        }

        if (getOverrideMetadata())
        {
            return true;
        }

        if (getRecommendationsMode() != null)
        {
            return true;
        }

        if (getOverrideRuleContext()) {
            return true;
        }

        return false;
    }

    /**
     * Writes each overridden setting onto the given filter. When indicateOverride is true, it also
     * sets the matching summary override flag, so callers can tell inherited values from
     * overridden ones.
     */
    public void applyTo(PayloadFilter2 payloadFilter2, boolean indicateOverride) {

        if (getMode() != null) {
            payloadFilter2.setMode(getMode());

            if (indicateOverride) {
                payloadFilter2.setSummaryModeOverride(true);
            }
        }

        if (getOverrideLog()) {
            payloadFilter2.setDisableLog(getDisableLog());

            // With logging disabled, drop, modify, packet-data and debug logging are forced off
            // whatever this override stores. This keeps the filter from logging packets while its
            // log is disabled.
            if( getDisableLog() ) {
                payloadFilter2.setLogPacketDrop( false );
                payloadFilter2.setLogPacketModify( false );
                payloadFilter2.setIncludePacketData( false );
                payloadFilter2.setDebugMode( false );
            } else {
                payloadFilter2.setLogPacketDrop( getLogPacketDrop() );
                payloadFilter2.setLogPacketModify( getLogPacketModify() );
                payloadFilter2.setIncludePacketData( getIncludePacketData() );
                payloadFilter2.setDebugMode( getDebugMode() );
            }

            if (indicateOverride) {
                payloadFilter2.setSummaryLogOverride(true);
            }
        }

        // Reads the filter's DisableLog after the log block above. An override that disables
        // logging therefore also suppresses its own alert, as does a filter already disabled. Keep
        // this block after the log block.
        if (getAlert() != null && !payloadFilter2.getDisableLog()) {
            payloadFilter2.setAlert(getAlert());

            if (indicateOverride) {
                payloadFilter2.setSummaryAlertOverride(true);
            }
        }

        if (getOverrideSchedule()) {
            // The ScheduleID is copied as is, including null, whenever OverrideSchedule is set.
            payloadFilter2.setScheduleID(getScheduleID());

            if (indicateOverride) {
                payloadFilter2.setSummaryScheduleOverride(true);
            }
        }

        // No metadata value is copied here; this block only marks the filter. With
        // indicateOverride false it does nothing.
        if (getOverrideMetadata() && indicateOverride) {
            payloadFilter2.setSummaryMetadataOverride(true);
            payloadFilter2.setUserEdited(true);
        }

        if(getRecommendationsMode() != null) {
            int value = getRecommendationsMode().intValue();
            // 0 means no recommendation preference
            if( value != 0 ) {
                payloadFilter2.setRecommendationsMode( value );
                if (indicateOverride) {
                    payloadFilter2.setSummaryRecommendableOverride(true);
                }
            }
        }

        if (getOverrideRuleContext()) {
            // The RuleContextID is copied as is, including null, whenever OverrideRuleContext is
            // set.
            payloadFilter2.setRuleContextID(getRuleContextID());
            if (indicateOverride) {
                payloadFilter2.setSummaryRuleContextOverride(true);
            }
        }

    }


    public Integer getOverriddenID() {
        return getPayloadFilter2ID();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public String getOverriddenIDColumn() {
        return PAYLOADFILTER2ID;
    }

    public String getSecurityProfileIDColumn() {
        return SECURITYPROFILEID;
    }

    public String getHostIDColumn() {
        return HOSTID;
    }

    /**
     * Lets code holding only the IRuleOverride interface query this table through
     * PayloadFilter2OverridePeer.
     */
    public List<? extends IRuleOverride<PayloadFilter2>> doSelect(Criteria criteria, com.pelsavio.ds.platform.objects.mt.TNSession session) throws SQLException{
        return PayloadFilter2OverridePeer.doSelect(criteria, session);
    }
}
