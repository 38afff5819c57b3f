package com.dranotix.manager.core.demo;

import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.demo.IDemoDataProvider;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The demo data of demo mode: each module registers a provider that makes up its events and
 * counters for a demo computer.
 */
public class DemoData
{
    private static final ThingsByNamespace<IDemoDataProvider> providers = new ThingsByNamespace<IDemoDataProvider>();

    /** Share of the candidate event times kept outside working hours. */
    static final int OFF_HOURS_PERCENT = 15;
    /** Share kept on weekdays between 8:00 and 18:00. */
    static final int WORKING_HOURS_PERCENT = 85;

    public static void registerDemoDataProvider(Namespace namespace, IDemoDataProvider provider)
    {
        providers.addTo(namespace, provider);
    }

    public static void deregisterAllDemoDataProviders(Namespace namespace)
    {
        providers.removeAllFrom(namespace);
    }

    public static List<IDemoDataProvider> getDemoDataProviders()
    {
        return new ArrayList<IDemoDataProvider>(providers.getAll());
    }

    /**
     * Whether to keep a demo event at this time, so that the demo shows busy working hours and
     * quiet nights and weekends: kept mostly on weekdays from 8:00 to 18:00, rarely otherwise.
     */
    public static boolean timeOfDayAdjustment(long time)
    {
        return RandomUtilities.percentChance(isWorkingHours(time) ? WORKING_HOURS_PERCENT : OFF_HOURS_PERCENT);
    }

    static boolean isWorkingHours(long time)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 8 && hour < 18;
    }

    /** Lets each provider set up a new demo computer. */
    public static void setDataForNewHost(IHost host, boolean activated, boolean recommend)
    {
        for (IDemoDataProvider provider : providers.getAll())
        {
            provider.setDataForNewHost(host, activated, recommend);
        }
    }

    /**
     * Makes up every provider's data for these computers over the period. Stops early when
     * checkShutdown says so.
     *
     * @param hosts per computer: host ID, asset value, MAC and IP address
     */
    public static void generateHostData(List<DemoHost> hosts, Date from, Date to, TNSession session,
            ICheckShutdown checkShutdown) throws SQLException
    {
        for (IDemoDataProvider provider : providers.getAll())
        {
            provider.preGenerateHostData(session);
            try
            {
                for (DemoHost host : hosts)
                {
                    if (checkShutdown != null && !checkShutdown.canContinue())
                    {
                        return;
                    }
                    provider.generateHostData(host.hostID, host.assetValue, host.mac, host.ip, from, to, session, checkShutdown);
                }
            }
            finally
            {
                provider.postGenerateHostData();
            }
        }
    }

    /** Removes every provider's data of these computers. */
    public static void deleteDataForHosts(List<Integer> hostIDs, TNSession session) throws SQLException
    {
        if (hostIDs.isEmpty())
        {
            return;
        }
        for (IDemoDataProvider provider : providers.getAll())
        {
            provider.deleteDataForHost(hostIDs, session);
        }
    }

    /** A demo computer as the providers need it. */
    public static class DemoHost
    {
        final Integer hostID;
        final int assetValue;
        final String mac;
        final String ip;

        public DemoHost(Integer hostID, int assetValue, String mac, String ip)
        {
            this.hostID = hostID;
            this.assetValue = assetValue;
            this.mac = mac;
            this.ip = ip;
        }
    }
}
