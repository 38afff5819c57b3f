/*
 * Collapses a stream of App Control security events into a bounded list. process buckets each
 * event first by an event type derived from its Operation and BlockReason properties, then by its
 * Path and FileName. For each key it keeps the latest event and a running repeat count.
 * getAggregatedEvents walks each type and emits its most repeated keys one by one, with
 * AggregationType and RepeatCount set, then folds the overflow into a single event marked
 * AggregationType 2.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.pelsavio.ds.appcontrol.events.AppControlEventConstants;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.JsonTokenBatchId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppControlSecurityEventAggregator {
	
	/**
	 * Per-type cap on returned rows. With more keys than this, only the first MAX_DB_EVENTS - 1
	 * stay separate and the rest share one aggregated row.
	 */
	private static final int MAX_DB_EVENTS = 11;

	/**
	 * Groups events of one type by Path and FileName. A missing property leaves its field null,
	 * and EqualsBuilder and HashCodeBuilder treat null as a value, so all events lacking both
	 * properties share one key.
	 */
	private class EventKey {
		
		private String path;
		private String fileName;
		
		public EventKey(JSONEvent event) {				
			if (event.getPropertyAsString("FileName") != null) {
				this.fileName = event.getPropertyAsString("FileName");
			} 
			
			if (event.getPropertyAsString("Path") != null) {
				this.path = event.getPropertyAsString("Path");
			}
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder(3,23).append(path).append(fileName).toHashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (!obj.getClass().equals(getClass())) {
				return false;
			}
			EventKey rhs = (EventKey)obj;
			return new EqualsBuilder().append(path, rhs.path)
					.append(fileName, rhs.fileName).isEquals(); 
		}
		
	}
	
	/**
	 * Holds the event that currently represents a key and how many events have mapped to it. The
	 * copy constructor shares the event reference rather than copying the event.
	 */
	private class Value {
		
		private JSONEvent event;
		private int repeatCount;
		
		public Value(JSONEvent event) {
			this.event = event;
			this.repeatCount = 1;
		}
		
		public Value(Value other) {
			this.event = other.event;
			this.repeatCount = other.repeatCount;
		}
		
		public void increment() {
			this.repeatCount++;
		}
		
		public void add(int count) {
			this.repeatCount += count;
		}
		
		public void setEvent(JSONEvent node) {
			this.event = node;
		}
		
		public JSONEvent getEvent() {
			return this.event;
		}
		
		public int getRepeatCount() {
			return this.repeatCount;
		}
	}
	
	private Map<AppControlEventConstants.AppControlEventType, Map<EventKey,Value> > aggregationMap = new HashMap<AppControlEventConstants.AppControlEventType, Map<EventKey,Value> >();
	
	public AppControlSecurityEventAggregator() {
		
	}
	
	public void process(JSONEvent event) {
		
		// Events are split by type first so that the cap in getAggregatedEvents applies per type,
		// not across all events.
		AppControlEventConstants.AppControlEventType eventType = getEventType(event);		
		Map<EventKey,Value> innerMap = aggregationMap.get(eventType);
		
		if(innerMap == null) {
			innerMap = new HashMap<EventKey,Value>();
			aggregationMap.put(eventType, innerMap);
		}
		
		EventKey eventKey = new EventKey(event);	
		Value value = innerMap.get(eventKey);
		
		if(value == null) {
			value = new Value(event);
			innerMap.put(eventKey, value);
		} else {
			// keep the batch token of the first event when replacing it with the latest one
			JsonTokenBatchId jsonToken = (JsonTokenBatchId)value.getEvent().getProperty("jsonToken");
			// Replaces the stored event with the newest one, so the returned event carries the
			// latest details while the count keeps growing.
			value.setEvent(event);
			value.getEvent().setProperty("jsonToken", jsonToken);
			value.increment();
		}
	}
	
	private AppControlEventConstants.AppControlEventType getEventType(JSONEvent event) {		
		
		// Missing properties fall back to the UNKNOWN constants rather than null.
		AppControlEventConstants.OperationType operation = AppControlEventConstants.OperationType.OPERATION_UNKNOWN;
		if (event.getPropertyAsString("Operation") != null) {
			String operationString = event.getPropertyAsString("Operation");
			operation = AppControlEventConstants.OperationType.fromValue(operationString);
		}

		AppControlEventConstants.BlockReason blockReason = AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN;
		if (event.getPropertyAsString("BlockReason") != null) {
			// The property's presence is tested as a string, but its value is read as an integer.
			blockReason = AppControlEventConstants.BlockReason.fromValue(event.getPropertyAsInteger("BlockReason"));
		}	
		
		return AppControlEventConstants.AppControlEventType.getEventType(operation,blockReason);
	}	

	public List<JSONEvent> getAggregatedEvents() {
		
		List<JSONEvent> toReturn = new ArrayList<JSONEvent>();
		// Sorts by repeat count in descending order so the most frequent keys are the ones kept
		// separate. Ties have no defined order.
		Comparator<Map.Entry<EventKey, Value>> byRepeatCount = (Map.Entry<EventKey, Value> left, Map.Entry<EventKey, Value> right) -> 					 
			Integer.compare(right.getValue().getRepeatCount(), left.getValue().getRepeatCount());	
		
		for(AppControlEventConstants.AppControlEventType eventType : aggregationMap.keySet()) {
			
			Map<EventKey,Value> innerMap = aggregationMap.get(eventType);
			List<Map.Entry<EventKey, Value>> sortedEvents = innerMap.entrySet().stream().sorted(byRepeatCount).collect(Collectors.toList());			
			
			int count = 1;
			Value eventTypeAggregationValue = null;			
			for(Map.Entry<EventKey,Value> entry : sortedEvents ) {
				
				// Worked example with MAX_DB_EVENTS at 11. With exactly 11 keys, all 11 are
				// emitted separately. With 12 keys, counts 1 to 10 are emitted and keys 11 and 12
				// fall through to the fold below.
				if(count  < MAX_DB_EVENTS ||  sortedEvents.size() == MAX_DB_EVENTS) {
					
					JSONEvent event = entry.getValue().getEvent();
					int repeatCount = entry.getValue().getRepeatCount();										
					// AggregationType is 0 for a single occurrence and 1 for a repeated one, while
					// 2 marks the folded overflow row.
					short aggregationType = (repeatCount == 1) ? (short) 0 : (short) 1;
					
					event.setProperty("AggregationType", aggregationType);
					event.setProperty("RepeatCount", repeatCount);					
					toReturn.add(event);
					
				} else {
	
					// the remaining events of this type are folded into one aggregated event
					if(eventTypeAggregationValue == null) {
						// The folded row reuses the event of the first overflow entry, which is
						// the most repeated of the leftovers, and starts from its count. Later
						// entries only add their counts.
						eventTypeAggregationValue = new Value(entry.getValue());							
					} else {
						eventTypeAggregationValue.add(entry.getValue().getRepeatCount());
					}
				}
				
				count++;
			}		
			
			if(eventTypeAggregationValue != null) {
				JSONEvent event = eventTypeAggregationValue.getEvent();
				// Setting properties here changes that shared event object, which is not returned
				// anywhere else because its key fell into the overflow.
				event.setProperty("AggregationType", (short) 2);
				event.setProperty("RepeatCount", eventTypeAggregationValue.getRepeatCount());
				toReturn.add(event);
			}			
		}
		
		return toReturn;
	}	
}
