package com.dranotix.manager.core.db.migrate;

import java.text.NumberFormat;

/**
 * The progress of the data migration that widens the key columns of a SQL Server database (run
 * by one manager node after an upgrade): the status bar shows it while it runs and, for a day, that
 * it finished.
 */
public final class DatabaseMigrateMonitor
{
    /** How long the status bar says that the migration finished. */
    static final long FINISH_MESSAGE_MS = 24L * 60L * 60L * 1000L;

    private static final DatabaseMigrateMonitor instance = new DatabaseMigrateMonitor();

    private boolean inProgress;
    private long total;
    private long done;
    private long finishedAt;

    private DatabaseMigrateMonitor()
    {
    }

    public static DatabaseMigrateMonitor getInstance()
    {
        return instance;
    }

    /**
     * The migration starts, with the number of units (tables, rows) to migrate.
     */
    public synchronized void start(long totalUnits)
    {
        inProgress = true;
        total = Math.max(totalUnits, 0);
        done = 0;
        finishedAt = 0;
    }

    public synchronized void progress(long unitsDone)
    {
        done = Math.min(Math.max(unitsDone, 0), total);
    }

    public synchronized void finish()
    {
        inProgress = false;
        done = total;
        finishedAt = System.currentTimeMillis();
    }

    public synchronized boolean isMigrationJobInProgress()
    {
        return inProgress;
    }

    /**
     * Whether the migration finished less than a day ago.
     */
    public synchronized boolean displayDbMigrationFinishMessage()
    {
        return !inProgress && finishedAt > 0 && System.currentTimeMillis() - finishedAt < FINISH_MESSAGE_MS;
    }

    /**
     * The share done, as a percentage ("45%").
     */
    public synchronized String getMigrationCompletePercentageStr()
    {
        double share = total == 0 ? (inProgress ? 0.0 : 1.0) : ((double)done) / total;
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(0);
        return format.format(share);
    }
}
