package com.dranotix.manager.core.alerts.alerttypes;

import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertConfig;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered alert types, by namespace, and which active host errors raise the alerts of a type. An alert
 * type is known to its configuration row by its namespace and key.
 */
public class AllAlertTypes {

    private static final ThingsByNamespace<AbstractAlertType<?>> alertTypes = new ThingsByNamespace<AbstractAlertType<?>>();

    /**
     * The active host errors that raise an alert type, by the type's key.
     */
    private static final Map<String, List<ActiveHostErrorType>> activeHostErrorMappings = new ConcurrentHashMap<String, List<ActiveHostErrorType>>();

    public static void addAlertType(AbstractAlertType<?> alertType, Namespace namespace) {
        alertType.setNamespace(namespace);
        for (AbstractAlertType<?> existing : alertTypes.getAllFrom(namespace)) {
            if (existing.getKey().equals(alertType.getKey())) {
                alertTypes.removeFrom(namespace, existing);
            }
        }
        alertTypes.addTo(namespace, alertType);
    }

    public static void removeAlertType(AbstractAlertType<?> alertType, Namespace namespace) {
        alertTypes.removeFrom(namespace, alertType);
    }

    public static void removeAllAlertTypes(Namespace namespace) {
        alertTypes.removeAllFrom(namespace);
    }

    public static List<AbstractAlertType<?>> getAll() {
        return alertTypes.getAll();
    }

    public static AbstractAlertType<?> getAlertType(Namespace namespace, String key) {
        if (namespace == null || key == null) {
            return null;
        }
        for (AbstractAlertType<?> alertType : alertTypes.getAllFrom(namespace)) {
            if (key.equals(alertType.getKey())) {
                return alertType;
            }
        }
        return null;
    }

    /**
     * The registered alert type of a configuration row; null when none is registered.
     */
    public static AbstractAlertType retreiveByAbstractAlertTypeByIAlertConfig(IAlertConfig config) {
        if (config == null) {
            return null;
        }
        return getAlertType(Namespace.getNamespace(config.getNamespace()), config.getResourceKey());
    }

    /**
     * The registered alert type of a stored alert; null when none is registered.
     */
    public static AbstractAlertType retreiveByAbstractAlertTypeByIDatabaseAlert(IDatabaseAlert alert, TNSession session) throws SQLException {
        if (alert.getAlertTypeID() == null) {
            return null;
        }
        AlertTypeConfiguration config = AlertTypeConfigurationPeer.retrieveByPK(alert.getAlertTypeID(), session);
        return retreiveByAbstractAlertTypeByIAlertConfig(config);
    }

    /**
     * Has the active host errors of a type raise the alerts of an alert type.
     */
    public static void registerAlertToActiveHostErrorMapping(AbstractAlertType<?> alertType, ActiveHostErrorType activeHostErrorType) {
        List<ActiveHostErrorType> list = activeHostErrorMappings.computeIfAbsent(alertType.getKey(), k -> Collections.synchronizedList(new ArrayList<ActiveHostErrorType>()));
        if (!list.contains(activeHostErrorType)) {
            list.add(activeHostErrorType);
        }
    }

    /**
     * The active host errors that raise the alerts of a type; empty for none.
     */
    public static List<ActiveHostErrorType> getActiveHostErrorsForAlertTypeStatic(AbstractAlertType<?> alertType) {
        List<ActiveHostErrorType> list = activeHostErrorMappings.get(alertType.getKey());
        return list == null ? Collections.<ActiveHostErrorType>emptyList() : new ArrayList<ActiveHostErrorType>(list);
    }
}
