package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A setting whose choices come from the database (proxies, IP lists, syslog configurations) and
 * are read when the page loads, by the function the page gives. Its value must be one of them.
 */
public class DynamicListAdvancedSetting extends AdvancedSetting
{
    /**
     * Reads the choices; it may read the database.
     */
    public interface LoadDataFunction
    {
        List<SettingInfo.VRPair> load() throws SQLException;
    }

    private LoadDataFunction loadDataFunction = null;
    private List<SettingInfo.VRPair> options = new ArrayList<SettingInfo.VRPair>();
    private final List<SettingInfo.VRPair> tempVRPairs = new ArrayList<SettingInfo.VRPair>();

    public DynamicListAdvancedSetting(ISettingInfo settingInfo)
    {
        super(settingInfo);
    }

    public DynamicListAdvancedSetting(ISettingInfo settingInfo, List<AdvancedSetting> settingsList)
    {
        super(settingInfo, settingsList);
    }

    public void setLoadDataFunction(LoadDataFunction loadDataFunction)
    {
        this.loadDataFunction = loadDataFunction;
    }

    /**
     * Reads the choices with the load function; without one the list is empty.
     */
    public void loadData()
        throws SQLException
    {
        List<SettingInfo.VRPair> loaded = loadDataFunction == null ? null : loadDataFunction.load();
        options = loaded == null ? new ArrayList<SettingInfo.VRPair>() : new ArrayList<SettingInfo.VRPair>(loaded);
        options.addAll(tempVRPairs);
    }

    /**
     * Adds a choice that is kept only so that an invalid stored value can still be shown.
     */
    public void addVRPair(SettingInfo.VRPair pair)
    {
        tempVRPairs.add(pair);
        options.add(pair);
    }

    @Override
    public boolean hasTempVRPairs()
    {
        return !tempVRPairs.isEmpty();
    }

    @Override
    public void removeTempVRPairs()
    {
        options.removeAll(tempVRPairs);
        tempVRPairs.clear();
    }

    public List<SettingInfo.VRPair> getOptions()
    {
        return Collections.unmodifiableList(options);
    }

    /**
     * The value must be one of the loaded choices, other than those kept for an invalid value.
     */
    @Override
    public void validate(boolean required, TNSession session)
        throws ValidationException
    {
        if (getValue().length() == 0 && !required)
        {
            return;
        }
        for (SettingInfo.VRPair pair : options)
        {
            if (!tempVRPairs.contains(pair) && getValue().equals(pair.getValue()))
            {
                return;
            }
        }
        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSettingValue", new Object[] { getValue() }));
    }
}
