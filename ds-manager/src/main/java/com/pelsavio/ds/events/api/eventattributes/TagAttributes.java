/*
 * Supplies the tag, tag set ID and tag history attribute names to implementing classes.
 */
package com.pelsavio.ds.events.api.eventattributes;

interface TagAttributes {
	static final String TAGS 			= "Tags";
	static final String TAGSETID		= "TagSetID";
	static final String TAGHISTORIES	= "TagHistories";
}
