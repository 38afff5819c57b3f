/*
 * Maps a row of performanceprofiles onto a primary-tenant persistent object. Typed SchemaColumn
 * constants serve both as property keys and as the columns of the shared table. Display code calls
 * populateSummaryFields with a locale before it reads getSummaryName, which stays empty until
 * then.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * A set of limits for a manager node's work (how many jobs of each kind it runs at once), as
 * properties ("name=value", one a line).
 */
public class PerformanceProfile extends T0PersistentObject
{
    public static final String TABLE_NAME = "performanceprofiles";
    /**
     * The columns are static and typed, so getProperty returns Integer, String or Boolean without
     * casts; the name is the unique, naming column.
     */
    public static final SchemaColumn<Integer> PERFORMANCEPROFILEID = new SchemaColumn<Integer>("PerformanceProfileID");
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 254).uniqueKey().naming();
    public static final SchemaColumn<String> DEFINEDPROPERTIES = new SchemaColumn<String>("DefinedProperties", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<Boolean> PREFERRED = new SchemaColumn<Boolean>("Preferred", Types.BOOLEAN, false, false);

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

    /**
     * Reuses the same static column objects each time, so reinitialize replaces only the table
     * that wraps them.
     */
    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            PERFORMANCEPROFILEID, NAME, DEFINEDPROPERTIES, PREFERRED });
    }

    public PerformanceProfile()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.performanceProfile";
    }

    public Integer getPerformanceProfileID()
    {
        return getProperty(PERFORMANCEPROFILEID);
    }

    public void setPerformanceProfileID(Integer performanceProfileID)
    {
        setProperty(PERFORMANCEPROFILEID, performanceProfileID);
    }

    public String getName()
    {
        return getProperty(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDefinedProperties()
    {
        return getProperty(DEFINEDPROPERTIES);
    }

    public void setDefinedProperties(String definedProperties)
    {
        setProperty(DEFINEDPROPERTIES, definedProperties);
    }

    public Boolean getPreferred()
    {
        return getProperty(PREFERRED);
    }

    public void setPreferred(Boolean preferred)
    {
        setProperty(PREFERRED, preferred);
    }


    /**
     * Not a column: it lives only in memory and starts empty.
     */
    private String summaryName = "";

    public boolean isPreferred()
    {
        Boolean preferred = getPreferred();
        // A null flag and a false flag both mean not preferred.
        return preferred != null && preferred;
    }

    public String getSummaryName()
    {
        return summaryName;
    }

    /**
     * The name shown: the translation of the name's key, or the name.
     */
    public void populateSummaryFields(Locale locale)
    {
        String name = getName() == null ? "" : getName();
        String translated = new Resource(CoreNamespace.CNS, "performanceProfiles." + name).getString(locale);
        // Example: name "High" looks up "performanceProfiles.High", and a null or empty result, or
        // one that still starts with the prefix (an untranslated key), falls back to "High". A
        // null name is looked up as "performanceProfiles." and falls back to "".
        summaryName = translated == null || translated.isEmpty() || translated.startsWith("performanceProfiles.") ? name : translated;
    }

    public String toString()
    {
        // Returns the stored name as is, so this is null when no name is set.
        return getName();
    }
}
