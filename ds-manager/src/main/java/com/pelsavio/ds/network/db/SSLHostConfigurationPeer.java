/*
 * Data access for SSL host configurations. It wraps PersistentPeer for the sslhostconfigurations
 * table and adds name checks plus a test of whether a host is the machine running this manager.
 * The name checks query by Name, optionally narrowed to one HostID, and treat an empty result as
 * unique. isLocalDSM decides in stages: first a configured hidden setting, then the manager host
 * name, then address resolution.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLHostConfigurationPeer extends PersistentPeer {
    private static final Log log = LogFactory.getLog(SSLHostConfigurationPeer.class);

    public static SSLHostConfiguration retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return ((SSLHostConfiguration) PersistentPeer.retrieveByPK(new SSLHostConfiguration(), primaryKeyID, session));
    }

    public static List<SSLHostConfiguration> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(SSLHostConfiguration.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doCount(SSLHostConfiguration.class, criteria, session));
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate("sslhostconfigurations", values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete("sslhostconfigurations", where, session);
    }

    /**
     * True when no other row has this name. The row with the given id is excluded, so saving a
     * configuration under its own current name passes. With a null hostID the name is compared
     * across all hosts.
     */
    public static boolean isUniqueName(Integer sslHostConfigurationID, String name, Integer hostID, TNSession session) throws SQLException {
        Criteria crit = new Criteria();
        crit.where("Name", name);
        crit.where(Where.AND, new Where("SSLHostConfigurationID", Where.NOT_EQUAL, Types.INTEGER, sslHostConfigurationID));
        if (hostID != null) {
            crit.where(Where.AND, new Where("HostID", hostID));
        }
        return doSelect(crit, session).isEmpty();
    }

    /**
     * Tries defaultName, then defaultName_2, defaultName_3 and so on, running one query per
     * attempt until a select finds no row. Example: if web and web_2 exist, the first pass finds
     * web taken, the second finds web_2 taken, and the third returns web_3. A null hostID makes
     * the search span all hosts.
     */
    public static String getUniqueName(String defaultName, Integer hostID, TNSession session) throws SQLException {
        String name = defaultName;
        boolean uniqueName = false;
        int postCount = 2;
        while (!uniqueName) {
            Criteria crit = new Criteria();
            crit.where("Name", name);
            if (hostID != null) {
                crit.where(Where.AND, new Where("HostID", hostID));
            }
            if (doSelect(crit, session).isEmpty()) {
                uniqueName = true;
            } else {
                name = defaultName + "_" + postCount;
            }
            postCount++;
        }
        return name;
    }

    public static boolean isLocalDSM(Host host, TNSession con) throws SQLException {
        String hostname = host.getHostname();
        try {
            // Keeps only the first element returned by StringUtilities.getAddressAndPort, the
            // address part; a ValidationException leaves the hostname unchanged.
            hostname = StringUtilities.getAddressAndPort(hostname)[0];
        } catch (ValidationException ex) {
            // keep the hostname as it is
        }
        String dsmHostnameForSSL = Settings.loadSystemSetting(NetworkSettingHidden.dsmHostnameForSSL, con).getValueAsString();
        // A non-empty configured hostname decides the answer alone, compared case-insensitively.
        // The later checks run only when this setting is null or empty.
        if (dsmHostnameForSSL != null && dsmHostnameForSSL.length() > 0) {
            return dsmHostnameForSSL.compareToIgnoreCase(hostname) == 0;
        }
        // search for localhost
        if (ManagerGlobals.getManagerHostname().equalsIgnoreCase(hostname)) {
            return true;
        }
        try {
            // Returns true when any address the hostname resolves to equals the single address
            // from getLocalHost. A resolution failure from either call is logged and treated as
            // not local.
            InetAddress addr = InetAddress.getLocalHost();
            InetAddress[] thisAddrs = InetAddress.getAllByName(hostname);
            for (InetAddress addr2 : thisAddrs) {
                if (addr2.equals(addr)) {
                    return true;
                }
            }
            return false;
        } catch (UnknownHostException e) {
            log.error("Cannot resolve host name " + hostname, e);
            return false;
        }
    }
}
