package com.pelsavio.ds.events.api.eventattributes;

/**
 * Log date attribute name that implementing event attribute classes inherit.
 */
interface LogDateAttributes {
	static final String LOGDATE 		= "LogDate";
}
