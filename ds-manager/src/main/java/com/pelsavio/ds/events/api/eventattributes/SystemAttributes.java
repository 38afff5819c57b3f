/*
 * Supplies the "Time" and "Number" attribute names to implementing classes in this package.
 */
package com.pelsavio.ds.events.api.eventattributes;

interface SystemAttributes {
	static final String TIME 				= "Time";
	static final String NUMBER 				= "Number";
}
