/*
 * Adds and removes vulnerability shield applier factories and revert callbacks in shared
 * registries, each filed under this platform's namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.vs.AllApplierFactories;
import com.dranotix.manager.webclient.screens.VulnerabilityShieldUpdatesBean;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;

public class SecurityUpdateApplierManager extends AbstractManager
{
    protected SecurityUpdateApplierManager(Platform p)
    {
        super(p);
    }

    public void registerApplierFactory(IApplierFactory applierFactory) {
        AllApplierFactories.factories.addTo(this.platform.getNamespace(), applierFactory);
    }

    /**
     * Callbacks cannot be removed one at a time here; they are removed only in bulk through
     * deregisterAll.
     */
    public void registerVSURevertDetectOnlyCallbacks(VulnerabilityShieldUpdatesBean.IVSURevertDetectOnlyCallback callback) {
        VulnerabilityShieldUpdatesBean.registerVSURevertDetectOnlyCallback(this.platform.getNamespace(), callback);
    }

    public void deregisterApplierFactory(IApplierFactory applierFactory) {
        AllApplierFactories.factories.removeFrom(this.platform.getNamespace(), applierFactory);
    }

    /**
     * Clears both the applier factories and the callbacks filed under this namespace.
     */
    public void deregisterAll() {
        AllApplierFactories.factories.removeAllFrom(this.platform.getNamespace());
        VulnerabilityShieldUpdatesBean.deregisterVSURevertDetectOnlyCallbacks(this.platform.getNamespace());
    }
}
