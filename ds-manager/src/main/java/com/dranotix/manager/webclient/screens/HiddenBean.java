/*
 * Shows the hidden, non-host system settings grouped by key prefix, and on postback saves the ones
 * the form marks as changed. processRequest checks access, collects the settings, drops the
 * private key and, for non-T0 contexts, every T0 setting. It then groups them by prefix into
 * infoMap, loads current values into valueMap, and sorts the prefixes and each group by localized
 * label. On postback, flagged settings are saved in one transaction together with a system event
 * carrying their XML. For T0 contexts, logging-level settings are applied to java.util.logging
 * loggers, then the loggers' current levels are read back for display.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The bean is its own Comparator, used to sort each prefix group by label.
 */
public class HiddenBean extends ScreenBean implements Comparator<ISettingInfo>
{
    public static final Log log = LogFactory.getLog(HiddenBean.class);

    /**
     * Pseudo-prefix that gathers all logging-level settings into a single group, whatever their
     * keys.
     */
    private static final String LOGGING_PREFIX = "Logging";

    private List<String> prefixList = new ArrayList<String>();
    /**
     * Visible settings keyed by setting key; both postback saving and grouping iterate this map.
     */
    private Map<String, ISystemSettingInfo> settingsMap = new HashMap<String, ISystemSettingInfo>();
    /**
     * Prefix to the settings in that group; an empty prefix holds keys without a usable colon.
     */
    private Map<String, List<ISystemSettingInfo>> infoMap = new HashMap<String, List<ISystemSettingInfo>>();
    /**
     * Display value per setting; a missing entry is shown as "" by getValue.
     */
    private Map<ISettingInfo, String> valueMap = new HashMap<ISettingInfo, String>();

    /**
     * Developers and Testers are authorized to access this screen. In addition, in hidden setting
     * mode, T0 users may access this screen when granted full admin rights.
     */
    @Override
    public boolean processRequest()
            throws AuthenticationException
    {

        // The first gate needs developer, tester or hidden setting mode.
        if (!isDeveloperMode()
                && !isTesterMode()
                && !isHiddenSettingMode())
        {
            throw new AuthenticationException("Developers and Testers only");
        }

        // In hidden setting mode alone, the user must also be on a T0 context with full admin
        // rights.
        if (!isDeveloperMode()
                && !isTesterMode()
                && (!context.isT0() || !Security.isFullAdminRights(this.context)))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // gather settings
        for (ISettingInfo info : SystemSettingHidden.settingsMap.values())
        {
            // Host settings are excluded; all remaining entries are cast to ISystemSettingInfo.
            if (!info.isHostSetting())
                settingsMap.put(info.getKey(), (ISystemSettingInfo)info);
        }

        // do NOT show private key
        settingsMap.remove(SystemSettingHidden.privateKey.getKey());

        // remove all T0 settings if not a T0
        if (!context.isT0())
        {
            // Removals are collected first because removing from settingsMap while iterating its
            // values would throw ConcurrentModificationException.
            List<ISystemSettingInfo> removeList = new ArrayList<ISystemSettingInfo>();
            for (ISystemSettingInfo info : settingsMap.values())
                if (info.isT0()) removeList.add(info);
            for (ISystemSettingInfo info : removeList)
                settingsMap.remove(info.getKey());
        }

        // map the settings into their namespaces
        for (ISystemSettingInfo info : settingsMap.values())
        {
            // Stays empty for keys with no colon or a colon in first position; getPrefixKey shows
            // that group as "platform".
            String prefix = "";
            String key = info.getKey();

            // special logging settings
            if (info instanceof SystemSettingHidden.T0SettingInfoLogging)
            {
                prefix = LOGGING_PREFIX;
            }
            else
            {
                int index = key.indexOf(':');
                // For example, the key "com.x.y:timeout" gives the prefix "com.x.y".
                if (index > 0) prefix = key.substring(0, index);
            }

            List<ISystemSettingInfo> list = infoMap.get(prefix);
            if (list == null)
            {
                list = new ArrayList<ISystemSettingInfo>();
                infoMap.put(prefix, list);
            }
            list.add(info);

            try
            {
                // On SQLException no value is stored, so the setting shows as "".
                String value = Settings.loadSystemSetting(info, this.context).getValueAsString();
                valueMap.put(info, value);
            }
            catch (SQLException e)
            {
                // ignored, the value is left unset
            }
        }

        // Prefixes are sorted as plain strings, so the empty prefix comes first.
        prefixList.addAll(infoMap.keySet());
        Collections.sort(prefixList);

        for (List<ISystemSettingInfo> list : infoMap.values())
        {
            Collections.sort(list, this);
        }

        // perform postback actions
        if (isPostback())
        {
            // save settings
            {
                TNTransaction transaction = null;
                try
                {
                    transaction = this.context.beginTransaction();

                    XMLWriter xmlWriter = new XMLWriter();
                    // Root element "SystemSettings", into which each saved setting is written.
                    xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

                    for (ISystemSettingInfo info : settingsMap.values())
                    {
                        // Form field names come from the info's hashCode in hex; for example, 255
                        // gives "ff", read as "___ff_Flag" and "___ff".
                        String key = Integer.toHexString(info.hashCode());

                        // Only settings whose flag field is true are saved, and their new value
                        // replaces the displayed one.
                        if (getParameterAsBoolean("___" + key + "_Flag"))
                        {
                            String value = getParameterAsString("___" + key);

                            Settings.saveSystemSetting(info, value, xmlWriter, transaction);
                            valueMap.put(info, value);
                        }
                    }

                    xmlWriter.writeEndElement(); //SystemSettings

                    // The event records the XML of what was saved in the same transaction as the
                    // settings.
                    SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), transaction);

                    this.context.commit(transaction);
                    setChanged(false);
                }
                catch (Exception e)
                {
                    // Save errors appear as a screen message rather than an exception; commit is
                    // skipped.
                    setMessage(Severity.ERROR, e.getMessage());
                }
                finally
                {
                    // Rollback runs in finally, so a failure before commit discards partial saves.
                    this.context.rollback(transaction);
                }

                // save track logging settings
                if (this.context.isT0()) saveLoggingLevels();
            }
        }

        // load track logging settings
        if (this.context.isT0()) loadLoggingLevels();

        return true;
    }

    /**
     * Sort settings by label using the current locale.
     */
    @Override
    public int compare(ISettingInfo info1, ISettingInfo info2)
    {
        // Labels are compared with String.compareTo, so ordering is case-sensitive.
        return info1.getLabel(this.locale).compareTo(info2.getLabel(this.locale));
    }

    public Map<String, ISystemSettingInfo> getSettingsMap()
    {
        return settingsMap;
    }

    public List<String> getPrefixList()
    {
        return prefixList;
    }

    /**
     * Short key for a prefix: "" gives "platform", "com.a.b" gives "b", and "Logging" stays
     * "Logging".
     */
    public String getPrefixKey(String prefix)
    {
        // first part of prefix
        if (prefix.equals(""))
        {
            return "platform";
        }

        // last part of prefix
        int index = prefix.lastIndexOf('.');
        if (index < 0)
        {
            return prefix;
        }
        return prefix.substring(index + 1);
    }

    public String getPrefixLabel(String prefix)
    {
        // special case is T0 logging level setting
        if (prefix.equals(LOGGING_PREFIX))
            return this.rm.getString("hidden.logging");

        // Known namespaces use their localized friendly name; any other prefix is shown as is.
        Namespace ns = Namespace.getNamespace(prefix);
        if (ns != null)
            return ns.getFriendlyName(this.locale);

        return prefix;
    }

    public List<ISystemSettingInfo> getSettingsList(String prefix)
    {
        // Returns null for a prefix that has no group.
        return this.infoMap.get(prefix);
    }

    /**
     * Never returns null; settings with no loaded or posted value give "".
     */
    public String getValue(ISettingInfo info)
    {
        String value = this.valueMap.get(info);
        if (value == null)
        {
            value = "";
        }
        return value;
    }

    private void loadLoggingLevels()
    {
        // Reads each logging setting's level from the live loggers instead of the stored setting
        // value.
        for (ISystemSettingInfo info : this.infoMap.get(LOGGING_PREFIX))
        {
            String key = info.getKey();
            if (!(info instanceof SystemSettingHidden.T0SettingInfoLogging))
                log.warn("Invalid logging setting: " + key);

            String[] targets = ((SystemSettingHidden.T0SettingInfoLogging)info).getTargets();

            // retrieve only from first logger
            String value = "";
            // Only the first target is read; Logger.getLogger creates the logger if needed, and a
            // null level means inherited, shown as "".
            Logger logger = Logger.getLogger(targets[0]);
            if (logger != null)
            {
                Level level = logger.getLevel();
                if (level != null)
                    value = level.getName();
            }
            this.valueMap.put(info, value);
        }
    }

    private void saveLoggingLevels()
    {
        for (ISystemSettingInfo info : this.infoMap.get(LOGGING_PREFIX))
        {
            // Null means nothing was loaded or posted for this setting, so its loggers are left
            // untouched.
            String level = this.valueMap.get(info);
            if (level == null)
                continue;

            String key = info.getKey();
            if (!(info instanceof SystemSettingHidden.T0SettingInfoLogging))
                log.warn("Invalid logging setting: " + key);

            // update all loggers
            String[] targets = ((SystemSettingHidden.T0SettingInfoLogging)info).getTargets();
            for (String target : targets)
            {
                Logger logger = Logger.getLogger(target);
                // An empty value sets the level to null, so the logger inherits from its parent.
                if (level.equals(""))
                    logger.setLevel(null);
                else
                {
                    try
                    {
                        // Level.parse accepts names such as "FINE" or numeric values; an invalid
                        // value adds an error message, and the loop goes on to the other targets.
                        logger.setLevel(Level.parse(level));
                    }
                    catch (IllegalArgumentException e)
                    {
                        setMessage(Severity.ERROR, e.getMessage());
                    }
                }
            }
        }
    }
}
