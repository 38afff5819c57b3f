package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Persistence1Interface;

/**
 * The kinds of database server that tenant databases and event storage can be on. Each code is
 * the persistence layer's code of the same kind.
 */
public enum DatabaseServerType
{
    SQL_SERVER(Persistence1Interface.DatabaseType.SqlServer),
    ORACLE_SERVER(Persistence1Interface.DatabaseType.Oracle),
    POSTGRESQL(Persistence1Interface.DatabaseType.PostgreSQL);

    private final Persistence1Interface.DatabaseType databaseType;

    DatabaseServerType(Persistence1Interface.DatabaseType databaseType)
    {
        this.databaseType = databaseType;
    }

    public int getDatabaseServerTypeCode()
    {
        return databaseType.getCode();
    }

    /**
     * The type of this code, or null.
     */
    public static DatabaseServerType getDatabaseServerType(int code)
    {
        for (DatabaseServerType type : values())
        {
            if (type.getDatabaseServerTypeCode() == code)
            {
                return type;
            }
        }
        return null;
    }

    /**
     * The persistence layer's name of the type ("PostgreSQL"), as Persistence1.getDBInstance
     * takes it.
     */
    public String convertToString()
    {
        return databaseType.name();
    }

    public static Persistence1Interface.DatabaseType convertToP1DatabaseType(DatabaseServerType type)
    {
        return type == null ? null : type.databaseType;
    }

    /**
     * The type of a persistence layer kind, or null for a kind that is no server (embedded,
     * memory, MySQL).
     */
    public static DatabaseServerType fromP1DatabaseType(Persistence1Interface.DatabaseType databaseType)
    {
        for (DatabaseServerType type : values())
        {
            if (type.databaseType == databaseType)
            {
                return type;
            }
        }
        return null;
    }

    /**
     * The type named by either its own name (POSTGRESQL) or the persistence layer's
     * (PostgreSQL), in any case; null for another name.
     */
    public static DatabaseServerType fromString(String name)
    {
        if (name == null)
        {
            return null;
        }
        for (DatabaseServerType type : values())
        {
            if (type.name().equalsIgnoreCase(name) || type.databaseType.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }
}
