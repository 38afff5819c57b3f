package com.pelsavio.ds.platform.objects.tasks;

import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.sql.SQLException;

/**
 * A task type whose tasks the scheduler runs; modules register theirs (ScheduledTaskManager).
 */
public abstract class AbstractScheduledTaskType extends AbstractTaskType {
    private static final long serialVersionUID = 1L;

    protected AbstractScheduledTaskType(Resource nameResource) {
        super(nameResource);
    }

    /**
     * Runs one task of the type in the tenant of the context.
     */
    public abstract void performTask(TaskContext taskContext, Context context) throws SQLException;
}
