/*
 * Declares the hosted service Namespace and twelve Rights constants built from it, each created
 * once when the class is loaded and shared by every caller. Each right combines a RightKey name, a
 * matching resource key and a RightType of VIEW, UPDATE, DELETE or CREATE, and the private
 * constructor keeps the class from being instantiated.
 */
package com.pelsavio.ds.hostedservice;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Namespace and rights of the hosted service module, which operates the multi-tenant service:
 * tenant accounts and their billing, license rates and the operators' diagnostic views.
 */
public class HostedServicePluginConstants {

    /**
     * Java runs static initializers in textual order, so this must stay declared above every
     * Rights field that reads it; all twelve keys and resources use this one namespace, so
     * changing its string moves every right.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.hostedservice");

    /**
     * Each right pairs a RightKey with a Resource whose key is "rights." followed by the same
     * name.
     */
    public static final Rights ACCOUNT_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeleteAccounts"),
                    new Resource(NAMESPACE, "rights.canDeleteAccounts"),
                    Rights.RightType.DELETE);
    public static final Rights ACCOUNT_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canUpdateAccounts"),
                    new Resource(NAMESPACE, "rights.canUpdateAccounts"),
                    Rights.RightType.UPDATE);
    public static final Rights ACCOUNT_BILLING_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewAccountBilling"),
                    new Resource(NAMESPACE, "rights.canViewAccountBilling"),
                    Rights.RightType.VIEW);
    /**
     * FIXES_VIEW, HEAP_VIEW and the view rights after them all use RightType.VIEW and differ only
     * in the name shared by their key and resource.
     */
    public static final Rights FIXES_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewFixes"),
                    new Resource(NAMESPACE, "rights.canViewFixes"),
                    Rights.RightType.VIEW);
    public static final Rights HEAP_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewHeap"),
                    new Resource(NAMESPACE, "rights.canViewHeap"),
                    Rights.RightType.VIEW);
    /**
     * The key name here is canSaveLicenseRates, not canUpdateLicenseRates, so a lookup by name
     * must use that exact string; the same holds for canViewServerLogs under LOGS_VIEW and
     * canViewQueryTracebacks under QUERY_TRACEBACK_VIEW.
     */
    public static final Rights LICENSE_RATES_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canSaveLicenseRates"),
                    new Resource(NAMESPACE, "rights.canSaveLicenseRates"),
                    Rights.RightType.UPDATE);
    public static final Rights LICENSE_RATES_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewLicenseRates"),
                    new Resource(NAMESPACE, "rights.canViewLicenseRates"),
                    Rights.RightType.VIEW);
    public static final Rights QUERY_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewQuery"),
                    new Resource(NAMESPACE, "rights.canViewQuery"),
                    Rights.RightType.VIEW);
    public static final Rights QUERY_TRACEBACK_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewQueryTracebacks"),
                    new Resource(NAMESPACE, "rights.canViewQueryTracebacks"),
                    Rights.RightType.VIEW);
    public static final Rights LOGS_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewServerLogs"),
                    new Resource(NAMESPACE, "rights.canViewServerLogs"),
                    Rights.RightType.VIEW);
    public static final Rights STACK_TRACE_VIEW =
            new Rights(new RightKey(NAMESPACE, "canViewStackTraces"),
                    new Resource(NAMESPACE, "rights.canViewStackTraces"),
                    Rights.RightType.VIEW);
    /**
     * This is the only CREATE right here, and its key and resource both use
     * canCreateDeviceAuthorizationTokens.
     */
    public static final Rights NETWORK_SECURITY_DEVICE_AUTHORIZATION_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateDeviceAuthorizationTokens"),
                    new Resource(NAMESPACE, "rights.canCreateDeviceAuthorizationTokens"),
                    Rights.RightType.CREATE);

    /**
     * The constructor is private and empty because the class only carries constants.
     */
    private HostedServicePluginConstants() {
    }
}
