/*
 * Decides container control visibility per tenant by asking the feature flag client for the
 * CONTAINER_CONTROL flag, keyed by the tenant's ID, with false as the default.
 */
package com.pelsavio.ds.containercontrol.models;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

public class ContainerControlTenantVisibilityTester extends AbstractVisibilityTester {

	public boolean isVisible(ILimitedContext limitedContext) {
		return FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.CONTAINER_CONTROL.getKey(),
				limitedContext.getTenantInfo().getID(), false);
	}

	/**
	 * The hideUnlicensedModules choice is ignored, so only the tenant flag counts.
	 */
	public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext limitedContext) {
		return isVisible(limitedContext);
	}

}
