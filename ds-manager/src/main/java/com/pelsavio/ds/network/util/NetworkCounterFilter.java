/*
 * Builds SQL criteria that narrow counter queries to chosen counter types, and optionally also to
 * action values or to a ransomware state. A fixed set of shared static filters is created once
 * over three counter table objects, and a caller hands its Criteria to appendToCriteria on the
 * filter it picks. The base class turns its inclusion set into an OR of type conditions and ANDs
 * that group onto the caller's criteria. The action subclass then adds an AND on the Action
 * column, while the ransomware filter skips the type logic and tests RansomwareState alone.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3IP;
import com.pelsavio.ds.network.db.Counter3Port;
import com.pelsavio.ds.network.search.PayloadLogSearchConverter;

import java.util.HashSet;
import java.util.Set;

/**
 * The inclusion set is filled only in the constructor, so each static filter below behaves the
 * same on every call to appendToCriteria.
 */
public class NetworkCounterFilter extends CounterFilter {

	/**
	 * Each constant picks one group of type values in appendToCriteria, and a filter may hold any
	 * subset of them.
	 */
	private enum Inclusion {
		PACKET_FILTERS, PACKET_STATICCODES, PACKET_SOURCEIPS, PACKET_DESTINATIONPORTS, PAYLOAD_FILTERS, PAYLOAD_STATICCODES, PAYLOAD_SOURCEIPS, PAYLOAD_DESTINATIONPORTS
	}

	/**
	 * These shared table objects must stay declared above the filter constants, because static
	 * fields initialise in textual order and a filter built earlier would receive null.
	 */
	private final static Counter3 counter3Instance = new Counter3();

	private final static Counter3IP counter3IPInstance = new Counter3IP();

	private final static Counter3Port counter3PortInstance = new Counter3Port();

	/**
	 * PACKET combines two inclusions, which gives type = 1 OR (type >= 100 AND Type <= 155).
	 */
	public static final CounterFilter PACKET = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PACKET_FILTERS, Inclusion.PACKET_STATICCODES });

	public static final CounterFilter PACKET_FILTERS = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PACKET_FILTERS });

	public static final CounterFilter PACKET_STATICCODES = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PACKET_STATICCODES });

	/**
	 * Source-IP and destination-port filters use their own counter objects, so the table name and
	 * type column come from Counter3IP or Counter3Port instead of Counter3.
	 */
	public static final CounterFilter PACKET_SOURCEIPS = new NetworkCounterFilter(counter3IPInstance,
			new Inclusion[] { Inclusion.PACKET_SOURCEIPS });

	public static final CounterFilter PACKET_DESTINATIONPORTS = new NetworkCounterFilter(counter3PortInstance,
			new Inclusion[] { Inclusion.PACKET_DESTINATIONPORTS });

	/**
	 * Action variants reuse the inclusion sets of the plain filters and add an Action IN
	 * restriction. For example, PACKET_PREVENT matches the PACKET types AND an action in
	 * Counter3.ACTIONS_PREVENTED.
	 */
	public static final CounterFilter PACKET_PREVENT = new Counter3ActionFilter(
			counter3Instance, Counter3.ACTIONS_PREVENTED, new Inclusion[] {
					Inclusion.PACKET_FILTERS, Inclusion.PACKET_STATICCODES });

	public static final CounterFilter PACKET_PREVENT_FILTERS = new Counter3ActionFilter(
			counter3Instance, Counter3.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PACKET_FILTERS });

	public static final CounterFilter PACKET_PREVENT_STATICCODES = new Counter3ActionFilter(
			counter3Instance, Counter3.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PACKET_STATICCODES });

	public static final CounterFilter PACKET_PREVENT_SOURCEIPS = new Counter3ActionFilter(
			counter3IPInstance, Counter3IP.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PACKET_SOURCEIPS });

	public static final CounterFilter PACKET_PREVENT_DESTINATIONPORTS = new Counter3ActionFilter(
			counter3PortInstance, Counter3Port.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PACKET_DESTINATIONPORTS });

	public static final CounterFilter PACKET_DETECT = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PACKET_FILTERS, Inclusion.PACKET_STATICCODES });

	public static final CounterFilter PACKET_DETECT_FILTERS = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PACKET_FILTERS });

	public static final CounterFilter PACKET_DETECT_STATICCODES = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PACKET_STATICCODES });

	public static final CounterFilter PACKET_DETECT_SOURCEIPS = new Counter3ActionFilter(counter3IPInstance,
			Counter3IP.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PACKET_SOURCEIPS });

	public static final CounterFilter PACKET_DETECT_DESTINATIONPORTS = new Counter3ActionFilter(counter3PortInstance,
			Counter3Port.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PACKET_DESTINATIONPORTS });

	/**
	 * Payload filters mirror the packet group: PAYLOAD gives type = 2 OR type IN the statuses
	 * returned by PayloadLogSearchConverter.getKnownStatuses().
	 */
	public static final CounterFilter PAYLOAD = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PAYLOAD_FILTERS, Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_FILTERS = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PAYLOAD_FILTERS });

	public static final CounterFilter PAYLOAD_STATICCODES = new NetworkCounterFilter(counter3Instance,
			new Inclusion[] { Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_SOURCEIPS = new NetworkCounterFilter(counter3IPInstance,
			new Inclusion[] { Inclusion.PAYLOAD_SOURCEIPS });

	public static final CounterFilter PAYLOAD_DESTINATIONPORTS = new NetworkCounterFilter(counter3PortInstance,
			new Inclusion[] { Inclusion.PAYLOAD_DESTINATIONPORTS });

	public static final CounterFilter PAYLOAD_PREVENT = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PAYLOAD_FILTERS, Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_PREVENT_FILTERS = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PAYLOAD_FILTERS });

	public static final CounterFilter PAYLOAD_PREVENT_STATICCODES = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_PREVENT_SOURCEIPS = new Counter3ActionFilter(counter3IPInstance,
			Counter3IP.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PAYLOAD_SOURCEIPS });

	public static final CounterFilter PAYLOAD_PREVENT_DESTINATIONPORTS = new Counter3ActionFilter(counter3PortInstance,
			Counter3Port.ACTIONS_PREVENTED, new Inclusion[] { Inclusion.PAYLOAD_DESTINATIONPORTS });

	public static final CounterFilter PAYLOAD_DETECT = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PAYLOAD_FILTERS, Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_DETECT_FILTERS = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PAYLOAD_FILTERS });

	public static final CounterFilter PAYLOAD_DETECT_STATICCODES = new Counter3ActionFilter(counter3Instance,
			Counter3.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PAYLOAD_STATICCODES });

	public static final CounterFilter PAYLOAD_DETECT_SOURCEIPS = new Counter3ActionFilter(counter3IPInstance,
			Counter3IP.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PAYLOAD_SOURCEIPS });

	public static final CounterFilter PAYLOAD_DETECT_DESTINATIONPORTS = new Counter3ActionFilter(counter3PortInstance,
			Counter3Port.ACTIONS_DETECTED, new Inclusion[] { Inclusion.PAYLOAD_DESTINATIONPORTS });

	/**
	 * Matches only on RansomwareState = 1, with no type condition, because
	 * Counter3RansomwareFilter does not extend NetworkCounterFilter.
	 */
	public static final CounterFilter RANSOMWARE_PAYLOAD = new Counter3RansomwareFilter(counter3Instance,1);

	/**
	 * Set semantics collapse duplicate inclusions and make their array order irrelevant. The order
	 * of the clauses comes from the fixed sequence of checks in appendToCriteria.
	 */
	private final Set<Inclusion> inclusions = new HashSet<Inclusion>();

	/**
	 * Package-private, so only the constants here and subclasses in this package create filters.
	 * The parameter shadows the field, which is why the loop writes to this.inclusions.
	 */
	NetworkCounterFilter(CounterPersistentObject counter, Inclusion inclusions[]) {
		super(counter);
		for (Inclusion i : inclusions)
			this.inclusions.add(i);
	}

	/**
	 * Builds the type clauses in a separate Criteria and attaches them to crit as one condition,
	 * instead of ORing each clause onto crit itself. For example, PACKET_SOURCEIPS fills
	 * typeCriteria with type = 21, and crit then receives AND type = 21.
	 */
	public void appendToCriteria(Criteria crit) {
		Criteria typeCriteria = new Criteria();
		// PACKET_FILTERS sets the starting condition through setWhere. Every later inclusion is
		// ORed onto whatever typeCriteria already holds.
		if (inclusions.contains(Inclusion.PACKET_FILTERS)) {
			typeCriteria.setWhere(new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(1)));
		}
		if (inclusions.contains(Inclusion.PACKET_STATICCODES)) {
			// Both bounds are inclusive, so types 100 and 155 themselves match.
			typeCriteria.where(Where.OR, new Where(new Where(counter.getTableName(), counter.getTypeColumn(),
					Where.GREATER_THAN_OR_EQUAL_TO, Types.INTEGER, Integer.valueOf(100)), Where.AND, new Where(counter
					.getTableName(), "Type", Where.LESS_THAN_OR_EQUAL_TO, Types.INTEGER, Integer.valueOf(155))));
		}
		if (inclusions.contains(Inclusion.PAYLOAD_FILTERS)) {
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(2)));
		}
		if (inclusions.contains(Inclusion.PAYLOAD_STATICCODES)) {
			// The IN list is fetched from PayloadLogSearchConverter each time criteria are built,
			// not stored in the filter.
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.IN,
					Types.INTEGER, PayloadLogSearchConverter.getKnownStatuses()));
		}
		// Source-IP and destination-port inclusions each add one exact type value: 21 or 22 for
		// source IPs, 31 or 32 for destination ports.
		if (inclusions.contains(Inclusion.PACKET_SOURCEIPS)) {
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(21)));
		}
		if (inclusions.contains(Inclusion.PAYLOAD_SOURCEIPS)) {
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(22)));
		}
		if (inclusions.contains(Inclusion.PACKET_DESTINATIONPORTS)) {
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(31)));
		}
		if (inclusions.contains(Inclusion.PAYLOAD_DESTINATIONPORTS)) {
			typeCriteria.where(Where.OR, new Where(counter.getTableName(), counter.getTypeColumn(), Where.EQUAL,
					Types.INTEGER, Integer.valueOf(32)));
		}
		// Joins the combined type condition with AND, so conditions already on crit stay in force.
		crit.where(Where.AND, typeCriteria.getWhere());
	}

	/**
	 * Adds an action restriction on top of the inherited type restriction.
	 */
	public static class Counter3ActionFilter extends NetworkCounterFilter {
		/**
		 * Stores the array reference as passed in. The constants pass the ACTIONS_* arrays of the
		 * matching counter classes.
		 */
		private final Integer counterActions[];

		Counter3ActionFilter(CounterPersistentObject counter, Integer counterActions[], Inclusion[] inclusions) {
			super(counter, inclusions);
			this.counterActions = counterActions;
		}

		public void appendToCriteria(Criteria crit) {
			// The type conditions go on first and the Action IN clause second. A null action array
			// leaves only the type restriction.
			super.appendToCriteria(crit);
			if (counterActions != null) {
				crit.where(Where.AND, new Where(counter.getTableName(), "Action", Where.IN, Types.INTEGER,
						counterActions));
			}
		}
	}
	
	/**
	 * Extends CounterFilter directly, so it holds no inclusions and never adds a type clause.
	 */
	static class Counter3RansomwareFilter extends CounterFilter {
		private Integer ransomwareState = null;

		protected Counter3RansomwareFilter(CounterPersistentObject counter, int ransomwareState) {
			super(counter);
			this.ransomwareState = ransomwareState;
		}

		@Override
		public void appendToCriteria(Criteria crit) {
			// Adds one condition, ANDed onto crit. The int given to the constructor was autoboxed
			// into ransomwareState.
			crit.where(Where.AND, new Where(counter.getTableName(), "RansomwareState", Where.EQUAL, Types.INTEGER, ransomwareState));
		}
	}
}
