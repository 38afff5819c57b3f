/*
 * Two enums translate between the integer codes stored for container control events and named
 * constants, one for why a container was blocked and one for the action taken. Each enum can turn
 * a constant back into an int, a boxed Integer or a decimal string. Its static fromValue methods
 * map raw input to a constant and fall back to the enum's unknown constant when no code matches.
 * In BlockReason the combined codes are sums of their parts, for example 5 = 1 + 4 and 9 = 1 + 8.
 */
package com.pelsavio.ds.containercontrol.events;

/**
 * Constants to support ContainerControl events
 */
public class ContainerControlEventConstants {
    
    /**
     * fromValue(asInt()) returns the same constant for every BlockReason, because each code from 1
     * to 9 has its own case and 0 falls to the default.
     */
    public static enum BlockReason {
        /**
         * Unknown block reason.
         */
        BLOCK_REASON_UNKNOWN(0),
        /**
         * Blocked due to privileged.
         */
        BLOCK_REASON_PRIVILEGED(1),
        /**
         * Blocked due to malware.
         */
        BLOCK_REASON_MALWARE_DETECTED(2),
        /**
         * Blocked due to privileged + malware.
         */
        BLOCK_REASON_PRIVILEGED_AND_MALWARE_DETECTED(3),
        /**
         * Blocked due to vulnerability.
         */
        BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD(4),
        /**
         * Blocked due to privileged + vulnerability.
         */
        BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD(5),
        /**
         * Blocked due to vulnerability + malware.
         */
        BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED(6),
        /**
         * Blocked due to vulnerability + malware + privileged.
         */
        BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED(7),
        /**
         * Container is unscanned.
         */
        BLOCK_REASON_UNSCANNED(8),
        /**
         * Container is privileged and unscanned.
         */
        BLOCK_REASON_PRIVILEGED_AND_UNSCANNED(9);
        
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

        /**
         * Gives the code as decimal text, for example "8" for BLOCK_REASON_UNSCANNED, which is the
         * form that event summary lookups compare against.
         */
        public String asString() {
            return String.valueOf(value);
        }
        
        /**
         * A null code yields BLOCK_REASON_UNKNOWN rather than an exception, unlike
         * ActionTaken.fromValue(Integer).
         */
        public static BlockReason fromValue(Integer value) {
            if (value == null) {
                return BLOCK_REASON_UNKNOWN;
            } else {
                return fromValue(value.intValue());
            }
        }
        
        /**
         * Any code without a case, such as -3 or 10, returns BLOCK_REASON_UNKNOWN, so this method
         * never throws.
         */
        public static BlockReason fromValue(int blockReasonInt) {
            switch (blockReasonInt) {
            case 1:
                return BLOCK_REASON_PRIVILEGED;
            case 2:
                return BLOCK_REASON_MALWARE_DETECTED;
            case 3:
                return BLOCK_REASON_PRIVILEGED_AND_MALWARE_DETECTED;
            case 4:
                return BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD;
            case 5:
                return BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD;
            case 6:
                return BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED;
            case 7:
                return BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED;
            case 8:
                return BLOCK_REASON_UNSCANNED;
            case 9:
                return BLOCK_REASON_PRIVILEGED_AND_UNSCANNED;
            default:
                return BLOCK_REASON_UNKNOWN;
            }
        }
    }
    
    /**
     * The unknown action is coded -1, keeping it apart from detect-only, which is coded 0.
     */
    public static enum ActionTaken {
        /**
         * Unknown action taken.
         */
        ACTION_TAKEN_UNKNOWN(-1),
        /**
         * Action is detect only.
         */
        ACTION_TAKEN_DETECT_ONLY(0),
        /**
         * Action is blocked.
         */
        ACTION_TAKEN_BLOCKED(1),
        /**
         * Action is allow.
         */
        ACTION_TAKEN_ALLOW(2);
        
        private final int value;

        private ActionTaken(int value) {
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
         * A null code throws IllegalArgumentException. Unmatched integers such as -1 or 3 return
         * ACTION_TAKEN_UNKNOWN, so the unknown constant still round-trips through its own code.
         */
        public static ActionTaken fromValue(Integer value) {
            if (value == null) {
                throw new IllegalArgumentException("Invalid operation type:" + value);
            }
            
            // The null check must come first, because switching on a null Integer unboxes it and
            // throws NullPointerException.
            switch(value) {
                case 0:
                    return ACTION_TAKEN_DETECT_ONLY;
                case 1:
                    return ACTION_TAKEN_BLOCKED;
                case 2:
                    return ACTION_TAKEN_ALLOW;
                default: 
                    return ACTION_TAKEN_UNKNOWN;
            }
        }
        
        /**
         * Matching ignores case: "DetectOnly" lowercases to "detectonly" and maps to
         * ACTION_TAKEN_DETECT_ONLY, while "detect_only" maps to ACTION_TAKEN_UNKNOWN. A null
         * string throws NullPointerException at toLowerCase.
         */
        public static ActionTaken fromValue(String operationTypeString) {
            String lcOperationTypeString = operationTypeString.toLowerCase();
            switch(lcOperationTypeString) {
                case "detectonly":
                    return ACTION_TAKEN_DETECT_ONLY;
                case "blocked":
                    return ACTION_TAKEN_BLOCKED;
                case "allow":
                    return ACTION_TAKEN_ALLOW;
                default:
                    return ACTION_TAKEN_UNKNOWN;
            }
        }
    }
}
