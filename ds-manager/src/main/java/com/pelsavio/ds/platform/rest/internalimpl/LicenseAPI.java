/*
 * Runs a license update for the session named in the request and reports the outcome as text.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.LicenseUpdateCommand;
import com.dranotix.manager.core.security.AllowType;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.internal.api.ILicenseAPI;
import com.pelsavio.ds.platform.rest.internalobject.license.UpdateLicenseRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseAPI implements ILicenseAPI {
    private static final Log log = LogFactory.getLog(LicenseAPI.class);

    @Override
    public String updateLicense(UpdateLicenseRequest updateLicenseRequest) {
        // Every exception, from session lookup through the command, is logged and swallowed, so
        // the caller only sees "false". A null request ends the same way, since reading its
        // session id throws inside the try.
        boolean result = false;
        try {
            UserContext context = AuthenticateHelper.getUserContext(updateLicenseRequest.getSessionId(), AllowType.ANY, true);
            Command licenseUpdateCommand = new LicenseUpdateCommand(true, context);
            licenseUpdateCommand.execute();
            result = true;
        } catch (Exception e) {
            log.error(e);
        }
        return String.valueOf(result);

    }
}
