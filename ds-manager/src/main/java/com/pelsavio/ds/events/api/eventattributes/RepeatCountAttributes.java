/*
 * Supplies the "RepeatCount" attribute name to implementing classes in this package.
 */
package com.pelsavio.ds.events.api.eventattributes;

interface RepeatCountAttributes {
	static final String REPEATCOUNT 		= "RepeatCount";
}
