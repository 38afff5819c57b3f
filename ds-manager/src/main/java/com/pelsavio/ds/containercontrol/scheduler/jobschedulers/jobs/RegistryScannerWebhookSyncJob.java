/*
 * Scheduled job that calls RegistryScannerNodeUtilities.checkUpdateWebhookSettings, which receives
 * no context or connection. It then publishes a ContainerControlJobTelemetryEvent with the elapsed
 * time, tenant GUID, job type, thread name and manager node ID.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlJobTelemetryEvent;
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Synchronizes the registry scanner webhook settings.
 * 
 */
public class RegistryScannerWebhookSyncJob extends Job {

    public RegistryScannerWebhookSyncJob(final ILimitedContext context) {
        super(context);
    }

    @Override
    protected void onRun() {
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        // Nothing here catches an exception from this call. If it throws, the stopwatch is not
        // stopped and no telemetry event is published.
        RegistryScannerNodeUtilities.checkUpdateWebhookSettings();

        stopwatch.stop();
        // The context is used only to supply the tenant GUID for this telemetry event.
        DSTelemetry.getInstance()
                .publishTelemetryEvent(new ContainerControlJobTelemetryEvent.Builder().withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withJobType(RegistryScannerWebhookSyncJob.class.getSimpleName()).withThreadName(Thread.currentThread().getName())
                        .withDuration(stopwatch.getTime()).withManagerNodeID(ManagerGlobals.getManagerNodeID()));
    }

}
