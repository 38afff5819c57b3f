/*
 * Holds the short string keys used for per-thread log context entries such as thread, tenant,
 * user, heartbeat and correlation ids; the private constructor blocks instances.
 */
package com.pelsavio.ds.utils.log;

public final class MDCKeys {

    public static final String THREAD_ID = "ThID";
    public static final String TENANT_ID = "TID";
    public static final String TENANT_NAME = "TNAME";

    public static final String USER_ID = "UID";
    public static final String USER_NAME = "UNAME";
    public static final String HEARTBEAT_ID = "HBID";
    public static final String COMMS_CORRELATION_ID = "CCID";


    private MDCKeys() {

    }

}
