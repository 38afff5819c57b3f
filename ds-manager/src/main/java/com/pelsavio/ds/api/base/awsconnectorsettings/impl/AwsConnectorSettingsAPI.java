/*
 * Serves the contract's GET by reading the caller's user context from a request attribute and
 * opening a connection in that context. It returns an AwsConnectorSettings whose external ID is
 * filled only when a system setting enables retrieval, and is null otherwise.
 */
package com.pelsavio.ds.api.base.awsconnectorsettings.impl;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.api.base.awsconnectorsettings.contract.IAwsConnectorSettingsAPI;
import com.pelsavio.ds.api.base.awsconnectorsettings.object.AwsConnectorSettings;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.servlet.http.HttpServletRequest;

public class AwsConnectorSettingsAPI implements IAwsConnectorSettingsAPI {

    /**
     * Reassigned from the incoming request on every call and set nowhere else in this class.
     */
    private UserContext context;

    @Override
    public AwsConnectorSettings listAwsConnectorSettings(HttpServletRequest request) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Try-with-resources closes the connection when the method returns or throws.
        try (TNConnection con = context.beginConnection()) {
            // The external ID is only exposed when its retrieval is enabled.
            String externalId = null;
            if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.awsExternalIdRetrievalEnabled, context)) {
                externalId = Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context);
            }
            return new AwsConnectorSettings().withExternalId(externalId);
        }
    }
}
