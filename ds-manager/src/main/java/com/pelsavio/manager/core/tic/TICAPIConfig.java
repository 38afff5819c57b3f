package com.pelsavio.manager.core.tic;

import com.dranotix.manager.core.db.Proxy;

import java.io.Serializable;

/**
 * Where the managed detection and response (threat intelligence) service is and how the manager
 * identifies itself to it: the service address, the company GUID, the service token and the
 * proxy to go through (null for none).
 */
public class TICAPIConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String serverURL;
    private final String companyGUID;
    private final String serviceToken;
    private final Proxy proxy;

    public TICAPIConfig(String serverURL, String companyGUID, String serviceToken, Proxy proxy) {
        this.serverURL = serverURL;
        this.companyGUID = companyGUID;
        this.serviceToken = serviceToken;
        this.proxy = proxy;
    }

    public String GetServerURL() {
        return serverURL;
    }

    public String getCompanyGUID() {
        return companyGUID;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public Proxy getProxy() {
        return proxy;
    }
}
