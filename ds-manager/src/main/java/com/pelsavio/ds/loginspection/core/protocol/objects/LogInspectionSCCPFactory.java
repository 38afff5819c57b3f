/*
 * Supplies a new LogInspectionSecurityComponentProvider each time getProvider is called, through
 * the ISCCPFactory interface.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

public class LogInspectionSCCPFactory implements ISCCPFactory {

	public AbstractSecurityConfigurationComponentProvider getProvider() {
		return new LogInspectionSecurityComponentProvider();
	}

}
