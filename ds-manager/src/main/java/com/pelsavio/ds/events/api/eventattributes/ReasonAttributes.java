/*
 * Supplies the "Reason" attribute name to implementing classes in this package.
 */
package com.pelsavio.ds.events.api.eventattributes;

interface ReasonAttributes {
	static final String REASON 				= "Reason";
}
