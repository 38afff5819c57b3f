/*
 * Keeps a process-wide registry of setting-change callbacks and runs them when a setting changes.
 * Plug-ins register callbacks per setting under their namespace, deregisterAll drops every
 * callback of one namespace, and onSystemSettingChanged hands the setting, new value and tenant to
 * that setting's callbacks in registration order. The static registry is a concurrent map of
 * copy-on-write lists, so registration and removal may run while notifications iterate.
 */
package com.pelsavio.manager.core.messaging;

import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calls the callbacks that plug-ins registered for a system setting when its value changes.
 */
public final class SettingChangeHandler {
    private static final Log log = LogFactory.getLog(SettingChangeHandler.class);

    /**
     * The setting that changed, its new value and the tenant it changed for.
     */
    public static class SettingChangeCallbackData {
        private final ISystemSettingInfo setting;
        private final String newValue;
        private final TenantInfo tenantInfo;

        public SettingChangeCallbackData(ISystemSettingInfo setting, String newValue, TenantInfo tenantInfo) {
            this.setting = setting;
            this.newValue = newValue;
            this.tenantInfo = tenantInfo;
        }

        public ISystemSettingInfo getSetting() {
            return setting;
        }

        public String getNewValue() {
            return newValue;
        }

        public TenantInfo getTenantInfo() {
            return tenantInfo;
        }
    }

    /**
     * Pairs a callback with the namespace that owns it, so deregisterAll can find it.
     */
    private static final class Registration {
        private final Namespace namespace;
        private final IVoidCallback<SettingChangeCallbackData, Exception> callback;

        private Registration(Namespace namespace, IVoidCallback<SettingChangeCallbackData, Exception> callback) {
            this.namespace = namespace;
            this.callback = callback;
        }
    }

    /**
     * Keyed by the setting object, so lookups rely on its equals and hashCode.
     */
    private static final Map<ISystemSettingInfo, List<Registration>> registrations = new ConcurrentHashMap<>();

    private SettingChangeHandler() {
    }

    public static void registerOnSystemSettingChangeCallback(Namespace namespace, ISystemSettingInfo setting,
            IVoidCallback<SettingChangeCallbackData, Exception> callback) {
        // computeIfAbsent creates each list once even when two threads register first at the same
        // time; the same callback registered twice runs twice.
        registrations.computeIfAbsent(setting, s -> new CopyOnWriteArrayList<>()).add(new Registration(namespace, callback));
    }

    public static void deregisterAll(Namespace namespace) {
        for (List<Registration> list : registrations.values()) {
            // Emptied lists stay in the map and only cost an empty iteration later.
            list.removeIf(registration -> registration.namespace.equals(namespace));
        }
    }

    /**
     * Calls the callbacks registered for the setting. A failing callback is logged and the others
     * still run.
     */
    public static void onSystemSettingChanged(ISystemSettingInfo setting, String newValue, TenantInfo tenantInfo) {
        List<Registration> list = registrations.get(setting);
        if (list == null) {
            return;
        }
        SettingChangeCallbackData data = new SettingChangeCallbackData(setting, newValue, tenantInfo);
        // Iterates a snapshot, so callbacks that register or deregister during the loop affect
        // only later changes.
        for (Registration registration : new ArrayList<>(list)) {
            try {
                registration.callback.performVoidCallback(data);
            } catch (Exception e) {
                log.error("Setting change callback of " + registration.namespace + " failed", e);
            }
        }
    }
}
