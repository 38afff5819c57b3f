/*
 * Abstract data-link widget holding a list of host counts, null until a subclass fills it,
 * returned by getHostCounts.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.util.CounterHost;

import java.util.List;

public abstract class BaseHostCountWidget extends BaseDataLinkWidget {

	protected List<CounterHost> hostCounts = null;

	/**
	 * @return the hostCounts
	 */
	public List<CounterHost> getHostCounts() {
		return hostCounts;
	}

}
