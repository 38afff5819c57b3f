/*
 * Maps a scheduled task's tag filter between the database columns and the API TagFilter. convert
 * reads the stored type code and tag string. apply writes values back and leaves a column
 * untouched when its input is null.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.api.base.scheduledtask.objects.TagFilter;

public class TagFilterAPI {

	public static TagFilter convert(ScheduledTask dbScheduledTask) {
		return new TagFilter()
				.withType(TagFilter.Type.forValue(dbScheduledTask.getTagFilterType()))
				.withTagString(dbScheduledTask.getTagFilterTagString());
	}

	public static void apply(ScheduledTask dbScheduledTask, TagFilter tagFilter) {
		if (tagFilter == null) {
			return;
		}

		TagFilter.Type tagFilterType = tagFilter.getType();

		if (tagFilterType != null) {
			dbScheduledTask.setTagFilterType(tagFilterType.getValue());
		}

		String[] tagFilterValue = tagFilter.getTags();

		if (tagFilterValue != null) {
			StringBuilder builder = new StringBuilder();
			for (String tag : tagFilterValue) {
				// Null and blank tags are dropped, and other tags are kept untrimmed, so {"a", "
				// ", null, "b"} stores "a,b". An empty array stores an empty string.
				if (tag != null && !tag.trim().isEmpty()) {
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(tag);
				}
			}

			dbScheduledTask.setTagFilterTagString(builder.toString());
		}
	}

}
