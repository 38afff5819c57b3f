package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.scheduler.JobMetrics;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One piece of work that a job scheduler runs. Subclasses do the work in {@link #onRun()}; {@link #run()}
 * times it, and records a job that throws as failed instead of letting the exception reach the scheduler.
 */
public abstract class Job implements Runnable {

    protected static final Log log = LogFactory.getLog(Job.class);

    /**
     * The context the job works in: the system context of the job's tenant.
     */
    public final Context context;

    private boolean failed = false;
    private Throwable failure;
    private long startTime;
    private long endTime;

    protected Job(ILimitedContext context) {
        this.context = (Context) context;
    }

    /**
     * Does the job's work.
     */
    protected abstract void onRun();

    /**
     * The weight of the job in the job metrics; heavier jobs count more.
     */
    protected int getMetricWeight() {
        return 1;
    }

    @Override
    public final void run() {
        startTime = System.currentTimeMillis();
        try {
            onRun();
        } catch (RuntimeException ex) {
            failed = true;
            failure = ex;
            log.error("Job " + this + " failed", ex);
        } finally {
            endTime = System.currentTimeMillis();
            JobMetrics.getInstance().recordJob(this, endTime - startTime, getMetricWeight(), failed);
        }
    }

    /**
     * Marks the job failed without an exception, as when the work it was asked to do could not be done.
     */
    protected void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    public Throwable getFailure() {
        return failure;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The milliseconds the last run took; 0 before the job has run.
     */
    public long getDuration() {
        return endTime >= startTime ? endTime - startTime : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
