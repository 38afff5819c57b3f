/*
 * Collects the data the AWS Marketplace alert checks need for one run. loadData reads whether too
 * many metered billings have failed, and isTooManyFailedBillings hands that flag to the
 * failed-billing alert type. loadData must run first; until a load succeeds, the flag stays false.
 * No summary detail sets are produced.
 */
package com.pelsavio.ds.awsmarketplace.alerts;

import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.awsmarketplace.license.AWSMeteredBillingLicenseStatus;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertDataAWSMarketplace implements IAlertData {

    protected static final Log log = LogFactory.getLog(AlertDataAWSMarketplace.class);

    boolean tooManyFailedBillings = false;

    @Override
    public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {
        T0Connection t0Connection = null;
        try {
            // The flag is read over a separate T0 connection opened with read-uncommitted
            // isolation, not over the tenant session passed in.
            t0Connection = connection.getContext().beginT0Connection(Context.suggestSecondaryConnectionName(),
                    EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
            tooManyFailedBillings = AWSMeteredBillingLicenseStatus.tooManyFailedBillings(t0Connection);
        } catch (SQLException ex) {
            // A database error is only logged and not rethrown, so the flag keeps its earlier
            // value.
            log.error("Failed to load AWS Alert data", ex);
        } finally {
            // This runs whether or not the read succeeded; if opening the connection failed, null
            // is passed here.
            connection.getContext().close(t0Connection);
        }
    }

    @Override
    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection) {
        // Always returns an empty list.
        List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
        return returnList;
    }

    public boolean isTooManyFailedBillings() {
        return tooManyFailedBillings;
    }
}
