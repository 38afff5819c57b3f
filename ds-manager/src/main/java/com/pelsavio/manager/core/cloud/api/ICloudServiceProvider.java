package com.pelsavio.manager.core.cloud.api;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.manager.core.cloud.CloudProviderData;
import com.pelsavio.manager.core.cloud.exceptions.CloudException;

/**
 * Reaches one kind of cloud provider.
 */
public interface ICloudServiceProvider {

    /**
     * Signs in to the account and reads its objects.
     *
     * @param testOnly sign in and read the account's own object only
     */
    CloudData retrieveCloudObjects(CloudProviderData providerData, boolean testOnly, ILimitedContext context) throws CloudException;
}
