/*
 * Creates the AWS Marketplace alert data holder and reports no summary detail sets for stored
 * database alerts.
 */
package com.pelsavio.ds.awsmarketplace.alerts;

import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlertDataFactoryAWSMarketplace implements IAlertDataFactory {
    /**
     * A new holder is created on each call, so callers never share a loaded flag.
     */
    public IAlertData getData() {
        return new AlertDataAWSMarketplace();
    }

    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession con)
            throws SQLException {
        // The alerts passed in are not read; the result is always empty.
        List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
        return returnList;
    }
}
