/*
 * Maps one row of the components table to a persistent object and defines IAuComponent, the enum
 * of update-component codes. The static schema fixes each column's type, default and nullability.
 * The getters and setters read and write those columns by name, and the integer getters turn a
 * missing value into 0. IAuComponent pairs a class code and a type code with a resource key for
 * the component's display name.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Date;

/**
 * A security update component (a pattern or engine) known to the manager: its class, type and id
 * (the update server's codes), the platform it is for (none for all), the version the manager has and
 * when it was updated. The computers' own versions are in hostcomponents.
 */
public class Component extends TNPersistentObject
{
    public static final String TABLE_NAME = "components";
    public static final String COMPONENTID = "ComponentID";
    public static final String NAME = "Name";
    public static final String KLASS = "Klass";
    public static final String TYPE = "Type";
    public static final String ID = "Id";
    public static final String PLATFORM = "Platform";
    public static final String VERSION = "Version";
    public static final String LASTUPDATED = "LastUpdated";

    /**
     * The update components, by the class and type codes the update server gives them.
     */
    public enum IAuComponent
    {
        /**
         * The only constant, with class code 1 and type code 1. getNameStr looks up its name key
         * in the core namespace.
         */
        VirusPtn(1, 1, "iau.comp.virusPattern");

        /**
         * Both codes and the key are final and set only by the constructor, so each constant's
         * values are fixed.
         */
        private final int klass;
        private final int type;
        private final String nameKey;

        IAuComponent(int klass, int type, String nameKey)
        {
            this.klass = klass;
            this.type = type;
            this.nameKey = nameKey;
        }

        public int getKlass()
        {
            return klass;
        }

        public int getType()
        {
            return type;
        }

        public Resource getNameStr()
        {
            // Builds a new Resource on every call from the core namespace and the stored key.
            return new Resource(CoreNamespace.CNS, nameKey);
        }
    }


    /**
     * Shared by all Component instances; the static block sets it, and reinitialize or the lazy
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
        // Name and Version are required strings of up to 254 characters that default to empty.
        // Klass, Type and Id are required and default to 0. Platform may be null, and LastUpdated
        // has no default and may be null.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(COMPONENTID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(KLASS, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(TYPE, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(ID, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(PLATFORM, Types.VARCHAR, "", true, 254),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 254),
            new SchemaColumn(LASTUPDATED, Types.TIMESTAMP, null, true) });
    }

    public Component()
    {
        // Resource key for this object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.component";
    }

    public Integer getComponentID()
    {
        return getPropertyAsInteger(COMPONENTID);
    }

    public void setComponentID(Integer componentID)
    {
        setProperty(COMPONENTID, componentID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    /**
     * Returns 0 when the property is missing, so a missing class and class 0 look the same to
     * callers.
     */
    public int getKlass()
    {
        Integer value = getPropertyAsInteger(KLASS);
        return value == null ? 0 : value.intValue();
    }

    public void setKlass(int klass)
    {
        // The int is boxed on the way in, so 0 is stored as a value, never as null.
        setProperty(KLASS, klass);
    }

    public int getType()
    {
        Integer value = getPropertyAsInteger(TYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setType(int type)
    {
        setProperty(TYPE, type);
    }

    /**
     * Like Klass and Type, Id reads as 0 when absent.
     */
    public int getId()
    {
        Integer value = getPropertyAsInteger(ID);
        return value == null ? 0 : value.intValue();
    }

    public void setId(int id)
    {
        setProperty(ID, id);
    }

    public String getPlatform()
    {
        return getPropertyAsString(PLATFORM);
    }

    public void setPlatform(String platform)
    {
        setProperty(PLATFORM, platform);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public Date getLastUpdated()
    {
        return getPropertyAsDate(LASTUPDATED);
    }

    /**
     * Passing null leaves LastUpdated empty, which the schema allows.
     */
    public void setLastUpdated(Date lastUpdated)
    {
        setProperty(LASTUPDATED, lastUpdated);
    }
}
