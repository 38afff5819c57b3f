package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;
import java.util.Locale;

/**
 * One setting as a settings page edits it: its value at this level (a host, a policy or the
 * system), the value it had when loaded, and, for a host or policy, the default that applies when
 * the value at this level is cleared. An empty value at a host or policy means "inherited".
 * Building one with a list adds it to that list, so a page can load, validate and save all its
 * settings in one loop.
 */
public class AdvancedSetting
{
    private final ISettingInfo settingInfo;
    private String value = "";
    private String previousValue = "";
    private String defaultValue = "";
    private String globalValue = "";

    public AdvancedSetting(ISettingInfo settingInfo)
    {
        this(settingInfo, null);
    }

    public AdvancedSetting(ISettingInfo settingInfo, List<AdvancedSetting> settingsList)
    {
        this.settingInfo = settingInfo;
        if (settingsList != null)
        {
            settingsList.add(this);
        }
    }

    public ISettingInfo getSettingInfo()
    {
        return settingInfo;
    }

    public IHostSettingInfo getHostSettingInfo()
    {
        return (IHostSettingInfo)settingInfo;
    }

    public ISystemSettingInfo getSystemSettingInfo()
    {
        return (ISystemSettingInfo)settingInfo;
    }

    /**
     * The HTML id of the setting's field: its key with every character other than a letter or
     * digit made an underscore.
     */
    public String getElementID()
    {
        return settingInfo.getKey().replaceAll("[^A-Za-z0-9]", "_");
    }

    public boolean isT0()
    {
        return settingInfo.isT0();
    }

    /**
     * The value at this level; never null.
     */
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public void setValue(boolean value)
    {
        setValue(String.valueOf(value));
    }

    public void setValue(int value)
    {
        setValue(String.valueOf(value));
    }

    public void setValue(Integer value)
    {
        setValue(value == null ? "" : value.toString());
    }

    /**
     * Clears the value at this level, so the setting is inherited again.
     */
    public void reset()
    {
        this.value = "";
    }

    public boolean isInherited()
    {
        return value.length() == 0;
    }

    public boolean getBoolean()
    {
        return Boolean.parseBoolean(value);
    }

    /**
     * The value as an integer, or null when it is empty or not a number.
     */
    public Integer getIntegerOrNull()
    {
        return toInteger(value);
    }

    private static Integer toInteger(String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            return null;
        }
        try
        {
            return Integer.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Records the current value as the loaded one, against which isChanged compares.
     */
    public void setPreviousValue()
    {
        this.previousValue = value;
    }

    public String getPreviousValue()
    {
        return previousValue;
    }

    public boolean isChanged()
    {
        return !value.equals(previousValue);
    }

    /**
     * The value that applies when this level's value is cleared: for a host the policy's value,
     * for a policy its parents', for a system setting the setting's default.
     */
    public void setDefault(String defaultValue, Locale locale)
    {
        this.defaultValue = defaultValue == null ? "" : defaultValue;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * The default of the setting itself, as the system knows it.
     */
    public String getDefaultString()
    {
        return settingInfo.getDefaultString();
    }

    public void setGlobalValue(String globalValue)
    {
        this.globalValue = globalValue == null ? "" : globalValue;
    }

    /**
     * The system-wide value, which applies where no policy sets one.
     */
    public String getGlobalValue()
    {
        return globalValue;
    }

    /**
     * The value that is in effect: this level's, or the default when this level inherits.
     */
    public String getEffectiveString()
    {
        return isInherited() ? defaultValue : value;
    }

    public boolean getEffectiveBoolean()
    {
        return Boolean.parseBoolean(getEffectiveString());
    }

    /**
     * The value in effect as an integer; -1 when it is not a number.
     */
    public int getEffectiveValue()
    {
        Integer effective = toInteger(getEffectiveString());
        return effective == null ? -1 : effective.intValue();
    }

    /**
     * Checks the value against the setting's rules. An empty value (inherited, or no value) is
     * checked only when required.
     */
    public void validate(boolean required, TNSession session)
        throws ValidationException
    {
        if (value.length() == 0 && !required)
        {
            return;
        }
        settingInfo.validate(value, session);
    }

    /**
     * True when the setting's choices hold values that are kept only to show an invalid stored
     * value.
     */
    public boolean hasTempVRPairs()
    {
        return settingInfo instanceof SettingInfo.SettingInfoCustomSet && ((SettingInfo.SettingInfoCustomSet)settingInfo).hasTempVRPairs();
    }

    public void removeTempVRPairs()
    {
        if (settingInfo instanceof SettingInfo.SettingInfoCustomSet)
        {
            ((SettingInfo.SettingInfoCustomSet)settingInfo).removeTempVRPairs();
        }
    }

    public String toString()
    {
        return settingInfo.getKey() + "=" + value;
    }
}
