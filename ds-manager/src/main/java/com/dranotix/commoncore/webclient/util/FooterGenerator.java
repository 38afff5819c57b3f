package com.dranotix.commoncore.webclient.util;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ui.AbstractFooterGenerator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The footer generators that plug-ins register, by the namespace of the plug-in, so that a
 * plug-in that is removed takes its footers with it.
 */
public class FooterGenerator {

    private static final Map<Namespace, List<AbstractFooterGenerator>> generators = new ConcurrentHashMap<>();

    private FooterGenerator() {
    }

    public static void registerFooterGenerator(Namespace namespace, AbstractFooterGenerator generator) {
        generators.computeIfAbsent(namespace, k -> new CopyOnWriteArrayList<>()).add(generator);
    }

    public static void deregisterAllFooterGenerators(Namespace namespace) {
        generators.remove(namespace);
    }
}
