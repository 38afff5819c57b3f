/*
 * Presents one plug-in to the Web UI's extension list as an AbstractExtension. Its id, namespace,
 * version, started state and stop and uninstall permissions are fixed at construction. Start, stop
 * and uninstall delegate to PluginManager and, only after it returns, record a success system
 * event through a tenant connection opened from the caller's UserContext. A DependencyException
 * from PluginManager is logged and turned into a ValidationException whose localized message lists
 * the blocking plug-ins. Auto-start is read and written in the system tenant's database through a
 * T0 connection that is closed in every case.
 */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.extensions.AbstractExtension;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the view of the plug-in for the Web UI.
 */
public class PluginExtension extends AbstractExtension {
    protected static final Log log = LogFactory.getLog(PluginExtension.class);
    private Namespace ns = null;

    private String id = "";

    /**
     * A snapshot of the state at construction; start and stop below do not update it, so
     * isStarted, isRunning, isEnabled, canStart, canStop and getIcon keep reporting the
     * constructor value on this instance.
     */
    private boolean started = false;

    private PluginVersion version = null;

    /**
     * Supplies the locale for the friendly name and for messages in the dependency handlers; those
     * calls make no null check, so it must be set.
     */
    private ITimeZoneAndLocaleProvider lp = null;

    private boolean canStop = false;

    private boolean canUninstall = false;

    public PluginExtension(Namespace _ns, String _id, boolean _started, PluginVersion _version,
                    ITimeZoneAndLocaleProvider _lp, boolean _canStop, boolean _canUninstall) {
        this.ns = _ns;
        this.id = _id;
        this.started = _started;
        this.version = _version;
        this.lp = _lp;
        this.canStop = _canStop;
        this.canUninstall = _canUninstall;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started;
    }

    public boolean isEnabled() {
        return started;
    }

    public Namespace getNamespace() {
        return ns;
    }

    @Override
    public String getVersion() {
        // Requires a non-null version; a null one throws NullPointerException here.
        return version.toString();
    }

    @Override
    public boolean canStart() {
        return !started;
    }

    @Override
    public boolean canStop() {
        return started && canStop;
    }

    @Override
    public boolean canUninstall() {
        return canUninstall;
    }

    @Override
    public String getIcon() {
        if (started) {
            return PlatformAssetPaths.ICON_PLUGIN_START.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_PLUGIN_STOP.getEffectivePath();
        }
    }

    public String getIconTooltip() {
        return "";
    }

    @Override
    public String getDescription() {
        if (ns != null) {
            // Prefers the namespace's friendly name in the caller's locale; a null namespace or an
            // empty name falls through to the generic label, so id "x" gives the localized core
            // "all.extension.plugin" text followed by " x".
            String s = ns.getFriendlyName(lp.getLocale());
            if (!s.isEmpty()) {
                return s;
            }
        }
        return ManagerGlobals.getCoreRM(lp).getString("all.extension.plugin") + " " + id;
    }

    @Override
    public void start(UserContext uc) throws Exception {
        try {
            // Any exception other than DependencyException, whether from PluginManager or from
            // saving the event, reaches the caller unchanged; no event is recorded when the start
            // itself fails.
            PluginManager.start(id, true, 100);
            TNConnection tnc = null;
            try {
                tnc = uc.beginConnection();
                SystemEventPeer.saveEvent(SystemEvent.Type.PLUGIN_START_SUCCESS, new Resource(
                                CoreNamespace.CNS, "all.systemEvents.descriptions.pluginStartSuccess",
                                new Object[] { id }), tnc);
            } finally {
                // Closes the tenant connection even when saving the event fails.
                uc.close(tnc);
            }
        } catch (DependencyException de) {
            log.error("Unable to start plug-in: " + id + " due to dependency on: " + de.getDependencyIDs());
            // The dependency IDs are logged raw but shown to the user through getIDsForDisplay in
            // this extension's locale.
            throw new ValidationException(new Resource(CoreNamespace.CNS,
                            "all.plugin.failToStartDueToDependency",
                            new Object[] { de.getIDsForDisplay(lp) }));
        }
    }

    @Override
    public void stop(UserContext uc) throws Exception {
        try {
            // Mirrors start: the event is written only after PluginManager.stop returns, and a
            // DependencyException here means other plug-ins still require this one.
            PluginManager.stop(id, true, true);
            TNConnection tnc = null;
            try {
                tnc = uc.beginConnection();
                SystemEventPeer.saveEvent(SystemEvent.Type.PLUGIN_STOP_SUCCESS, new Resource(
                                CoreNamespace.CNS, "all.systemEvents.descriptions.pluginStopSuccess",
                                new Object[] { id }), tnc);
            } finally {
                uc.close(tnc);
            }
        } catch (DependencyException de) {
            log.error("Unable to stop plug-in: " + id + " because " + de.getDependencyIDs() + " requires it.");
            throw new ValidationException(new Resource(CoreNamespace.CNS,
                            "all.plugin.failToStopDueToDependency",
                            new Object[] { de.getIDsForDisplay(lp) }));
        }
    }

    @Override
    public void uninstall(UserContext uc) throws Exception {
        try {
            // Same pattern as stop; a DependencyException is reported with the uninstall message
            // key.
            PluginManager.uninstall(id, true);
            TNConnection tnc = null;
            try {
                tnc = uc.beginConnection();
                SystemEventPeer.saveEvent(SystemEvent.Type.PLUGIN_UNINSTALL_SUCCESS, new Resource(
                                CoreNamespace.CNS, "all.systemEvents.descriptions.pluginUninstallSuccess",
                                new Object[] { id }), tnc);
            } finally {
                uc.close(tnc);
            }
        } catch (DependencyException de) {
            log.error("Unable to uninstall plug-in: " + id + " because " + de.getDependencyIDs() + " requires it.");
            throw new ValidationException(new Resource(CoreNamespace.CNS,
                            "all.plugin.failToUninstallDueToDependency", new Object[] { de.getIDsForDisplay(lp) }));
        }
    }

    @Override
    public boolean canControlAutoStart() {
        // Always true, so the UI may toggle auto-start for every plug-in.
        return true;
    }

    @Override
    public boolean isAutoStart() {
        try {
            com.pelsavio.ds.platform.objects.mt.Context t0 = Tenants.getT0SystemContext();
            T0Connection con = null;
            try {
                con = t0.beginT0Connection();
                // Any failure, including getting the system context, is logged and reported as
                // false, so callers cannot tell a disabled flag from an unreadable one.
                return PluginManager.getAutoStart(id, con);
            } finally {
                t0.close(con);
            }
        } catch (Exception ex) {
            log.error("Unable to get auto-start property", ex);
            return false;
        }
    }

    @Override
    public void setAutoStart(boolean autoStart) throws Exception {
        try {
            // Unlike isAutoStart, failures are not swallowed; the connection is still closed in
            // the finally block before the outer catch logs and rethrows.
            com.pelsavio.ds.platform.objects.mt.Context t0 = Tenants.getT0SystemContext();
            T0Connection con = null;
            try {
                con = t0.beginT0Connection();
                PluginManager.setAutoStart(id, autoStart, con);
            } finally {
                t0.close(con);
            }
        } catch (Exception ex) {
            // Errors are logged and then rethrown to the caller.
            log.error("Unable to set auto-start property", ex);
            throw ex;
        }
    }
}
