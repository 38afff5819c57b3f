/*
 * Maps one row of the activationcodes table to a persistent object whose typed getters and setters
 * read and write properties by column name, following the column list built in initSchemaTable.
 * The schema table is one static instance shared by every ActivationCode; it is built when the
 * class loads and rebuilt by reinitialize. forModule turns the stored module mask into a yes-or-no
 * answer for one license code, treating mask 1 as the code for all main modules rather than as a
 * bit.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.LicenseCode;

import java.util.Date;

/**
 * An activation code that was entered, with the modules it is for. The version type, expiry date
 * and application name are filled in when LicenseUtilities.activate accepts the code, and are kept
 * with it.
 */
public class ActivationCode extends TNPersistentObject
{
    public static final String TABLE_NAME = "activationcodes";
    public static final String ACTIVATIONCODEID = "ActivationCodeID";
    public static final String ACTIVATIONCODE = "ActivationCode";
    public static final String MODULEMASK = "ModuleMask";
    public static final String VERSIONTYPE = "VersionType";
    public static final String EXPIRATIONDATE = "ExpirationDate";
    public static final String APPLICATIONNAME = "ApplicationName";

    /**
     * The module mask of the single code that covers every main module.
     */
    public static final int ALL_MAIN_MODULES_MASK = 1;

    /**
     * Shared by all instances, so reinitialize on any one object replaces it for every
     * ActivationCode.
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
        // The code and application name are non-null VARCHAR(254) columns defaulting to the empty
        // string, and the mask and version type are non-null integers defaulting to 0. Only the
        // expiry date may be null, so a code with no expiry leaves it unset.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ACTIVATIONCODEID),
            new SchemaColumn(ACTIVATIONCODE, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(MODULEMASK, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VERSIONTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(EXPIRATIONDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(APPLICATIONNAME, Types.VARCHAR, "", false, 254) });
    }

    public ActivationCode()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.activationCode";
    }

    public Integer getActivationCodeID()
    {
        return getPropertyAsInteger(ACTIVATIONCODEID);
    }

    public void setActivationCodeID(Integer activationCodeID)
    {
        setProperty(ACTIVATIONCODEID, activationCodeID);
    }

    public String getActivationCode()
    {
        return getPropertyAsString(ACTIVATIONCODE);
    }

    public void setActivationCode(String activationCode)
    {
        setProperty(ACTIVATIONCODE, activationCode);
    }

    public Integer getModuleMask()
    {
        return getPropertyAsInteger(MODULEMASK);
    }

    public void setModuleMask(Integer moduleMask)
    {
        setProperty(MODULEMASK, moduleMask);
    }

    public Integer getVersionType()
    {
        return getPropertyAsInteger(VERSIONTYPE);
    }

    public void setVersionType(Integer versionType)
    {
        setProperty(VERSIONTYPE, versionType);
    }

    public Date getExpirationDate()
    {
        return getPropertyAsDate(EXPIRATIONDATE);
    }

    public void setExpirationDate(Date expirationDate)
    {
        setProperty(EXPIRATIONDATE, expirationDate);
    }

    public String getApplicationName()
    {
        return getPropertyAsString(APPLICATIONNAME);
    }

    public void setApplicationName(String applicationName)
    {
        setProperty(APPLICATIONNAME, applicationName);
    }

    /**
     * True when this code covers the module. The single code (mask 1) covers every main module but
     * no additional feature; any other code covers the modules whose mask bits it has.
     */
    public boolean forModule(LicenseCode licenseCode)
    {
        // A null mask counts as 0, which shares no bit with any license mask below, so such a code
        // covers no module.
        int mask = getModuleMask() == null ? 0 : getModuleMask().intValue();
        // Mask 1 is checked before the bitwise test. A code with mask 1 covers every license code
        // that is not an additional feature, whatever that code's own bits are, and it never
        // covers an additional feature, even one whose mask has bit 1 set.
        if (mask == ALL_MAIN_MODULES_MASK)
        {
            return !licenseCode.isAdditionalFeature();
        }
        // Any shared bit is enough. A stored mask of 6 and a license mask of 4 give 6 & 4 = 4, so
        // true; a license mask of 8 gives 0, so false.
        return (mask & licenseCode.getMask()) != 0;
    }

    public String toString()
    {
        return getActivationCode();
    }
}
