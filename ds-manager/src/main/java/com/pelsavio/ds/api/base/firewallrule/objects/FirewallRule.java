/*
 * Holds one firewall rule as a mutable data object that Jackson reads from and writes to JSON and
 * that Swagger annotations describe for API documentation. Nine nested enums implement APIEnum:
 * each constant carries a JSON string through @JsonProperty and an integer code, and a static
 * forValue turns a code back into a constant by scanning values(). Every rule field is a reference
 * type, so a field that is never set stays null. Each field has a getter, a setter and a with
 * method that writes the same field and returns this for chaining. No setter checks how a type
 * field and the value fields that go with it fit together.
 */
package com.pelsavio.ds.api.base.firewallrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The ApiModel description and JsonRootName only shape documentation and the wrapper key
 * "firewallRule", which Jackson applies when the mapper is configured to wrap root values.
 */
@ApiModel(
        description = "Firewall rule details."
)
@JsonRootName(value = "firewallRule")
public class FirewallRule {
    /**
     * In JSON an action is always the annotated string, such as "force-allow", while getValue
     * exposes the integer code, 0 through 4 in declaration order; the two forms never appear
     * together in output from this class.
     */
    public enum Action implements APIEnum {
        @JsonProperty(value = "log-only")
        LOG_ONLY(0),
        @JsonProperty(value = "allow")
        ALLOW(1),
        @JsonProperty(value = "deny")
        DENY(2),
        @JsonProperty(value = "force-allow")
        FORCE_ALLOW(3),
        @JsonProperty(value = "bypass")
        BYPASS(4);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Walks values() in declaration order and returns the first constant whose code matches;
         * codes are unique, so the order never changes the result. A code outside 0..4, such as 5,
         * falls out of the loop and throws IllegalArgumentException whose message is only the
         * number, "5".
         */
        public static Action forValue(int value) {
            for (Action t : Action.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * The JSON names are digit strings, so a priority is written as the string "3" rather than the
     * number 3, even though getValue for PRIORITY_3 returns the int 3.
     */
    public enum Priority implements APIEnum {
        @JsonProperty(value = "0")
        PRIORITY_0(0),
        @JsonProperty(value = "1")
        PRIORITY_1(1),
        @JsonProperty(value = "2")
        PRIORITY_2(2),
        @JsonProperty(value = "3")
        PRIORITY_3(3),
        @JsonProperty(value = "4")
        PRIORITY_4(4);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * forValue(3) returns PRIORITY_3, and forValue(-1) or forValue(5) throws
         * IllegalArgumentException with that number as the message.
         */
        public static Priority forValue(int value) {
            for (Priority t : Priority.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes start at 1, not 0, so forValue(1) gives INCOMING, forValue(2) gives OUTGOING, and
     * forValue(0) throws even though 0 is the first code in most sibling enums.
     */
    public enum Direction implements APIEnum {
        @JsonProperty(value = "incoming")
        INCOMING(1),
        @JsonProperty(value = "outgoing")
        OUTGOING(2);

        private final int value;

        Direction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same linear scan as the other enums; with only two constants, any int other than 1 or 2
         * ends in IllegalArgumentException.
         */
        public static Direction forValue(int value) {
            for (Direction t : Direction.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes run 0 through 5 and then jump to 255 for OTHER, so forValue(255) returns OTHER while
     * any code from 6 to 254 throws.
     */
    public enum FrameType implements APIEnum {
        @JsonProperty(value = "any")
        ANY(0),
        @JsonProperty(value = "ip")
        IP(1),
        @JsonProperty(value = "arp")
        ARP(2),
        @JsonProperty(value = "revarp")
        REVARP(3),
        @JsonProperty(value = "ipv4")
        IPV4(4),
        @JsonProperty(value = "ipv6")
        IPV6(5),
        @JsonProperty(value = "other")
        OTHER(255);

        private final int value;

        FrameType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FrameType forValue(int value) {
            for (FrameType t : FrameType.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Each constant holds two ints: type, which getValue and forValue use, and number, which only
     * getNumber returns. They agree for ANY, ICMP, IGMP, GGP and ICMPV6 but differ elsewhere; for
     * example TCP has type 4 and number 6, and UDP has type 6 and number 17.
     */
    public enum Protocol implements APIEnum {
        @JsonProperty(value = "any")
        ANY(0, 0),
        @JsonProperty(value = "icmp")
        ICMP(1, 1),
        @JsonProperty(value = "igmp")
        IGMP(2, 2),
        @JsonProperty(value = "ggp")
        GGP(3, 3),
        @JsonProperty(value = "tcp")
        TCP(4, 6),
        @JsonProperty(value = "pup")
        PUP(5, 12),
        @JsonProperty(value = "udp")
        UDP(6, 17),
        @JsonProperty(value = "idp")
        IDP(7, 22),
        @JsonProperty(value = "nd")
        ND(8, 77),
        @JsonProperty(value = "raw")
        RAW(9, 255),
        @JsonProperty(value = "tcp-udp")
        TCP_UDP(10, 4358),
        @JsonProperty(value = "icmpv6")
        ICMPV6(58, 58),
        @JsonProperty(value = "other")
        OTHER(255, -1);

        /**
         * type is the code that the APIEnum contract sees through getValue.
         */
        private final int type;
        /**
         * number is reached only through getNumber; OTHER holds -1 here, the one negative number
         * among the constants.
         */
        private final int number;

        Protocol(int type, int number) {
            this.type = type;
            this.number = number;
        }

        /**
         * Returns type, not number, so for TCP this gives 4, and a caller wanting 6 must call
         * getNumber instead.
         */
        public int getValue() {
            return type;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Matches on type only: forValue(6) returns UDP, whose number is 17, not TCP, and
         * forValue(17) throws because no constant has type 17. forValue(58) returns ICMPV6, the
         * only type above 10 other than 255.
         */
        public static Protocol forValue(int value) {
            for (Protocol t : Protocol.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes 0 through 5 have no gaps, so forValue throws only for ints below 0 or above 5.
     * sourceIPType and destinationIPType both use this enum.
     */
    public enum IPType implements APIEnum {
        @JsonProperty(value = "any")
        ANY(0),
        @JsonProperty(value = "masked-ip")
        MASKED_IP(1),
        @JsonProperty(value = "range")
        RANGE(2),
        @JsonProperty(value = "ip-list")
        IP_LIST(3),
        @JsonProperty(value = "single")
        SINGLE(4),
        @JsonProperty(value = "multiple")
        MULTIPLE(5);

        private final int value;

        IPType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static IPType forValue(int value) {
            for (IPType t : IPType.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes are 0, 1, 3 and 4 with 2 unused, so forValue(2) throws even though it lies between
     * valid codes. The same JSON name maps to a different integer than in IPType: "single" is 1
     * here but 4 there, and "multiple" is 4 here but 5 there.
     */
    public enum MACType implements APIEnum {
        @JsonProperty(value = "any")
        ANY(0),
        @JsonProperty(value = "single")
        SINGLE(1),
        @JsonProperty(value = "mac-list")
        MAC_LIST(3),
        @JsonProperty(value = "multiple")
        MULTIPLE(4);

        private final int value;

        MACType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example forValue(3) returns MAC_LIST and forValue(2) throws IllegalArgumentException
         * with message "2".
         */
        public static MACType forValue(int value) {
            for (MACType t : MACType.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes are 0, 1 and 3 with 2 unused, so forValue(2) throws. Unlike IPType and MACType there
     * is no "single" constant, so a port setting is any, multiple, or a list reference.
     */
    public enum PortType implements APIEnum {
        @JsonProperty(value = "any")
        ANY(0),
        @JsonProperty(value = "multiple")
        MULTIPLE(1),
        @JsonProperty(value = "port-list")
        PORT_LIST(3);

        private final int value;

        PortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * forValue(1) gives MULTIPLE, forValue(3) gives PORT_LIST, and every other int throws.
         */
        public static PortType forValue(int value) {
            for (PortType t : PortType.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Codes are distinct powers of two from 1 to 32. forValue matches one code at a time, so a
     * combined value such as FIN plus SYN, 3, matches no constant and throws; several flags are
     * held as separate elements of the tcpFlags array.
     */
    public enum TCPFlag implements APIEnum {
        @JsonProperty(value = "fin")
        FIN(1),
        @JsonProperty(value = "syn")
        SYN(2),
        @JsonProperty(value = "rst")
        RST(4),
        @JsonProperty(value = "psh")
        PSH(8),
        @JsonProperty(value = "ack")
        ACK(16),
        @JsonProperty(value = "urg")
        URG(32);

        private final int value;

        TCPFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * forValue(16) returns ACK, while forValue(0) or forValue(48) throws, since neither equals
         * a single constant's code.
         */
        public static TCPFlag forValue(int value) {
            for (TCPFlag t : TCPFlag.values())
                if (t.getValue() == value) return t;
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Written to JSON under the key "ID"; READ_ONLY makes Jackson ignore the key when reading, so
     * a request body cannot set it, though setID and withID still set it from Java code.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the firewall rule. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;
    @ApiModelProperty("Name of the firewall rule. Searchable as String.")
    private String name;
    @ApiModelProperty("Description of the firewall rule. Searchable as String.")
    private String description;
    /**
     * This and the other enum-typed fields are serialized as the constants' annotated strings, so
     * a rule with DENY is written with "deny" and reading an unknown string fails in Jackson
     * rather than in forValue.
     */
    @ApiModelProperty("Action of the packet filter. Searchable as Choice.")
    private Action action;
    @ApiModelProperty("Priority of the packet filter. Searchable as Choice.")
    private Priority priority;
    @ApiModelProperty("Packet direction. Searchable as Choice.")
    private Direction direction;
    @ApiModelProperty("Supported frame types. Searchable as Choice.")
    private FrameType frameType;
    /**
     * Stays null until set; nothing here ties it to frameType, so it can be set alongside any
     * frame type.
     */
    @ApiModelProperty("Ethernet frame number. Only required for FrameType \"other\". Searchable as Numeric.")
    private Integer frameNumber;
    @ApiModelProperty("Controls if the frame setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean frameNot;
    @ApiModelProperty("Protocol. Searchable as Choice.")
    private Protocol protocol;
    /**
     * Set independently of protocol; setProtocol does not copy Protocol.getNumber into this field,
     * so the two can disagree.
     */
    @ApiModelProperty("Two-byte protocol number. Searchable as Numeric.")
    private Integer protocolNumber;
    @ApiModelProperty("Controls if the protocol setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean protocolNot;
    /**
     * The source side groups an IP type with value, mask, range, list-ID and array fields; setting
     * the type leaves the other fields as they were, so stale values from a previous type remain
     * until cleared.
     */
    @ApiModelProperty("Source IP type. Default is \"any\". Searchable as Choice.")
    private IPType sourceIPType;
    @ApiModelProperty("Source IP. Only applies to source IP type \"masked-ip\" or \"single\". Searchable as String.")
    private String sourceIPValue;
    @ApiModelProperty("Source IP mask. Only applies to source IP type \"masked-ip\". Searchable as String.")
    private String sourceIPMask;
    @ApiModelProperty("The first value for a range of source IP addresses. Only applies to source IP type \"range\". Searchable as String.")
    private String sourceIPRangeFrom;
    @ApiModelProperty("The last value for a range of source IP addresses. Only applies to source IP type \"range\". Searchable as String.")
    private String sourceIPRangeTo;
    /**
     * String array fields hold the array reference exactly as passed to the setter or with method;
     * no copy is made in this class.
     */
    @ApiModelProperty("List of source IP addresses. Only applies to source IP type \"multiple\". Searchable as String.")
    private String[] sourceIPMultiple;
    @ApiModelProperty("ID of source IP list. Only applies to source IP type \"ip-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer sourceIPListID;
    @ApiModelProperty("Controls if the source IP setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean sourceIPNot;
    /**
     * The source MAC group uses MACType, whose codes differ from IPType for the same JSON names,
     * so the two type fields cannot be exchanged by integer code.
     */
    @ApiModelProperty("Source MAC type. Default is \"any\". Searchable as Choice.")
    private MACType sourceMACType;
    @ApiModelProperty("Source MAC address. Only applies to MAC type \"single\". Searchable as String.")
    private String sourceMACValue;
    @ApiModelProperty("List of MAC addresses. Only applies to MAC type \"multiple\". Searchable as String.")
    private String[] sourceMACMultiple;
    @ApiModelProperty("ID of MAC address list. Only applies to MAC type \"mac-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer sourceMACListID;
    @ApiModelProperty("Controls if the source MAC setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean sourceMACNot;
    /**
     * The source port group has no single-value field; only the multiple array and the list ID
     * carry port data.
     */
    @ApiModelProperty("The type of source port. Searchable as Choice.")
    private PortType sourcePortType;
    @ApiModelProperty("List of comma-delimited source ports. Only applies to source type \"multiple\". Searchable as String.")
    private String[] sourcePortMultiple;
    @ApiModelProperty("ID of source port list. Only applies to source type \"port-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer sourcePortListID;
    @ApiModelProperty("Controls if the source port setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean sourcePortNot;
    /**
     * The destination groups mirror the source groups field for field, with the same enums and the
     * same lack of cross-field checks.
     */
    @ApiModelProperty("Destination IP type. Default is \"any\". Searchable as Choice.")
    private IPType destinationIPType;
    @ApiModelProperty("Destination IP. Only applies to destination IP type \"masked-ip\" or \"single\". Searchable as String.")
    private String destinationIPValue;
    @ApiModelProperty("Destination IP mask. Only applies to destination IP type \"masked-ip\". Searchable as String.")
    private String destinationIPMask;
    @ApiModelProperty("The first value for a range of destination IP addresses. Only applies to estination IP type \"range\". Searchable as String.")
    private String destinationIPRangeFrom;
    @ApiModelProperty("The last value for a range of destination IP addresses. Only applies to destination IP type \"range\". Searchable as String.")
    private String destinationIPRangeTo;
    @ApiModelProperty("List of comma-delimited destination IP addresses. Only applies to destination IP type \"multiple\". Searchable as String.")
    private String[] destinationIPMultiple;
    @ApiModelProperty("ID of destination IP list. Only applies to destination IP type \"ip-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer destinationIPListID;
    @ApiModelProperty("Controls if the destination IP setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean destinationIPNot;
    @ApiModelProperty("Destination MAC type. Default is \"any\". Searchable as Choice.")
    private MACType destinationMACType;
    @ApiModelProperty("Destination MAC address. Only applies to MAC type \"single\". Searchable as String.")
    private String destinationMACValue;
    @ApiModelProperty("List of comma-delimited MAC addresses. Only applies to MAC type \"multiple\". Searchable as String.")
    private String[] destinationMACMultiple;
    @ApiModelProperty("ID of MAC address list. Only applies to MAC type \"mac-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer destinationMACListID;
    @ApiModelProperty("Controls if the destination MAC setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean destinationMACNot;
    @ApiModelProperty("The type of destination port. Searchable as Choice.")
    private PortType destinationPortType;
    @ApiModelProperty("List of comma-delimited destination ports. Only applies to destination type \"multiple\". Searchable as String.")
    private String[] destinationPortMultiple;
    @ApiModelProperty("ID of destination port list. Only applies to destination type \"port-list\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer destinationPortListID;
    @ApiModelProperty("Controls if the destination port setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean destinationPortNot;
    /**
     * A Boolean wrapper, so three states exist: true, false and null when the JSON omitted it.
     */
    @ApiModelProperty("True if any flags are used. Searchable as Boolean.")
    private Boolean anyFlags;
    /**
     * The JSON key for this field comes from the annotation on getTCPFlags, "TCPFlags", not from
     * the field name.
     */
    @ApiModelProperty("List of comma-delimited TCP flags. Only applies when anyFlags is false.")
    private TCPFlag[] tcpFlags;
    @ApiModelProperty("Controls if the TCP setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean tcpNot;
    /**
     * The JSON keys for the ICMP fields and tcpNot are likewise fixed by annotations on their
     * getters, "ICMPType", "ICMPCode", "ICMPNot" and "TCPNot".
     */
    @ApiModelProperty("ICMP type (when ICMP applies). If this setting does not apply, a value of -1 is used. Searchable as Numeric.")
    private Integer icmpType;
    @ApiModelProperty("ICMP code (when ICMP applies). If this setting does not apply, a value of -1 is used. Searchable as Numeric.")
    private Integer icmpCode;
    @ApiModelProperty("Controls if the ICMP setting should be inverted. Set to true to invert. Searchable as Boolean.")
    private Boolean icmpNot;
    @ApiModelProperty("Controls if logging for this filter is disabled. Only applies to filter action \"log-only\" or \"deny\". Searchable as Boolean.")
    private Boolean logDisabled;
    @ApiModelProperty("Controls if this filter should capture data for every log. Searchable as Boolean.")
    private Boolean includePacketData;
    @ApiModelProperty("Controls if this filter should be alerted on. Searchable as Boolean.")
    private Boolean alertEnabled;
    /**
     * An Integer, so null (not sent) and 0 are distinct values to the code that builds the
     * request.
     */
    @ApiModelProperty("ID of the schedule to control when this filter is \"on\". Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer scheduleID;
    @ApiModelProperty("RuleContext that is applied to this filter. Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer contextID;

    /**
     * The "ID" JSON name comes from the field annotation; this getter returns null for a rule
     * built locally that has not been given an ID.
     */
    public Integer getID() { return id; }

    public void setID(Integer iD) { id = iD; }

    /**
     * Sets the same field as setID and returns this object, not a copy, so a chain such as new
     * FirewallRule().withID(5).withName("r") leaves both values on one instance.
     */
    public FirewallRule withID(Integer iD) {
        id = iD;
        return this;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * Like every with method below, this mutates the receiver; calling it on a rule shared with
     * other code changes that rule for them too.
     */
    public FirewallRule withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public FirewallRule withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns null when no action was set or the JSON had no action key; callers comparing with
     * Action constants should handle that case.
     */
    public Action getAction() { return action; }

    public void setAction(Action action) { this.action = action; }

    public FirewallRule withAction(Action action) {
        this.action = action;
        return this;
    }

    public Priority getPriority() { return priority; }

    /**
     * Accepts null, which clears the priority; no default constant is substituted.
     */
    public void setPriority(Priority priority) { this.priority = priority; }

    public FirewallRule withPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public Direction getDirection() { return direction; }

    public void setDirection(Direction direction) { this.direction = direction; }

    public FirewallRule withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    /**
     * Returns the enum constant; call getValue on it for the integer code, for example 255 for
     * OTHER.
     */
    public FrameType getFrameType() { return frameType; }

    public void setFrameType(FrameType frameType) { this.frameType = frameType; }

    public FirewallRule withFrameType(FrameType frameType) {
        this.frameType = frameType;
        return this;
    }

    public Integer getFrameNumber() { return frameNumber; }

    public void setFrameNumber(Integer frameNumber) { this.frameNumber = frameNumber; }

    public FirewallRule withFrameNumber(Integer frameNumber) {
        this.frameNumber = frameNumber;
        return this;
    }

    /**
     * Returns a Boolean that may be null, so using it directly in an if condition unboxes it and
     * throws NullPointerException when the flag was never set.
     */
    public Boolean isFrameNot() { return frameNot; }

    public void setFrameNot(Boolean frameNot) { this.frameNot = frameNot; }

    public FirewallRule withFrameNot(Boolean frameNot) {
        this.frameNot = frameNot;
        return this;
    }

    /**
     * Returns the constant; TCP here still gives 4 from getValue and 6 only from getNumber.
     */
    public Protocol getProtocol() { return protocol; }

    public void setProtocol(Protocol protocol) { this.protocol = protocol; }

    public FirewallRule withProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public Integer getProtocolNumber() { return protocolNumber; }

    public void setProtocolNumber(Integer protocolNumber) { this.protocolNumber = protocolNumber; }

    public FirewallRule withProtocolNumber(Integer protocolNumber) {
        this.protocolNumber = protocolNumber;
        return this;
    }

    /**
     * Like the other is methods returning Boolean, this may return null when the value was never
     * set.
     */
    public Boolean isProtocolNot() { return protocolNot; }

    public void setProtocolNot(Boolean protocolNot) { this.protocolNot = protocolNot; }

    public FirewallRule withProtocolNot(Boolean protocolNot) {
        this.protocolNot = protocolNot;
        return this;
    }

    public IPType getSourceIPType() { return sourceIPType; }

    /**
     * Changing the type does not clear sourceIPValue, sourceIPMask, the range fields, the array or
     * the list ID.
     */
    public void setSourceIPType(IPType sourceIPType) { this.sourceIPType = sourceIPType; }

    public FirewallRule withSourceIPType(IPType sourceIPType) {
        this.sourceIPType = sourceIPType;
        return this;
    }

    public String getSourceIPValue() { return sourceIPValue; }

    public void setSourceIPValue(String sourceIPValue) { this.sourceIPValue = sourceIPValue; }

    public FirewallRule withSourceIPValue(String sourceIPValue) {
        this.sourceIPValue = sourceIPValue;
        return this;
    }

    public String getSourceIPMask() { return sourceIPMask; }

    public void setSourceIPMask(String sourceIPMask) { this.sourceIPMask = sourceIPMask; }

    public FirewallRule withSourceIPMask(String sourceIPMask) {
        this.sourceIPMask = sourceIPMask;
        return this;
    }

    public String getSourceIPRangeFrom() { return sourceIPRangeFrom; }

    public void setSourceIPRangeFrom(String sourceIPRangeFrom) { this.sourceIPRangeFrom = sourceIPRangeFrom; }

    public FirewallRule withSourceIPRangeFrom(String sourceIPRangeFrom) {
        this.sourceIPRangeFrom = sourceIPRangeFrom;
        return this;
    }

    public String getSourceIPRangeTo() { return sourceIPRangeTo; }

    public void setSourceIPRangeTo(String sourceIPRangeTo) { this.sourceIPRangeTo = sourceIPRangeTo; }

    public FirewallRule withSourceIPRangeTo(String sourceIPRangeTo) {
        this.sourceIPRangeTo = sourceIPRangeTo;
        return this;
    }

    public String[] getSourceIPMultiple() { return sourceIPMultiple; }

    public void setSourceIPMultiple(String[] sourceIPMultiple) { this.sourceIPMultiple = sourceIPMultiple; }

    /**
     * Stores the caller's array directly, so later writes into that array by the caller show
     * through getSourceIPMultiple and any later serialization.
     */
    public FirewallRule withSourceIPMultiple(String[] sourceIPMultiple) {
        this.sourceIPMultiple = sourceIPMultiple;
        return this;
    }

    /**
     * Null means not set, while 0 is a real value sent to the server.
     */
    public Integer getSourceIPListID() { return sourceIPListID; }

    public void setSourceIPListID(Integer sourceIPListID) { this.sourceIPListID = sourceIPListID; }

    public FirewallRule withSourceIPListID(Integer sourceIPListID) {
        this.sourceIPListID = sourceIPListID;
        return this;
    }

    public Boolean isSourceIPNot() { return sourceIPNot; }

    public void setSourceIPNot(Boolean sourceIPNot) { this.sourceIPNot = sourceIPNot; }

    public FirewallRule withSourceIPNot(Boolean sourceIPNot) {
        this.sourceIPNot = sourceIPNot;
        return this;
    }

    public MACType getSourceMACType() { return sourceMACType; }

    /**
     * Replaces only the type; the MAC value, array and list ID fields keep their earlier contents.
     */
    public void setSourceMACType(MACType sourceMACType) { this.sourceMACType = sourceMACType; }

    public FirewallRule withSourceMACType(MACType sourceMACType) {
        this.sourceMACType = sourceMACType;
        return this;
    }

    public String getSourceMACValue() { return sourceMACValue; }

    public void setSourceMACValue(String sourceMACValue) { this.sourceMACValue = sourceMACValue; }

    public FirewallRule withSourceMACValue(String sourceMACValue) {
        this.sourceMACValue = sourceMACValue;
        return this;
    }

    public String[] getSourceMACMultiple() { return sourceMACMultiple; }

    public void setSourceMACMultiple(String[] sourceMACMultiple) { this.sourceMACMultiple = sourceMACMultiple; }

    /**
     * Keeps the passed array reference, as with the other array setters, so the rule and the
     * caller share the same array.
     */
    public FirewallRule withSourceMACMultiple(String[] sourceMACMultiple) {
        this.sourceMACMultiple = sourceMACMultiple;
        return this;
    }

    public Integer getSourceMACListID() { return sourceMACListID; }

    public void setSourceMACListID(Integer sourceMACListID) { this.sourceMACListID = sourceMACListID; }

    public FirewallRule withSourceMACListID(Integer sourceMACListID) {
        this.sourceMACListID = sourceMACListID;
        return this;
    }

    public Boolean isSourceMACNot() { return sourceMACNot; }

    public void setSourceMACNot(Boolean sourceMACNot) { this.sourceMACNot = sourceMACNot; }

    public FirewallRule withSourceMACNot(Boolean sourceMACNot) {
        this.sourceMACNot = sourceMACNot;
        return this;
    }

    public PortType getSourcePortType() { return sourcePortType; }

    /**
     * Only the three PortType constants can be stored; a code of 2 can never reach here through
     * forValue, which throws first.
     */
    public void setSourcePortType(PortType sourcePortType) { this.sourcePortType = sourcePortType; }

    public FirewallRule withSourcePortType(PortType sourcePortType) {
        this.sourcePortType = sourcePortType;
        return this;
    }

    public String[] getSourcePortMultiple() { return sourcePortMultiple; }

    public void setSourcePortMultiple(String[] sourcePortMultiple) { this.sourcePortMultiple = sourcePortMultiple; }

    /**
     * The rule shares the passed array with the caller, as in the other array with methods.
     */
    public FirewallRule withSourcePortMultiple(String[] sourcePortMultiple) {
        this.sourcePortMultiple = sourcePortMultiple;
        return this;
    }

    public Integer getSourcePortListID() { return sourcePortListID; }

    public void setSourcePortListID(Integer sourcePortListID) { this.sourcePortListID = sourcePortListID; }

    public FirewallRule withSourcePortListID(Integer sourcePortListID) {
        this.sourcePortListID = sourcePortListID;
        return this;
    }

    public Boolean isSourcePortNot() { return sourcePortNot; }

    public void setSourcePortNot(Boolean sourcePortNot) { this.sourcePortNot = sourcePortNot; }

    public FirewallRule withSourcePortNot(Boolean sourcePortNot) {
        this.sourcePortNot = sourcePortNot;
        return this;
    }

    public IPType getDestinationIPType() { return destinationIPType; }

    /**
     * Mirrors setSourceIPType for the destination side and clears none of the destination value
     * fields.
     */
    public void setDestinationIPType(IPType destinationIPType) { this.destinationIPType = destinationIPType; }

    public FirewallRule withDestinationIPType(IPType destinationIPType) {
        this.destinationIPType = destinationIPType;
        return this;
    }

    public String getDestinationIPValue() { return destinationIPValue; }

    public void setDestinationIPValue(String destinationIPValue) { this.destinationIPValue = destinationIPValue; }

    public FirewallRule withDestinationIPValue(String destinationIPValue) {
        this.destinationIPValue = destinationIPValue;
        return this;
    }

    public String getDestinationIPMask() { return destinationIPMask; }

    public void setDestinationIPMask(String destinationIPMask) { this.destinationIPMask = destinationIPMask; }

    public FirewallRule withDestinationIPMask(String destinationIPMask) {
        this.destinationIPMask = destinationIPMask;
        return this;
    }

    public String getDestinationIPRangeFrom() { return destinationIPRangeFrom; }

    /**
     * Behaves the same as the one-line setters; only the layout differs.
     */
    public void setDestinationIPRangeFrom(String destinationIPRangeFrom) {
        this.destinationIPRangeFrom = destinationIPRangeFrom;
    }

    public FirewallRule withDestinationIPRangeFrom(String destinationIPRangeFrom) {
        this.destinationIPRangeFrom = destinationIPRangeFrom;
        return this;
    }

    public String getDestinationIPRangeTo() { return destinationIPRangeTo; }

    public void setDestinationIPRangeTo(String destinationIPRangeTo) { this.destinationIPRangeTo = destinationIPRangeTo; }

    public FirewallRule withDestinationIPRangeTo(String destinationIPRangeTo) {
        this.destinationIPRangeTo = destinationIPRangeTo;
        return this;
    }

    public String[] getDestinationIPMultiple() { return destinationIPMultiple; }

    /**
     * Stores the reference as given; passing null clears the list, while an empty array is kept as
     * an empty array.
     */
    public void setDestinationIPMultiple(String[] destinationIPMultiple) { this.destinationIPMultiple = destinationIPMultiple; }

    public FirewallRule withDestinationIPMultiple(String[] destinationIPMultiple) {
        this.destinationIPMultiple = destinationIPMultiple;
        return this;
    }

    public Integer getDestinationIPListID() { return destinationIPListID; }

    public void setDestinationIPListID(Integer destinationIPListID) { this.destinationIPListID = destinationIPListID; }

    public FirewallRule withDestinationIPListID(Integer destinationIPListID) {
        this.destinationIPListID = destinationIPListID;
        return this;
    }

    public Boolean isDestinationIPNot() { return destinationIPNot; }

    public void setDestinationIPNot(Boolean destinationIPNot) { this.destinationIPNot = destinationIPNot; }

    public FirewallRule withDestinationIPNot(Boolean destinationIPNot) {
        this.destinationIPNot = destinationIPNot;
        return this;
    }

    public MACType getDestinationMACType() { return destinationMACType; }

    /**
     * Uses MACType codes, so the destination MAC type "multiple" is code 4, not the 5 that IPType
     * uses.
     */
    public void setDestinationMACType(MACType destinationMACType) { this.destinationMACType = destinationMACType; }

    public FirewallRule withDestinationMACType(MACType destinationMACType) {
        this.destinationMACType = destinationMACType;
        return this;
    }

    public String getDestinationMACValue() { return destinationMACValue; }

    public void setDestinationMACValue(String destinationMACValue) { this.destinationMACValue = destinationMACValue; }

    public FirewallRule withDestinationMACValue(String destinationMACValue) {
        this.destinationMACValue = destinationMACValue;
        return this;
    }

    public String[] getDestinationMACMultiple() { return destinationMACMultiple; }

    public void setDestinationMACMultiple(String[] destinationMACMultiple) { this.destinationMACMultiple = destinationMACMultiple; }

    public FirewallRule withDestinationMACMultiple(String[] destinationMACMultiple) {
        this.destinationMACMultiple = destinationMACMultiple;
        return this;
    }

    public Integer getDestinationMACListID() { return destinationMACListID; }

    public void setDestinationMACListID(Integer destinationMACListID) { this.destinationMACListID = destinationMACListID; }

    public FirewallRule withDestinationMACListID(Integer destinationMACListID) {
        this.destinationMACListID = destinationMACListID;
        return this;
    }

    public Boolean isDestinationMACNot() { return destinationMACNot; }

    public void setDestinationMACNot(Boolean destinationMACNot) { this.destinationMACNot = destinationMACNot; }

    public FirewallRule withDestinationMACNot(Boolean destinationMACNot) {
        this.destinationMACNot = destinationMACNot;
        return this;
    }

    public PortType getDestinationPortType() { return destinationPortType; }

    public void setDestinationPortType(PortType destinationPortType) { this.destinationPortType = destinationPortType; }

    public FirewallRule withDestinationPortType(PortType destinationPortType) {
        this.destinationPortType = destinationPortType;
        return this;
    }

    public String[] getDestinationPortMultiple() { return destinationPortMultiple; }

    /**
     * Same reference-storing behaviour as the other array setters despite the split layout.
     */
    public void setDestinationPortMultiple(String[] destinationPortMultiple) {
        this.destinationPortMultiple = destinationPortMultiple;
    }

    public FirewallRule withDestinationPortMultiple(String[] destinationPortMultiple) {
        this.destinationPortMultiple = destinationPortMultiple;
        return this;
    }

    public Integer getDestinationPortListID() { return destinationPortListID; }

    /**
     * Null leaves the ID unset, while 0 is a real value sent to the server.
     */
    public void setDestinationPortListID(Integer destinationPortListID) { this.destinationPortListID = destinationPortListID; }

    public FirewallRule withDestinationPortListID(Integer destinationPortListID) {
        this.destinationPortListID = destinationPortListID;
        return this;
    }

    public Boolean isDestinationPortNot() { return destinationPortNot; }

    public void setDestinationPortNot(Boolean destinationPortNot) { this.destinationPortNot = destinationPortNot; }

    public FirewallRule withDestinationPortNot(Boolean destinationPortNot) {
        this.destinationPortNot = destinationPortNot;
        return this;
    }

    /**
     * Returns null until set, so true, false and missing must all be handled by callers.
     */
    public Boolean isAnyFlags() { return anyFlags; }

    public void setAnyFlags(Boolean anyFlags) { this.anyFlags = anyFlags; }

    public FirewallRule withAnyFlags(Boolean anyFlags) {
        this.anyFlags = anyFlags;
        return this;
    }

    /**
     * The annotation pins the JSON key to "TCPFlags"; renaming this getter without keeping the
     * annotation would change the key.
     */
    @JsonProperty(value = "TCPFlags")
    public TCPFlag[] getTCPFlags() { return tcpFlags; }

    /**
     * Stores the TCPFlag array as given; each element is one flag, and JSON writes them as strings
     * such as "syn".
     */
    public void setTCPFlags(TCPFlag[] tcpFlags) { this.tcpFlags = tcpFlags; }

    public FirewallRule withTCPFlags(TCPFlag[] tcpFlags) {
        this.tcpFlags = tcpFlags;
        return this;
    }

    /**
     * Pins the JSON key "TCPNot" for the tcpNot field, like the other annotated getters.
     */
    @JsonProperty(value = "TCPNot")
    public Boolean isTCPNot() { return tcpNot; }

    public void setTCPNot(Boolean tcpNot) { this.tcpNot = tcpNot; }

    public FirewallRule withTCPNot(Boolean tcpNot) {
        this.tcpNot = tcpNot;
        return this;
    }

    /**
     * Pins the JSON key "ICMPType"; the value is an Integer, so null (unset) is distinct from -1.
     */
    @JsonProperty(value = "ICMPType")
    public Integer getICMPType() { return icmpType; }

    public void setICMPType(Integer icmpType) { this.icmpType = icmpType; }

    public FirewallRule withICMPType(Integer icmpType) {
        this.icmpType = icmpType;
        return this;
    }

    /**
     * Pins the JSON key "ICMPCode"; as with ICMPType, null and -1 are different values here.
     */
    @JsonProperty(value = "ICMPCode")
    public Integer getICMPCode() { return icmpCode; }

    public void setICMPCode(Integer icmpCode) { this.icmpCode = icmpCode; }

    public FirewallRule withICMPCode(Integer icmpCode) {
        this.icmpCode = icmpCode;
        return this;
    }

    /**
     * Pins the JSON key "ICMPNot"; may return null like the other Boolean getters.
     */
    @JsonProperty(value = "ICMPNot")
    public Boolean isICMPNot() { return icmpNot; }

    public void setICMPNot(Boolean icmpNot) { this.icmpNot = icmpNot; }

    public FirewallRule withICMPNot(Boolean icmpNot) {
        this.icmpNot = icmpNot;
        return this;
    }

    /**
     * Stored whatever the action is; this class does not check the action when the flag is set.
     */
    public Boolean isLogDisabled() { return logDisabled; }

    public void setLogDisabled(Boolean logDisabled) { this.logDisabled = logDisabled; }

    public FirewallRule withLogDisabled(Boolean logDisabled) {
        this.logDisabled = logDisabled;
        return this;
    }

    /**
     * Returns null when not set, which differs from an explicit false.
     */
    public Boolean isIncludePacketData() { return includePacketData; }

    public void setIncludePacketData(Boolean includePacketData) { this.includePacketData = includePacketData; }

    public FirewallRule withIncludePacketData(Boolean includePacketData) {
        this.includePacketData = includePacketData;
        return this;
    }

    /**
     * May return null; callers treating it as a condition must check for that first.
     */
    public Boolean isAlertEnabled() { return alertEnabled; }

    public void setAlertEnabled(Boolean alertEnabled) { this.alertEnabled = alertEnabled; }

    public FirewallRule withAlertEnabled(Boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
        return this;
    }

    /**
     * Returns null when not set and 0 when the caller asked to remove a schedule, so the two cases
     * stay apart.
     */
    public Integer getScheduleID() { return scheduleID; }

    public void setScheduleID(Integer scheduleID) { this.scheduleID = scheduleID; }

    public FirewallRule withScheduleID(Integer scheduleID) {
        this.scheduleID = scheduleID;
        return this;
    }

    /**
     * Null and 0 differ in the same way as for scheduleID.
     */
    public Integer getContextID() { return contextID; }

    public void setContextID(Integer contextID) { this.contextID = contextID; }

    /**
     * Like every other with method, this is the last link a chain can end on because it returns
     * the same rule instance.
     */
    public FirewallRule withContextID(Integer contextID) {
        this.contextID = contextID;
        return this;
    }
}
