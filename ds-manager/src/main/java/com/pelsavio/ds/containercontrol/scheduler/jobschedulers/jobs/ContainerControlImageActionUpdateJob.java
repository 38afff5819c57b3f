/*
 * Recomputes image actions for the tenant, pokes the HOST job scheduler, then publishes a
 * telemetry event with how long both steps took. The stopwatch wraps only the update and the poke,
 * so building and sending the event is not part of the reported duration.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlJobTelemetryEvent;
import com.pelsavio.ds.containercontrol.util.ContainerControlImageUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.lang3.time.StopWatch;

public class ContainerControlImageActionUpdateJob extends Job
{
	public ContainerControlImageActionUpdateJob(ILimitedContext in_context)
	{
		super(in_context);
	}

	@Override
	protected void onRun()
	{
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		
		ContainerControlImageUtilities.updateImageAction(this.context);
		// Runs only after updateImageAction returns, with a null second argument and the tenant
		// info of the job context. If the update throws, neither the poke nor the telemetry
		// happens.
		Scheduler.poke(JobScheduler.Type.HOST, null, this.context.getTenantInfo());
		
		stopwatch.stop();
		
		DSTelemetry.getInstance().publishTelemetryEvent(
				new ContainerControlJobTelemetryEvent.Builder()
					.withTenantGuid(this.context.getTenantInfo().getTenantGUID())
					.withJobType(ContainerControlImageActionUpdateJob.class.getSimpleName())
					.withThreadName(Thread.currentThread().getName())
					.withDuration(stopwatch.getTime())
					.withManagerNodeID(ManagerGlobals.getManagerNodeID())
					);
	}
}
