/*
 * Validates the contexts tab of the network settings, which holds a test URI, an expected content
 * regex and a test interval. The three settings are created in field initializers against the
 * inherited settingsList. The constructor passes the base TabSetting a tab key, a title resource,
 * the JSP view path and a help link key. doValidate enforces only that the URI and regex are
 * filled or empty together, and leaves the interval unchecked.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class NetworkTabContexts extends AdvancedSettingPlugin.TabSetting {

    protected AdvancedSetting contextsTestURI = new AdvancedSetting(NetworkSettingEditable.contextsTestURI, settingsList);
    protected AdvancedSetting contextsExpectedContentRegex = new AdvancedSetting(
        NetworkSettingEditable.contextsExpectedContentRegex, settingsList);
    protected AdvancedSetting contextsTestInterval = new AdvancedSetting(NetworkSettingEditable.contextsTestInterval, settingsList);

    public NetworkTabContexts() {
        super(NetworkPluginConstants.FW, "contexts", new Resource(NetworkPluginConstants.NAMESPACE, "settings.tab.contexts"),
            "/com/pelsavio/ds/network/views/settings_contexts.jsp", "HelpLinks.ADMINISTRATION_SYSTEMSETTINGS_CONTEXTS");
    }

    /**
     * Both mismatch cases throw the same message resource. Example: URI "/status" with an empty
     * regex fails the first test, an empty URI with regex "OK" fails the second, and both empty or
     * both set pass.
     */
    public void doValidate(ResourceManager rm, TNSession con) throws ValidationException {
        rm = ResourceManager.getInstance(rm.getLocale(), NetworkPluginConstants.NAMESPACE);

        // the test URI and the expected content regex must be set together
        if (contextsTestURI.getValue().length() > 0 && contextsExpectedContentRegex.getValue().length() == 0)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "settings.warning.context.uriRegexBoth"));
        }
        else if (contextsTestURI.getValue().length() == 0 && contextsExpectedContentRegex.getValue().length() > 0)
        {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "settings.warning.context.uriRegexBoth"));
        }
    }
}
