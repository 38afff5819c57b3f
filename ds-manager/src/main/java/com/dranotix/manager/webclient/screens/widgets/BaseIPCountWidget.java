/*
 * Abstract data-link widget holding a list of IP counts, null until a subclass fills it, returned
 * by getIPCounts.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.util.CounterIP;

import java.util.List;

public abstract class BaseIPCountWidget extends BaseDataLinkWidget {

	protected List<CounterIP> ipCounts = null;

	/**
	 * @return the ipCounts
	 */
	public List<CounterIP> getIPCounts() {
		return ipCounts;
	}

}
