/*
 * Serves the metering billing endpoints. Each call authenticates the session id, loads billing
 * records whose interval ends inside the requested window, and maps them to response objects.
 * getSummaryList copies each record's usage date, variant, quantity and billed state.
 * getDetailsList copies the same fields and also lists the hosts billed for each record, which
 * needs a TNConnection in addition to the T0Connection. Both methods log and rethrow failures and
 * close their connections in finally blocks, while the shared query helper supplies default dates
 * and sorts by interval end.
 */
package com.pelsavio.ds.awsmarketplace.rest.impl;

import com.dranotix.manager.core.security.AllowType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingDataPeer;
import com.pelsavio.ds.awsmarketplace.rest.api.IBillingAPI;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSComputer;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSComputerListing;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSDetails;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSDetailsListing;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSSummary;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSSummaryListing;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingAPI implements IBillingAPI {

    protected static final Log log = LogFactory.getLog(BillingAPI.class);

    @Override
    public MMSSummaryListing getSummaryList(Date startDate, Date endDate, String sID) throws Exception {

        // Called before the try, so an invalid session throws here, before any connection is
        // opened and without reaching the finally block.
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
        // Declared outside the try so the finally block can close it; it is still null if
        // beginT0Connection throws.
        T0Connection t0Connection = null;

        try {
            t0Connection = context.beginT0Connection();

            List<MeteredBillingData> sourceList = getMeteredBillingData(startDate, endDate, t0Connection);
            List<MMSSummary> summaryList = new ArrayList<MMSSummary>();

            // Produces one summary per billing record, kept in the order of the query's sort on
            // IntervalEnding.
            for (MeteredBillingData meteredBillingData : sourceList) {
                MMSSummary summary = new MMSSummary();
                summary.setUsageDate(meteredBillingData.getIntervalEnding());
                summary.setCategory(meteredBillingData.getVariant().asString());
                summary.setInstanceCount(meteredBillingData.getQuantity());
                summary.setStatus(meteredBillingData.getSummaryBilledState());
                summaryList.add(summary);
            }

            return new MMSSummaryListing(summaryList);
        } catch (Exception ex) {
            log.warn("Failed to get Metered Billing Summary.", ex);
            // Rethrown unchanged after logging, so the REST layer sees the original exception.
            throw ex;
        } finally {
            context.close(t0Connection);
        }
    }

    @Override
    public MMSDetailsListing getDetailsList(Date startDate, Date endDate, String sID) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
        TNConnection tnConnection = null;
        T0Connection t0Connection = null;

        try {
            // Both connections are opened because the host lookup below takes the TNConnection and
            // the T0Connection together.
            tnConnection = context.beginConnection();
            t0Connection = context.beginT0Connection();

            List<MeteredBillingData> sourceList = getMeteredBillingData(startDate, endDate, t0Connection);
            List<MMSDetails> detailsList = new ArrayList<MMSDetails>();
            for (MeteredBillingData meteredBillingData : sourceList) {
                MMSDetails details = new MMSDetails();
                details.setUsageDate(meteredBillingData.getIntervalEnding());
                details.setCategory(meteredBillingData.getVariant().asString());
                details.setInstanceCount(meteredBillingData.getQuantity());
                details.setStatus(meteredBillingData.getSummaryBilledState());

                // Runs one host lookup per billing record, so a window with many records issues
                // that many lookups.
                List<MeteredBillingData.BilledHostDetails> hostDetailsList = MeteredBillingDataPeer.getBilledHostDetailsFor(meteredBillingData, tnConnection, t0Connection);
                List<MMSComputer> computers = new ArrayList<>();
                for (MeteredBillingData.BilledHostDetails hostDetails : hostDetailsList) {
                    MMSComputer computer = new MMSComputer();
                    computer.setInstanceType(hostDetails.getHostInstanceType());
                    computer.setComputerName(hostDetails.getHostDisplayName());
                    computer.setHostID(hostDetails.getHostID());
                    computers.add(computer);
                }

                // A record with no billed hosts gets an empty computer listing but is still
                // included.
                details.setComputerListing(new MMSComputerListing(computers));
                detailsList.add(details);
            }

            return new MMSDetailsListing(detailsList);
        } catch (Exception ex) {
            log.warn("Failed to get Metered Billing Details.", ex);
            throw ex;
        } finally {
            // Each connection is closed separately; either is still null if opening failed before
            // it was assigned.
            context.close(tnConnection);
            context.close(t0Connection);
        }
    }

    /**
     * Selects records with startDate < IntervalEnding <= endDate in IntervalEnding order and fills
     * their summary fields before returning them.
     */
    private List<MeteredBillingData> getMeteredBillingData(Date startDate, Date endDate, T0Session t0Session) throws SQLException {
        // A missing end date means the current time.
        if (endDate == null) {
            endDate = new Date();
        }

        Where endWhere = new Where("IntervalEnding", Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, endDate);

        // Missing or non-preceding start defaults to one hour before the end
        if (startDate == null || !startDate.before(endDate)) {
            // Example: with endDate 10:00 and startDate null, 10:00 or later, startDate becomes
            // 09:00 (3600000 ms earlier), giving the hour that ends at 10:00.
            long startTime = endDate.getTime() - 3600000L;
            startDate = new Date(startTime);
        }

        // The strict greater-than leaves out a record ending exactly at the start, so back-to-back
        // windows never both return it.
        Where startWhere = new Where("IntervalEnding", Where.GREATER_THAN, Types.TIMESTAMP, startDate);

        Criteria criteria = new Criteria().where(startWhere, Where.AND, endWhere);
        criteria.orderBy("IntervalEnding", Types.TIMESTAMP, true);
        List<MeteredBillingData> sourceList = MeteredBillingDataPeer.doSelect(criteria, t0Session);
        // Summary fields are filled for the whole list in one call before the list reaches either
        // endpoint.
        MeteredBillingDataPeer.populateSummaryFields(sourceList, t0Session);
        return sourceList;
    }

}
