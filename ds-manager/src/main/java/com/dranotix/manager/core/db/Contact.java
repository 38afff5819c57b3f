/*
 * Maps one row of the contacts table to a persistent object and adds the rules that go with it.
 * validate checks the fields against a list of roles the caller may assign. The audit methods
 * record create, update and delete events through SystemEventPeer under the contact's name.
 * populateSummaryFields prepares a one-line description for listings. The static schema sets each
 * column's type, default and size, and the accessors read and write those columns by name.
 * Language and country together form the locale, and a directory name or unique id marks a contact
 * as synchronized.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Someone who receives alert e-mails and reports without signing in. A contact's role decides
 * which computers its reports and alerts cover; role 0 means none. A contact synchronized from a
 * directory (DirectoryName set) keeps the directory's name and numbers.
 */
public class Contact extends TNPersistentObject
{
    public static final String TABLE_NAME = "contacts";
    public static final String CONTACTID = "ContactID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String PHONENUMBER = "PhoneNumber";
    public static final String MOBILENUMBER = "MobileNumber";
    public static final String PAGERNUMBER = "PagerNumber";
    public static final String EMAILADDRESS = "EmailAddress";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String LANGUAGE = "Language";
    public static final String COUNTRY = "Country";
    public static final String ENABLEREPORTPDFPASSWORD = "EnableReportPDFPassword";
    public static final String REPORTPDFPASSWORD = "ReportPDFPassword";
    public static final String DIRECTORYNAME = "DirectoryName";
    public static final String UNIQUEID = "UniqueID";

    /**
     * Set only by populateSummaryFields; until then getSummaryDescription returns an empty string.
     * It is not part of the schema.
     */
    private String summaryDescription = "";


    /**
     * Shared by all Contact instances; the static block sets it, and reinitialize or the lazy
     * getter can replace it.
     */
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
        // Name is marked as the naming column. Language and Country default to en and US. The role
        // defaults to 0, meaning no role. The report password is marked not exportable. UniqueID
        // is a nullable binary value of up to 254 bytes.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CONTACTID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(PHONENUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MOBILENUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PAGERNUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(EMAILADDRESS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(LANGUAGE, Types.VARCHAR, "en", false, 10),
            new SchemaColumn(COUNTRY, Types.VARCHAR, "US", false, 10),
            new SchemaColumn(ENABLEREPORTPDFPASSWORD, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(REPORTPDFPASSWORD, Types.VARCHAR, "", false, 254).exportable(false),
            new SchemaColumn(DIRECTORYNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(UNIQUEID, Types.VARBINARY, null, true, 254) });
    }

    public Contact()
    {
        // Resource key for this object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.contact";
    }

    public Integer getContactID()
    {
        return getPropertyAsInteger(CONTACTID);
    }

    public void setContactID(Integer contactID)
    {
        setProperty(CONTACTID, contactID);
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

    public String getPhoneNumber()
    {
        return getPropertyAsString(PHONENUMBER);
    }

    public void setPhoneNumber(String phoneNumber)
    {
        setProperty(PHONENUMBER, phoneNumber);
    }

    public String getMobileNumber()
    {
        return getPropertyAsString(MOBILENUMBER);
    }

    public void setMobileNumber(String mobileNumber)
    {
        setProperty(MOBILENUMBER, mobileNumber);
    }

    public String getPagerNumber()
    {
        return getPropertyAsString(PAGERNUMBER);
    }

    public void setPagerNumber(String pagerNumber)
    {
        setProperty(PAGERNUMBER, pagerNumber);
    }

    public String getEmailAddress()
    {
        return getPropertyAsString(EMAILADDRESS);
    }

    public void setEmailAddress(String emailAddress)
    {
        setProperty(EMAILADDRESS, emailAddress);
    }

    /**
     * 0 means no role, which validate accepts without checking allowedRoles.
     */
    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public String getLanguage()
    {
        return getPropertyAsString(LANGUAGE);
    }

    public void setLanguage(String language)
    {
        setProperty(LANGUAGE, language);
    }

    public String getCountry()
    {
        return getPropertyAsString(COUNTRY);
    }

    public void setCountry(String country)
    {
        setProperty(COUNTRY, country);
    }

    public boolean getEnableReportPDFPassword()
    {
        // A missing or null flag reads as false.
        Boolean value = getPropertyAsBoolean(ENABLEREPORTPDFPASSWORD);
        return value != null && value.booleanValue();
    }

    public void setEnableReportPDFPassword(boolean enableReportPDFPassword)
    {
        setProperty(ENABLEREPORTPDFPASSWORD, enableReportPDFPassword);
    }

    public String getReportPDFPassword()
    {
        return getPropertyAsString(REPORTPDFPASSWORD);
    }

    public void setReportPDFPassword(String reportPDFPassword)
    {
        setProperty(REPORTPDFPASSWORD, reportPDFPassword);
    }

    public String getDirectoryName()
    {
        return getPropertyAsString(DIRECTORYNAME);
    }

    public void setDirectoryName(String directoryName)
    {
        setProperty(DIRECTORYNAME, directoryName);
    }

    public byte[] getUniqueID()
    {
        return getPropertyAsByteArray(UNIQUEID);
    }

    public void setUniqueID(byte[] uniqueID)
    {
        setProperty(UNIQUEID, uniqueID);
    }


    public Locale getLocale()
    {
        // Built from the stored codes; for example, language en and country US give the en_US
        // locale.
        return new Locale(getLanguage(), getCountry());
    }

    /**
     * A contact that a directory synchronization keeps up to date.
     */
    public boolean isDirectoryContact()
    {
        String directoryName = getDirectoryName();
        // Either test alone is enough. A contact with an empty DirectoryName but any UniqueID set
        // still counts as a directory contact.
        return (directoryName != null && directoryName.length() > 0) || getUniqueID() != null;
    }

    /**
     * The description on one line.
     */
    public void populateSummaryFields()
    {
        // Each newline becomes one space, so "a\nb" becomes "a b". Carriage returns are left as
        // they are, and a null description gives an empty string.
        summaryDescription = getDescription() == null ? "" : getDescription().replace('\n', ' ');
    }

    /**
     * As populateSummaryFields(); the resources are not needed (kept for the API's callers).
     */
    public void populateSummaryFields(ResourceManager resourceManager)
    {
        // The resource manager is ignored, so both overloads give the same result.
        populateSummaryFields();
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    public String getIcon()
    {
        return PlatformAssetPaths.ICON_USER.getEffectivePath();
    }

    /**
     * A name that is not blank or too long, a valid e-mail address when one is given, a role the
     * editor may give (one of allowedRoles, or none), and a report password when one is enabled.
     */
    public void validate(List<AdministratorRole> allowedRoles)
        throws ValidationException
    {
        String name = getName();
        // Blank means null, empty or whitespace only. This is tested before the length check so
        // that a blank name gets its own message.
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(name))
        {
            // The message quotes 254, the Name column's size in the schema; the length test itself
            // is done by ValidationUtilities.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        String email = getEmailAddress();
        // An empty or null address is allowed; only a non-empty one is checked for format.
        if (email != null && email.length() > 0 && !ValidationUtilities.isValidEmailAddress(email))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidEmailAddress"));
        }
        Integer roleID = getAdministratorRoleID();
        // A null or 0 role skips the check, and allowedRoles is only read when another id is set.
        // That id must equal the id of one of allowedRoles. For example, role 5 passes with
        // allowed ids 2 and 5 but fails with only 2.
        if (roleID != null && roleID.intValue() != 0)
        {
            boolean allowed = false;
            for (AdministratorRole role : allowedRoles)
            {
                if (roleID.equals(role.getAdministratorRoleID()))
                {
                    allowed = true;
                    break;
                }
            }
            if (!allowed)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
            }
        }
        // A password is required only while the option is on; an empty password with the option
        // off passes.
        if (getEnableReportPDFPassword() && (getReportPDFPassword() == null || getReportPDFPassword().length() == 0))
        {
            throw new ValidationException(PlatformResources.ERROR_MISSING_REPORT_PDF_PASSWORD);
        }
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Records a CONTACT_CREATED event under the contact's name; an SQLException from saving
        // the event reaches the caller.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CONTACT_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        // Same as auditCreated, with the CONTACT_UPDATED type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CONTACT_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        // Same as auditCreated, with the CONTACT_DELETED type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CONTACT_DELETED, this, getName(), session);
    }

    public String toString()
    {
        // Returns null when no name is set.
        return getName();
    }
}
