package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * One of the agent's local databases, as returned by GetDatabases:
 * {@code <Database name="si" guid="..." lastID="..."/>}. A new guid means the agent recreated the database,
 * so the manager's copy of its contents must be rebuilt.
 */
public class Database extends ProtocolObject {

    private String name;
    private String guid;
    private long lastID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The highest record id in the database.
     */
    public long getLastID() {
        return lastID;
    }

    public void setLastID(long lastID) {
        this.lastID = lastID;
    }

    @Override
    public String toString() {
        return "Database[" + name + ", " + guid + "]";
    }
}
