/*
 * Models a relay group as an XML element. It holds identity and description, the update source and
 * its proxy (each given by both an id and a name), a status, a flag for updating only patterns,
 * the member Relay list and a host count. Every field is a reference type and reads null until
 * set. Setters and chaining with methods write the same fields. The status is a nested
 * RelayGroupStatus wrapping this class's own four-value Status, which is a separate type from the
 * Status in RelayCandidate.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import com.pelsavio.ds.platform.rest.object.relays.Relay;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RelayGroup {

    private Integer id;
    private String name;
    private String description;
    private Integer updateSourceID;
    private String updateSourceName;
    private Integer updateSourceProxyID;
    private String updateSourceProxyName;
	private RelayGroupStatus status;
	private Boolean onlyUpdatePatterns;

	private List<Relay> relays;

	private Integer hostCount;

	/**
	 * Renamed to lowercase id, because the bean name taken from getID would otherwise be ID.
	 */
	@XmlElement(required = false, defaultValue = "", name = "id")
	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public RelayGroup withID(Integer id) {
		this.id = id;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RelayGroup withName(String name) {
		this.name = name;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RelayGroup withDescription(String description) {
		this.description = description;

		return this;
	}
	/**
	 * The id and name of the update source are separate fields. Nothing here derives one from the
	 * other, so setting only one leaves the other unchanged.
	 */
	@XmlElement(required = false, defaultValue = "")
	public Integer getUpdateSourceID() {
		return updateSourceID;
	}

	public void setUpdateSourceID(Integer updateSourceID) {
		this.updateSourceID = updateSourceID;
	}

	public RelayGroup withUpdateSourceID(Integer updateSourceID) {
		this.updateSourceID = updateSourceID;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getUpdateSourceName() {
		return updateSourceName;
	}

	public void setUpdateSourceName(String updateSourceName) {
		this.updateSourceName = updateSourceName;
	}

	public RelayGroup withUpdateSourceName(String updateSourceName) {
		this.updateSourceName = updateSourceName;

		return this;
	}
	
	@XmlElement(required = false, defaultValue = "")
	public Integer getUpdateSourceProxyID() {
		return updateSourceProxyID;
	}

	public void setUpdateSourceProxyID(Integer updateSourceProxyID) {
		this.updateSourceProxyID = updateSourceProxyID;
	}

	public RelayGroup withUpdateSourceProxyID(Integer updateSourceProxyID) {
		this.updateSourceProxyID = updateSourceProxyID;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getUpdateSourceProxyName() {
		return updateSourceProxyName;
	}

	public void setUpdateSourceProxyName(String updateSourceProxyName) {
		this.updateSourceProxyName = updateSourceProxyName;
	}

	public RelayGroup withUpdateSourceProxyName(String updateSourceProxyName) {
		this.updateSourceProxyName = updateSourceProxyName;

		return this;
	}

    @XmlElement(required = false, defaultValue = "")
    public RelayGroupStatus getStatus() {
        return status;
    }

    public void setStatus(RelayGroupStatus status) {
        this.status = status;
    }

    public RelayGroup withStatus(RelayGroupStatus status) {
        this.status = status;

        return this;
    }

    /**
     * Pairs a Status constant with a free-text value. The two are set independently, and neither
     * is derived from the other.
     */
    @XmlRootElement
    public static class RelayGroupStatus {

        private Status status;
        private String value;

        @XmlElement(required = false, defaultValue = "")
        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public RelayGroupStatus withStatus(Status status) {
            this.status = status;

            return this;
        }

        @XmlElement(required = false, defaultValue = "")
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public RelayGroupStatus withValue(String value) {
            this.value = value;

            return this;
        }

    }

    /**
     * Uses the same XML strings and ints as the first four constants of the candidate Status, but
     * has no not-supported or blank constant. XML carrying either of those strings does not map to
     * any constant here.
     */
    @XmlEnum
    public static enum Status {

        @XmlEnumValue("none") GREY(0),
        @XmlEnumValue("critical") RED(1),
        @XmlEnumValue("warning") ORANGE(2),
        @XmlEnumValue("okay") GREEN(3);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches the int linearly. forValue(3) returns GREEN, while forValue(4) throws
         * IllegalArgumentException with message 4, although 4 is valid for the candidate Status.
         */
        public static Status forValue(int value) {
            for (Status t : Status.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

    }

    /**
     * Boxed Boolean: the defaultValue false sits only in the XML mapping, and the Java field still
     * reads null until set.
     */
    @XmlElement(required = false, defaultValue = "false")
    public Boolean getOnlyUpdatePatterns() {
        return onlyUpdatePatterns;
    }

    public void setOnlyUpdatePatterns(Boolean onlyUpdatePatterns) {
        this.onlyUpdatePatterns = onlyUpdatePatterns;
    }

    public RelayGroup withOnlyUpdatePatterns(Boolean onlyUpdatePatterns) {
        this.onlyUpdatePatterns = onlyUpdatePatterns;

        return this;
    }
	/**
	 * The only property of this class marked required, yet the field starts null. withRelays and
	 * setRelays store the caller's list itself, not a copy.
	 */
	@XmlElement(required = true)
	public List<Relay> getRelays() {
		return relays;
	}

	public void setRelays(List<Relay> relays) {
		this.relays = relays;
	}

	public RelayGroup withRelays(List<Relay> relays) {
		this.relays = relays;

		return this;
	}

	/**
	 * Boxed, so null means no count was set, which is distinct from a count of zero.
	 */
	@XmlElement(required = false, defaultValue = "")
	public Integer getHostCount() {
		return hostCount;
	}

	public void setHostCount(Integer hostCount) {
		this.hostCount = hostCount;
	}

	public RelayGroup withHostCount(Integer hostCount) {
		this.hostCount = hostCount;

		return this;
	}
}
