package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

public class AppControlSCCPFactory implements ISCCPFactory {

	/**
	 * Provides an interface to security configuration components.
	 *
	 * @return {@link AbstractSecurityConfigurationComponentProvider}
	 */
	public AbstractSecurityConfigurationComponentProvider getProvider() {
		// Every call returns a new provider instance.
		return new AppControlSecurityComponentProvider();
	}
}
