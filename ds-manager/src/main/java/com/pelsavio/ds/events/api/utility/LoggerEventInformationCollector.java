/*
 * Writes event-tracing lines to a given logger for each tenant whose tracing feature flag is on.
 * Events are packed into info-level messages of at most eventPerMessageLimit entries, and each
 * message starts with a header naming the prefix. An event that fails to format is logged as an
 * error and left out.
 */
package com.pelsavio.ds.events.api.utility;

import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.util.List;

import org.slf4j.Logger;

public class LoggerEventInformationCollector implements IEventInformationCollector {
    private final Logger logger;
    private final String logMessagePrefix;
    private final int eventPerMessageLimit;
    private final IFeatureFlagClient ffClient;


    public LoggerEventInformationCollector(Logger logger, String logMessagePrefix, int eventPerMessageLimit, IFeatureFlagClient ffClient) {
        this.logger = logger;
        this.logMessagePrefix = logMessagePrefix;
        this.eventPerMessageLimit = eventPerMessageLimit;
        this.ffClient = ffClient;
    }

    @Override
    public void collectPerTenant(Integer tenantId, List<EventEnvelope> events) {
        // The flag defaults to false, so a tenant with no flag value gets no tracing.
        if (!ffClient.boolVariation(DsEventsFeatureFlags.EVENT_TRACING_INFORMATION.getKey(),tenantId, false)) {
            return;
        }
        StringBuilder sb = null;
        int currentEventCount = 0;

        for (EventEnvelope event : events) {
            try {
                // A count of zero means no message is open, so a fresh builder with the header is
                // started. With a limit of 3 and 7 events, the messages hold 3, 3 and 1 entries.
                if (currentEventCount <= 0) {
                    sb = new StringBuilder();
                    sb.append(header());
                }

                sb.append(extractInformation(event));

                currentEventCount += 1;

                // With a limit of 1 or less, every event is logged as its own message.
                if (currentEventCount >= eventPerMessageLimit) {
                    logger.info(sb.toString());
                    currentEventCount = 0;
                }
            } catch (Exception e) {
                logger.error("Error extracting information for event...", e);
            }

        }

        // Flushes the last, partly filled message. sb is non-null here because a positive count
        // means a builder was made.
        if (currentEventCount > 0) {
            logger.info(sb.toString());
        }
    }

    private String header() {
        return "Event Tracing Information for " + this.logMessagePrefix + ": ";
    }

    private String extractInformation(EventEnvelope event) {
        return String.format("[TenantID: %d, EventType: %s, HostID: %d, UniqueID: %s], ", event.getTenantID(), event.getEventType(), hostId(event), event.getUniqueId());
    }

    private int hostId(EventEnvelope event) {
        // An event without a HostID field is logged with host ID -1.
        return event.getEvent().get("HostID") != null ? event.getEvent().get("HostID").asInt() : -1;
    }
}
