package com.pelsavio.ds.platform.objects.ui;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * Finds the objects of one kind that use a shared object (an IP list, port list, schedule, ...),
 * so that the shared object's properties screen can list them.
 *
 * @param <T> the kind of the referring objects
 * @param <R> the kind of the shared object
 */
public abstract class AbstractReferenceFinder<T, R> {

    /**
     * @return the objects that refer to the object (an empty list, or null, for none)
     */
    public abstract List<T> getObjectsReferringTo(R referencedObject, Locale locale, TNSession session) throws SQLException;
}
