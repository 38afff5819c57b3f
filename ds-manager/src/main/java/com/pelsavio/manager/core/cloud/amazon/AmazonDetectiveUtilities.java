package com.pelsavio.manager.core.cloud.amazon;

import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;

import org.apache.commons.lang.StringUtils;

/**
 * The button that opens an EC2 instance's profile in Amazon Detective, from the instance ID and
 * region that the instance's agent reports.
 */
public final class AmazonDetectiveUtilities {
    static final String LINK = "https://console.aws.amazon.com/detective/home?region=%s#entities/Ec2Instance/%s";
    static final String GOVCLOUD_LINK = "https://console.amazonaws-us-gov.com/detective/home?region=%s#entities/Ec2Instance/%s";

    private AmazonDetectiveUtilities() {
    }

    /**
     * Whether the host is an EC2 instance, for which the button is offered.
     */
    public static boolean isAmazonDetectiveButtonShown(Host host) {
        if (host == null) {
            return false;
        }
        Integer type = host.getCloudObjectType();
        return (type != null && type.intValue() == CloudResourceType.AWS_EC2_INSTANCE.getTypeCode())
                || StringUtils.startsWith(host.getAgentReportedAmazonInstanceId(), "i-");
    }

    /**
     * Whether the button is off: the host is no EC2 instance, or its agent has not reported the
     * instance ID and region yet.
     */
    public static boolean isAmazonDetectiveButtonDisabled(Host host) {
        return !isAmazonDetectiveButtonShown(host) || StringUtils.isEmpty(host.getAgentReportedAmazonInstanceId())
                || StringUtils.isEmpty(host.getAgentReportedAmazonRegion());
    }

    public static String getAmazonDetectiveLink(Host host, ILimitedContext context) {
        if (isAmazonDetectiveButtonDisabled(host)) {
            return "";
        }
        String region = host.getAgentReportedAmazonRegion();
        return String.format(region.startsWith("us-gov-") ? GOVCLOUD_LINK : LINK, region, host.getAgentReportedAmazonInstanceId());
    }
}
