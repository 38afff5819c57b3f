package com.pelsavio.ds.platform.objects.tasks;

/**
 * What a task type is given when one of its tasks runs; the scheduler hands a subclass that
 * carries the task itself.
 */
public abstract class TaskContext {
}
