/*
 * Persistent record of a policy's interface type. The static schema declares its columns: a policy
 * foreign key removed with the policy, a name, a description and a match-pattern text. Getters and
 * setters read and write these by column name, matches tests an interface name against the
 * patterns, and validate checks the fields before saving. The schema is built once when the class
 * loads and is rebuilt by reinitialize, or by getSchemaTableStatic when it finds it null.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A kind of network interface of a policy (for example "LAN" or "WLAN"), recognized on a
 * computer by its interface names: Matches lists name patterns ("eth*"), one a line. Rules can be
 * assigned to an interface type instead of to all interfaces.
 */
public class InterfaceType extends TNPersistentObject
{
    public static final String TABLE_NAME = "interfacetypes";
    public static final String INTERFACETYPEID = "InterfaceTypeID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String MATCHES = "Matches";

    /**
     * Shared by all instances; each initSchemaTable call replaces it whole.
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
        // Rebuilds the schema when it has not been set yet.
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
        // SecurityProfileID defaults to 0 and is not nullable, and its CASCADE foreign key to
        // securityprofiles removes an interface type together with its policy; Name holds up to
        // 254 characters and Matches up to 2000.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(INTERFACETYPEID),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(MATCHES, Types.VARCHAR, "", false, 2000) });
    }

    public InterfaceType()
    {
        // Resource key of the display name for this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.interfaceType";
    }

    public Integer getInterfaceTypeID()
    {
        return getPropertyAsInteger(INTERFACETYPEID);
    }

    public void setInterfaceTypeID(Integer interfaceTypeID)
    {
        setProperty(INTERFACETYPEID, interfaceTypeID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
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

    public String getMatches()
    {
        return getPropertyAsString(MATCHES);
    }

    public void setMatches(String matches)
    {
        setProperty(MATCHES, matches);
    }


    public String getIcon()
    {
        // Every interface type shows the same icon.
        return new AssetPath(CoreNamespace.CNS, "images/icons/interface_type.svg").getEffectivePath();
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Whether an interface of the name is of this type (a pattern's "*" matches any text,
     * case not minded).
     */
    public boolean matches(String interfaceName)
    {
        // With no name or no patterns, nothing matches.
        if (interfaceName == null || getMatches() == null)
        {
            return false;
        }
        // Patterns are split on line breaks and commas, and a run of these counts as one
        // separator, so "eth*,\nwlan0" gives "eth*" and "wlan0".
        for (String pattern : getMatches().split("[\\r\\n,]+"))
        {
            String p = pattern.trim();
            // Both sides are lowercased, and String.matches needs the whole name to match: "eth*"
            // matches "ETH0" but not "veth0".
            if (!p.isEmpty() && interfaceName.toLowerCase().matches(wildcard(p.toLowerCase())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a "*" pattern into a regex in which every other character is literal.
     */
    private static String wildcard(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps trailing empty parts, so "eth*" splits into "eth" and "" and the
        // regex still ends in ".*".
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                // Each star between two parts becomes ".*".
                regex.append(".*");
            }
            // Pattern.quote keeps characters such as "." and "+" literal, so "eth0.1" matches only
            // itself.
            regex.append(java.util.regex.Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    public void validate()
        throws ValidationException
    {
        // The checks run in order and stop at the first failure: blank name, name validity,
        // description length, then blank Matches.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // The message reports 254, the length of the Name column.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // An interface type without patterns could match no interface, so it is rejected.
        if (getMatches() == null || getMatches().trim().isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.interfaceTypeMatchesBlank"));
        }
    }
}
