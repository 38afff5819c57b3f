/*
 * Holds only a no-argument constructor and defines no behaviour.
 */
package com.dranotix.manager.webclient.rpcs;

public class DynamicAdministratorSettingSaveBean {
	
	public DynamicAdministratorSettingSaveBean() {
	}

}
