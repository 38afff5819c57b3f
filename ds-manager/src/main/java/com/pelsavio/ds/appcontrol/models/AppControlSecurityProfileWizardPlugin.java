/*
 * Plugs the application-control module into the security-profile save command. Of all the
 * callbacks, only saveSettings does any work; the others have empty bodies, and the two list
 * getters return new empty lists. saveSettings stores a bridge row for each submitted system
 * setting in this module's namespace. It then copies the lockdown value from the host's
 * application-control record onto the profile's application-control extension and saves that
 * extension.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides the support so that the security profile save command can handle this module's fields.
 */
public class AppControlSecurityProfileWizardPlugin extends SecurityProfileSaveCommand.SecurityProfileWizardPlugin {

    /**
     * Creates an new instance.
     */
    public AppControlSecurityProfileWizardPlugin() {}

    public void init(boolean hideUnlicensedModules, ILimitedContext context) {}

    public void parsePostback(BaseCommonBean bean) {}

    public void copyProperties(Integer hostID, TNSession session) throws SQLException {}

    public void save(SecurityProfile securityProfile, Integer hostID, TNSession session) throws SQLException {}

    /**
     * Settings in valueList from other namespaces are ignored here. Each matching setting becomes
     * a new SecurityProfileSystemSetting that links the profile ID, the setting ID and the
     * submitted value, and it is saved through the given session.
     */
    public void saveSettings(SecurityProfile securityProfile, Integer hostID, Map<SystemSetting, String> valueList, TNSession session) throws SQLException {
        for (SystemSetting ss : valueList.keySet()) {
            // The match is a prefix test: any unique key that starts with the namespace string
            // counts as belonging to this module.
            if (ss.getUniqueKey().startsWith(AppControlPluginConstants.NAMESPACE.getNamespace())) {
                
                // Save the System Setting Bridge first
                SecurityProfileSystemSetting policyBridge = new SecurityProfileSystemSetting();
                policyBridge.setSecurityProfileID(securityProfile.getSecurityProfileID());
                policyBridge.setSystemSettingID(ss.getSystemSettingID());
                policyBridge.setValue(valueList.get(ss));
                policyBridge.save(session);
            }
        }
        // The extension is cast to AppControlSecurityProfile. It is fetched before the host
        // lookup, even when no host record turns out to exist.
        AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
        AppControlHost appControlHost = AppControlHostPeer.retrieveByHostID(hostID, session);
        // When hostID has no application-control host record, the extension is neither changed nor
        // saved. Bridge rows written above are kept.
        if (appControlHost != null) {
            appControlSecurityProfile.setLockdown(appControlHost.getLockdown());
            appControlSecurityProfile.save(session);
        }
    }

    public void generateSummary(StringBuilder buf, Locale locale) {}

    public List<SecurityProfileSaveCommand.SecurityProfileCheckbox> getCheckboxList(boolean hideUnlicensedModules, ILimitedContext context) {
        // A new empty list is returned on every call, so this module adds no checkboxes to the
        // wizard.
        List<SecurityProfileSaveCommand.SecurityProfileCheckbox> checkboxList = new ArrayList<SecurityProfileSaveCommand.SecurityProfileCheckbox>();
        return checkboxList;
    }

    public List<SecurityProfileSaveCommand.SecurityProfileHidden> getHiddenList(boolean hideUnlicensedModules, ILimitedContext context) {
        List<SecurityProfileSaveCommand.SecurityProfileHidden> hiddenList = new ArrayList<SecurityProfileSaveCommand.SecurityProfileHidden>();
        return hiddenList;
    }

}
