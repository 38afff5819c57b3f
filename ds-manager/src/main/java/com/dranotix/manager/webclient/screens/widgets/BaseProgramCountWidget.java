/*
 * Abstract data-link widget holding a list of program counts, null until a subclass fills it,
 * returned by getProgramCounts.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.util.CounterProgram;

import java.util.List;

public abstract class BaseProgramCountWidget extends BaseDataLinkWidget {

	protected List<CounterProgram> programCounts = null;

	/**
	 * @return the programCounts
	 */
	public List<CounterProgram> getProgramCounts() {
		return programCounts;
	}

}
