/*
 * Adds and removes API packages in the global APIPackage registry under this platform's namespace.
 * dsregisterApiPackage removes a single package, while deregisterAll removes every package the
 * namespace holds.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.util.APIPackage;

public class ExtensionApiManager extends AbstractManager {
    protected ExtensionApiManager(Platform platform) {
        super(platform);
    }

    public void registerApiPackage(APIPackage apiPackage) {
        APIPackage.addApiPackage(apiPackage, platform.getNamespace());
    }

    public void dsregisterApiPackage(APIPackage apiPackage) {
        APIPackage.removeApiPackage(platform.getNamespace(), apiPackage);
    }

    @Override
    public void deregisterAll() {
        APIPackage.removeAllApiPackages(platform.getNamespace());
    }
}
