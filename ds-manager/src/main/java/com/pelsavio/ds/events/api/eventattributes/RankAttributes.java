package com.pelsavio.ds.events.api.eventattributes;

/**
 * Rank attribute name that implementing event attribute classes inherit.
 */
interface RankAttributes {
	static final String RANK 			= "Rank";
}
