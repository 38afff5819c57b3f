package com.dranotix.manager.core.alerts.alerttypes;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;

import java.util.List;

/**
 * The alert data factories, one for each namespace that has alert types: a factory loads what the alert types
 * of its namespace decide with.
 */
public class AllAlertDataFactories {

    private static final ThingsByNamespace<IAlertDataFactory> dataFactories = new ThingsByNamespace<IAlertDataFactory>();

    public static void addDataFactory(IAlertDataFactory dataFactory, Namespace namespace) {
        dataFactories.addTo(namespace, dataFactory);
    }

    public static void removeDataFactory(IAlertDataFactory dataFactory, Namespace namespace) {
        dataFactories.removeFrom(namespace, dataFactory);
    }

    public static void removeAllDataFactoriesFor(Namespace namespace) {
        dataFactories.removeAllFrom(namespace);
    }

    /**
     * The factory of a namespace; null when it has none.
     */
    public static IAlertDataFactory getDataFactory(Namespace namespace) {
        List<IAlertDataFactory> list = dataFactories.getAllFrom(namespace);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<IAlertDataFactory> getAll() {
        return dataFactories.getAll();
    }

    public static List<Namespace> getNamespaces() {
        return dataFactories.getNamespaces();
    }
}
