/*
 * Registers App Control system event types and active host error types with a SystemEventManager
 * by reflecting over the static fields of two constant classes. Any readable static field of a
 * matching type is registered without further wiring. Each method walks one class and hands every
 * matching field value to the manager.
 */
package com.pelsavio.ds.appcontrol.db;

import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlSystemEvents {
    protected static final Log log = LogFactory.getLog(AppControlSystemEvents.class);

    public static void registerSystemEvents(SystemEventManager manager) {
        // getDeclaredFields returns fields in no particular order, so the order of registration is
        // not fixed.
        Field[] fields = AppControlPluginConstants.class.getDeclaredFields();
        for (Field field : fields) {
            // isAssignableFrom keeps fields whose declared type can hold a SystemEventType,
            // including that exact type. Static fields are read with a null receiver.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(SystemEventType.class)) {
                try {
                    SystemEventType systemEventType = (SystemEventType) field.get(null);
                    manager.registerSystemEvent(systemEventType);
                } catch (IllegalAccessException e) {
                    log.error("Unable to register system event type " + field.getName(), e);
                }
            }
        }
    }

    /**
     * Follows the same pattern as registerSystemEvents, over the ActiveHostErrorType fields of
     * AppControlActiveHostErrorTypes.
     */
    public static void registerActiveHostErrors(SystemEventManager manager) {
        Field[] fields = AppControlActiveHostErrorTypes.class.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(ActiveHostErrorType.class)) {
                try {
                    ActiveHostErrorType errorType = (ActiveHostErrorType) field.get(null);
                    manager.registerActiveHostError(errorType);
                } catch (IllegalAccessException e) {
                    log.error("Unable to register active host error type " + field.getName(), e);
                }
            }
        }
    }
}
