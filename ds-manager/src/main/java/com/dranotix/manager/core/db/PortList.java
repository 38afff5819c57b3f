/*
 * Maps a row of portlists onto a tenant persistent object that validates its own fields, reads
 * them from request parameters, and writes audit events and change descriptions. The items pass
 * through StringUtilities: setItems escapes the entered text for storage and getItems unescapes
 * it, while getRawItems, getShortItems and getDetails work on the stored form. List screens call
 * one of the populateSummaryFields methods before they read the summary getters. Those getters
 * return in-memory fields derived from the description, the version and a list of checked-out
 * objects.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A named list of ports that rules and settings refer to (by ID; settings as "PORTLISTID:<id>").
 * The list is kept escaped in one text column, one item a line.
 */
public class PortList extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "portlists";
    /**
     * The column names also serve as property keys for the getters and setters.
     */
    public static final String PORTLISTID = "PortListID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String ITEMS = "Items";
    public static final String VERSION = "Version";
    public static final String USEREDITED = "UserEdited";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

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
        // Items may hold up to 32671 characters, the same number that validate reports in
        // error.itemsTooLong; the name is the unique, naming column.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(PORTLISTID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(ITEMS, Types.LONGVARCHAR, "", false, 32671),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(USEREDITED, Types.BOOLEAN, false, false) });
    }

    public PortList()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.portList";
    }

    public Integer getPortListID()
    {
        return getPropertyAsInteger(PORTLISTID);
    }

    public void setPortListID(Integer portListID)
    {
        setProperty(PORTLISTID, portListID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public Boolean getUserEdited()
    {
        return getPropertyAsBoolean(USEREDITED);
    }

    public void setUserEdited(Boolean userEdited)
    {
        setProperty(USEREDITED, userEdited);
    }

    /**
     * Derived for display only and not a column; it is empty until populateSummaryFields runs.
     */
    private String summaryDescription = "";

    /**
     * The label of the items line in audit descriptions, built once for all instances.
     */
    private static final Resource ITEMS_RESOURCE = new Resource(CoreNamespace.CNS, "all.audit.items");

    /**
     * The list as entered (one item a line, "#" comments kept), unescaped.
     */
    public String getItems()
    {
        return StringUtilities.unescapeListString(getPropertyAsString(ITEMS));
    }

    public void setItems(String items)
    {
        // A null argument is stored as the escaped form of an empty string.
        setProperty(ITEMS, StringUtilities.escapeListStringForDB(items == null ? "" : items));
    }

    protected String getRawItems()
    {
        String items = getPropertyAsString(ITEMS);
        // The stored, escaped text, with null read as empty; validation, audits and the short
        // forms all use this form and not getItems.
        return items == null ? "" : items;
    }

    /**
     * The items as a simple comma-separated list (comments and blank lines left out).
     */
    public String getShortItems()
    {
        return StringUtilities.convertEscapeListStringToSimpleList(getRawItems());
    }

    /**
     * The items separated by ", ", for lists of these objects.
     */
    public String getDetails()
    {
        // Example: short items "80,443" become "80, 443".
        return getShortItems().replaceAll(",", ", ");
    }

    public String toString()
    {
        // Returns null for a list that has no name.
        return getName();
    }

    /**
     * The description on one line, for lists; set by populateSummaryFields.
     */
    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    public void populateSummaryFields()
    {
        String description = getDescription();
        // Example: "Web ports\r\nfor DMZ" becomes "Web ports for DMZ"; a bare \n is replaced as
        // well, and a null description gives "".
        this.summaryDescription = description == null ? "" : description.replaceAll("\r?\n", " ");
    }

    public void validate()
        throws ValidationException
    {
        // The checks run in a fixed order and the first failure throws, so a blank name is
        // reported before an invalid one and bad port syntax before duplicates.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // The message quotes 254, the declared size of the name column.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // The length and port checks all read the stored, escaped text, not the text as entered.
        if (!ValidationUtilities.isValidItems(getRawItems()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.itemsTooLong", Integer.valueOf(32671)));
        }
        if (!ValidationUtilities.isValidPortList(getRawItems(), true))
        {
            throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS);
        }
        if (!ValidationUtilities.isPortListFreeOfDuplicates(getRawItems(), true))
        {
            throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS_DUPLICATE);
        }
    }

    public void validateProperties()
        throws Exception
    {
        // The base class's checks run first, then the field checks in validate.
        super.validateProperties();
        validate();
    }

    public void readParameters(IParameters parameters)
    {
        // Reads only the name, description and items; the ID, TBUID, version and user-edited flag
        // keep their values.
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        // Passes through setItems, so the entered text is escaped before it is stored.
        setItems(parameters.getParameterAsString("items"));
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Records a system event of the matching type with this list and its name; updates and
        // deletes follow the same pattern.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PORT_LIST_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PORT_LIST_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PORT_LIST_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // The labels use the session's locale, and the date and snapshot arguments are not read.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(ITEMS_RESOURCE, getRawItems());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A null previous object, or one of another type, gives an empty description, because
        // instanceof is false for both.
        if (!(lastObject instanceof PortList))
        {
            return "";
        }
        PortList last = (PortList)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // appendIfChanged receives the previous value, then the current one, for the name, the
        // description and the raw items.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(ITEMS_RESOURCE, last.getRawItems(), getRawItems());
        return builder.toString();
    }

    /**
     * Set by the locale-aware populateSummaryFields; false and empty until it runs.
     */
    private boolean summaryVersionControlCheckedOut;
    private String summaryVersionControlIconTooltip = "";

    /**
     * Computes the summary fields; a list among the checked out objects (editor mode) shows as
     * checked out, else as checked in.
     */
    public void populateSummaryFields(Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // Refreshes the one-line description first, then resets the flag so that a reused object
        // does not keep an earlier result.
        populateSummaryFields();
        summaryVersionControlCheckedOut = false;
        if (checkedOutObjects != null)
        {
            for (CheckedOutObject checkedOut : checkedOutObjects)
            {
                // A match needs the class name "PortList" and an equal TBUID, so a list with a
                // null TBUID never matches; once the flag is true, later entries cannot clear it.
                if (PortList.class.getSimpleName().equals(checkedOut.getClassName()) && getTBUID() != null
                    && getTBUID().equals(checkedOut.getTBUID()))
                {
                    summaryVersionControlCheckedOut = true;
                }
            }
        }
        String version = getVersion();
        Resource state;
        // Checked out takes precedence over the version; otherwise a null, empty or "0" version
        // means new, and any other version, such as "3", means checked in.
        if (summaryVersionControlCheckedOut)
        {
            state = VCPersistentObject.VERSION_CONTROL_CHECKED_OUT;
        }
        else if (version == null || version.isEmpty() || "0".equals(version))
        {
            state = VCPersistentObject.VERSION_CONTROL_NEW;
        }
        else
        {
            state = VCPersistentObject.VERSION_CONTROL_CHECKED_IN;
        }
        // A null locale falls back to the JVM's default locale.
        summaryVersionControlIconTooltip = state.getString(locale == null ? Locale.getDefault() : locale);
    }

    public boolean isSummaryVersionControlCheckedOut()
    {
        return summaryVersionControlCheckedOut;
    }

    public boolean isSummaryVersionControlCheckedIn()
    {
        // True for every list that is not checked out, including one whose tooltip says new.
        return !summaryVersionControlCheckedOut;
    }

    /**
     * The version control state as text (new, checked out or checked in), which the list shows as
     * the icon's tooltip and sorts the icon column by; set by populateSummaryFields.
     */
    public String getSummaryVersionControlIconTooltip()
    {
        // Returns "" if the field was ever set to null.
        return summaryVersionControlIconTooltip == null ? "" : summaryVersionControlIconTooltip;
    }
}
