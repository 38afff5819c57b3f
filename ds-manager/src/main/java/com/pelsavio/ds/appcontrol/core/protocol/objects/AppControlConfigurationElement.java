/*
 * Wraps an App Control protocol object as a configuration element named "AppControl" and writes it
 * by letting that object serialize itself.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;

/**
 * Configuration element for the App Control values.
 */
public class AppControlConfigurationElement extends ConfigurationElement {
    public AppControlConfigurationElement(AppControlProtocolObject element) {
        super("AppControl", element);
    }

    /**
     * The introspector is ignored; the cast holds because the only constructor accepts an
     * AppControlProtocolObject.
     */
    @Override
    public void write(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        ((AppControlProtocolObject) getProtocolObject()).writeBean(xmlWriter);
    }
}
