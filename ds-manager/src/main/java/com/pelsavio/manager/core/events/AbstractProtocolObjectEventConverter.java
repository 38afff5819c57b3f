package com.pelsavio.manager.core.events;

import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the converters from agent records to events. It holds the unique ID generator and the
 * helpers that the converters share.
 */
public abstract class AbstractProtocolObjectEventConverter implements IEventConverter {

    protected final IEventUniqueIDGenerator uniqueIdGenerator;

    protected AbstractProtocolObjectEventConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
        this.uniqueIdGenerator = uniqueIdGenerator;
    }

    @Override
    public JSONEvent toJsonEvent(Map<String, Object> params) {
        return toJsonEventImpl(params);
    }

    public abstract JSONEvent toJsonEventImpl(Map<String, Object> params);

    /**
     * The fields an event starts with; converters that have defaults override this.
     */
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        return new HashMap<>();
    }

    /**
     * Events carry a unique ID while the event store handles duplicated events, which is when it
     * also requires one.
     */
    protected boolean shouldPopulateUniqueId(Map<String, Object> params) {
        return uniqueIdGenerator != null
                && FeatureFlagClient.instance().boolVariation(DsEventsFeatureFlags.DUPLICATED_EVENTS_HANDLING.getKey(), 0, false);
    }

    protected void putIfNotNull(String key, Object value, Map<String, Object> fields) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    protected void putHostAssetValue(Short hostAssetValue, Map<String, Object> fields) {
        putIfNotNull("HostAssetValue", hostAssetValue, fields);
    }
}
