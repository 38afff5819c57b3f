/*
 * Hands out a new AlertDataAppControlAlerts on each getData call for alert processing to load.
 * Summary detail sets built from stored database alerts are always an empty list.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlertDataFactoryAppControlAlerts implements IAlertDataFactory {

	public IAlertData getData() {
		return new AlertDataAppControlAlerts();
	}

	public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(
			List<? extends IDatabaseAlert> databaseAlerts, TNSession con)
			throws SQLException {
		return new ArrayList<IAlertData.SummaryDetailSet>();
	}

}
