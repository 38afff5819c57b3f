/*
 * Holds a named, described list of IP addresses as an audited persistent object. Items are escaped
 * on the way into the Items column and unescaped on the way out. The raw escaped text feeds
 * validation, the short and detail forms, and the audit text. readParameters fills name,
 * description and items from request parameters. validate checks the blank name, the lengths and
 * the address syntax, and validateProperties runs it after the base checks. Create, update and
 * delete each log a system event naming the list.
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

/**
 * A named list of IP addresses that rules and settings refer to (by ID; settings as "IPLISTID:<id>").
 * The list is kept escaped in one text column, one item a line.
 */
public class IPList extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "iplists";
    public static final String IPLISTID = "IPListID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String ITEMS = "Items";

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
        // Name is a unique key and the naming column. Items allows 32671 characters, the same
        // limit validate reports.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(IPLISTID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(ITEMS, Types.LONGVARCHAR, "", false, 32671) });
    }

    public IPList()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.iPList";
    }

    public Integer getIPListID()
    {
        return getPropertyAsInteger(IPLISTID);
    }

    public void setIPListID(Integer iPListID)
    {
        setProperty(IPLISTID, iPListID);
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

    /**
     * Stays empty until populateSummaryFields copies the description into it.
     */
    private String summaryDescription = "";

    /**
     * Label for the items line in the audit text, shared by both audit descriptions.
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
        // A null argument is stored as the escaped empty string, so this setter never puts null
        // into Items.
        setProperty(ITEMS, StringUtilities.escapeListStringForDB(items == null ? "" : items));
    }

    protected String getRawItems()
    {
        // The stored, escaped form, with null read as an empty string; validation and auditing use
        // this form rather than getItems.
        String items = getPropertyAsString(ITEMS);
        return items == null ? "" : items;
    }

    /**
     * The items as a simple comma-separated list (comments and blank lines left out).
     */
    public String getShortItems()
    {
        // Works on the escaped text and leaves out comment and blank lines.
        return StringUtilities.convertEscapeListStringToSimpleList(getRawItems());
    }

    /**
     * The items separated by ", ", for lists of these objects.
     */
    public String getDetails()
    {
        return getShortItems().replaceAll(",", ", ");
    }

    public String toString()
    {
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
        // Both line-ending forms become spaces: "a\r\nb\nc" gives "a b c", while a lone "\r" is
        // kept; a null description gives an empty string.
        this.summaryDescription = description == null ? "" : description.replaceAll("\r?\n", " ");
    }

    public void validate()
        throws ValidationException
    {
        // The blank check comes first, so a name of only spaces fails here rather than in the
        // length check.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // The message reports 254, the Name column's size.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // Checks the escaped text, the form the Items column actually holds.
        if (!ValidationUtilities.isValidItems(getRawItems()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.itemsTooLong", Integer.valueOf(32671)));
        }
        // Addresses are checked as IPv4 or IPv6, after the length check has passed.
        if (!ValidationUtilities.isValidIPList(getRawItems(), true, ValidationUtilities.IPAddressValidationType.IPv4Andv6Validation))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidListOfIPs"));
        }
    }

    public void validateProperties()
        throws Exception
    {
        // Base property checks run first, so their failures come before the list's own checks.
        super.validateProperties();
        validate();
    }

    public void readParameters(IParameters parameters)
    {
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        // Goes through setItems, so request text is escaped, and a missing value becomes an empty
        // list.
        setItems(parameters.getParameterAsString("items"));
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // The event carries the list's name as it is at the time of the call.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.IP_LIST_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.IP_LIST_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.IP_LIST_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        // Items go into the audit text in escaped form, the same form getChangedDescription
        // compares.
        builder.append(ITEMS_RESOURCE, getRawItems());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A previous object of another type yields no change text.
        if (!(lastObject instanceof IPList))
        {
            return "";
        }
        IPList last = (IPList)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Only fields whose previous and current values differ are appended; if nothing differs,
        // the builder's text is returned as it stands.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(ITEMS_RESOURCE, last.getRawItems(), getRawItems());
        return builder.toString();
    }
}
