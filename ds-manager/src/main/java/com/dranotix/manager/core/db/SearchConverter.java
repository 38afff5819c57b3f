package com.dranotix.manager.core.db;

import com.dranotix.persistence1.IContext;

/**
 * Turns a search of a list on a column the user sees (a translated label, a name) into a search
 * on the stored column, set on the search it was made for.
 */
public interface SearchConverter
{
    void convertSearchToDatabaseSearch(IContext context);
}
