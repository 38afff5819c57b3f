/*
 * Switches demo mode at run time: the new setting is committed first, then a background thread
 * either adds ten demo computers with a week of provider-made data or, when asked, deletes every
 * computer with the demo description along with the providers' data. Each job runs in one
 * transaction, and the thread reports its percentages and its outcome through the Progress object.
 */
package com.dranotix.manager.core.demo;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.dranotix.commoncore.webclient.helpers.Progress;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns demo mode on and off while the manager runs. Turning it on adds demo computers to the
 * tenant and makes up a week of their events; turning it off stops that, and may delete the demo
 * computers with their data. The work runs in the background and reports through the progress.
 */
public class DynamicDemoModeManager
{
    private static final Log log = LogFactory.getLog(DynamicDemoModeManager.class);

    /** Demo computers are recognized by this description. */
    public static final String DEMO_HOST_DESCRIPTION = "Demo computer";
    /**
     * Names are this prefix plus a number padded to two digits, e.g. demo-computer-07; from 100 on
     * they get three digits.
     */
    static final String DEMO_HOST_PREFIX = "demo-computer-";
    static final int DEMO_HOST_COUNT = 10;
    /**
     * Generated data spans this many days back from the moment generation starts.
     */
    static final int DEMO_DAYS = 7;

    /**
     * Stores the new demo mode at once and starts the work in the background.
     *
     * @param on the new state
     * @param deleteData when turning off, also delete the demo computers and their data
     */
    public static void dynamicChange(boolean on, boolean deleteData, Progress progress, Context context) throws SQLException
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            Settings.saveSystemSetting(SystemSettingEditable.demoMode, on, null, transaction);
            // Committed before the thread starts, so isDemoModeOn, polled during generation,
            // already reads the new state.
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
        new DSMLogThread(context)
        {
            @Override
            public void run()
            {
                try
                {
                    // Turning off without deleteData does no work here; the demo computers stay
                    // and the progress is just marked complete.
                    if (on)
                    {
                        addDemoHosts(progress, context);
                    }
                    else if (deleteData)
                    {
                        deleteDemoHosts(progress, context);
                    }
                    progress.setComplete();
                }
                catch (Exception e)
                {
                    // Any failure ends in setError; the worker's own finally block has rolled its
                    // transaction back by then.
                    log.error("Unable to change demo mode", e);
                    progress.setError();
                }
            }
        }.start();
    }

    static void addDemoHosts(Progress progress, Context context) throws SQLException
    {
        List<DemoData.DemoHost> demoHosts = new ArrayList<DemoData.DemoHost>();
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            // Numbering continues after the demo computers already there: with 10 existing, i runs
            // from 11 to 20.
            int existing = HostPeer.doCount(demoHostCriteria(), transaction);
            for (int i = existing + 1; i <= existing + DEMO_HOST_COUNT; i++)
            {
                Host host = new Host();
                host.setHostname(String.format("%s%02d", DEMO_HOST_PREFIX, i));
                host.setDescription(DEMO_HOST_DESCRIPTION);
                host.setAgentStateCode(AgentStates.MANAGED_ONLINE_STATE.getCode());
                DemoData.setDataForNewHost(host, true, true);
                host.save(transaction);
                demoHosts.add(new DemoData.DemoHost(host.getHostID(), RandomUtilities.randomInt(1, 3),
                        RandomUtilities.randomMAC(), "10.0." + RandomUtilities.randomInt(0, 255) + "." + RandomUtilities.randomInt(1, 254)));
                // Creating the computers fills 0 to 20 percent: with 10 computers each one adds 2.
                progress.setPercent((i - existing) * 20 / DEMO_HOST_COUNT);
            }
            Date to = new Date();
            Date from = new Date(to.getTime() - TimeUnit.DAYS.toMillis(DEMO_DAYS));
            // Generation stops once demo mode is off again; generateHostData then returns
            // normally, so the computers and the data made so far are still committed.
            DemoData.generateHostData(demoHosts, from, to, transaction, () -> isDemoModeOn(context));
            context.commit(transaction);
            // No step is reported between 20 and 100, since data generation gives no progress of
            // its own.
            progress.setPercent(100);
        }
        finally
        {
            context.rollback(transaction);
        }
    }

    static void deleteDemoHosts(Progress progress, Context context) throws SQLException
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            // Demo computers are found only by their description.
            List<Host> hosts = HostPeer.doSelect(demoHostCriteria(), transaction);
            List<Integer> hostIDs = new ArrayList<Integer>();
            for (Host host : hosts)
            {
                hostIDs.add(host.getHostID());
            }
            // The providers' data goes before the computers themselves, all in the same
            // transaction, so a failure leaves both in place.
            DemoData.deleteDataForHosts(hostIDs, transaction);
            progress.setPercent(50);
            for (Host host : hosts)
            {
                host.delete(transaction);
            }
            context.commit(transaction);
            progress.setPercent(100);
        }
        finally
        {
            context.rollback(transaction);
        }
    }

    /** Generating stops when demo mode was turned off meanwhile. */
    static boolean isDemoModeOn(Context context)
    {
        return Settings.loadSystemSettingAsBoolean(SystemSettingEditable.demoMode, context);
    }

    static Criteria demoHostCriteria()
    {
        // Matches the Description column against the demo description.
        return new Criteria(new Where("Description", DEMO_HOST_DESCRIPTION));
    }
}
