/*
 * Defines the JSON and Swagger-documented shape of an application type as it is exchanged over the
 * API: identity and descriptive text, traffic direction, protocol, how ports are chosen, and
 * recommendation-scan mode. Each of the four nested enums pairs a lowercase JSON name with an
 * integer code. getValue yields that code, and forValue maps a code back by scanning the
 * constants. Fields are set either through plain setters or through chaining with* methods, which
 * change this same instance and return it. Nothing is validated here, and any field may be null.
 */
package com.pelsavio.ds.api.base.applicationtype.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/*** An Application Type is a grouping of intrusion prevention rules that have a common purpose.
 *  It describes the direction, protocol and ports of the monitored traffic, and whether
 *  recommendation scans consider it.
 **/
@JsonRootName("applicationType")
@ApiModel(description = "Application Types are useful for grouping intrusion prevention rules that have a common purpose.")
public class ApplicationType {
    /**
     * The JSON key is uppercase ID, and READ_ONLY access makes Jackson write it in responses but
     * ignore it when reading a request body.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the ApplicationType. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;
    @ApiModelProperty(value = "Display name of the ApplicationType. Searchable as String.")
    private String name;
    @ApiModelProperty(value = "Description of the ApplicationType. Searchable as String.")
    private String description;
    @ApiModelProperty(value = "Version of the Deep Security agent or appliance required to support the ApplicationType. Searchable as String.")
    private String minimumAgentVersion;
    @ApiModelProperty(value = "Direction of the initial communication for the ApplicationType (e.g. 'outgoing' for web browsers). Searchable as Choice.")
    private Direction direction;
    @ApiModelProperty(value = "Protocol used by the ApplicationType. Searchable as Choice.")
    private Protocol protocol;
    @ApiModelProperty(value = "Port number configuration type. Searchable as Choice.")
    private PortType portType;
    /**
     * Only meaningful alongside portType MULTIPLE. Entries stay as strings, and the array is
     * stored and returned as the same reference, not copied.
     */
    @ApiModelProperty(value = "If portType is multiple, the list of port numbers the ApplicationType monitors. Searchable as String.")
    private String[] portMultiple;
    @ApiModelProperty(value = "If portType is port-list, ID of the PortList containing the port numbers the ApplicationType monitors. " +
            "Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer portListID;
    @ApiModelProperty(value="Indicates whether recommendation scans consider the ApplicationType. " +
            "Create an ApplicationType computer or policy override to modify this value. Searchable as Choice.")
    private RecommendationsMode recommendationsMode;

    /**
     * The lowercase JSON names are what clients send and receive, while the integer codes 1 and 2
     * are what getValue hands to storage-side objects.
     */
    public enum Direction implements APIEnum {
        @JsonProperty("incoming")
        INCOMING(1),
        @JsonProperty("outgoing")
        OUTGOING(2);

        private final int value;

        Direction(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * Linear scan over values(), returning the constant whose code matches. An unknown code
         * such as 3 throws IllegalArgumentException whose message is just the number.
         */
        static public Direction forValue(int value) {
            for (Direction t : values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Codes 1, 6 and 17 are the standard IP protocol numbers for ICMP, TCP and UDP, and TCP_UDP
     * carries its own separate code 4358.
     */
    public enum Protocol implements APIEnum {
        @JsonProperty("icmp")
        ICMP(1),
        @JsonProperty("tcp")
        TCP(6),
        @JsonProperty("udp")
        UDP(17),
        @JsonProperty("tcp-udp")
        TCP_UDP(4358);

        private final int value;

        Protocol(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * For example, forValue(17) returns UDP, while forValue(4) throws because no constant
         * carries that code.
         */
        static public Protocol forValue(int value) {
            for (Protocol t : values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Codes are 0, 1 and 3, with no constant for 2, so forValue(2) throws. MULTIPLE goes with
     * portMultiple, PORT_LIST goes with portListID, and ANY has no companion field.
     */
    public enum PortType implements APIEnum {
        @JsonProperty("any")
        ANY(0),
        @JsonProperty("multiple")
        MULTIPLE(1),
        @JsonProperty("port-list")
        PORT_LIST(3);

        private final int value;

        PortType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        static public PortType forValue(int value) {
            for (PortType t : values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * The recommendations mode dictates whether or not an ApplicationType is used for recommended rule selection
     */
    public enum RecommendationsMode implements APIEnum{
        /**
         * UNKNOWN has code -1 and is declared between IGNORED and DISABLED, so declaration order
         * does not follow code order and ordinal() must not stand in for getValue().
         */
        @JsonProperty("enabled")
        ENABLED(1),
        @JsonProperty("ignored")
        IGNORED(2),
        @JsonProperty("unknown")
        UNKNOWN(-1),
        @JsonProperty("disabled")
        DISABLED(3);

        private final int value;

        RecommendationsMode(int value) { this.value = value; }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * forValue(-1) returns UNKNOWN, and any code other than -1, 1, 2 or 3 throws
         * IllegalArgumentException.
         */
        static public RecommendationsMode forValue(int value) {
            for (RecommendationsMode t : values()) {
                if (t.value == value)
                    return t;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Accessor names use uppercase ID, matching the JSON key declared on the field rather than the
     * field name id.
     */
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Like every with* method here, this sets the field on this same instance and returns it so
     * calls can be chained, and no copy of the object is made.
     */
    public ApplicationType withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ApplicationType withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApplicationType withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    public void setMinimumAgentVersion(String minimumAgentVersion) {
        this.minimumAgentVersion = minimumAgentVersion;
    }

    public ApplicationType withMinimumAgentVersion(String minimumAgentVersion) {
        this.minimumAgentVersion = minimumAgentVersion;
        return this;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public ApplicationType withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public ApplicationType withProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public PortType getPortType() {
        return portType;
    }

    public void setPortType(PortType portType) {
        this.portType = portType;
    }

    public ApplicationType withPortType(PortType portType) {
        this.portType = portType;
        return this;
    }

    public String[] getPortMultiple() {
        return portMultiple;
    }

    public void setPortMultiple(String[] portMultiple) {
        this.portMultiple = portMultiple;
    }

    /**
     * The caller's array is kept by reference, so later changes to it show through getPortMultiple
     * and in serialized output.
     */
    public ApplicationType withPortMultiple(String[] portMultiple) {
        this.portMultiple = portMultiple;
        return this;
    }

    public Integer getPortListID() {
        return portListID;
    }

    public void setPortListID(Integer portListID) {
        this.portListID = portListID;
    }

    public ApplicationType withPortListID(Integer portListID) {
        this.portListID = portListID;
        return this;
    }

    public RecommendationsMode getRecommendationsMode() {
        return recommendationsMode;
    }

    public void setRecommendationsMode(RecommendationsMode recommendationsMode) {
        this.recommendationsMode = recommendationsMode;
    }

    public ApplicationType withRecommendationsMode(RecommendationsMode recommendationsMode) {
        this.recommendationsMode = recommendationsMode;
        return this;
    }
}
