package com.pelsavio.ds.platform.objects;

/**
 * Told about each exception of a long task that goes on after it (a purge, for example), so that
 * the caller can report it once the task ends.
 */
public interface IExceptionCallback {
    void exceptionOccurred(Exception e);
}
