package com.pelsavio.ds.sap;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.sap.db.SAPHost;

import java.sql.SQLException;

/**
 * Adds the SAP extension (SAPHost) to computers: joined with host queries, cached on the host under
 * its table name, and saved with the host.
 */
public class SAPHostPlugin extends Host.HostPlugin {

    @Override
    public void addJoinForExtension(Criteria criteria) {
        criteria.join(SAPHost.class);
    }

    @Override
    public HostExtension getExtension(Host host) {
        if (host.containsProperty(SAPHost.TABLE_NAME)) {
            SAPHost sapHost = (SAPHost) host.getProperty(SAPHost.TABLE_NAME);
            sapHost.setHost(host);
            return sapHost;
        }
        return createNewSAPHost(host);
    }

    /**
     * createObjects forces an insert of an existing extension and creates a missing one; without
     * it, only an extension already on the host is saved.
     */
    @Override
    public void saveExtension(Host host, boolean createObjects, ITNSession session) throws SQLException {
        SAPHost sapHost = host.containsProperty(SAPHost.TABLE_NAME) ? (SAPHost) host.getProperty(SAPHost.TABLE_NAME) : null;
        if (sapHost != null) {
            if (createObjects) {
                sapHost.setNew(true);
            }
            if (!host.getHostID().equals(sapHost.getHostID())) {
                sapHost.setHostID(host.getHostID());
            }
            sapHost.saveExtensionOnly(session);
        } else if (createObjects) {
            createNewSAPHost(host).saveExtensionOnly(session);
        }
    }

    @Override
    public void setPropertiesToNew(Host host) {
        if (host.containsProperty(SAPHost.TABLE_NAME)) {
            ((SAPHost) host.getProperty(SAPHost.TABLE_NAME)).setPropertiesToNew();
        }
    }

    private SAPHost createNewSAPHost(Host host) {
        SAPHost sapHost = new SAPHost();
        sapHost.setHostID(host.getHostID());
        sapHost.setHost(host);
        host.getProperties().put(SAPHost.TABLE_NAME, sapHost);
        return sapHost;
    }
}
