/*
 * Defines shared CounterFilter constants over one CounterLogInspection instance: two plain filters
 * and four severity filters, each narrowing a counter query's Criteria to given OSSEC_Level
 * values. All six filters share that one counter source, so they name the same table.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;

/**
 * Resource class for getting counters
 */
public class LogInspectionCounterFilter {

    private static final CounterLogInspection counterLogInspectionInstance = new CounterLogInspection();

    public static final CounterFilter LOGINSPECTIONRULES = new CounterFilter.BasicCounterFilter( counterLogInspectionInstance );

    /**
     * Built exactly like LOGINSPECTIONRULES, from the same counter instance.
     */
    public static final CounterFilter LOGINSPECTIONPROGRAMS = new CounterFilter.BasicCounterFilter( counterLogInspectionInstance );

	public static final CounterFilter LOGANALYSIS_SEVERITY_LOW = new LogInspectionCounterSeverityFilter(
			counterLogInspectionInstance, CounterLogInspection.SEVERITY_LOW );

	public static final CounterFilter LOGANALYSIS_SEVERITY_MEDIUM = new LogInspectionCounterSeverityFilter(
			counterLogInspectionInstance, CounterLogInspection.SEVERITY_MEDIUM );

	public static final CounterFilter LOGANALYSIS_SEVERITY_HIGH = new LogInspectionCounterSeverityFilter(
			counterLogInspectionInstance, CounterLogInspection.SEVERITY_HIGH );

	public static final CounterFilter LOGANALYSIS_SEVERITY_CRITICAL = new LogInspectionCounterSeverityFilter(
			counterLogInspectionInstance, CounterLogInspection.SEVERITY_CRITICAL );

	static class LogInspectionCounterSeverityFilter extends CounterFilter {

		/**
		 * Assigned once in the constructor without copying, so the severity array from
		 * CounterLogInspection is used directly.
		 */
		private Integer[] severities;

		/**
		 * Constructor
		 *
		 * @param counter
		 *            Counter source
		 * @param rSeverities
		 *            Severities to show
		 */
		protected LogInspectionCounterSeverityFilter( CounterPersistentObject counter, Integer[] rSeverities ) {
			super( counter );
			this.severities = rSeverities;
		}

		/**
		 * Appends the filter to the criteria
		 *
		 * @param crit
		 *            Criteria with the filter
		 */
		@Override
		public void appendToCriteria( Criteria crit ) {
			// A null array adds no condition, leaving the query unfiltered by level; otherwise the
			// IN clause is ANDed onto whatever conditions crit already holds, so it can only
			// narrow the result.
			if( severities != null ) {
				crit.where(
						Where.AND,
						new Where( this.counter.getTableName(), "OSSEC_Level", Where.IN, Types.INTEGER,
								severities ) );
			}
		}
	}
}
