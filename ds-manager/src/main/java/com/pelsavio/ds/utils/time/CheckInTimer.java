package com.pelsavio.ds.utils.time;

/**
 * Useful for tasks that should run periodically, but without the overhead of a
 * {@link java.util.Timer} thread.
 * <p>
 * Alternatively this helper class can be used as a load limiter that should
 * check in a cheap way once in a while.
 * <p>
 * Alternative implementations are not thread-safe, but "cheaper". One could
 * execute the potential task asynchronously outside of the mutex, and let the
 * timer pass other executing threads through if it missed the time for that
 * last task to complete.
 * <p>
 * This implementation is less complex, but it should be used only for short
 * running tasks - such as cleanup or low-impact check-ins.
 */
public class CheckInTimer {

  private final long intervalMillis;
  private final Runnable task;
  /**
   * Package-private, like checkInImpl, so code in the same package can read or set it directly.
   */
  long lastInvocationTimeMillis;

  /**
   * Create a check-in timer with the given interval, no default task,
   * and its expiration set to the current time.
   */
  public CheckInTimer(long intervalMs) {
    this(intervalMs, (Runnable) null);
  }

  /**
   * Create a check-in timer with the given interval, no default task,
   * and set to be expired on the first check-in after a delay.
   */
  public CheckInTimer(long intervalMs, long delayMs) {
    // For example, interval 5000 and delay 1000 set the last time to now minus 4000, so the first
    // run comes after 1000 ms. A delay of 0 runs on the first check-in.
    this(intervalMs, null, delayMs);
  }

  /**
   * Create a check-in timer with the given interval, default task,
   * and its expiration set to the current time.
   *
   * @param intervalMs the interval after which the task should be rerun.
   * @param task a task to invoke on the next {@link #checkIn()} call. If null,
   *          {@link #checkIn(Runnable)} should be called instead. If both this
   *          task and the {@link #checkIn()}'s one are null, that call does
   *          nothing.
   */
  public CheckInTimer(long intervalMs, Runnable task) {
    // The delay equals the interval, so the last time is now and the first run comes one full
    // interval after construction.
    this(intervalMs, task, intervalMs);
  }

  /**
   * Create a check-in task with the given check-in interval and task, that
   * 'skips' the first {@code delayMs} of invocations from executing.
   *
   * @param intervalMs the time to expire after
   * @param task the task to run on expiration, if we weren't given a
   *          substitution via {@link #checkIn(Runnable)}.
   * @param delayMs the time to skip/delay objects <b>before</b> running
   *          anything.
   */
  public CheckInTimer(long intervalMs, Runnable task, long delayMs) {
    // set the "last invocation" time so that the first check-in
    // happens in {@code delayMs}.
    lastInvocationTimeMillis = System.currentTimeMillis() - intervalMs + delayMs;
    intervalMillis = intervalMs;
    this.task = task;
  }

  /**
   * Check in and execute the default task (if any), if the time to elapse since
   * the last check-in is equal or greater than the delay.
   *
   * @see #CheckInTimer(long, Runnable)
   */
  public boolean checkIn() {
    return this.checkIn(task);
  }

  /**
   * Check in and execute the given task if it is not null and the time elapsed
   * since the last check-in is equal or greater than the delay.
   */
  public boolean checkIn(Runnable task) {
    // The given task replaces the default; passing null runs nothing, even when a default task
    // exists.
    return this.checkInImpl(System.currentTimeMillis(), task);
  }

  boolean checkInImpl(long now) {
    return this.checkInImpl(now, task);
  }
  
  synchronized boolean checkInImpl(long now, Runnable task) {
    // ">=" means exactly one elapsed interval qualifies. A null task returns false without moving
    // the timestamp. This uses wall-clock time, so moving the clock back delays the next run.
    if (now - lastInvocationTimeMillis >= intervalMillis && task != null) {
      // The timestamp is set before the run. The interval counts from the start of the run, and a
      // task that throws still counts as run.
      lastInvocationTimeMillis = now;
      // synchronized for safety (e.g., multiple calling threads).
      synchronized(this) { task.run(); }
      return true;
    }
    return false;
  }
  
}
