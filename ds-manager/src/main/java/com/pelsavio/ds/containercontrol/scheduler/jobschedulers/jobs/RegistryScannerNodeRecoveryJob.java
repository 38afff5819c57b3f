/*
 * Scheduled job that checks, through RegistryScannerNodeUtilities on a T0Connection, whether the
 * current node setting is valid, and rewrites it only when it is not. The run is timed, and a
 * ContainerControlJobTelemetryEvent with tenant GUID, job type, thread name, duration and manager
 * node ID is published afterwards.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlJobTelemetryEvent;
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Recover updating manager node info in the database.
 * 
 */
public class RegistryScannerNodeRecoveryJob extends Job {

    public RegistryScannerNodeRecoveryJob(final ILimitedContext context) {
        super(context);
    }

    @Override
    protected void onRun() {
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        // The connection is closed before telemetry is sent. A SQLException from either the check
        // or the update is logged and swallowed. Any other exception propagates, and then no
        // telemetry event is published.
        try (T0Connection t0Connection = context.beginT0Connection()) {
            boolean isValidSetting = RegistryScannerNodeUtilities.isCurrentNodeSettingValid(t0Connection);
            // The node setting is only updated when it is not valid; every run still publishes
            // a telemetry event.
            if (!isValidSetting) {
                RegistryScannerNodeUtilities.updateNodeSetting(t0Connection);
            }
        } catch (SQLException e) {
            log.error("Failed to update manager node info for Registry Scanner communication", e);
        }

        // The stopwatch is stopped outside the try, so the reported duration also covers runs that
        // failed with a SQLException.
        stopwatch.stop();
        DSTelemetry.getInstance()
                .publishTelemetryEvent(new ContainerControlJobTelemetryEvent.Builder().withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withJobType(RegistryScannerNodeRecoveryJob.class.getSimpleName()).withThreadName(Thread.currentThread().getName())
                        .withDuration(stopwatch.getTime()).withManagerNodeID(ManagerGlobals.getManagerNodeID()));
    }

}
