/*
 * Holds one stateful filter configuration as a database row: a fixed column schema is built once
 * into a static table, and typed getters and setters read and write the inherited property store
 * under the column-name constants. Form input enters through readParameters, which fills every
 * column and forces dependent settings to false or 0 when their parent toggle is off. validate and
 * validateProperties then check names, lengths and counts. The audit methods turn the stored
 * values into full or changed-only descriptions and system events. A few plain String fields carry
 * per-instance view state beside the columns and are not part of the schema.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Each instance maps to one row of the table; column values live in the property store inherited
 * from TNPersistentObject, keyed by the String constants below, while the five instance fields are
 * ordinary Java state outside the schema.
 */
public class StatefulFilter extends TNPersistentObject implements ITNAuditable, IAssignable, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Empty until populateSummaryFields is called; from then on it holds the description with
   * newlines replaced by spaces.
   */
  private String summaryDescription = "";
  private String summaryIconTooltip = "";
  /**
   * The three control strings are plain view state set through their setters; only controlChecked
   * influences behaviour, through isAssigned.
   */
  private String controlRadio = "";
  private String controlCheck = "";
  /**
   * Read by isAssigned, where null or "0" means unassigned and any other value, including this
   * initial empty string, means assigned.
   */
  private String controlChecked = "";
  
  
  /**
   * Table name passed to the SchemaTable; INDEX_SCOPED below reuses it as its prefix.
   */
  public static final String TABLE_NAME = "statefulfilters";

  // Fields
  public static final String STATEFULFILTERID = "StatefulFilterID";
  public static final String TBUID = "TBUID";
  public static final String NAME = "Name";
  public static final String DESCRIPTION = "Description";

  /**
   * Each constant is at once the schema column name and the property key that the matching getter
   * and setter use, so renaming one changes both storage and lookup.
   */
  public static final String DENYFRAGMENTEDPACKETS = "DenyFragmentedPackets";
  public static final String DENYTCPECNFLAGS = "DenyTcpECNFlags";

  public static final String ENABLETCPSTATEFULINSPECTION = "EnableTCPStatefulInspection";
  public static final String ENABLETCPSTATEFULLOGGING = "EnableTCPStatefulLogging";

  public static final String ALLOWINCOMINGACTIVEFTP = "AllowIncomingActiveFTP";
  public static final String ALLOWOUTGOINGACTIVEFTP = "AllowOutgoingActiveFTP";
  public static final String ALLOWINCOMINGPASSIVEFTP = "AllowIncomingPassiveFTP";
  public static final String ALLOWOUTGOINGPASSIVEFTP = "AllowOutgoingPassiveFTP";

  public static final String LIMITINCOMINGCONNECTIONS = "LimitIncomingConnections";
  public static final String LIMITINCOMINGCONNECTIONSTO = "LimitIncomingConnectionsTo";
  public static final String LIMITOUTGOINGCONNECTIONS = "LimitOutgoingConnections";
  public static final String LIMITOUTGOINGCONNECTIONSTO = "LimitOutgoingConnectionsTo";
  public static final String LIMITHALFOPENCONNECTIONS = "LimitHalfOpenConnections";
  public static final String LIMITHALFOPENCONNECTIONSTO = "LimitHalfOpenConnectionsTo";

  public static final String ENABLEUDPSTATEFULINSPECTION = "EnableUDPStatefulInspection";
  public static final String ENABLEUDPSTATEFULLOGGING = "EnableUDPStatefulLogging";
  public static final String ENABLEICMPSTATEFULINSPECTION = "EnableICMPStatefulInspection";
  public static final String ENABLEICMPSTATEFULLOGGING = "EnableICMPStatefulLogging";

  /**
   * Still declared as columns in the schema and still checked by validate, but readParameters
   * always writes false and 0 to them.
   */
  @Deprecated
  public static final String SYNFLOODPROTECTION = "SynFloodProtection";
  @Deprecated
  public static final String SYNFLOODPROTECTIONTHRESHOLD = "SynFloodProtectionThreshold";

  public static final String ACKSTORMPROTECTION = "AckStormProtection";
  public static final String ACKSTORMPROTECTIONTHRESHOLD = "AckStormProtectionThreshold";
  public static final String ACKSTORMDROPCONNECTION = "AckStormDropConnection";

  /**
   * Private, so only this class reads or writes these three columns by name; the schema marks all
   * of them exportable(false).
   */
  private static final String SECURITYPROFILEID = "SecurityProfileID";
  private static final String HOSTID = "HostID";
  private static final String SCOPED = "Scoped";

  /**
   * Non-unique index over the Scoped column alone, declared with the schema table.
   */
  public static final String INDEX_SCOPED = "statefulfilters_scoped";
  

  /**
   * One table shared by every instance; reinitialize and the static initializer both replace it.
   */
  private static SchemaTable schemaTable;

  static {
    // Builds the schema when the class loads, so getSchemaTableStatic normally finds it already
    // set.
    initSchemaTable();
  }

  public StatefulFilter() {
    super();
    // Inherited field naming the resource key used for the display name of this object type.
    friendlyNameResourceKey = "all.databaseObjectNames.statefulFilter";
  }

  @Override
  public SchemaTable getSchemaTable() {
    // Delegates to the static accessor so instance and static callers always see the same shared
    // table.
    return getSchemaTableStatic();
  }

  public static SchemaTable getSchemaTableStatic() {
    // Rebuilds lazily if the shared table is null at the time of the call.
    if (schemaTable == null) {
      initSchemaTable();
    }
    return schemaTable;
  }

  /**
   * Rebuilds the static table, which replaces the schema seen by every instance, not just this
   * one.
   */
  public void reinitialize() {
    initSchemaTable();
  }

  private static void initSchemaTable() {
    // Column arguments are name, SQL type, default value, a flag and, for VARCHAR, a maximum
    // length; the flag is false everywhere except SecurityProfileID and HostID, the two columns
    // whose default is null. Booleans default to FALSE and integer counts and thresholds to
    // PersistentObject.integer0. Name is both a unique key and the naming column, and
    // Description's width comes from ValidationUtilities.MAX_DESCRIPTION_LENGTH, the same limit
    // validate enforces.
    schemaTable = new SchemaTable(TABLE_NAME,
      new SchemaColumn[] {
      // UID - PRIMARY KEY
      new SchemaColumn(STATEFULFILTERID),
      // TBUID
      new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),

      // Name
      new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
      // Description
      new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false,
        ValidationUtilities.MAX_DESCRIPTION_LENGTH),

      // Fragment inspection
      new SchemaColumn(DENYFRAGMENTEDPACKETS, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(DENYTCPECNFLAGS, Types.BOOLEAN, Boolean.FALSE, false),

      // TCP Stateful Inspection
      new SchemaColumn(ENABLETCPSTATEFULINSPECTION, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ENABLETCPSTATEFULLOGGING, Types.BOOLEAN, Boolean.FALSE, false),

      // FTP
      new SchemaColumn(ALLOWINCOMINGACTIVEFTP, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ALLOWOUTGOINGACTIVEFTP, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ALLOWINCOMINGPASSIVEFTP, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ALLOWOUTGOINGPASSIVEFTP, Types.BOOLEAN, Boolean.FALSE, false),

      // Connection Control
      new SchemaColumn(LIMITINCOMINGCONNECTIONS, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(LIMITINCOMINGCONNECTIONSTO, Types.INTEGER, PersistentObject.integer0,
        false),
      new SchemaColumn(LIMITOUTGOINGCONNECTIONS, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(LIMITOUTGOINGCONNECTIONSTO, Types.INTEGER, PersistentObject.integer0,
        false),
      new SchemaColumn(LIMITHALFOPENCONNECTIONS, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(LIMITHALFOPENCONNECTIONSTO, Types.INTEGER, PersistentObject.integer0,
        false),

      // UDP Stateful Inspection
      new SchemaColumn(ENABLEUDPSTATEFULINSPECTION, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ENABLEUDPSTATEFULLOGGING, Types.BOOLEAN, Boolean.FALSE, false),

      // ICMP Stateful Inspection
      new SchemaColumn(ENABLEICMPSTATEFULINSPECTION, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ENABLEICMPSTATEFULLOGGING, Types.BOOLEAN, Boolean.FALSE, false),

      // Advanced DoS Protection
      new SchemaColumn(SYNFLOODPROTECTION, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(SYNFLOODPROTECTIONTHRESHOLD, Types.INTEGER, PersistentObject.integer0,
        false),
      new SchemaColumn(ACKSTORMPROTECTION, Types.BOOLEAN, Boolean.FALSE, false),
      new SchemaColumn(ACKSTORMPROTECTIONTHRESHOLD, Types.INTEGER, PersistentObject.integer0,
        false),
      new SchemaColumn(ACKSTORMDROPCONNECTION, Types.BOOLEAN, Boolean.FALSE, false),

      // SecurityProfileID - not exported
      new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).exportable(false),

      // Host ID - deprecated, not exported
      new SchemaColumn(HOSTID, Types.INTEGER, null, true).exportable(false),
      
      // Scoped - deprecated, not exported
      new SchemaColumn(SCOPED, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
      },
      
      
      new SchemaIndex[] {
          new SchemaIndex(INDEX_SCOPED, false, new SchemaIndex.Column[] {new SchemaIndex.Column(SCOPED, true)}),
          }
    );
  }

  /**
   * Generic identifier for this object; it is the primary key value and may be null until one has
   * been assigned.
   */
  public Integer getObjectID() {
    return getStatefulFilterID();
  }

  public Integer getStatefulFilterID() {
    return getPropertyAsInteger(STATEFULFILTERID);
  }

  public void setStatefulFilterID(Integer statefulFilterID) {
    setProperty(STATEFULFILTERID, statefulFilterID);
  }

  public String getTBUID() {
    return getPropertyAsString(TBUID);
  }

  public void setTBUID(String tbuid) {
    setProperty(TBUID, tbuid);
  }

  public String getName() {
    return getPropertyAsString(NAME);
  }

  public void setName(String name) {
    setProperty(NAME, name);
  }

  public String getDescription() {
    return getPropertyAsString(DESCRIPTION);
  }

  public void setDescription(String description) {
    setProperty(DESCRIPTION, description);
  }

  public boolean getDenyFragmentedPackets() {
    return getPropertyAsBoolean(DENYFRAGMENTEDPACKETS);
  }

  public void setDenyFragmentedPackets(boolean enabled) {
    setProperty(DENYFRAGMENTEDPACKETS, enabled);
  }

  public boolean getDenyTcpECNFlags() {
    return getPropertyAsBoolean(DENYTCPECNFLAGS);
  }

  public void setDenyTcpECNFlags(boolean enabled) {
    setProperty(DENYTCPECNFLAGS, enabled);
  }

  public boolean getEnableTCPStatefulInspection() {
    return getPropertyAsBoolean(ENABLETCPSTATEFULINSPECTION);
  }

  public void setEnableTCPStatefulInspection(boolean enabled) {
    setProperty(ENABLETCPSTATEFULINSPECTION, enabled);
  }

  public boolean getEnableTCPStatefulLogging() {
    return getPropertyAsBoolean(ENABLETCPSTATEFULLOGGING);
  }

  public void setEnableTCPStatefulLogging(boolean enabled) {
    setProperty(ENABLETCPSTATEFULLOGGING, enabled);
  }

  public boolean getAllowIncomingActiveFTP() {
    return getPropertyAsBoolean(ALLOWINCOMINGACTIVEFTP);
  }

  public void setAllowIncomingActiveFTP(boolean enabled) {
    setProperty(ALLOWINCOMINGACTIVEFTP, enabled);
  }

  public boolean getAllowOutgoingActiveFTP() {
    return getPropertyAsBoolean(ALLOWOUTGOINGACTIVEFTP);
  }

  public void setAllowOutgoingActiveFTP(boolean enabled) {
    setProperty(ALLOWOUTGOINGACTIVEFTP, enabled);
  }

  public boolean getAllowIncomingPassiveFTP() {
    return getPropertyAsBoolean(ALLOWINCOMINGPASSIVEFTP);
  }

  public void setAllowIncomingPassiveFTP(boolean enabled) {
    setProperty(ALLOWINCOMINGPASSIVEFTP, enabled);
  }

  public boolean getAllowOutgoingPassiveFTP() {
    return getPropertyAsBoolean(ALLOWOUTGOINGPASSIVEFTP);
  }

  public void setAllowOutgoingPassiveFTP(boolean enabled) {
    setProperty(ALLOWOUTGOINGPASSIVEFTP, enabled);
  }

  public boolean getLimitIncomingConnections() {
    return getPropertyAsBoolean(LIMITINCOMINGCONNECTIONS);
  }

  public void setLimitIncomingConnections(boolean enabled) {
    setProperty(LIMITINCOMINGCONNECTIONS, enabled);
  }

  /**
   * Auto-unboxes the Integer read from the property store, so a null value there would throw
   * NullPointerException; readParameters always writes an int here or keeps the earlier value.
   */
  public int getLimitIncomingConnectionsTo() {
    return getPropertyAsInteger(LIMITINCOMINGCONNECTIONSTO);
  }

  public void setLimitIncomingConnectionsTo(int connections) {
    setProperty(LIMITINCOMINGCONNECTIONSTO, connections);
  }

  public boolean getLimitOutgoingConnections() {
    return getPropertyAsBoolean(LIMITOUTGOINGCONNECTIONS);
  }

  public void setLimitOutgoingConnections(boolean enabled) {
    setProperty(LIMITOUTGOINGCONNECTIONS, enabled);
  }

  public int getLimitOutgoingConnectionsTo() {
    return getPropertyAsInteger(LIMITOUTGOINGCONNECTIONSTO);
  }

  public void setLimitOutgoingConnectionsTo(int connections) {
    setProperty(LIMITOUTGOINGCONNECTIONSTO, connections);
  }

  public boolean getLimitHalfOpenConnections() {
    return getPropertyAsBoolean(LIMITHALFOPENCONNECTIONS);
  }

  public void setLimitHalfOpenConnections(boolean enabled) {
    setProperty(LIMITHALFOPENCONNECTIONS, enabled);
  }

  public int getLimitHalfOpenConnectionsTo() {
    return getPropertyAsInteger(LIMITHALFOPENCONNECTIONSTO);
  }

  public void setLimitHalfOpenConnectionsTo(int connections) {
    setProperty(LIMITHALFOPENCONNECTIONSTO, connections);
  }

  /**
   * SYN flood values are still read by validate, so a row stored with the flag true is checked
   * against isValidNumberOfConnections.
   */
  public boolean getSynFloodProtection() {
    return getPropertyAsBoolean(SYNFLOODPROTECTION);
  }

  public void setSynFloodProtection(boolean enabled) {
    setProperty(SYNFLOODPROTECTION, enabled);
  }

  public int getSynFloodProtectionThreshold() {
    return getPropertyAsInteger(SYNFLOODPROTECTIONTHRESHOLD);
  }

  public void setSynFloodProtectionThreshold(int threshold) {
    setProperty(SYNFLOODPROTECTIONTHRESHOLD, threshold);
  }

  public boolean getAckStormProtection() {
    return getPropertyAsBoolean(ACKSTORMPROTECTION);
  }

  public void setAckStormProtection(boolean enabled) {
    setProperty(ACKSTORMPROTECTION, enabled);
  }

  public int getAckStormProtectionThreshold() {
    return getPropertyAsInteger(ACKSTORMPROTECTIONTHRESHOLD);
  }

  public void setAckStormProtectionThreshold(int threshold) {
    setProperty(ACKSTORMPROTECTIONTHRESHOLD, threshold);
  }

  public boolean getAckStormDropConnection() {
    return getPropertyAsBoolean(ACKSTORMDROPCONNECTION);
  }

  public void setAckStormDropConnection(boolean enabled) {
    setProperty(ACKSTORMDROPCONNECTION, enabled);
  }

  public boolean getEnableUDPStatefulInspection() {
    return getPropertyAsBoolean(ENABLEUDPSTATEFULINSPECTION);
  }

  public void setEnableUDPStatefulInspection(boolean enabled) {
    setProperty(ENABLEUDPSTATEFULINSPECTION, enabled);
  }

  public boolean getEnableUDPStatefulLogging() {
    return getPropertyAsBoolean(ENABLEUDPSTATEFULLOGGING);
  }

  public void setEnableUDPStatefulLogging(boolean enabled) {
    setProperty(ENABLEUDPSTATEFULLOGGING, enabled);
  }

  public boolean getEnableICMPStatefulInspection() {
    return getPropertyAsBoolean(ENABLEICMPSTATEFULINSPECTION);
  }

  public void setEnableICMPStatefulInspection(boolean enabled) {
    setProperty(ENABLEICMPSTATEFULINSPECTION, enabled);
  }

  public boolean getEnableICMPStatefulLogging() {
    return getPropertyAsBoolean(ENABLEICMPSTATEFULLOGGING);
  }

  public void setEnableICMPStatefulLogging(boolean enabled) {
    setProperty(ENABLEICMPSTATEFULLOGGING, enabled);
  }

  /**
   * Returns an Integer that may be null, since the column default is null.
   */
  @Deprecated
  public Integer getSecurityProfileID() {
    return getPropertyAsInteger(SECURITYPROFILEID);
  }

  @Deprecated
  public void setSecurityProfileID(Integer securityProfileID) {
    setProperty(SECURITYPROFILEID, securityProfileID);
  }

  @Deprecated
  public Integer getHostID() {
    return getPropertyAsInteger(HOSTID);
  }

  @Deprecated
  public void setHostID(Integer hostID) {
    setProperty(HOSTID, hostID);
  }

  @Deprecated
  public void setScoped(boolean scoped) {
    setProperty(SCOPED, scoped);
  }

  @Deprecated
  public boolean getScoped() {
    return getPropertyAsBoolean(SCOPED);
  }

  /**
   * Resolves the icon AssetPath to its effective path; the icon is the same for every instance.
   */
  public String getIcon() {
    return getIconAssetPath().getEffectivePath();
  }

  /**
   * Passes the same asset path through ReportUtilities to get the form used by reports.
   */
  public String getReportIcon() {
    return ReportUtilities.mapReportIconAssetPathToPath(getIconAssetPath());
  }

  /**
   * Builds a new AssetPath on each call, under the network plugin namespace.
   */
  public AssetPath getIconAssetPath() {
    return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/stateful_configuration.svg");
  }

  @Override
  public String toString() {
    // Returns the Name property directly, so it is null when no name has been set.
    return getName();
  }

  public String getSummaryIconTooltip() {
    return summaryIconTooltip;
  }

  /**
   * Checks run in a fixed order and only the first failure is thrown: blank name, name validity,
   * description length, then each count only when its enabling flag is true. Example: half-open
   * limiting on with a value that fails the check and incoming limiting also failing reports only
   * the half-open error, since that branch comes first.
   */
  public void validate() throws ValidationException {

    // trim makes a name of only spaces count as blank, e.g. "   " becomes length 0 and fails here.
    if (getName() == null || getName().trim().length() == 0) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.statefulFilterNameCanNotBeBlank"));

    } else if (!ValidationUtilities.isValidName(getName())) {
      // The message is formatted with 254, the same width as the Name column.
      throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG
        .setFormatObjects(new Object[] {
        254
        }));

    } else if (!ValidationUtilities.isValidDescription(getDescription())) {
      throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG
          .setFormatObjects(new Object[] {ValidationUtilities.MAX_DESCRIPTION_LENGTH }));

    } else if (getLimitHalfOpenConnections() &&
      !ValidationUtilities.isValidNumberOfConnections(String.valueOf(getLimitHalfOpenConnectionsTo()))) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections"));

    } else if (getLimitIncomingConnections() &&
      !ValidationUtilities.isValidNumberOfConnections(String.valueOf(getLimitIncomingConnectionsTo()))) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections"));

    } else if (getLimitOutgoingConnections() &&
      !ValidationUtilities.isValidNumberOfConnections(String.valueOf(getLimitOutgoingConnectionsTo()))) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections"));

    } else if (getSynFloodProtection() &&
      !ValidationUtilities.isValidNumberOfConnections(String.valueOf(getSynFloodProtectionThreshold()))) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections"));

    } else if (getAckStormProtection() &&
      !ValidationUtilities.isValidNumberOfAckStormPackets(String.valueOf(getAckStormProtectionThreshold()))) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.ackStormThreshold"));
    }
  }

  /**
   * Converts validate's exception into a boolean; only ValidationException is caught, so any other
   * runtime exception still propagates.
   */
  public boolean isValid() {
    try {
      validate();
    } catch (ValidationException ex) {
      return false;
    }

    return true;
  }

  @Override
  public void validateProperties() throws Exception {
    super.validateProperties();

    validate();
  }

  public String getSummaryDescription() {
    return summaryDescription;
  }

  public String getControlChecked() {
    return controlChecked;
  }

  /**
   * Returns true for any controlChecked value other than null or "0"; for example "1" and "" are
   * both assigned.
   */
  public boolean isAssigned() {
    return ((controlChecked != null) && !controlChecked.equals("0"));
  }

  /**
   * Always false; stateful filters are never marked recommended.
   */
  public boolean isRecommended() {
    return false;
  }

  /**
   * Required by IAssignable; always false for stateful filters.
   */
  public final boolean isRecommendedForRemoval() {
    return false;
  }

  public void setControlChecked(String controlChecked) {
    this.controlChecked = controlChecked;
  }

  public String getControlCheck() {
    return controlCheck;
  }

  public void setControlCheck(String controlCheck) {
    this.controlCheck = controlCheck;
  }

  public String getControlRadio() {
    return controlRadio;
  }

  public void setControlRadio(String controlRadio) {
    this.controlRadio = controlRadio;
  }

  /**
   * replaceAll treats "\n" as a regex for line feeds only, so "a\r\nb" becomes "a\r b"; the
   * description must be non-null, as getDescription is dereferenced directly.
   */
  public void populateSummaryFields(ResourceManager rm) {
    summaryDescription = getDescription().replaceAll("\n", " ");
  }

  
  /**
   * Returns the empty string unless the FW module is visible for this session and flag. Otherwise
   * it lists the current values, where settings that depend on a parent toggle appear only when
   * that toggle is on.
   */
  public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {
    if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
            
          AuditBuilder audit = new AuditBuilder(session.getLocale());
    
          audit.append(AuditBuilder.NAME, this.getName());
          audit.append(AuditBuilder.DESCRIPTION, this.getDescription());
    
          audit.append(NetworkAuditResources.DENYFRAGMENTEDPACKETS, this.getDenyFragmentedPackets());
          audit.append(NetworkAuditResources.DENYTCPECNFLAGS, this.getDenyTcpECNFlags());
    
          audit.append(NetworkAuditResources.ENABLETCPSTATEFULINSPECTION, this.getEnableTCPStatefulInspection());
    
          // Logging, connection limits, ack storm and FTP settings are only listed when TCP
          // inspection is on, matching readParameters, which resets them all when it is off.
          if (this.getEnableTCPStatefulInspection()) {
          
            audit.append(NetworkAuditResources.ENABLETCPSTATEFULLOGGING, this.getEnableTCPStatefulLogging());
          
            audit.append(NetworkAuditResources.LIMITINCOMINGCONNECTIONS, this.getLimitIncomingConnections());
            // A limit count is shown only when its limit flag is true; with the flag off
            // readParameters has stored 0 anyway.
            if (this.getLimitIncomingConnections()) {
              audit.append(NetworkAuditResources.LIMITINCOMINGCONNECTIONSTO, this.getLimitIncomingConnectionsTo());
            }
          
            audit.append(NetworkAuditResources.LIMITOUTGOINGCONNECTIONS, this.getLimitOutgoingConnections());
            if (this.getLimitOutgoingConnections()) {
              audit.append(NetworkAuditResources.LIMITOUTGOINGCONNECTIONSTO, this.getLimitOutgoingConnectionsTo());
            }
          
            audit.append(NetworkAuditResources.LIMITHALFOPENCONNECTIONS, this.getLimitHalfOpenConnections());
            if (this.getLimitHalfOpenConnections()) {
              audit.append(NetworkAuditResources.LIMITHALFOPENCONNECTIONSTO, this.getLimitHalfOpenConnectionsTo());
            }
          
            audit.append(NetworkAuditResources.ACKSTORMPROTECTION, this.getAckStormProtection());
            // Threshold and drop-connection are listed only when ack storm protection is enabled.
            if (this.getAckStormProtection()) {
              audit.append(NetworkAuditResources.ACKSTORMPROTECTIONTHRESHOLD, this.getAckStormProtectionThreshold());
              audit.append(NetworkAuditResources.ACKSTORMDROPCONNECTION, this.getAckStormDropConnection());
            }
          
            audit.append(NetworkAuditResources.ALLOWINCOMINGACTIVEFTP, this.getAllowIncomingActiveFTP());
            audit.append(NetworkAuditResources.ALLOWOUTGOINGACTIVEFTP, this.getAllowOutgoingActiveFTP());
            audit.append(NetworkAuditResources.ALLOWINCOMINGPASSIVEFTP, this.getAllowIncomingPassiveFTP());
            audit.append(NetworkAuditResources.ALLOWOUTGOINGPASSIVEFTP, this.getAllowOutgoingPassiveFTP());
          }
    
          // UDP and ICMP logging follow the same rule, appearing only under their enabled
          // inspection flag.
          audit.append(NetworkAuditResources.ENABLEUDPSTATEFULINSPECTION, this.getEnableUDPStatefulInspection());
          if (this.getEnableUDPStatefulInspection()) {
            audit.append(NetworkAuditResources.ENABLEUDPSTATEFULLOGGING, this.getEnableUDPStatefulLogging());
          }
        
          audit.append(NetworkAuditResources.ENABLEICMPSTATEFULINSPECTION, this.getEnableICMPStatefulInspection());
          if (this.getEnableICMPStatefulInspection()) {
            audit.append(NetworkAuditResources.ENABLEICMPSTATEFULLOGGING, this.getEnableICMPStatefulLogging());
          }
        
          return audit.toString();
    } else {
        return ""; // no audit if module is not visible
    }
  }

  /**
   * Compares the previous state with this one field by field and lists only differences. Unlike
   * getFullDescription, it checks every field regardless of parent toggles, so turning TCP
   * inspection off also reports each dependent value that readParameters reset to false or 0.
   */
  public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException {

    
    // instanceof is false for null, so a missing previous object gives the empty string just as a
    // different type does.
    if ((lastObject instanceof StatefulFilter) && ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
      StatefulFilter last = (StatefulFilter)lastObject;
      
            
      AuditBuilder audit = new AuditBuilder(session.getLocale());

      // Each call passes the old value first and the new value second.
      audit.appendIfChanged(AuditBuilder.NAME, last.getName(), this.getName());
      audit.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), this.getDescription());

      audit.appendIfChanged(NetworkAuditResources.DENYFRAGMENTEDPACKETS, last.getDenyFragmentedPackets(), this.getDenyFragmentedPackets());
      audit.appendIfChanged(NetworkAuditResources.DENYTCPECNFLAGS, last.getDenyTcpECNFlags(), this.getDenyTcpECNFlags());

      audit.appendIfChanged(NetworkAuditResources.ENABLETCPSTATEFULINSPECTION, last.getEnableTCPStatefulInspection(), this.getEnableTCPStatefulInspection());
      audit.appendIfChanged(NetworkAuditResources.ENABLETCPSTATEFULLOGGING, last.getEnableTCPStatefulLogging(), this.getEnableTCPStatefulLogging());

      audit.appendIfChanged(NetworkAuditResources.LIMITINCOMINGCONNECTIONS, last.getLimitIncomingConnections(), this.getLimitIncomingConnections());
      audit.appendIfChanged(NetworkAuditResources.LIMITINCOMINGCONNECTIONSTO, last.getLimitIncomingConnectionsTo(), this.getLimitIncomingConnectionsTo());
      audit.appendIfChanged(NetworkAuditResources.LIMITOUTGOINGCONNECTIONS, last.getLimitOutgoingConnections(), this.getLimitOutgoingConnections());
      audit.appendIfChanged(NetworkAuditResources.LIMITOUTGOINGCONNECTIONSTO, last.getLimitOutgoingConnectionsTo(), this.getLimitOutgoingConnectionsTo());
      audit.appendIfChanged(NetworkAuditResources.LIMITHALFOPENCONNECTIONS, last.getLimitHalfOpenConnections(), this.getLimitHalfOpenConnections());
      audit.appendIfChanged(NetworkAuditResources.LIMITHALFOPENCONNECTIONSTO, last.getLimitHalfOpenConnectionsTo(), this.getLimitHalfOpenConnectionsTo());

      audit.appendIfChanged(NetworkAuditResources.ACKSTORMPROTECTION, last.getAckStormProtection(), this.getAckStormProtection());
      audit.appendIfChanged(NetworkAuditResources.ACKSTORMPROTECTIONTHRESHOLD, last.getAckStormProtectionThreshold(), this.getAckStormProtectionThreshold());
      audit.appendIfChanged(NetworkAuditResources.ACKSTORMDROPCONNECTION, last.getAckStormDropConnection(), this.getAckStormDropConnection());

      audit.appendIfChanged(NetworkAuditResources.ALLOWINCOMINGACTIVEFTP, last.getAllowIncomingActiveFTP(), this.getAllowIncomingActiveFTP());
      audit.appendIfChanged(NetworkAuditResources.ALLOWOUTGOINGACTIVEFTP, last.getAllowOutgoingActiveFTP(), this.getAllowOutgoingActiveFTP());
      audit.appendIfChanged(NetworkAuditResources.ALLOWINCOMINGPASSIVEFTP, last.getAllowIncomingPassiveFTP(), this.getAllowIncomingPassiveFTP());
      audit.appendIfChanged(NetworkAuditResources.ALLOWOUTGOINGPASSIVEFTP, last.getAllowOutgoingPassiveFTP(), this.getAllowOutgoingPassiveFTP());

      audit.appendIfChanged(NetworkAuditResources.ENABLEUDPSTATEFULINSPECTION, last.getEnableUDPStatefulInspection(), this.getEnableUDPStatefulInspection());
      audit.appendIfChanged(NetworkAuditResources.ENABLEUDPSTATEFULLOGGING, last.getEnableUDPStatefulLogging(), this.getEnableUDPStatefulLogging());
      
      audit.appendIfChanged(NetworkAuditResources.ENABLEICMPSTATEFULINSPECTION, last.getEnableICMPStatefulInspection(), this.getEnableICMPStatefulInspection());
      audit.appendIfChanged(NetworkAuditResources.ENABLEICMPSTATEFULLOGGING, last.getEnableICMPStatefulLogging(), this.getEnableICMPStatefulLogging());
     
      
      return audit.toString();
    } else {
        return ""; // no audit if the previous object differs or the module is not visible
    }
    
  }

  /**
   * Records a creation system event for this object, labelled with its current name; updates and
   * deletions below follow the same pattern with their own event constants.
   */
  public void auditCreated(TNSession session) throws SQLException {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.STATEFUL_FILTER_CREATED, this, this.getName(), session);
  }

  public void auditUpdated(TNSession session) throws SQLException {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.STATEFUL_FILTER_UPDATED, this, this.getName(), session);
  }
  
  public void auditDeleted(TNSession session) throws SQLException {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.STATEFUL_FILTER_DELETED, this, this.getName(), session);
    
  }
  
  /**
   * Copies the form parameters into the properties. A count that fails its check does not stop
   * parsing: the failure is noted, the remaining fields are still set, and one ValidationException
   * is thrown at the end. The object is therefore already modified when the exception is thrown.
   */
  public void readParameters(IParameters parameters) throws ValidationException {
    // Cleared by any failed count check and tested only after all fields have been written.
    boolean validInputs = true;
    // Replaced on each failed check, so the thrown message is the last failure; for example, an
    // invalid incoming limit followed by an invalid ack storm threshold reports the ack storm
    // error.
    Resource errorMessage = PlatformResources.ERROR_INVALID_INPUT;

    // Name and description are stored without checks here; validate enforces blank and length
    // rules on them.
    this.setName(parameters.getParameterAsString("name"));
    this.setDescription(parameters.getParameterAsString("description"));

    this.setDenyFragmentedPackets(parameters.getParameterAsBoolean("denyFragmentedPackets"));
    this.setDenyTcpECNFlags(parameters.getParameterAsBoolean("denyTcpECNFlags"));

    // This flag decides which branch runs: read every TCP-dependent field from the input, or reset
    // them all.
    this.setEnableTCPStatefulInspection(parameters.getParameterAsBoolean("enableTCPStatefulInspection"));
  
    if (this.getEnableTCPStatefulInspection()) {
      this.setEnableTCPStatefulLogging(parameters.getParameterAsBoolean("enableTCPStatefulLogging"));

      this.setAllowIncomingActiveFTP(parameters.getParameterAsBoolean("allowIncomingActiveFTP"));
      this.setAllowOutgoingActiveFTP(parameters.getParameterAsBoolean("allowOutgoingActiveFTP"));
      this.setAllowIncomingPassiveFTP(parameters.getParameterAsBoolean("allowIncomingPassiveFTP"));
      this.setAllowOutgoingPassiveFTP(parameters.getParameterAsBoolean("allowOutgoingPassiveFTP"));

      this.setLimitIncomingConnections(parameters.getParameterAsBoolean("limitIncomingConnections"));
      if (this.getLimitIncomingConnections()) {
        // The raw string is checked before getParameterAsInt converts it, so only text that passed
        // the check is converted. On failure the property keeps whatever value it held before.
        if (ValidationUtilities.isValidNumberOfConnections(parameters.getParameterAsString("limitIncomingConnectionsTo"))) {
          this.setLimitIncomingConnectionsTo(parameters.getParameterAsInt("limitIncomingConnectionsTo"));
        } else {
          validInputs = false;
          errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections");
        }
      } else {
        // Zeroing the count when the limit is off keeps stored values consistent with the flag,
        // which the full audit relies on.
        this.setLimitIncomingConnectionsTo(0);
      }

      this.setLimitOutgoingConnections(parameters.getParameterAsBoolean("limitOutgoingConnections"));
      if (this.getLimitOutgoingConnections()) {
        if (ValidationUtilities.isValidNumberOfConnections(parameters.getParameterAsString("limitOutgoingConnectionsTo"))) {
          this.setLimitOutgoingConnectionsTo(parameters.getParameterAsInt("limitOutgoingConnectionsTo"));
        } else {
          validInputs = false;
          errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections");

        }
      } else {
        this.setLimitOutgoingConnectionsTo(0);
      }

      this.setLimitHalfOpenConnections(parameters.getParameterAsBoolean("limitHalfOpenConnections"));
      if (this.getLimitHalfOpenConnections()) {
        if (ValidationUtilities.isValidNumberOfConnections(parameters.getParameterAsString("limitHalfOpenConnectionsTo"))) {
          this.setLimitHalfOpenConnectionsTo(parameters.getParameterAsInt("limitHalfOpenConnectionsTo"));
        } else {
          validInputs = false;
          errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.numberOfConnections");

        }
      } else {
        this.setLimitHalfOpenConnectionsTo(0);
      }

      // SYN flood settings are never taken from the input; they are written as false and 0 on both
      // TCP branches.
      this.setSynFloodProtection(false);
      this.setSynFloodProtectionThreshold(0);

      this.setAckStormProtection(parameters.getParameterAsBoolean("ackStormProtection"));
      if (this.getAckStormProtection()) {
        // Uses the ack storm rule rather than the connection rule; the drop-connection flag is
        // still read even when the threshold fails.
        if (ValidationUtilities.isValidNumberOfAckStormPackets(parameters.getParameterAsString("ackStormProtectionThreshold"))) {
          this.setAckStormProtectionThreshold(parameters.getParameterAsInt("ackStormProtectionThreshold"));
        } else {
          validInputs = false;
          errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.ackStormThreshold");
        }
        this.setAckStormDropConnection(parameters.getParameterAsBoolean("ackStormDropConnection"));
      } else {
        // With ack storm off, both its threshold and drop flag are reset.
        this.setAckStormProtectionThreshold(0);
        this.setAckStormDropConnection(false);
      }
    } else {
      // TCP inspection off resets every dependent setting to false or 0, so validate skips all the
      // count checks because their flags are now false.
      this.setEnableTCPStatefulLogging(false);

      this.setAllowIncomingActiveFTP(false);
      this.setAllowOutgoingActiveFTP(false);
      this.setAllowIncomingPassiveFTP(false);
      this.setAllowOutgoingPassiveFTP(false);

      this.setLimitIncomingConnections(false);
      this.setLimitIncomingConnectionsTo(0);

      this.setLimitOutgoingConnections(false);
      this.setLimitOutgoingConnectionsTo(0);

      this.setLimitHalfOpenConnections(false);
      this.setLimitHalfOpenConnectionsTo(0);

      this.setSynFloodProtection(false);
      this.setSynFloodProtectionThreshold(0);

      this.setAckStormProtection(false);
      this.setAckStormProtectionThreshold(0);
      this.setAckStormDropConnection(false);
    }

    this.setEnableUDPStatefulInspection(parameters.getParameterAsBoolean("enableUDPStatefulInspection"));
    // UDP logging is read only when UDP inspection is on; otherwise it is forced to false, and
    // ICMP below follows the same rule.
    if (this.getEnableUDPStatefulInspection()) {
      this.setEnableUDPStatefulLogging(parameters.getParameterAsBoolean("enableUDPStatefulLogging"));
    } else {
      this.setEnableUDPStatefulLogging(false);
    }
  
    this.setEnableICMPStatefulInspection(parameters.getParameterAsBoolean("enableICMPStatefulInspection"));
    if (this.getEnableICMPStatefulInspection()) {
      this.setEnableICMPStatefulLogging(parameters.getParameterAsBoolean("enableICMPStatefulLogging"));
    } else {
      this.setEnableICMPStatefulLogging(false);
    }
  
    // Thrown only after every property, including UDP and ICMP, has been written.
    if (!validInputs) {
      throw new ValidationException(errorMessage);
    }
  }
  
  /**
   * Prepares this instance to be saved as a copy. It is marked new, given a unique name derived
   * from its current name, and its TBUID is emptied. The primary key is not changed here.
   */
  public void createDuplicate(TNSession session) throws SQLException {
    setNew(true);
    // getUniqueName reads the current name before setName overwrites it, so this order matters.
    setName(StatefulFilterPeer.getUniqueName(this.getName(), session));
    setTBUID("");
  }
  
}
