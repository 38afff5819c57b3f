package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds a counter table: the rows of one period that share every key (several trackers may have
 * written the same counter) become one row with the sum of their values. The module's helper
 * names the key columns and builds the condition and the row of one key. The maintenance job folds
 * every registered table in turn.
 */
public class CounterFolder<T extends CounterPersistentObject>
{
    /**
     * What a module tells the folder about one of its counter tables.
     */
    public interface CounterFoldingHelper<T extends CounterPersistentObject>
    {
        /**
         * Makes the criteria sum Value (with a count) grouped by every key column.
         */
        void appendToAggregationCriteria(Criteria aggregationCriteria);

        int doCount(Criteria criteria, TNSession session) throws SQLException;

        void doDelete(Where where, TNSession session) throws SQLException;

        List<T> doSelect(Criteria criteria, TNSession session) throws SQLException;

        /**
         * The rows of the same key as the aggregated counter given.
         */
        Where getCounterWhere(T counter);

        /**
         * A new counter with the key columns of the aggregated counter given.
         */
        T getFoldedCounter(T counter);
    }

    private static final Map<Namespace, List<CounterFolder<?>>> folders = new LinkedHashMap<Namespace, List<CounterFolder<?>>>();

    private final CounterFoldingHelper<T> helper;

    public CounterFolder(CounterFoldingHelper<T> helper)
    {
        this.helper = helper;
    }

    public static void registerFolder(Namespace namespace, CounterFolder<?> folder)
    {
        synchronized (folders)
        {
            folders.computeIfAbsent(namespace, ns -> new ArrayList<CounterFolder<?>>()).add(folder);
        }
    }

    public static void deregisterAllFolders(Namespace namespace)
    {
        synchronized (folders)
        {
            folders.remove(namespace);
        }
    }

    public static List<CounterFolder<?>> getAllFolders()
    {
        List<CounterFolder<?>> all = new ArrayList<CounterFolder<?>>();
        synchronized (folders)
        {
            for (List<CounterFolder<?>> list : folders.values())
            {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * Folds the rows of the periods that began before the date given (periods still being
     * counted are left alone). Returns the number of rows removed.
     */
    public int fold(Date before, TNSession session)
        throws SQLException
    {
        Where old = new Where(CounterPersistentObject.COUNTDATE, Where.LESS_THAN, Types.TIMESTAMP, before);
        Criteria aggregation = new Criteria(old);
        aggregation.addPropertyToPopulate(CounterPersistentObject.COUNTDATE);
        helper.appendToAggregationCriteria(aggregation);
        int removed = 0;
        for (T aggregated : helper.doSelect(aggregation, session))
        {
            long count = aggregated.getWithSumCount();
            if (count <= 1)
            {
                continue;
            }
            Where sameKey = new Where(new Where(helper.getCounterWhere(aggregated), Where.AND,
                new Where(CounterPersistentObject.COUNTDATE, Where.EQUAL, Types.TIMESTAMP, aggregated.getCountDate())), Where.AND, old);
            T folded = helper.getFoldedCounter(aggregated);
            folded.setCountDate(aggregated.getCountDate());
            folded.setValue(aggregated.getWithSum());
            helper.doDelete(sameKey, session);
            folded.save(session);
            removed += (int)count - 1;
        }
        return removed;
    }

    /**
     * Folds every registered counter table.
     */
    public static int foldAll(Date before, TNSession session)
        throws SQLException
    {
        int removed = 0;
        for (CounterFolder<?> folder : getAllFolders())
        {
            removed += folder.fold(before, session);
        }
        return removed;
    }
}
