package com.dranotix.manager.core.command;

import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;

/**
 * A command that stores one persistent object; after execute the stored object is available.
 */
public interface ISaveCommand {

    PersistentObject<? extends IDBSession> getSaved();

    /** Whether the command created the object (rather than changed it); false unless told. */
    default boolean isNew() {
        return false;
    }
}
