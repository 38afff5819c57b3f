/*
 * Counts app control activity per host by delegating to the shared counter utilities with a basic
 * counter filter built from null. The caller's time, host, tag and limit filters, locale and
 * session are passed straight through, and two further arguments are left null.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.manager.core.util.CounterHost;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class AppControlCounterUtilities {

	public static final List<CounterHost> getCounterHostsAppControl(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, LimitFilter limitFilter, Locale locale, TNSession connection) throws SQLException {
		return CounterUtilities.getCounterHosts(new CounterFilter.BasicCounterFilter(null), timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
	}

}
