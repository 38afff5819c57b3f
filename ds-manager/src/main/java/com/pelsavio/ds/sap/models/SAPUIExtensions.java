/*
 * Feeds the SAP entry of the computer status column. SAPPlugin registers SAPHostStatusProvider
 * with the host manager, and the entry shows only when SAPVisibilityTester, through
 * ManagerGlobals, finds the SAP module visible. Icons, summaries and the override flag come from
 * the Host's per-module summaries for the SAP module code. getValue and setValue read and write
 * the state on the computer's SAPHost extension, mapping SAP_STATE_INHERITED to an empty string,
 * and getInheritedValue resolves an inheriting computer's state from its policies or the global
 * setting.
 */
package com.pelsavio.ds.sap.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.RightColumnModuleStatusProvider;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.sap.SAPPluginConstants;
import com.pelsavio.ds.sap.db.SAPHost;
import com.pelsavio.ds.sap.db.SAPSecurityProfile;
import com.pelsavio.ds.sap.db.settings.SAPSettingEditable;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * The SAP status provider of computers, shown in the right column of the computer status.
 */
public class SAPUIExtensions {

    /**
     * Shows SAP when ManagerGlobals says that the module is visible.
     */
    static class SAPVisibilityTester extends AbstractVisibilityTester {

        /**
         * The first overload also passes whether unlicensed modules are to be hidden; both ask
         * only about the SAP module code.
         */
        public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext limitedContext) {
            return ManagerGlobals.isVisible(SAPPluginConstants.SAP, hideUnlicensedModules, limitedContext);
        }

        public boolean isVisible(ILimitedContext limitedContext) {
            return ManagerGlobals.isVisible(SAPPluginConstants.SAP, limitedContext);
        }
    }

    /**
     * The SAP state of a computer, as text: its own state, or "" when it inherits the state of its
     * policy chain.
     */
    public static class SAPHostStatusProvider extends RightColumnModuleStatusProvider<Host> {

        public SAPHostStatusProvider() {
            super(new SAPVisibilityTester(), SAPPluginConstants.FEATURE_ICON_SAP,
                    new Resource(SAPPluginConstants.NAMESPACE, "all.host.SAP"),
                    new Resource(SAPPluginConstants.NAMESPACE, "all.hostOverrideSAPFeature"),
                    SAPSettingEditable.SAPState, SAPPluginConstants.SAP);
        }

        /**
         * This and the next four overrides ask the Host for its own summary of the SAP module, so
         * the provider keeps no state of its own.
         */
        @Override
        public String getIconPath(Host host) {
            return host.getSummaryIcon(SAPPluginConstants.SAP);
        }

        @Override
        public String getSummaryText(Host host, Locale locale) {
            return host.getSummaryStatus(SAPPluginConstants.SAP);
        }

        @Override
        public String getSummaryMergedIcon(Host host) {
            return host.getSummaryMergedIcon(SAPPluginConstants.SAP);
        }

        @Override
        public String getSummaryMergedText(Host host, Locale locale) {
            return host.getSummaryMergedStatus(SAPPluginConstants.SAP);
        }

        @Override
        public boolean overridesModuleDefaults(Host host) {
            return host.getSummaryOverride(SAPPluginConstants.SAP);
        }

        @Override
        public String getValue(Host host, ILimitedContext context) throws SQLException {
            // Looks the extension up by the SAP namespace and casts it to SAPHost, so the computer
            // must carry that extension.
            SAPHost sapHost = (SAPHost) host.getExtension(SAPPluginConstants.NAMESPACE);
            int state = sapHost.getSAPState();
            // State 2 gives "2" and state 0 gives "0"; -1 gives "", the same text that setValue
            // turns back into -1.
            return state == SAPPluginConstants.SAP_STATE_INHERITED ? "" : String.valueOf(state);
        }

        /**
         * The state of the first policy of the chain that sets one, else the system value.
         */
        public String getInheritedValue(List<SecurityProfile> profiles, ILimitedContext context) throws SQLException {
            // Profiles are checked in list order and the first explicit state wins: for states
            // [-1, 2, 0] the result is "2". A profile without an SAP extension is skipped like an
            // inheriting one.
            for (SecurityProfile profile : profiles) {
                SAPSecurityProfile sapSecurityProfile = (SAPSecurityProfile) profile.getExtension(SAPPluginConstants.NAMESPACE);
                if (sapSecurityProfile != null && sapSecurityProfile.getSAPState() != SAPPluginConstants.SAP_STATE_INHERITED) {
                    return String.valueOf(sapSecurityProfile.getSAPState());
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        /**
         * An empty value makes the computer inherit again.
         */
        @Override
        public void setValue(Host host, String value, XMLWriter writer, TNSession session) {
            SAPHost sapHost = (SAPHost) host.getExtension(SAPPluginConstants.NAMESPACE);
            // The reverse of getValue: "" stores -1 and "2" stores 2. Text that is not a number
            // makes Integer.parseInt throw NumberFormatException, and a null value throws
            // NullPointerException at isEmpty.
            sapHost.setSAPState(value.isEmpty() ? SAPPluginConstants.SAP_STATE_INHERITED : Integer.parseInt(value));
        }
    }
}
