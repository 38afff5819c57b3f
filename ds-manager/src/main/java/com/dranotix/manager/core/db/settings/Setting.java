package com.dranotix.manager.core.db.settings;

import java.util.Date;

/**
 * A setting's value as loaded for a host, a policy or the system: the value in force there, the
 * level it was found at (its scope) and the ID of the host or policy that holds it. Inherited
 * means the value was not set at the level asked for but at one above it (or is the default).
 */
public class Setting
{
    /**
     * Where a value was found: a host's own value, a policy's (the asked policy's or one it
     * inherits from), the system's, or the setting's default when nothing is stored.
     */
    public enum Scope
    {
        HOST,
        SECURITYPROFILE,
        SYSTEM,
        DEFAULT
    }

    private final ISettingInfo settingInfo;
    private final String value;
    private final Scope scope;
    private final Integer objectID;
    private final boolean inherited;

    public Setting(ISettingInfo settingInfo, String value, Scope scope, Integer objectID, boolean inherited)
    {
        this.settingInfo = settingInfo;
        this.value = value == null ? "" : value;
        this.scope = scope;
        this.objectID = objectID;
        this.inherited = inherited;
    }

    public ISettingInfo getSettingInfo()
    {
        return settingInfo;
    }

    public Scope getScope()
    {
        return scope;
    }

    /**
     * The host's or policy's ID for those scopes; null for the system and the default.
     */
    public Integer getObjectID()
    {
        return objectID;
    }

    public boolean isInherited()
    {
        return inherited;
    }

    public String getValue()
    {
        return value;
    }

    public String getValueAsString()
    {
        return value;
    }

    /**
     * The value as a number; a value that is not one gives the setting's default, and 0 when
     * that is none either.
     */
    public int getValueAsInt()
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return (int)defaultAsLong();
        }
    }

    public long getValueAsLong()
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultAsLong();
        }
    }

    public float getValueAsFloat()
    {
        try
        {
            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e)
        {
            try
            {
                return settingInfo == null ? 0f : Float.parseFloat(settingInfo.getDefaultString().trim());
            }
            catch (NumberFormatException e2)
            {
                return 0f;
            }
        }
    }

    /**
     * True only for "true" (in any case).
     */
    public boolean getValueAsBoolean()
    {
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * The value read as milliseconds since 1970.
     */
    public Date getValueAsDate()
    {
        return new Date(getValueAsLong());
    }

    private long defaultAsLong()
    {
        if (settingInfo == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(settingInfo.getDefaultString().trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public String toString()
    {
        return value;
    }
}
