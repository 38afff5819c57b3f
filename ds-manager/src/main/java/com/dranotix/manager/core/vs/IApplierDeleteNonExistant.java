package com.dranotix.manager.core.vs;

import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.util.Set;

/**
 * An applier whose objects are removed from the database when a security update no longer
 * carries them.
 */
public interface IApplierDeleteNonExistant extends IApplier
{
    /** The TBUIDs the applied update carried; the others are deleted. */
    Set<String> getTBUIDsPresent();

    /** Deletes (or, without commit, only reports) the objects the update no longer carries. */
    void deleteNonExistant(ApplierContext applierContext);
}
