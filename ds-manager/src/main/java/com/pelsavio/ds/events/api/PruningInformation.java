/*
 * Immutable record of pruning settings: the oldest date, partition duration, retention period and
 * a partitioned flag, all fixed in the constructor.
 */
package com.pelsavio.ds.events.api;

import java.util.Date;

public class PruningInformation {
	private final Date oldestDate;
	private final int partitionDuration;
	private final int retentionPeriod;
	private final boolean isPartitioned;

	public PruningInformation(Date date, int partitionDuration,
			int retentionPeriod, boolean isPartitoned) {
		this.oldestDate = date;
		this.partitionDuration = partitionDuration;
		this.retentionPeriod = retentionPeriod;
		this.isPartitioned = isPartitoned;
	}

	public Date getOldestDate() {
		return oldestDate;
	}

	/**
	 * When the flag is false the stored duration is hidden. For example, a duration of 7 with
	 * false gives 0, and with true gives 7.
	 */
	public int getPartitionDuration() {
		return isPartitioned ? this.partitionDuration : 0;
	}

	public int getRetentionPeriod() {
		return this.retentionPeriod;
	}

	public boolean isPartitioned() {
		return this.isPartitioned;
	}
}
