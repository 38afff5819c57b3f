/*
 * Serves the system-settings REST operations: the bulk list and modify calls work through
 * SettingsImpl using the UserContext stored on the request, while the single-setting describe,
 * modify and reset calls pass straight to SettingUtility. A static set of hidden setting infos is
 * built once when the class loads.
 */
package com.pelsavio.ds.api.base.setting.impl;

import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.setting.contract.ISettingAPI;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.base.setting.objects.SystemSettings;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.utils.SettingUtility;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SettingAPI extends API<Integer> implements ISettingAPI {

    /**
     * Filled from the values of SystemSettingHidden.settingsMap at class load; being a HashSet, it
     * keeps a single entry for infos that are equal.
     */
    public static Set<ISettingInfo> hiddenSet = new HashSet<>();
    static {
        hiddenSet.addAll(SystemSettingHidden.settingsMap.values());
    }

    public static enum ValidationType {
        COMPUTER_SETTINGS,
        SYSTEM_SETTINGS,
        POLICY_SETTINGS,
        DEFAULT_POLICY_SETTINGS
    }

    public SettingAPI() {
        super(null);
    }

    @Override
    public SystemSettings listSystemSettings(final HttpServletRequest request) throws Exception {
        // The caller's context is read from this request attribute and drives the conversion of
        // the current settings into the response.
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        return SettingsImpl.convertSystemSettings(context);
    }

    @Override
    public SystemSettings modifySystemSettings(final HttpServletRequest request, final SystemSettings settings)
            throws Exception {

        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing request body is rejected before any transaction is opened.
        if (settings == null) {
            throw new BadRequestException();
        }
        // Every setting is validated before any is saved, inside the same transaction; commit is
        // reached only if both steps succeed, otherwise the exception leaves the try block and the
        // transaction is closed without commit.
        try (TNTransaction transaction = context.beginTransaction()) {
            SettingsImpl.validateAllSettings(settings, transaction);
            SettingsImpl.saveSystemSettings(settings, transaction);
            transaction.commit();
        }
        // Re-reads through listSystemSettings after commit, so the response shows the full stored
        // settings rather than echoing the request body.
        return listSystemSettings(request);
    }

    @Override
    public SettingValue describeSystemSetting(final HttpServletRequest request, final String name) {
        return SettingUtility.describeSystemSetting(request, name);
    }

    @Override
    public SettingValue modifySystemSetting(final HttpServletRequest request, final String name,
                                            final SettingValue value) throws Exception {
        return SettingUtility.modifySystemSetting(request, name, value);
    }

    @Override
    public SettingValue resetSystemSetting(final HttpServletRequest request, final String name) throws Exception {
        return SettingUtility.resetSystemSetting(request, name);
    }


}
