/*
 * Telemetry event recording one Kinesis user record truncation outcome: an action type, the
 * starting and final lengths, and the iteration count. Instances come from the nested Builder,
 * whose build sets a fixed name and category, runs the parent build, constructs the event and
 * validates it, so a returned event has passed validation. The Builder's withName and withCategory
 * overrides ignore their arguments, so callers cannot change either value.
 */
package com.pelsavio.ds.events.stream.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.events.stream.KinesisProducerAction;

/**
 * Telemetry for Kinesis User Record Truncation events.
 */
public class KinesisUserRecordTruncationTelemetryEvent extends TelemetryEvent {

    private final KinesisProducerAction.Type actionType;
    private final int recordInitialLengthBytes;
    private final int recordFinalLengthBytes;
    private final int totalIterations;

    /**
     * Protected, so instances are made through Builder.build or a subclass; it copies each builder
     * field once after the parent takes its share.
     */
    protected KinesisUserRecordTruncationTelemetryEvent(Builder builder) {
        super(builder);

        actionType = builder.actionType;
        recordInitialLengthBytes = builder.recordInitialLengthBytes;
        recordFinalLengthBytes = builder.recordFinalLengthBytes;
        totalIterations = builder.totalIterations;
    }

    public KinesisProducerAction.Type getActionType() {
        return actionType;
    }

    public int getRecordInitialLengthBytes() {
        return recordInitialLengthBytes;
    }

    public int getRecordFinalLengthBytes() {
        return recordFinalLengthBytes;
    }

    public int getTotalIterations() {
        return totalIterations;
    }

    /**
     * Checks this event's fields before the parent's rules; zero passes, but a null action type or
     * any negative count throws, e.g. totalIterations of -1.
     */
    @Override
    public void validate() throws ValidationException {
        // add some additional validation
        if (actionType == null) throw new ValidationException("Can't have a null action type");
        if (recordInitialLengthBytes < 0 || recordFinalLengthBytes < 0 || totalIterations < 0)
            throw new ValidationException("Invalid values specified. Can't have a negative value.");

        super.validate();
    }

    /** Builder **/
    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private KinesisProducerAction.Type actionType;
        /**
         * The counts default to zero and pass validation when unset, while actionType stays null
         * and fails it.
         */
        private int recordInitialLengthBytes = 0;
        private int recordFinalLengthBytes = 0;
        private int totalIterations = 0;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withActionType(KinesisProducerAction.Type actionType) {
            this.actionType = actionType;
            return getThis();
        }

        public Builder withRecordInitialLengthBytes(int recordInitialLengthBytes) {
            this.recordInitialLengthBytes = recordInitialLengthBytes;
            return getThis();
        }

        public Builder withRecordFinalLengthBytes(int recordFinalLengthBytes) {
            this.recordFinalLengthBytes = recordFinalLengthBytes;
            return getThis();
        }

        public Builder withTotalIterations(int totalIterations) {
            this.totalIterations = totalIterations;
            return getThis();
        }

        /**
         * Returns the builder unchanged; build supplies the real name through super.withName.
         */
        @Override
        @Deprecated
        public Builder withName(String name) {
            // do nothing
            return getThis();
        }

        @Override
        @Deprecated
        public Builder withCategory(Object category) {
            // do nothing
            return getThis();
        }

        @Override
        public KinesisUserRecordTruncationTelemetryEvent build() throws ValidationException {
            // Calls the parent setters directly because the no-op overrides would drop these
            // values; the parent build's return value is discarded.
            super.withName("DsEventsKinesisUserRecordTruncation");
            super.withCategory("DSEVENTS");
            super.build();

            KinesisUserRecordTruncationTelemetryEvent event = new KinesisUserRecordTruncationTelemetryEvent(getThis());
            // Any null action type or negative value fails here, so build throws instead of
            // returning the event.
            event.validate();

            return event;
        }
    }
}
