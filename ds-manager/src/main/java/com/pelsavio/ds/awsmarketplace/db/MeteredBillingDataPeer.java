package com.pelsavio.ds.awsmarketplace.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData.BilledHostDetails;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MeteredBillingDataPeer extends PersistentPeer {

    protected static final Log log = LogFactory.getLog(MeteredBillingDataPeer.class);
  
    public static MeteredBillingData retrieveByPK(Long primaryKeyID, IT0Session t0Session) throws SQLException {
        return (MeteredBillingData) PersistentPeer.retrieveByPK(new MeteredBillingData(), primaryKeyID, t0Session);
    }

    public static List<MeteredBillingData> doSelect(Criteria criteria, IT0Session t0Session) throws SQLException {
        return PersistentPeer.doSelect(MeteredBillingData.class, criteria, t0Session);
    }

    public static int doCount(Criteria criteria, IT0Session t0Session) throws SQLException {
        return PersistentPeer.doCount(MeteredBillingData.class, criteria, t0Session);
    }

    public static void doUpdate(Values values, Where where, IT0Session t0Session) throws SQLException {
        PersistentPeer.doUpdate(MeteredBillingData.TABLE_NAME, values, where, t0Session);
    }

    /**
     * Get mapping of variant to unique -- by host ID -- listing of hosts in an interval period.
     * @param intervalStart start of the interval period; this should be one hour prior to interval end
     * @param intervalEnd end of the interval period; this should be the top of the hour
     * @param tnSession session -- query should only return results for current tenant (or all tenants if SUPERTENANT session)
     * @param t0Session session -- query is useful for SUPERTENANT session
     * @return mapping of Variants to host details
     */
    public static Map<Variant, List<BilledHostDetails>> getUniqueHostCountByVariant(Date intervalStart, Date intervalEnd,
        TNSession tnSession, T0Session t0Session) throws SQLException {

        // Each host appears at most once in this collection, so each host lands in exactly one
        // variant list.
        Collection<BilledHostDetails> billedHostInfo = getBilledHostDetailsFor(intervalStart, intervalEnd, tnSession, t0Session);
        Map<Variant, List<BilledHostDetails>> variantToBilled = new HashMap<>();
        for (BilledHostDetails bhd : billedHostInfo) {
            List<BilledHostDetails> detailsForVariant = variantToBilled.get(bhd.getVariant());
            if (detailsForVariant == null) {
                detailsForVariant = new ArrayList<>();
                variantToBilled.put(bhd.getVariant(), detailsForVariant);
            }

            detailsForVariant.add(bhd);
        }

        // Variants with no hosts have no key rather than an empty list.
        return variantToBilled;
    }

    /**
     * returns the list of BilledHostDetails that correspond to the {@code meteredBillingData}
     *
     * @param meteredBillingData  record to fetch host details
     * @param tnSession session used for database lookup
     * @param t0Session session used for retrieving manager node info
     * @return List of BilledHostDetails that match the meteredBillingData variant within the interval
     */
    public static List<BilledHostDetails> getBilledHostDetailsFor(MeteredBillingData meteredBillingData,  TNSession tnSession,
        T0Session t0Session)
        throws SQLException {

        // The interval is the hour ending at IntervalEnding. For example, an ending of 14:00 gives
        // a start of 13:00.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(meteredBillingData.getIntervalEnding());
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        Date intervalStart = calendar.getTime();

        Map<Variant, List<BilledHostDetails>> variantToDetails = MeteredBillingDataPeer.getUniqueHostCountByVariant(intervalStart,
            meteredBillingData.getIntervalEnding(), tnSession, t0Session);
        List<BilledHostDetails> hostDetailsList = variantToDetails.get(meteredBillingData.getVariant());

        // Returns an empty list when no host was billed under this record's variant.
        if (hostDetailsList == null) {
            hostDetailsList = new ArrayList<>();
        }

        // Sorts in place by display name.
        Collections.sort(hostDetailsList,
            (o1, o2) -> o1.getHostDisplayName().compareTo(o2.getHostDisplayName()));

        return hostDetailsList;
    }

     /**
     * Get listing of unique -- by host ID -- hosts for a time interval.
     * This does not count Deep Security Virtual Appliances (DSVAs) because they are not billable.
     *
     * @param intervalStart start of the interval period; this should be one hour prior to interval end
     * @param intervalEnd end of the interval period; this should be the top of the hour
     * @param tnSession session -- query should only return results for current tenant (or all tenants if SUPERTENANT session)
     * @param t0Session session -- query is useful for SUPERTENANT session
     * @return list of host details
     */
    public static List<BilledHostDetails> getBilledHostDetailsFor(Date intervalStart, Date intervalEnd, TNSession tnSession, T0Session t0Session)
        throws SQLException {

        // the instance IDs and host names of all the hosts managed by this appliance
        // this is to ensure we're not double-counting Trend Micro hosted cloud accounts
        Set<String> instanceSet = new HashSet<>();
        Set<String> hostnameSet = new HashSet<>();

        List<ApplianceNode> nodeList = ApplianceNodePeer.doSelect(new Criteria(), t0Session);
        for (ApplianceNode node : nodeList) {
            // Empty instance IDs are left out of the set.
            if (!node.getInstanceID().isEmpty()){
                instanceSet.add(node.getInstanceID());
            }
            
            // Also collects each appliance's manager hostname. Usage records whose host name
            // matches are excluded below.
            ManagerNode manager = ManagerNodePeer.retrieveByPK(node.getManagerNodeID(), t0Session);
            hostnameSet.add(manager.getManagerHostname());
        }

        // load up all of the DSVAs (virtual type 3) since they're not counted for the purpose of billing
        Criteria dsvaCriteria = new Criteria().where("VirtualType", Integer.valueOf(3));
        // Virtual type 3 marks DSVAs, which are excluded from billing.
        List<Host> hostList = HostPeer.doSelectNoHidden(dsvaCriteria, tnSession);
        Set<Integer> dsvaSet = new HashSet<>();
        for (Host host : hostList) {
            dsvaSet.add(host.getHostID());
        }

        // find all host records that overlap with the interval
        Where whereInBillingInterval = TenantHostUsagePeer.getOverlappingRecords(intervalStart, intervalEnd);
        Where whereNotDSVA = new Where(TenantHostUsage.HOSTID, Where.NOT_IN, dsvaSet);
        Criteria criteria = new Criteria().where(whereInBillingInterval, Where.AND, whereNotDSVA);
        // Ascending by usage ID, so for each host the lowest-ID record that passes the exclusions
        // decides its variant.
        criteria.orderBy(TenantHostUsage.TENANTHOSTUSAGEID, true);

        List<TenantHostUsage> usages = TenantHostUsagePeer.doSelect(criteria, t0Session);
        Map<Integer, MeteredBillingData.BilledHostDetails> tallyMap = new HashMap<>();
        for (TenantHostUsage usage : usages){

            /*
             * Host should be ignored if this appliance also manages the cloud account via the Trend
             * Micro AWS hosted solution. ie: Appliance can report the appliance but not the cs/agents (for same variant).
             */
            if (instanceSet.contains(usage.getInstanceID()) || hostnameSet.contains(usage.getHostID1())){
                // This exclusion is checked before deduplication, so an excluded record never
                // claims a host ID.
                continue;
            }

            // A host with several overlapping usage records is counted once.
            if (tallyMap.get(usage.getHostID()) != null){
                continue;
            }

            TenantHostUsage.Variant variant = TenantHostUsagePeer.instanceTypeToVariant(usage);
            tallyMap.put(usage.getHostID(), new BilledHostDetails(usage, variant));
        }

        return new ArrayList<>(tallyMap.values());
    }

    /**
     * Populating summary info such as intervalEnding and variant for the MeteredBillingData
     * @param meteredBillingDatas records whose summary fields are populated
     * @param t0Session session, used for the locale
     */
    public static void populateSummaryFields(List<MeteredBillingData> meteredBillingDatas, T0Session t0Session) throws SQLException {

        // One resource manager, in the session's locale, serves every record.
        ResourceManager rm = ResourceManager.getInstance(t0Session.getLocale(), AWSMarketplacePluginConstants.NAMESPACE);

        for (MeteredBillingData mbd : meteredBillingDatas) {
            mbd.populateSummaryFields(rm, t0Session);
        }

    }

    /**
     * Takes collection of MeteredBillingData, converts to CSV format, and writes to the outputstream.
     *
     * @param outputStream streaming file contents
     * @param charsetName extracting charset info for conversions
     * @param rm resource manager, used to fetch localized strings
     * @param dataList records to write as CSV
     */
    public static void toCSV(OutputStream outputStream, String charsetName, ResourceManager rm, List<MeteredBillingData> dataList)
        throws Exception {

        // Throws if the charset name is not supported.
        Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName));
        CsvWriter writer = new CsvWriter(out);

        //column header
        writer.writeLine(new String[]{rm.getString("meteredbillingdata.column.intervalEnding"),
            rm.getString("meteredbillingdata.column.variant"),
            rm.getString("meteredbillingdata.column.quantity"),
            rm.getString("meteredbillingdata.column.billedState") });

        int count = 0;
        for (MeteredBillingData data : dataList) {
            data.toCSV(writer);
            // Post-increment means the first flush comes after row 1, then after rows 5001, 10001,
            // and so on.
            if ((count++ % 5000) == 0) {
                out.flush();
            }
        }

        out.flush();
        // Closing the writer also closes the caller's output stream.
        out.close();
    }

}
