package com.pelsavio.ds.containercontrol.alerts;

import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contributes no alert data: loading does nothing, and the summary list is always a new, empty
 * list, never null.
 */
public class AlertDataContainerControl implements IAlertData {
	@Override
	public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {
		// No data is known at this level of detail for this plugin, keep going.
	}

	@Override
	public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection) {
		List<SummaryDetailSet> returnList = new ArrayList<SummaryDetailSet>();
		return returnList;
	}
}
