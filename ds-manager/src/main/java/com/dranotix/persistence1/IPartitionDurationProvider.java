/*
 * Functional interface that returns a duration in minutes for a given SchemaTable.
 */
package com.dranotix.persistence1;

@FunctionalInterface
public interface IPartitionDurationProvider {
	int getDurationMins(SchemaTable st);
}
