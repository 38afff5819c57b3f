package com.pelsavio.ds.events.api.eventattributes;

/**
 * Host asset value attribute name that implementing event attribute classes inherit.
 */
interface HostAssetValueAttributes {
	static final String HOSTASSETVALUE 	= "HostAssetValue";
}
