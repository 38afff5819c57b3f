package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a scan cache configuration (MANAGE_SCAN_CACHE).
 */
public class ScanCachePolicyObjectSaveCommand extends ObjectSaveCommand<ScanCachePolicyObject> {

    public ScanCachePolicyObjectSaveCommand(ScanCachePolicyObject scanCachePolicyObject, ILimitedContext context) {
        super(scanCachePolicyObject, Rights.Right.MANAGE_SCAN_CACHE, Rights.Right.MANAGE_SCAN_CACHE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }
}
