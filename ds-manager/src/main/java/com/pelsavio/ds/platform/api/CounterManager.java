package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.CounterFolder;
import com.dranotix.manager.core.reports.ReportUtilities;

public class CounterManager extends AbstractManager
{
    CounterManager(Platform platform)
    {
        super(platform);
    }

    /**
     * Registers a new counter folder under this product's namespace.
     *
     * @param folder The folder being registered.
     */
    public void registerCounterFolder(CounterFolder<?> folder)
    {
        // Folders are keyed by namespace. deregisterAll removes them as a group.
        CounterFolder.registerFolder(platform.getNamespace(), folder);
    }

    /**
     * Registers a mapping from a counter to a report under this product's namespace.
     */
    public void registerCounterForReportMapper(ReportUtilities.CounterForReportMapper mapper)
    {
        ReportUtilities.registerCounterForReportMapper(platform.getNamespace(), mapper);
    }

    @Override
    public void deregisterAll()
    {
        // Removes every counter folder and report mapper registered under this namespace, not only
        // those added through this instance.
        CounterFolder.deregisterAllFolders(platform.getNamespace());
        ReportUtilities.deregisterAllCounterForReportMappers(platform.getNamespace());
    }
}
