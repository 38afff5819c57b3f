package com.pelsavio.ds.platform.plugin;

import com.pelsavio.ds.platform.objects.Namespace;

/**
 * This is a type of namespace that encodes the ID of the plug-in in it.
 */
public class PluginNamespace extends Namespace {
    private static final long serialVersionUID = 1L;

    /**
     * Only this package or subclasses may create plug-in namespaces.
     */
    protected PluginNamespace(String namespace) {
        super(namespace);
    }
}
