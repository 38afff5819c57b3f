/*
 * Wraps a ContainerControlProtocolObject as a configuration element under the fixed name
 * "ContainerControl", passing both to ConfigurationElement.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;

public class ContainerControlConfigurationElement extends ConfigurationElement {
	public ContainerControlConfigurationElement(ContainerControlProtocolObject element) {
		super("ContainerControl", element);
	}

}
