/*
 * Saves one asset importance record through the generic object save command, handing it both the
 * create right and the update right so the base can pick the one that fits.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostAssetImportance;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an asset importance value (HOST_ASSET_IMPORTANCE_CREATE for a new one, HOST_ASSET_IMPORTANCE_UPDATE otherwise).
 */
public class HostAssetImportanceSaveCommand extends ObjectSaveCommand<HostAssetImportance> {

    public HostAssetImportanceSaveCommand(HostAssetImportance hostAssetImportance, ILimitedContext context) {
        super(hostAssetImportance, Rights.Right.HOST_ASSET_IMPORTANCE_CREATE, Rights.Right.HOST_ASSET_IMPORTANCE_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        // Only the record's own checks run here; the transaction is passed in but never used, so
        // no database lookup backs this validation.
        object.validate();
    }
}
