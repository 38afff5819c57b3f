/*
 * Scheduled job that loads every RegistryScanner row and handles each in turn. For each scanner it
 * writes status 1, asks RegistryScannerNodeUtilities to check it, records a disconnection system
 * event when the status afterwards is anything but 0, and saves again. Loading and updating use
 * two separate TNConnections from the context. The whole run is timed and reported as a
 * ContainerControlJobTelemetryEvent.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlJobTelemetryEvent;
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Check the connection status to the registry scanners
 * 
 */
public class RegistryScannerStatusCheckJob extends Job {

    public RegistryScannerStatusCheckJob(final ILimitedContext context) {
        super(context);
    }

    @Override
    protected void onRun() {
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        // Starts as an empty list so that, if the select fails, the loop below runs zero times and
        // only telemetry is published.
        List<RegistryScanner> scanners = new ArrayList<RegistryScanner>();
        // get all registered scanners
        try (TNConnection connection = context.beginConnection()) {
            // An empty Criteria applies no filter, so every registered scanner is returned.
            scanners = RegistryScannerPeer.doSelect(new Criteria(), connection);
        } catch (SQLException e) {
            log.error("Failed to select all registered registry scanners", e);
        }

        // check the connection status of each scanner
        try (TNConnection connection = context.beginConnection()) {
            for (RegistryScanner scanner : scanners) {
                // Status 1 is written and saved before the check, and the check then decides the
                // final status. After the check, only a status of exactly 0 avoids the
                // disconnection event.
                scanner.setStatus(1);
                scanner.save(connection);

                RegistryScannerNodeUtilities.checkScannerStatus(scanner, ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE, context);

                // Comparing through Integer.valueOf(0).equals treats a null status as not 0, so a
                // scanner whose status the check leaves null still gets a disconnection event.
                if (!Integer.valueOf(0).equals(scanner.getStatus())) {
                    SystemEventPeer.saveEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_DISCONNECTED, RegistryScanner.class, scanner.getRegistryScannerID(),
                            scanner.getScannerName(), scanner.getDisconnectedDiscriptionResource(), connection);
                }

                // The second save persists whatever status the check set on the scanner.
                scanner.save(connection);
            }
        } catch (SQLException e) {
            // The loop sits inside this try, so a SQLException on one scanner skips all the
            // scanners after it in that run.
            log.error("Failed to save scanner connection status", e);
        }

        stopwatch.stop();
        DSTelemetry.getInstance()
                .publishTelemetryEvent(new ContainerControlJobTelemetryEvent.Builder().withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withJobType(RegistryScannerStatusCheckJob.class.getSimpleName()).withThreadName(Thread.currentThread().getName())
                        .withDuration(stopwatch.getTime()).withManagerNodeID(ManagerGlobals.getManagerNodeID()));
    }

}
