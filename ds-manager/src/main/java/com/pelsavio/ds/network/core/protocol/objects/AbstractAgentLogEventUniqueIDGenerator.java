/*
 * Builds an event's list of unique-field values from the field names a subclass supplies.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.manager.core.events.AbstractEventUniqueIDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractAgentLogEventUniqueIDGenerator extends AbstractEventUniqueIDGenerator {
	/**
	 * Return a list of unique field names.
	 */
	protected abstract List<String> uniqueEventFieldNames();

	@Override
	public List<Object> getUniqueFields(final Map<String, Object> fields) {
		final List<Object> uniqueFields = new ArrayList<>();
		// Values are added in the order of uniqueEventFieldNames, and a missing key yields null in
		// its slot, so names [a, b] over {b=5} give [null, 5].
		for (String currentUniqueKey : uniqueEventFieldNames()) {
			uniqueFields.add(fields.get(currentUniqueKey));
		}
		return uniqueFields;
	}
}
