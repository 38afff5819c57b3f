/*
 * Registers sort columns for metered billing data lists: interval ending and quantity map to
 * database columns, while variant and billed state sort in memory with case-insensitive
 * comparators.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;

public class AWSMarketplaceSortingDefinitions {

	public static void setSortingForMeteredBillingDatas(Sorting2<MeteredBillingData> sorting) {
		sorting.addDefaultSortColumnMap("summaryIntervalEnding", MeteredBillingData.getSchemaTableStatic(), "IntervalEnding");
		sorting.addSortColumnMap("summaryVariant", (o1, o2) -> o1.getSummaryVariant().compareToIgnoreCase(o2.getSummaryVariant()));
		sorting.addDefaultSortColumnMap("quantity", MeteredBillingData.getSchemaTableStatic(), "Quantity");
		sorting.addSortColumnMap("summaryBilledState", (o1, o2) -> o1.getSummaryBilledState().compareToIgnoreCase(o2.getSummaryBilledState()));
		// The icon column sorts by the same billed-state text as summaryBilledState, so both
		// columns give the same order.
		sorting.addSortColumnMap("billedStateIcon", (o1, o2) -> o1.getSummaryBilledState().compareToIgnoreCase(o2.getSummaryBilledState()));
	}

}
