package com.pelsavio.ds.events.api.eventattributes;

/**
 * Host ID attribute name that implementing event attribute classes inherit.
 */
interface HostIdAttributes {
	static final String HOSTID 			= "HostID";
}
