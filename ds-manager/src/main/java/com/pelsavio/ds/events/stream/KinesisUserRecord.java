package com.pelsavio.ds.events.stream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.pelsavio.ds.events.api.EventEnvelope;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to convert EventEnvelope objects to a struct that can be used by the KinesisProducer.
 *
 */
public class KinesisUserRecord {
    private static Logger log = LoggerFactory.getLogger(KinesisUserRecord.class);

    private final static Charset AWS_ENCODING = StandardCharsets.UTF_8;
    private static final int KINESIS_MAX_BYTES = 1024 * 1024;
    /**
     * Matches "name":"value" pairs whose value is a JSON string. Group 1 is a name without quotes
     * or backslashes. Group 2 is the value and may contain backslash escapes, such as \", without
     * ending early.
     */
    private static final Pattern pattern = Pattern.compile("\"([^\"\\\\]*)\":\"([^\"\\\\]*(\\\\.[^\"\\\\]*)*)\"");
    private final KinesisProducerStore store;
    public final String partitionKey;
    public final String eventType;
    public final String uniqueId;

    public final ByteBuffer data;
    public final int tenantId;

    /**
     * Creates a kinesis record from an event envelope
     */
    public KinesisUserRecord(String partitionKey, EventEnvelope event, int tenantId, KinesisProducerStore store) throws JsonProcessingException {
        // Reserves room for the partition key, so a 36-char key leaves 1048540 bytes for the data.
        // The key must not be null. Allows at most 10 halvings.
        this(partitionKey, event, tenantId, store, KINESIS_MAX_BYTES - partitionKey.length(), 10);
    }

    /**
     * Creates a kinesis record with explicit size and iteration limits.
     */
    public KinesisUserRecord(String partitionKey, EventEnvelope event, int tenantId, KinesisProducerStore store,
    		                 int maxSize, int maxIterations) throws JsonProcessingException {
        this.store = store;
        this.partitionKey = partitionKey;
        this.eventType = event.getEventType();
        this.uniqueId = event.getUniqueId();
        // Size limits are checked on the string's UTF-8 byte count.
        this.data = ByteBuffer.wrap(
                truncateIfOver1Mb(event.toJsonString(), maxSize, maxIterations).getBytes(AWS_ENCODING)
        );
        this.tenantId = tenantId;
    }
    
    /**
     * Shrink the input string of events below the given maximum size
     *
     * @param toTruncate a json compatible string
     * @param maxSize max length allowed
     * @param maxIterations max attempts to reduce the events
     * @return reduced string to the max size
     */
    protected String truncateIfOver1Mb(final String toTruncate, int maxSize, int maxIterations) {
        // A length exactly equal to maxSize still goes through truncation. It runs zero iterations
        // and is reported as a success.
        if (toTruncate.getBytes(AWS_ENCODING).length < maxSize) return toTruncate;
        return truncateBelow1Mb(toTruncate, maxSize,maxIterations);
    }

    private String truncateBelow1Mb(String toTruncate, int maxSize, int maxIterations) {
        int iteration = 0; String toTruncateCopy = toTruncate; boolean aborted = false;
        try {
            Set<String> truncatedStrings = new HashSet<>();
            // Stops once the string fits or the iteration cap is reached. Each pass halves only
            // the single longest string value.
            while (toTruncateCopy.getBytes(AWS_ENCODING).length > maxSize && iteration < maxIterations) {
                String biggestFieldName = "";
                int startBiggest = 0;
                int endBiggest = 0;
                Matcher m = pattern.matcher(toTruncateCopy);
                while (m.find()) {
                    // Strict comparison, so on equal lengths the earliest field wins.
                    if (endBiggest - startBiggest < m.end(2) - m.start(2)) {
                        biggestFieldName = m.group(1);
                        startBiggest = m.start(2);
                        endBiggest = m.end(2);
                    }
                }
                int valueLength = endBiggest - startBiggest;
                // Also catches the no-match case, where the length is 0. Halving values of 255
                // chars or fewer is not pursued, and the oversized string is returned as is.
                if (valueLength <= 255) {
                    log.warn("Identified {} as biggest field in {}. Field value length of {} is too short to be worth truncating. Aborting event truncation.",
                             biggestFieldName, eventType, valueLength);
                    aborted = true;
                    break;
                }
                // A set, so a field halved several times is listed once.
                truncatedStrings.add(biggestFieldName);
                String before = toTruncateCopy.substring(0, startBiggest);
                String after = toTruncateCopy.substring(endBiggest, toTruncateCopy.length());
                // Keeps about the first half, so a 1000-char value becomes at most 500 chars. The
                // closing quote stays in after.
                String truncated = toTruncateCopy.substring(startBiggest,
                        escapeBoundary(toTruncateCopy, startBiggest, startBiggest + valueLength / 2));
                // drop trailing backslashes so no escape sequence is left dangling
                while (truncated.endsWith("\\")) {
                    truncated = truncated.substring(0, truncated.length() - 1);
                }
                toTruncateCopy = before + truncated + after;
                iteration ++;
            }
            if (iteration > 0) {
                log.info("Received a {} that is bigger than {} bytes. Halved {} through {} iterations.",
                          eventType, maxSize, truncatedStrings, iteration);
            }
            // Sent even when nothing was halved or truncation was aborted. Lengths are char
            // counts.
            sendTelemetryEvent(toTruncate.length(), toTruncateCopy.length(), iteration, maxIterations, aborted);
        } catch (Exception e) {
            log.error("Hit an error while truncating an event.", e);
            store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_USER_RECORD_TRUNCATE_ERROR, e));
            return toTruncate;
        }
        return toTruncateCopy;
    }

    /**
     * Returns the largest index not above cut that does not split an escape sequence begun at or
     * after start.
     */
    private static int escapeBoundary(String s, int start, int cut) {
        int i = start;
        while (i < cut) {
            if (s.charAt(i) == '\\') {
                int len = (i + 1 < s.length() && s.charAt(i + 1) == 'u') ? 6 : 2;
                if (i + len > cut) return i;
                i += len;
            } else {
                i++;
            }
        }
        return cut;
    }

    /**
     * Aborted takes priority. Reaching maxIterations counts as too many iterations even if the
     * last pass brought the string under the limit.
     */
    private void sendTelemetryEvent(int initialLength, int finalLength, int iterations, int maxIterations, boolean aborted) {
        Map<String, Object> params = new HashMap<>();
        params.put("InitialLength", initialLength);
        params.put("FinalLength", finalLength);
        params.put("Iterations", iterations);

        if (aborted) {
            store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_USER_RECORD_TRUNCATE_ABORTED,
                    params));
        } else if (iterations < maxIterations) {
            store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_USER_RECORD_TRUNCATE_SUCCESS,
                    params));
        } else {
            store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_USER_RECORD_TRUNCATE_TOO_MANY_ITERATIONS,
                    params));
        }
    }
}
