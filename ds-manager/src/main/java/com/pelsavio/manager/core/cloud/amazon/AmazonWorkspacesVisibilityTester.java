package com.pelsavio.manager.core.cloud.amazon;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Whether the choice to protect Amazon WorkSpaces is offered: not to a manager that runs in an
 * AWS partition without the WorkSpaces service (GovCloud, China).
 */
public class AmazonWorkspacesVisibilityTester extends AbstractVisibilityTester {
    private static final AmazonWorkspacesVisibilityTester instance = new AmazonWorkspacesVisibilityTester();

    protected AmazonWorkspacesVisibilityTester() {
    }

    public static AmazonWorkspacesVisibilityTester getInstance() {
        return instance;
    }

    @Override
    public boolean isVisible(ILimitedContext context) {
        String region = AmazonUtilities.getRegionNameFromMetadata();
        return !region.startsWith("us-gov-") && !region.startsWith("cn-");
    }

    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return isVisible(context);
    }
}
