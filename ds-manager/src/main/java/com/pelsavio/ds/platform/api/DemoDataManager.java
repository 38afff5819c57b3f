/*
 * Forwards demo data providers to the global DemoData registry under this platform's namespace;
 * deregisterAll removes every provider of that namespace at once.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.demo.DemoData;
import com.pelsavio.ds.platform.objects.demo.IDemoDataProvider;

public class DemoDataManager extends AbstractManager {
    DemoDataManager(Platform platform) {
        super(platform);
    }

    public void registerDemoDataProvider(IDemoDataProvider provider) {
        DemoData.registerDemoDataProvider(platform.getNamespace(), provider);
    }

    @Override
    public void deregisterAll() {
        DemoData.deregisterAllDemoDataProviders(platform.getNamespace());
    }
}
