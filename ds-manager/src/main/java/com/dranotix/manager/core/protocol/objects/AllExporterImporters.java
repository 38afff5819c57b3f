package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.protocol.ExporterImporter;

/**
 * The exporters/importers plug-ins register for the top level components of the security configuration.
 */
public class AllExporterImporters {

    public static final ThingsByNamespace<ExporterImporter> exporterImporters = new ThingsByNamespace<ExporterImporter>();
}
