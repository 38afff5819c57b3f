/*
 * A modal dialog that lets a user name a saved search stored under the admin setting key passed as
 * settingKey. Each request loads and sorts the existing names. A postback with a non-empty name
 * checks the configured maximum. If allowed, the name is posted back to the opening page under the
 * command SAVESEARCH plus the setting key, and the dialog closes; otherwise an error is shown.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.AdminSettingKey;

import java.util.Collections;
import java.util.List;

public class SaveSearchBean extends ModalBean
{
    private String searchName = "";
    private List<String> searchList = null;
    private String settingKey = "";

    public static final int DIALOG_DEFAULT_WIDTH = 360;
    public static final int DIALOG_DEFAULT_HEIGHT = 185;

    @Override
    public boolean processRequest() throws ModelException
    {
        settingKey = getParameterAsString("settingKey");

        searchList = getSavedSearches(new AdminSettingKey(namespace, settingKey));
        // Sorting happens in place, so getSavedSearches must return a modifiable list; the sorted
        // list is what getSearchList exposes.
        Collections.sort(searchList);

        if (isPostback()) {
            try {
                searchName = getParameterAsString("searchName");
                if ((searchName != null) && (searchName.length() > 0)) {

                    int saveLimit = Settings.loadSystemSetting(SystemSettingHidden.maximumNumberOfSavedSearches, context).getValueAsInt();

                    // Reusing an existing name is allowed even at the limit. For example, with a
                    // limit of 10 and 10 saved searches, a new name is refused but an existing one
                    // is accepted.
                    if (searchList.size() < saveLimit || searchList.contains(searchName)) {
                        // post the entered search name back to the opening dialog
                        onloadCustomForModal("getModalOpener().post(" + EncodingUtilities.encodeJavascriptSingleQuoteLiteral("SAVESEARCH" + settingKey) + ", document.getElementById('searchName').value);");
                        // The posted value is read from the page's searchName field when the
                        // script runs, not from the searchName held here.
                        onloadClose();
                    } else {
                        setMessage(ScreenBean.Severity.ERROR, rm.getString("saveSearch.tooManySaved"));
                    }
                }
            } catch (Exception e) {
                // Failures are logged at debug level only; the dialog stays open without a
                // message.
                log.debug("Could not save search: ", e);

            }
        }
        return true;
    }

    public String getSearchName()
    {
        return searchName;
    }

    public String getSettingKey()
    {
        return settingKey;
    }

    public List<String> getSearchList()
    {
        return searchList;
    }
}
