/*
 * Holds one name/value metadata entry and the TBUID of the application type it belongs to, as
 * plain serializable fields with accessors and no logic.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * A metadata value of an application type as the source control exchanges it.
 */
public class ConnectionTypeMetadata implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String tbuid = "";
    private String version = "";
    private String name = "";
    private String value = "";
    /**
     * Defaults to false; the flag is only stored, and nothing here stops a change to value when it
     * is false.
     */
    private boolean userEditable;
    /**
     * Refers to its application type by TBUID text, not a nested object, so the two travel apart
     * and nothing here checks that the TBUID exists.
     */
    private String connectionTypeTBUID = "";

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public boolean isUserEditable() { return userEditable; }

    public void setUserEditable(boolean userEditable) { this.userEditable = userEditable; }

    public String getConnectionTypeTBUID() { return connectionTypeTBUID; }

    public void setConnectionTypeTBUID(String connectionTypeTBUID) { this.connectionTypeTBUID = connectionTypeTBUID; }
}
