package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class ReportRecurringBean extends ScreenBean {

	@Override
	public boolean processRequest() throws ModelException {
		// This bean holds no per-request state. The page needs only the scheduled-report path
		// below.
		return true;
	}

	public String getScheduledReportViewPath() {
		// return the path to the scheduled tasks screen, embedded for the
		// scheduled reports view
		return getScreenPath("ScheduledTasks", "eventBased=false&embeddedForReport=true").getEffectivePath();
	}
}
