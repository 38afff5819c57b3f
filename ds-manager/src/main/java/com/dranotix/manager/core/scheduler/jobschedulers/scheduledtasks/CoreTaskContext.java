package com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks;

import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;

/**
 * What a scheduled task type is given when the scheduler runs one of its tasks: the task, with its
 * parameters.
 */
public class CoreTaskContext extends TaskContext {

    public final ScheduledTask scheduledTask;

    public CoreTaskContext(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }

    public ScheduledTask getScheduledTask() {
        return scheduledTask;
    }
}
