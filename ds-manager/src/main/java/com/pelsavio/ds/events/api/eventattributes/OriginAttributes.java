package com.pelsavio.ds.events.api.eventattributes;

/**
 * Origin attribute name that implementing event attribute classes inherit.
 */
interface OriginAttributes {
	static final String ORIGIN 			= "Origin";
}
