/*
 * Holds the AWS Marketplace module's shared identifiers: its namespace, a scheduler lock, the web
 * installer port, upgrade platform names, the billing view right and four metered billing system
 * event types. Static fields initialize in textual order. NAMESPACE therefore exists before the
 * static block registers its altitude of 50, and before the rights and event types that refer to
 * it are built.
 */
package com.pelsavio.ds.awsmarketplace;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.security.Rights;

public class AWSMarketplacePluginConstants {
    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.awsmarketplace");

    /**
     * The descriptor and this ID are used together for the license evaluator's scheduler lock.
     */
    public static final String AWS_LICENSE_EVALUATOR_SCHEDULER_LOCK_DESCRIPTOR = "AWS_LICENSE_EVALUATOR_THREAD";
    public static final int AWS_LICENSE_EVALUATOR_SCHEDULER_LOCK_ID = 10000;

    public static final int AWS_WEB_INSTALLER_PORT = 8080;

    /**
     * This has the same value, 10000, as the scheduler lock ID.
     */
    public static final int METERED_BILLING_EVENT = 10000;
    public static final int UPGRADE_MANAGER_NODE = 10001;
    public static final String MARKETPLACE_UPGRADE_PLATFORM = "AWS_Marketplace_Upgrade";
    public static final String MARKETPLACE_UPGRADE_PLATFORM_LINUX_2 = "AWS_Marketplace_Linux_2_Upgrade";

    static {
        // register the namespace altitude
        Namespace.registerAltitude(AWSMarketplacePluginConstants.NAMESPACE, 50);
    }

    /**
     * A view-type right keyed under this namespace, with its label taken from the
     * rights.canViewAWSBillingInformation resource.
     */
    public static final Rights AWS_BILLING_INFO_VIEW = new Rights(new RightKey(NAMESPACE,
            "canViewAWSBillingInformation"), new Resource(NAMESPACE, "rights.canViewAWSBillingInformation"),
            Rights.RightType.VIEW);

    /**
     * This array and ALL_AWS_RIGHTS each hold just the billing view right.
     */
    public static final Rights[] ALL_BILLING_RIGHTS = new Rights[] { AWS_BILLING_INFO_VIEW };

    public static final Rights[] ALL_AWS_RIGHTS = new Rights[] { AWS_BILLING_INFO_VIEW };

    /**
     * The four event types take consecutive IDs counted from UPGRADE_MANAGER_NODE: 10001 for
     * success, 10002 for failure, 10003 for exported and 10004 for activation prevented. Success
     * and exported use severity 1, the other two use severity 3, and none is audited.
     */
    public static final SystemEventType AWS_METERED_BILLING_SUCCESS = new SystemEventType.SystemEventTypeBuilder(UPGRADE_MANAGER_NODE)
        .name("AWS_METERED_BILLING_SUCCESS").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.meteredBillingSuccess.title"))
        .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType AWS_METERED_BILLING_FAILURE = new SystemEventType.SystemEventTypeBuilder(UPGRADE_MANAGER_NODE + 1)
        .name("AWS_METERED_BILLING_FAILURE").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.meteredBillingFailure.title"))
        .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType AWS_METERED_BILLING_EXPORTED = new SystemEventType.SystemEventTypeBuilder(UPGRADE_MANAGER_NODE + 2)
        .name("AWS_METERED_BILLING_EXPORTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.meteredBillingExported.title"))
        .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType AWS_ACTIVATION_PREVENTED = new SystemEventType.SystemEventTypeBuilder(UPGRADE_MANAGER_NODE + 3)
        .name("AWS_ACTIVATION_PREVENTED").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.meteredBilling.activationPrevented.title"))
        .auditType(SystemEventType.AuditType.NONE).build();
}
