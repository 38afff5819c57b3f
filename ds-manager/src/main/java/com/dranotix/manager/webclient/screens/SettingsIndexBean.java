/*
 * A settings index screen with no request handling: processRequest always returns true, and
 * getTitle returns a fixed, unlocalized string.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class SettingsIndexBean extends ScreenBean {

    @Override
    public boolean processRequest() throws ModelException {
        return true;
    }

    @Override
    public String getTitle() {
        return "Trend Micro Deep Security Manager - Settings";
    }
}
