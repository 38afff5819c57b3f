/*
 * Saves one administrator setting when the command is SAVEADMINISTRATORSETTING, taking the key
 * from saveKey within the bean's namespace and the value from saveValue; any other request saves
 * nothing and still returns true.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;

public class SaverBean extends ScreenBean
{
    @Override
    public boolean processRequest() throws ModelException
    {
        if (isCommand("SAVEADMINISTRATORSETTING")) {
            String key = getParameterAsString("saveKey");
            String value = getParameterAsString("saveValue");
            setAdministratorSettingAsString(new AdminSettingKey(namespace, key), value);
        }
        return true;
    }
}
