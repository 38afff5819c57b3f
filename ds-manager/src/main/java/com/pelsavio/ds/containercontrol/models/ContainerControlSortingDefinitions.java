/*
 * Registers the sort options for the container control event list on a Sorting2 instance supplied
 * by the caller. The log date is the default sort column and is described by its source, field and
 * attribute type instead of a comparator. Every other column gets an in-memory comparator over a
 * string getter of ContainerControlJSONEvent.
 */
package com.pelsavio.ds.containercontrol.models;

import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.containercontrol.events.ContainerControlJSONEvent;
import com.pelsavio.ds.events.api.eventattributes.ContainerControlEventAttributes;

public class ContainerControlSortingDefinitions {
	public static void setSortingForContainerControlEvents(Sorting2<ContainerControlJSONEvent> sorting) {
		sorting.addDefaultSortColumnMap("summaryLogDate", "containercontrolevents", "LogDate", ContainerControlEventAttributes.getType("LogDate"));
		// Each remaining key is paired with a case-insensitive comparison, so "Host-A" and
		// "host-a" sort as equal.
		sorting.addSortColumnMap("summaryHostname", (t1, t2) -> t1.getSummaryHostname().compareToIgnoreCase(t2.getSummaryHostname()));
		sorting.addSortColumnMap("summaryBlockReason", (t1, t2) -> t1.getSummaryBlockReason().compareToIgnoreCase(t2.getSummaryBlockReason()));
		sorting.addSortColumnMap("summaryActionTaken", (t1, t2) -> t1.getSummaryActionTaken().compareToIgnoreCase(t2.getSummaryActionTaken()));
		sorting.addSortColumnMap("containerControlRepositoryTag", (t1, t2) -> t1.getContainerControlRepositoryTag().compareToIgnoreCase(t2.getContainerControlRepositoryTag()));
		sorting.addSortColumnMap("containerControlImageDigest", (t1, t2) -> t1.getContainerControlImageDigest().compareToIgnoreCase(t2.getContainerControlImageDigest()));
		sorting.addSortColumnMap("containerControlDockerAction", (t1, t2) -> t1.getContainerControlDockerAction().compareToIgnoreCase(t2.getContainerControlDockerAction()));
	}
}
