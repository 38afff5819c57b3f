/*
 * Collects callbacks grouped by platform namespace in a static store shared by all instances, and
 * runs every one of them when notifyFullStart is called.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.ds.platform.objects.GenericCallback;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartupManager extends AbstractManager {
    public static final Log log = LogFactory.getLog(StartupManager.class);
    private static ThingsByNamespace<GenericCallback> fullStartCallbacks = new ThingsByNamespace<GenericCallback>();

    StartupManager(Platform p) {
        super(p);
    }

    public void registerFullStartCallback(GenericCallback callback) {
        fullStartCallbacks.addTo(this.platform.getNamespace(), callback);
    }

    public void deregisterAll() {
        fullStartCallbacks.removeAllFrom(this.platform.getNamespace());
    }

    /**
     * This is static so the caller needs no manager; a callback that throws is logged as a
     * warning, and the loop goes on with the rest.
     */
    public static void notifyFullStart() {
        for (GenericCallback gc : fullStartCallbacks.getAll()) {
            try {
                gc.callback();
            } catch (Exception ex) {
                log.warn("Unable to complete start notification", ex);
            }
        }
    }
}
