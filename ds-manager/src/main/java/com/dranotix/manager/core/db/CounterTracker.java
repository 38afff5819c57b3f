package com.dranotix.manager.core.db;

import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts a module's events into its counter tables as they are stored or re-tagged. Events are
 * counted in memory per period (an hour) and host and whatever else the module's counters are keyed
 * by, then written with flush. A counted event of a rule that alerts adds a counter match, which
 * saveCounterMatches writes.
 */
public abstract class CounterTracker
{
    protected static final Log log = LogFactory.getLog(CounterTracker.class);

    /**
     * The length of a counting period.
     */
    public static final long PERIOD_MILLIS = 60L * 60L * 1000L;

    /**
     * One counter as counted so far. A module's counter adds its own key fields.
     */
    public static class CompactCounter
    {
        /**
         * The start of the period, in milliseconds.
         */
        public long time = 0L;
        public Integer hostID = null;
        public Integer tagSetID = null;
        public long value = 0L;

        /**
         * Sets the columns that every counter table has.
         */
        public void populateCounterPersistentObject(CounterPersistentObject counter)
        {
            counter.setCountDate(new Date(time));
            counter.setHostID(hostID);
            counter.setTagSetID(tagSetID);
            counter.setValue(value);
        }
    }

    private final List<ICounterMatch> counterMatches = new ArrayList<ICounterMatch>();

    /** The length of this tracker's counting period. */
    private final long periodMillis;

    /**
     * A tracker counting by hour.
     */
    protected CounterTracker()
    {
        this.periodMillis = PERIOD_MILLIS;
    }

    /**
     * A tracker counting by periods of the given length.
     *
     * @param granularityUnit a Calendar field: SECOND, MINUTE, HOUR or HOUR_OF_DAY, DAY_OF_MONTH
     *        or DATE
     * @param granularityAmount how many of the unit a period is (at least 1)
     * @throws IllegalArgumentException for another unit or an amount below 1
     */
    protected CounterTracker(int granularityUnit, int granularityAmount)
        throws IllegalArgumentException
    {
        if (granularityAmount < 1)
        {
            throw new IllegalArgumentException("Counter granularity amount must be at least 1: " + granularityAmount);
        }
        long unitMillis;
        switch (granularityUnit)
        {
            case Calendar.SECOND:
                unitMillis = 1000L;
                break;
            case Calendar.MINUTE:
                unitMillis = 60L * 1000L;
                break;
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                unitMillis = 60L * 60L * 1000L;
                break;
            case Calendar.DAY_OF_MONTH:
                unitMillis = 24L * 60L * 60L * 1000L;
                break;
            default:
                throw new IllegalArgumentException("Unsupported counter granularity unit: " + granularityUnit);
        }
        this.periodMillis = unitMillis * granularityAmount;
    }

    /**
     * The length of a counting period of this tracker.
     */
    public long getPeriodMillis()
    {
        return periodMillis;
    }

    /**
     * The start of the period an event of this date is counted in.
     */
    public long getTimeKeyFromLogDate(Date logDate)
    {
        long time = logDate == null ? System.currentTimeMillis() : logDate.getTime();
        return time - Math.floorMod(time, periodMillis);
    }

    /**
     * The counter matches found so far, to be written by saveCounterMatches.
     */
    public List<ICounterMatch> getCounterMatches()
    {
        return counterMatches;
    }

    /**
     * Writes the counters counted so far, batchInsertPerRun rows at a time.
     */
    public abstract void flush(int batchInsertPerRun, TNSession session) throws SQLException;

    /**
     * Moves an event's count from the tag set it had to the one it has now.
     */
    public abstract void addToTaggableCounters(ITagableObject object, Integer tagSetIDWas, Integer tagSetIDIs, TNSession session);

    /**
     * Writes counter matches of this module's kind.
     */
    public abstract void batchInsertCounterMatches(List<? extends ICounterMatch> toSave, TNSession session) throws SQLException;

    /**
     * Writes the counter matches found so far and forgets them.
     */
    public void saveCounterMatches(TNSession session)
        throws SQLException
    {
        if (!counterMatches.isEmpty())
        {
            batchInsertCounterMatches(new ArrayList<ICounterMatch>(counterMatches), session);
            counterMatches.clear();
        }
    }
}
