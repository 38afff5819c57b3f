package com.dranotix.manager.core.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The description of one setting: its key, the level it is kept at (a host setting, which hosts
 * and policies can override, or a system setting), its default, its allowed values and how they
 * show. Values are always handled as strings, as they are stored.
 */
public interface ISettingInfo
{
    /**
     * The key as stored in the database: the namespace's database prefix and the key.
     */
    String getKey();

    /**
     * The key without its namespace.
     */
    String getShortKey();

    SettingKey getSettingsKey();

    Namespace getNamespace();

    String getLabel(Locale locale);

    String getFullLabel(Locale locale);

    String getDefaultString();

    /**
     * True for a setting kept in the primary tenant's database for the whole manager.
     */
    boolean isT0();

    boolean isHostSetting();

    boolean isSystemSetting();

    boolean isRequiresHostUpdate();

    boolean isExportable();

    boolean isHiddenFromAPI();

    boolean isSettableExternally();

    boolean isT0SettableOnly();

    String getApiFriendlyName();

    String getApiFriendlyDescription();

    /**
     * Sets the name the API gives the setting; returns the setting as the type it is assigned to.
     */
    <T extends ISettingInfo> T withApiFriendlyName(String apiFriendlyName);

    /**
     * Keeps the setting out of the API; returns the setting as the type it is assigned to.
     */
    <T extends ISettingInfo> T withHiddenFromAPI(boolean hiddenFromAPI);

    void validate(String value, TNSession session) throws ValidationException;

    /**
     * @param isImport true when the value comes from an imported file, where references to other
     *            objects may not resolve yet
     */
    void validate(String value, boolean isImport, TNSession session) throws ValidationException;

    /**
     * The value as shown to a user.
     */
    String formatString(Locale locale, String value);

    /**
     * Loads what formatString needs to name the objects a value refers to.
     */
    void loadNameMap(TNSession session) throws SQLException;

    /**
     * The stored value as the API shows it (a choice's name rather than its code).
     */
    String fromValueToOptionText(String value);

    /**
     * The inverse of fromValueToOptionText.
     */
    String fromOptionTextToValue(String optionText);

    int getOptionCount();

    String getOptionText(Locale locale, int index);

    String getOptionValue(Locale locale, int index);

    /**
     * The last part of the key (after its last dot).
     */
    String getSettingSuffix();
}
