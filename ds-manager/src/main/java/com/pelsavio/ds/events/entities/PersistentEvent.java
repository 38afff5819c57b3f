/*
 * Abstract base for event entities that exposes the shared properties EventType, HostID, LogDate,
 * TagSetID and UniqueID through string property names. Each accessor is bound by Jackson to a JSON
 * field of the same name. Tag histories are kept as one JSON string property: they are encoded on
 * set and decoded again on every get through a shared ObjectMapper. addToLogBatch by default only
 * appends the event to the caller's batch and ignores its other parameters.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.events.history.ErrorTagHistory;
import com.pelsavio.ds.events.history.TagHistory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PersistentEvent extends TNPersistentObject
{
	protected static final Log log = LogFactory.getLog(PersistentEvent.class);

	public static final int MAX_STRING_LENGTH = 2000;
	public static final int MAX_NAME_LENGTH = 254;
	public static final int MAX_FILENAME_LENGTH = 255;

	/**
	 * One mapper shared by all events. Jackson's ObjectMapper can be used from many threads once
	 * it is set up, and it is not reconfigured here.
	 */
	static final ObjectMapper jsonFactory = new ObjectMapper();

	@JsonProperty("EventType")
	public String getEventType()
	{
		return this.getPropertyAsString("EventType");
	}

	@JsonProperty("EventType")
	public void setEventType(String eventType)
	{
		this.setProperty("EventType", eventType);
	}

	@JsonProperty("HostID")
	public Integer getHostID()
	{
		return this.getPropertyAsInteger("HostID");
	}

	@JsonProperty("HostID")
	public void setHostID(Integer hostID)
	{
		this.setProperty("HostID", hostID);
	}

	@JsonProperty("LogDate")
	public Date getLogDate()
	{
		return this.getPropertyAsDate("LogDate");
	}

	@JsonProperty("LogDate")
	public void setLogDate(Date logDate)
	{
		this.setProperty("LogDate", logDate);
	}

	@JsonProperty("TagHistories")
	public List<TagHistory> getTagHistories()
	{
		// The cast relies on the property holding the JSON string that setTagHistories stores.
		String tagHistoriesJson = (String) this.getProperty("TagHistories");
		if (null != tagHistoriesJson && !tagHistoriesJson.isEmpty())
		{
			List<TagHistory> tagHistories;
			try
			{
				tagHistories = jsonFactory.readValue(tagHistoriesJson, new TypeReference<List<TagHistory>>()
				{
				});
			}
			catch (Exception e)
			{
				// A decoding failure is logged only at debug level and returns
				// ErrorTagHistory.ERROR_LIST instead of throwing. Callers must check for that list
				// to detect bad data.
				log.debug("Caught exception decoding tag histories", e);
				return ErrorTagHistory.ERROR_LIST;
			}
			// The JSON text "null" decodes to null, so it falls through to the empty list, just
			// like a missing or empty string.
			if (null != tagHistories)
				return tagHistories;
		}

		return Collections.emptyList();
	}

	@JsonProperty("TagHistories")
	public void setTagHistories(List<TagHistory> tagHistories) throws IOException
	{
		// A null list is written as the text "null", which getTagHistories later reads back as an
		// empty list. A serialisation failure surfaces as IOException and leaves the stored
		// property unchanged.
		String tagHistoriesJson = jsonFactory.writeValueAsString(tagHistories);
		this.setProperty("TagHistories", tagHistoriesJson);
	}

	@JsonProperty("TagSetID")
	public Integer getTagSetID()
	{
		return this.getPropertyAsInteger("TagSetID");
	}

	@JsonProperty("TagSetID")
	public void setTagSetID(Integer tagSetID)
	{
		this.setProperty("TagSetID", tagSetID);
	}

	@JsonProperty("UniqueID")
	public String getUniqueID()
	{
		return this.getPropertyAsString("UniqueID");
	}

	@JsonProperty("UniqueID")
	public void setUniqueID(String uniqueID)
	{
		this.setProperty("UniqueID", uniqueID);
	}

	public void addToLogBatch(List<TNPersistentObject> logBatch, Consumer<Integer> insertCountRecorder, Map<Integer, Long> intToLongMap,
			ITNConnection connection) throws SQLException
	{
		// Records no insert count and does not touch the id map or the connection.
		logBatch.add(this);
	}
}
