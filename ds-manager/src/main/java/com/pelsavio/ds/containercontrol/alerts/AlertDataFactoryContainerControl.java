/*
 * Supplies alert data for the container control module. getData hands out a new
 * AlertDataContainerControl on every call. getSummaryDetailSets returns a new empty list whatever
 * alerts or session it is given, so this module adds no summary detail sets.
 */
package com.pelsavio.ds.containercontrol.alerts;

import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlertDataFactoryContainerControl implements IAlertDataFactory {
	@Override
	public IAlertData getData() {
		return new AlertDataContainerControl();
	}

	@Override
	public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession session) throws SQLException {
		List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
		return returnList;
	}
}
