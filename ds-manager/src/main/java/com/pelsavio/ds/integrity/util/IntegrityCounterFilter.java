/*
 * Defines a fixed set of counter filters that all query one shared integrity counter. Severity
 * filters add an AND condition on the Severity column, and the ransomware filter adds one on
 * RansomwareState.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.CounterIntegrity;

public class IntegrityCounterFilter {

    /**
     * One instance shared by every filter below, so all of them target its table name.
     */
    private static final CounterIntegrity counterIntegrityInstance = new CounterIntegrity();

    /*
     * All filters in this file query the private integrity counter instance.
     */
    public static final CounterFilter INTEGRITYRULES = new CounterFilter.BasicCounterFilter(counterIntegrityInstance);
    public static final CounterFilter INTEGRITYKEYS = new CounterFilter.BasicCounterFilter(counterIntegrityInstance);
    /**
     * Levels 1 to 4 match the low, medium, high and critical constant names.
     */
    public static final CounterFilter INTEGRITY_SEVERITY_LOW = new IntegrityCounterSeverityFilter(counterIntegrityInstance,
            1);
    public static final CounterFilter INTEGRITY_SEVERITY_MEDIUM = new IntegrityCounterSeverityFilter(counterIntegrityInstance,
            2);
    public static final CounterFilter INTEGRITY_SEVERITY_HIGH = new IntegrityCounterSeverityFilter(counterIntegrityInstance,
            3);
    public static final CounterFilter INTEGRITY_SEVERITY_CRITICAL = new IntegrityCounterSeverityFilter(counterIntegrityInstance,
            4);
    public static final CounterFilter RANSOMWARE_INTEGRITY = new IntegrityCounterRansomwareFilter(counterIntegrityInstance,
            1);

    /**
     * Restricts counted rows to a single severity value.
     */
    static class IntegrityCounterSeverityFilter extends CounterFilter {
        /**
         * -1 is the only value that adds no condition. Each constant above passes 1 to 4, so those
         * constants always filter.
         */
        private int severity = -1;

        protected IntegrityCounterSeverityFilter(CounterPersistentObject counter, int severity) {
            super(counter);
            this.severity = severity;
        }

        @Override
        public void appendToCriteria(Criteria crit) {
            if (severity != -1) {
                // The condition is added with AND, so it narrows whatever the criteria already
                // selects.
                crit.where(Where.AND, new Where(this.counter.getTableName(), "Severity", Where.EQUAL,
                        Types.INTEGER, severity));
            }
        }
    }

    static class IntegrityCounterRansomwareFilter extends CounterFilter {
        /**
         * Always set from an int by the constructor, so it is never null when appended.
         */
        private Integer ransomwareState = null;

        protected IntegrityCounterRansomwareFilter(CounterPersistentObject counter, int ransomwareState) {
            super(counter);
            this.ransomwareState = ransomwareState;
        }

        @Override
        public void appendToCriteria(Criteria crit) {
            // Unlike the severity filter, this one has no skip value and always adds its
            // condition.
            crit.where(Where.AND, new Where(this.counter.getTableName(), "RansomwareState", Where.EQUAL,
                    Types.INTEGER, ransomwareState));
        }
    }

}
