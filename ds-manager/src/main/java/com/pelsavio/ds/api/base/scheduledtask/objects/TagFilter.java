/*
 * Data model for the tag filter of a scheduled report. `type` chooses between all events, untagged
 * events or specific tags, and `tags` holds the names for the specific-tags case. Jackson reads
 * and writes each Type as the lowercase string in its JsonProperty, while `getValue` and
 * `forValue` give its numeric form. Setters and the chaining with* methods write the same two
 * fields.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("TagFilter")
@ApiModel(description = "Details for a tag filter. For reports that contain event data, identifies the tags of the events to include in the report.")
public class TagFilter {

	@ApiModelProperty(value = "Type of tag filter.")
	private Type type;
	@ApiModelProperty(value = "Tags to be used when type is: specific-tags")
	private String[] tags;

	public enum Type implements APIEnum {
		@JsonProperty("all")
		ALL(0),
		@JsonProperty("untagged")
		UNTAGGED(1),
		@JsonProperty("specific-tags")
		SPECIFIC_TAGS(2);

		private final int value;

		Type(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		/**
		 * Scans the three constants by int code. An unknown code, such as 3, throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static Type forValue(int value) {
			for (Type t : Type.values()) {
				if (t.getValue() == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Type: " + value);
		}
	}

	public Type getType() {
		return this.type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public TagFilter withType(Type type) {
		this.type = type;
		return this;
	}

	public String[] getTags() {
		return this.tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public TagFilter withTags(String[] tags) {
		this.tags = tags;
		return this;
	}

	/**
	 * Replaces `tags` with a new array built from the list that TaggingUtilities makes from the
	 * delimited string. Any earlier array is dropped rather than merged.
	 */
	public TagFilter withTagString(String tagString) {
		this.tags = TaggingUtilities.getTagStringListFromDelimitedString(tagString).toArray(new String[0]);
		return this;
	}
}
