package com.pelsavio.ds.platform.objects.demo;

import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Makes a module's demonstration data (events, counters) for hosts, when the manager runs in demo
 * mode; plug-ins register one (DemoDataManager).
 */
public interface IDemoDataProvider {

    /**
     * @return the provider that does the work
     */
    IDemoDataProvider getInstance();

    String getProviderName();

    /**
     * Sets up a new demo host's module data.
     */
    void setDataForNewHost(IHost host, boolean activated, boolean recommend);

    void deleteDataForHost(Integer hostID, TNSession session) throws SQLException;

    void deleteDataForHost(List<Integer> hostIDs, TNSession session) throws SQLException;

    /**
     * Called once before data is made for the hosts.
     */
    void preGenerateHostData(TNSession session) throws SQLException;

    /**
     * Makes a host's data for the period.
     */
    void generateHostData(Integer hostID, int hostAssetValue, String mac, String ip, Date from, Date to, TNSession session,
                    ICheckShutdown checkShutdown) throws SQLException;

    /**
     * Called once after data was made for the hosts.
     */
    void postGenerateHostData();
}
