package com.dranotix.commoncore.webclient.helpers;

/**
 * The progress of a long task that a page polls (rpcs ProgressBean): a message, a description,
 * a percentage and whether the task is complete or failed. Each change raises the sequence
 * number, so the page can tell new states from old. Thread-safe: the task updates it while
 * requests read it.
 */
public class Progress {

    private final String guid;
    private final boolean autoDeregister;
    private String message = "";
    private String description = "";
    private float percent = -1;
    private boolean complete = false;
    private boolean error = false;
    private int errorCode = 0;
    private int sequence = 0;
    private long lastChange = System.currentTimeMillis();

    public Progress(String guid) {
        this(guid, false);
    }

    /**
     * @param autoDeregister true when the poll that sees the task complete removes it from the
     *            pool
     */
    public Progress(String guid, boolean autoDeregister) {
        this.guid = guid;
        this.autoDeregister = autoDeregister;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isAutoDeregister() {
        return autoDeregister;
    }

    private void changed() {
        sequence++;
        lastChange = System.currentTimeMillis();
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized void setMessage(String message) {
        this.message = message == null ? "" : message;
        changed();
    }

    public synchronized String getDescription() {
        return description;
    }

    public synchronized void setDescription(String description) {
        this.description = description == null ? "" : description;
        changed();
    }

    /** The percentage done, 0 to 100; -1 when not known. */
    public synchronized float getPercent() {
        return percent;
    }

    public synchronized void setPercent(float percent) {
        this.percent = percent < 0 ? -1 : Math.min(100f, percent);
        changed();
    }

    public synchronized void setPercent(int percent) {
        setPercent((float) percent);
    }

    public synchronized int getSequence() {
        return sequence;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /** Marks the task finished (whether or not it failed). */
    public synchronized void setComplete() {
        complete = true;
        changed();
    }

    public synchronized boolean isError() {
        return error;
    }

    /** Marks the task failed. */
    public synchronized void setError() {
        error = true;
        changed();
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        changed();
    }

    /** When the progress last changed (milliseconds since 1970). */
    public synchronized long getLastChange() {
        return lastChange;
    }
}
