/*
 * Collects ScheduledTask objects in an APIArrayList and writes them under the JSON property
 * scheduledTasks; withScheduledTask adds one task and returns this for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ScheduledTasks extends APIArrayList<ScheduledTask> {
	public ScheduledTasks withScheduledTask(ScheduledTask t) {
		add(t);
		return this;
	}

	@JsonProperty("scheduledTasks")
	public List<ScheduledTask> list() {
		return this.objectList;
	}

}
