/*
 * Supplies the "UniqueID" attribute name to the event attribute classes that implement it.
 */
package com.pelsavio.ds.events.api.eventattributes;

interface UniqueIdAttributes {
	static final String UNIQUEID 		= "UniqueID";
}
