/*
 * Sets the menu level to the events index and skipSeek to "reports", then delegates to MenuBean's
 * processRequest with those fields already assigned.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

public class EventsMenuBean extends MenuBean
{
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
        level = MenuLevel.EVENTS_INDEX;
	    skipSeek = "reports";
		return super.processRequest();
	}
}
