package com.pelsavio.ds.appcontrol.events;

/**
 * This class specifies AppControl event constants that are used within the AppControl module and outside the AppControl module.
 */
public class AppControlEventConstants {

    /**
     * Default size in pixels of the ruleset dialog.
     */
    public static final int DIALOG_RULESET_DEFAULT_WIDTH = 1020;
    public static final int DIALOG_RULESET_DEFAULT_HEIGHT = 710;
    public static final short AGGREGATION_NONE = 0;
    public static final short AGGREGATION_EVENTTYPE_FILENAME_PATH = 1;
    public static final short AGGREGATION_EVENTTYPE = 2;

    public enum BlockReason {
        BLOCK_REASON_UNKNOWN(0), BLOCK_REASON_BLACKLISTED(1), BLOCK_REASON_NOT_IN_WHITELIST(2);

        private final int value;

        private BlockReason(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        public Integer asInteger() {
            return value;
        }

        public String asString() {
            return String.valueOf(value);
        }

        /**
         * Factory method for creating a {@link BlockReason} from an integer.
         *
         * @param value This integer is usually obtained by a call to <code>asInteger()</code>
         * @return Corresponding {@link BlockReason}
         */
        public static BlockReason fromValue(Integer value) {
            // A null value maps to BLOCK_REASON_UNKNOWN, the same result as an unrecognised
            // integer, so decoding a missing value never fails.
            return (value == null) ? BLOCK_REASON_UNKNOWN : fromValue(value.intValue());
        }

        /**
         * Factory method for creating a {@link BlockReason} from an integer.
         *
         * @param blockReasonInt
         * @return Corresponding {@link BlockReason}
         */
        public static BlockReason fromValue(int blockReasonInt) {
            switch (blockReasonInt) {
                case 0:
                    return BlockReason.BLOCK_REASON_UNKNOWN;
                case 1:
                    return BlockReason.BLOCK_REASON_BLACKLISTED;
                case 2:
                    return BlockReason.BLOCK_REASON_NOT_IN_WHITELIST;
            }
            // Any value outside 0 to 2 falls back to BLOCK_REASON_UNKNOWN instead of throwing.
            return BlockReason.BLOCK_REASON_UNKNOWN;
        }
    }

    public enum OperationType {
        /**
         * Declaration order does not match the numeric values, so ordinal() differs from asInt().
         * For example, OPERATION_UNKNOWN has ordinal 2 but value 0. Persist asInt(), never the
         * ordinal.
         */
        OPERATION_DETECT_ONLY(1), OPERATION_BLOCKED(2), OPERATION_UNKNOWN(0);

        private final int value;

        private OperationType(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        public Integer asInteger() {
            return value;
        }

        public String asString() {
            return String.valueOf(value);
        }

        /**
         * Factory method for creating a {@link OperationType} from an integer.
         *
         * @param value This integer is usually obtained by a call to <code>asInteger()</code>
         * @return Corresponding {@link OperationType}
         */
        public static OperationType fromValue(Integer value) {
            if (value == null) {
                return OPERATION_UNKNOWN;
            }

            // Values other than 0, 1 and 2 fall through to OPERATION_UNKNOWN.
            switch (value.intValue()) {
                case 0:
                    return OperationType.OPERATION_UNKNOWN;
                case 1:
                    return OperationType.OPERATION_DETECT_ONLY;
                case 2:
                    return OperationType.OPERATION_BLOCKED;
            }
            return OperationType.OPERATION_UNKNOWN;
        }

        /**
         * Factory method for creating a {@link OperationType} from a String.
         *
         * @param operationTypeString This string is usually in the format detectOnly or block
         * @return Corresponding {@link OperationType}
         */
        public static OperationType fromValue(String operationTypeString) {
            // Matching is case-insensitive, so "detectOnly" and "DETECTONLY" both give
            // OPERATION_DETECT_ONLY. "block" and "blocked" both give OPERATION_BLOCKED. Any other
            // text, including "", gives OPERATION_UNKNOWN. A null string throws
            // NullPointerException.
            switch (operationTypeString.toLowerCase()) {
                case "detectonly":
                    return OperationType.OPERATION_DETECT_ONLY;
                case "blocked":
                case "block":
                    return OperationType.OPERATION_BLOCKED;
            }
            return OperationType.OPERATION_UNKNOWN;
        }
    }

    public enum AppControlEventType {
        EXECUTION_OF_UNRECOGNIZED_SOFTWARE_ALLOWED(0),
        EXECUTION_OF_UNRECOGNIZED_SOFTWARE_BLOCKED(1),
        EXECUTION_OF_SOFTWARE_BLOCKED_BY_RULE(2);

        private final int value;

        AppControlEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Get the event type based on the operation type and block reason in the AppControl event.
         *
         * @param operation   AppControl event operation type
         * @param blockReason AppControl event block reason
         * @return The AppControl event type.
         */
        public static AppControlEventType getEventType(OperationType operation, BlockReason blockReason) {
            // Only a BLOCKED operation with a BLACKLISTED reason counts as blocked by rule.
            // BLOCKED with NOT_IN_WHITELIST, UNKNOWN or null is treated as unrecognised software.
            // Every non-BLOCKED operation, including null, is treated as allowed.
            if (operation == OperationType.OPERATION_BLOCKED && blockReason == BlockReason.BLOCK_REASON_BLACKLISTED) {
                return EXECUTION_OF_SOFTWARE_BLOCKED_BY_RULE;
            } else if (operation == OperationType.OPERATION_BLOCKED) {
                return EXECUTION_OF_UNRECOGNIZED_SOFTWARE_BLOCKED;
            } else {
                return EXECUTION_OF_UNRECOGNIZED_SOFTWARE_ALLOWED;
            }
        }

        public static AppControlEventType fromValue(int value) {
            for (AppControlEventType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            // Unlike the other fromValue methods, an unknown value throws here instead of falling
            // back to a default.
            throw new IllegalArgumentException("Invalid event type:" + value);
        }
    }
}
