package com.pelsavio.ds.platform.objects.demo;

import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

/**
 * The base of the demo data providers: new hosts get no module data and the steps before and after
 * generation do nothing, unless a provider overrides them.
 */
public abstract class AbstractDemoDataProvider implements IDemoDataProvider {

    @Override
    public abstract AbstractDemoDataProvider getInstance();

    @Override
    public void setDataForNewHost(IHost host, boolean activated, boolean recommend) {
    }

    @Override
    public void preGenerateHostData(TNSession session) throws SQLException {
    }

    @Override
    public void postGenerateHostData() {
    }

    @Override
    public String toString() {
        return getProviderName();
    }
}
