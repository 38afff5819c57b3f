package com.dranotix.manager.core.command;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

/**
 * Refreshes the tenant's licenses from the issuer's license server (LICENSE_CHANGE): each stored
 * activation code is updated through LicenseUtilities.updateLicense, then the license status is
 * recalculated. The first code that cannot be updated stops the command with its
 * LicenseException; the status is recalculated all the same, so nothing stays licensed that the
 * stored codes do not license.
 */
public class LicenseUpdateCommand extends Command {

    private final boolean force;

    /**
     * @param force ask the server even when the stored state is recent
     */
    public LicenseUpdateCommand(boolean force, ILimitedContext context) {
        super(context);
        this.force = force;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.LICENSE_CHANGE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            List<ActivationCode> codes = ActivationCodePeer.doSelect(new Criteria(), connection);
            for (ActivationCode code : codes) {
                LicenseUtilities.updateLicense(code, force, connection);
            }
        } finally {
            ManagerGlobals.recalculateLicenseStatus(context);
        }
    }
}
