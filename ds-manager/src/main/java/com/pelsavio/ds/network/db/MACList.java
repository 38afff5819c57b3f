/*
 * Persistent, auditable named list of MAC addresses stored in the maclists table. The list lives
 * in one Items column in escaped database form. setItems escapes it on the way in, getItems
 * unescapes it, and getShortItems, getDetails and getMACs derive flat comma forms from the raw
 * stored text. Validation checks the name, description and raw items in a fixed order, and the
 * audit methods describe the list only when the FW or DPI module is visible.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

public class MACList extends TNPersistentObject
  implements ITNAuditable, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Stays empty until populateSummaryFields runs, so lists that skip that step return an empty
   * summary.
   */
  private String summaryDescription = "";
  public static final String TABLE_NAME = "maclists";
  public static final String MACLISTID = "MACListID";
  public static final String TBUID = "TBUID";
  public static final String NAME = "Name";
  public static final String DESCRIPTION = "Description";
  /**
   * The column length 32671 in the schema is the same limit that validate reports for too many
   * MACs.
   */
  private static final String ITEMS = "Items";
  private static SchemaTable schemaTable;

  static
  {
    initSchemaTable();
  }

  public SchemaTable getSchemaTable()
  {
    return getSchemaTableStatic();
  }

  /**
   * The static form lets code obtain the schema without an instance; like the instance method, it
   * rebuilds the table if the field is null.
   */
  public static SchemaTable getSchemaTableStatic()
  {
    if (schemaTable == null)
    {
      initSchemaTable();
    }
    return schemaTable;
  }

  public void reinitialize()
  {
    initSchemaTable();
  }

  private static void initSchemaTable()
  {
    // Name is a unique key and the naming column, which the peer's getUniqueName relies on when it
    // generates names.
    schemaTable = new SchemaTable("maclists", 
      new SchemaColumn[] { 
      new SchemaColumn("MACListID"), 
      new SchemaColumn("TBUID", Types.VARCHAR, "", false, 254), 
      new SchemaColumn("Name", Types.VARCHAR, "", false, 254).uniqueKey().naming(), 
      new SchemaColumn("Description", Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH), 
      new SchemaColumn("Items", Types.LONGVARCHAR, "", false, 32671) });
  }

  public MACList()
  {
    this.friendlyNameResourceKey = "all.databaseObjectNames.macList";
  }

  public Integer getMACListID()
  {
    return getPropertyAsInteger("MACListID");
  }

  public void setMACListID(Integer macListID)
  {
    setProperty("MACListID", macListID);
  }

  public String getTBUID()
  {
    return getPropertyAsString("TBUID");
  }

  public void setTBUID(String tbuid)
  {
    setProperty("TBUID", tbuid);
  }

  public String getName()
  {
    return getPropertyAsString("Name");
  }

  public void setName(String name)
  {
    setProperty("Name", name);
  }

  public String getDescription()
  {
    return getPropertyAsString("Description");
  }

  public void setDescription(String description)
  {
    setProperty("Description", description);
  }

  /**
   * Returns the unescaped form of the stored text, so it differs from getRawItems whenever
   * escaping changed the text.
   */
  public String getItems()
  {
    return StringUtilities.unescapeListString(getPropertyAsString("Items"));
  }

  /**
   * Validation and auditing use this stored, escaped form, so a length check compares against what
   * the column actually holds.
   */
  protected String getRawItems()
  {
    return getPropertyAsString("Items");
  }

  /**
   * The text is escaped before it is stored, so passing it to the setter and reading it back with
   * getItems should give the input again.
   */
  public void setItems(String items)
  {
    setProperty("Items", StringUtilities.escapeListStringForDB(items));
  }

  /**
   * Converts the stored escaped text to a flat comma-separated list, which is the input for
   * getDetails and getMACs.
   */
  public String getShortItems()
  {
    return StringUtilities.convertEscapeListStringToSimpleList(getRawItems());
  }

  public String getIcon()
  {
    return PlatformAssetPaths.ICON_LIST.getEffectivePath();
  }

  public String toString()
  {
    return getName();
  }

  public void validate()
    throws ValidationException
  {
    // A name made only of spaces fails here, ahead of the length check, so it gets the blank-name
    // message rather than a length message.
    if ((getName() == null) || (getName().trim().length() == 0)) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.macListNameCanNotBeBlank"));
    }
    if (!ValidationUtilities.isValidName(getName())) {
      throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
    }
    if (!ValidationUtilities.isValidDescription(getDescription())) {
      throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
    }
    // Checks run in order and the first failure throws: length comes before format, and format
    // comes before duplicates, so an overlong list gets only the length error.
    if (!ValidationUtilities.isValidItems(getRawItems())) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.mACsTooLong", 
        new Object[] { Integer.valueOf(32671) }));
    }
    // The second argument is true in both this call and the duplicate check, so both checks use
    // the same option.
    if (!ValidationUtilities.isValidMACList(getRawItems(), true)) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidListOfMACs"));
    }
    if (!ValidationUtilities.isMACListFreeOfDuplicates(getRawItems(), true))
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidMACsDuplicate"));
  }

  /**
   * Any ValidationException is turned into false and its message is dropped; call validate to get
   * the reason.
   */
  public boolean isValid()
  {
    try
    {
      validate();
      return true;
    } catch (ValidationException ex) {
    }
    return false;
  }

  /**
   * The base class checks run first, so a failure there is thrown before any of this class's rules
   * are checked.
   */
  public void validateProperties()
    throws Exception
  {
    super.validateProperties();
    validate();
  }

  /**
   * Mixed-case alias that returns the same value as getMACListID, for callers that use this
   * spelling.
   */
  public Integer getMacListID()
  {
    return getMACListID();
  }

  /**
   * Adds a space after each comma of the short list, so "a,b" becomes "a, b".
   */
  public String getDetails()
  {
    return getShortItems().replaceAll(",", ", ");
  }

  public void populateSummaryFields(ResourceManager rm)
  {
    this.summaryDescription = getDescription().replaceAll("\n", " ");
  }

  public String getSummaryDescription()
  {
    return this.summaryDescription;
  }

  /**
   * An empty stored value returns a zero-length array directly, without converting or splitting
   * anything.
   */
  public String[] getMACs()
  {
    if (getRawItems().length() == 0) {
      return new String[0];
    }
    return getShortItems().split(",");
  }

  public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
    throws SQLException
  {
    // Gives an empty audit text unless at least one of the FW and DPI modules is visible.
    if ((!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) && 
      (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))) {
      return "";
    }

    AuditBuilder builder = new AuditBuilder(session.getLocale());
    builder.append(AuditBuilder.NAME, getName());
    builder.append(AuditBuilder.DESCRIPTION, getDescription());
    builder.append(NetworkAuditResources.MACS, getRawItems());
    return builder.toString();
  }

  public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
    throws SQLException
  {
    // Returns "" when the previous object is not a MACList, or when neither module is visible.
    if ((lastObject instanceof MACList)) {
      if ((ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) || (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())))
      {
        MACList last = (MACList)lastObject;

        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        // Only fields whose old and new values differ are added, and MACs are compared in their
        // raw stored form.
        builder.appendIfChanged(NetworkAuditResources.MACS, last.getRawItems(), getRawItems());
        return builder.toString();
      }
    }
    return "";
  }

  public void auditCreated(TNSession session)
    throws SQLException
  {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.MAC_LIST_CREATED, this, getName(), session);
  }

  public void auditUpdated(TNSession session)
    throws SQLException
  {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.MAC_LIST_UPDATED, this, getName(), session);
  }

  public void auditDeleted(TNSession session)
    throws SQLException
  {
    SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.MAC_LIST_DELETED, this, getName(), session);
  }

  /**
   * Items pass through setItems, so the request text is escaped before it is stored.
   */
  public void readParameters(IParameters parameters)
  {
    setName(parameters.getParameterAsString("name"));
    setDescription(parameters.getParameterAsString("description"));

    setItems(parameters.getParameterAsString("items"));
  }
}
