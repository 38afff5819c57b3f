/*
 * Abstract data-link widget holding a list of key counts, null until a subclass fills it, returned
 * by getKeyCounts.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.util.CounterKey;

import java.util.List;

public abstract class BaseKeyCountWidget extends BaseDataLinkWidget {

	protected List<CounterKey> keyCounts = null;

	/**
	 * @return the keyCounts
	 */
	public List<CounterKey> getKeyCounts() {
		return keyCounts;
	}

}
