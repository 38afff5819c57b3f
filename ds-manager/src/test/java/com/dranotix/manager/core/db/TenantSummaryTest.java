/*
 * Checks TenantPeer.populateSummaryFields on one tenant, in a fresh PostgreSQL database holding
 * only the tenant, statistics and database-usage tables. The test writes one-hour statistics rows
 * and size samples at fixed offsets from now, some before the 24-hour period and some inside it.
 * It then asks for five of the summary columns and reads back the strings set on the tenant. The
 * summary reads the rows through the same transaction that wrote them.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tenants list shows, for the chosen period (the last day or week), each tenant's totals of
 * jobs, sign-ins and events from the statistics gathered, its database size from the newest
 * sample, and its state, for the columns the administrator shows.
 */
class TenantSummaryTest
{
    /**
     * Dropped and recreated on each run, so earlier rows cannot change the totals.
     */
    private static final String DB = "ds_test_c2_tenants";

    /**
     * One hour in milliseconds; the period bounds and all row times are built from multiples of
     * it.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase()
        throws Exception
    {
        // Connects to the postgres database, because PostgreSQL cannot drop or create the database
        // it is connected to.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
            Statement s = c.createStatement())
        {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { Tenant.class, TenantStats.class, TenantDatabaseUsage.class };
        // Only the three tables the summary reads are created.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown()
    {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Writes one statistics row spanning one hour from start; the summary adds up its four counts.
     */
    private static void stats(Integer tenantID, Date start, int jobs, int logins, int securityEvents, int systemEvents, T0Transaction t)
        throws Exception
    {
        TenantStats stats = new TenantStats();
        stats.setTenantID(tenantID);
        stats.setStartDate(start);
        stats.setEndDate(new Date(start.getTime() + HOUR));
        stats.setTotalJobCount(Integer.valueOf(jobs));
        stats.setTotalLoginCount(Integer.valueOf(logins));
        stats.setTotalSecurityEventCount(Integer.valueOf(securityEvents));
        stats.setTotalSystemEventCount(Integer.valueOf(systemEvents));
        stats.save(t);
    }

    private static void size(Integer tenantID, Date time, long bytes, T0Transaction t)
        throws Exception
    {
        // Writes one database-size sample, in bytes, taken at the given time.
        TenantDatabaseUsage usage = new TenantDatabaseUsage();
        usage.setTenantID(tenantID);
        usage.setTime(time);
        usage.setDatabaseSize(bytes);
        usage.save(t);
    }

    @Test
    void theListShowsThePeriodsTotalsTheNewestSizeAndTheState()
        throws Exception
    {
        Date now = new Date();
        // The period is the 24 hours up to now.
        Date from = new Date(now.getTime() - 24 * HOUR);
        try (T0Transaction t = context.beginT0Transaction())
        {
            Tenant tenant = new Tenant();
            tenant.setName("Acme");
            tenant.setGuid("acme-guid");
            tenant.setState(TenantState.SUSPENDED);
            tenant.save(t);
            Integer id = tenant.getTenantID();

            // This row starts 30 hours ago, before the period, so its counts of 100 must not
            // appear in any total.
            stats(id, new Date(now.getTime() - 30 * HOUR), 100, 100, 100, 100, t);
            // Both rows start inside the period: jobs 4+1=5, sign-ins 2+0=2, security events
            // 10+5=15 and system events 3+1=4.
            stats(id, new Date(now.getTime() - 5 * HOUR), 4, 2, 10, 3, t);
            stats(id, new Date(now.getTime() - 3 * HOUR), 1, 0, 5, 1, t);
            // The 3 GB sample falls before the period and the 1 MB sample is older than the one at
            // 2 hours, so only the 1536 KB sample is shown.
            size(id, new Date(now.getTime() - 30 * HOUR), 3L * 1024 * 1024 * 1024, t);
            size(id, new Date(now.getTime() - 20 * HOUR), 1024L * 1024, t);
            size(id, new Date(now.getTime() - 2 * HOUR), 1536L * 1024, t);

            // The columns are bits ORed together; the time zone bit is left out, and so that
            // column stays empty.
            int shown = TenantPeer.SUMMARY_TOTAL_JOBS | TenantPeer.SUMMARY_TOTAL_LOGINS | TenantPeer.SUMMARY_TOTAL_SECURITY_EVENTS
                | TenantPeer.SUMMARY_TOTAL_SYSTEM_EVENTS | TenantPeer.SUMMARY_DATABASE_SIZE;
            TenantPeer.populateSummaryFields(Collections.singletonList(tenant), from, now, shown, t);

            assertEquals("5", tenant.getSummaryTotalJobs(), "the statistics before the period are left out");
            assertEquals("2", tenant.getSummaryTotalLogins());
            assertEquals("15", tenant.getSummaryTotalSecurityEvents());
            assertEquals("4", tenant.getSummaryTotalSystemEvents());
            // 1536 * 1024 bytes is 1.5 MB, formatted with one decimal in the transaction's locale,
            // so the decimal separator follows that locale.
            assertEquals(String.format(t.getLocale(), "%.1f MB", 1.5), tenant.getSummaryDatabaseSize(), "the newest sample of the period");
            // A suspended tenant gets the grey state icon.
            assertEquals(PlatformAssetPaths.ICON_GREY.getEffectivePath(), tenant.getSummaryStateIcon());
            assertEquals("", tenant.getSummaryTimeZone(), "a column not shown is not computed");
        }
    }
}
