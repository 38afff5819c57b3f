package com.dranotix.manager.core.db;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The port scans of computers (tables hostscans and hostscanports): what the firewall screens show
 * of a computer's last scan, and how a scan's result is stored.
 */
public class HostScanPeer extends PersistentPeer
{
    /**
     * A computer's last port scan as the firewall screens show it.
     */
    public static class PortScanSummary
    {
        private final String date;

        private final String scannedPorts;

        private final List<HostScanPort> ports;

        public PortScanSummary(String date, String scannedPorts, List<HostScanPort> ports)
        {
            this.date = date;
            this.scannedPorts = scannedPorts;
            this.ports = ports;
        }

        /**
         * When the scan ran, formatted for the session; "N/A" when the computer was never
         * scanned.
         */
        public String getDate()
        {
            return date;
        }

        /**
         * The ports the scan covered; "N/A" when the computer was never scanned.
         */
        public String getScannedPorts()
        {
            return scannedPorts;
        }

        /**
         * "true" when the scan found no open port.
         */
        public String getNoPorts()
        {
            return Boolean.toString(ports.isEmpty());
        }

        public List<HostScanPort> getPorts()
        {
            return ports;
        }
    }

    public static List<HostScan> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostScan.class, criteria, session);
    }

    public static List<HostScanPort> doSelectPorts(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostScanPort.class, criteria, session);
    }

    /**
     * The last port scan of the computer, dates formatted for the session.
     */
    public static PortScanSummary getPortScanSummary(Integer hostID, TNSession session)
        throws SQLException
    {
        String na = PlatformResources.NA.getString(session.getLocale());
        List<HostScan> scans = doSelect(new Criteria(new Where(HostScan.HOSTID, hostID)), session);
        if (scans.isEmpty() || scans.get(0).getScanDate() == null)
        {
            return new PortScanSummary(na, na, Collections.<HostScanPort>emptyList());
        }
        HostScan scan = scans.get(0);
        Criteria criteria = new Criteria(new Where(HostScanPort.HOSTID, hostID));
        criteria.orderBy(HostScanPort.getSchemaTableStatic().get(HostScanPort.IP), true);
        List<HostScanPort> ports = doSelectPorts(criteria, session);
        String scannedPorts = scan.getScannedPorts() == null || scan.getScannedPorts().length() == 0 ? na : scan.getScannedPorts();
        return new PortScanSummary(DateUtilities.getDatetime(session, scan.getScanDate()), scannedPorts, ports);
    }

    /**
     * Replaces the computer's last scan with this one.
     *
     * @param ports the open ports found (their HostID is set here)
     */
    public static void saveScan(Integer hostID, Date scanDate, String scannedPorts, List<HostScanPort> ports, TNSession session)
        throws SQLException
    {
        deleteScans(hostID, session);
        HostScan scan = new HostScan();
        scan.setHostID(hostID);
        scan.setScanDate(scanDate);
        scan.setScannedPorts(scannedPorts == null ? "" : scannedPorts);
        scan.save(session);
        List<HostScanPort> rows = new ArrayList<HostScanPort>(ports);
        for (HostScanPort port : rows)
        {
            port.setHostID(hostID);
        }
        if (!rows.isEmpty())
        {
            PersistentPeer.doBatchInsert(rows, session);
        }
    }

    /**
     * Forgets the computer's port scans.
     */
    public static void deleteScans(Integer hostID, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostScanPort.TABLE_NAME, new Where(HostScanPort.HOSTID, hostID), session);
        PersistentPeer.doDelete(HostScan.TABLE_NAME, new Where(HostScan.HOSTID, hostID), session);
    }
}
