/*
 * Factory whose only job is to return a new ContainerControlSecurityComponentProvider on each
 * call.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

public class ContainerControlSCCPFactory implements ISCCPFactory {
	@Override
	public AbstractSecurityConfigurationComponentProvider getProvider() {

		return new ContainerControlSecurityComponentProvider();
	}


}
