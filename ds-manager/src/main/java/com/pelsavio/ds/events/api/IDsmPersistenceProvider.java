/*
 * Resolves a tenant's persistence interface; the storage, retrieval and update factories take it
 * from properties.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;

@FunctionalInterface
public interface IDsmPersistenceProvider {

    Persistence1Interface getDsmPersistence(ITenantInfo tinfo);

}
