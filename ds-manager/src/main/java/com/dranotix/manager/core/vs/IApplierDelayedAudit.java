package com.dranotix.manager.core.vs;

import com.dranotix.persistence1.TNPersistentObject;

import java.util.List;

/**
 * An applier whose created and updated objects are audited once the whole update has been
 * applied, so that each audit record sees the final state.
 */
public interface IApplierDelayedAudit
{
    List<? extends TNPersistentObject> getDatabaseObjects();

    List<? extends TNPersistentObject> getToAuditCreated();

    List<? extends TNPersistentObject> getToAuditUpdated();
}
