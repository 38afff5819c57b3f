package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.Criteria;

/**
 * Which rows of a counter table a count is over: the table is the counter's, and subclasses add
 * their conditions (a severity, an action ...) in appendToCriteria.
 */
public abstract class CounterFilter {

    protected final CounterPersistentObject counter;

    protected CounterFilter(CounterPersistentObject counter) {
        this.counter = counter;
    }

    /**
     * The counter whose table is counted; null for all counter tables.
     */
    public CounterPersistentObject getCounter() {
        return counter;
    }

    public abstract void appendToCriteria(Criteria crit);

    /**
     * Every row of the counter's table.
     */
    public static class BasicCounterFilter extends CounterFilter {

        public BasicCounterFilter(CounterPersistentObject counter) {
            super(counter);
        }

        @Override
        public void appendToCriteria(Criteria crit) {
        }
    }
}
