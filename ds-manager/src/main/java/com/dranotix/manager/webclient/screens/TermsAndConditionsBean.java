/*
 * Backs a fixed-size modal dialog that shows the terms and conditions. processRequest does no
 * work; the page reads the title and message text from T0 system settings through the two getters.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.ui1.encoding.EncodingUtilities;

public class TermsAndConditionsBean extends ModalBean
{
    public static final int DIALOG_DEFAULT_WIDTH = 500;
    public static final int DIALOG_DEFAULT_HEIGHT = 455;

    @Override
    public boolean processRequest() throws ModelException
    {
        return true;
    }
        
    /*
     * the message text is HTML-encoded before it is returned
     */
   public String getTermsAndConditionsMessageText()
   {
        // The setting is loaded fresh on each call rather than cached in the bean.
        return EncodingUtilities.encodeHTML(Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.termsAndConditionsMessageText));
   }
 
   // the title text is returned without encoding.
   public String getTermsAndConditionsTitleText()
   {
       // Also read from T0 system settings on each call.
       return Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.termsAndConditionsTitleText);
   }
}
