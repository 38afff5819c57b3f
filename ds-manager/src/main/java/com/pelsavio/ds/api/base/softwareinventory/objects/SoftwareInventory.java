/*
 * Describes one software inventory scan of a computer: its name, description, scan state, start
 * and completion times, and who started it. Jackson serializes the fields marked READ_ONLY but
 * ignores them when a body is deserialized, so a client can supply only computerID, name and
 * description. The nested State enum ties each API state name to an InventoryMetadata.State
 * integer code, and forValue maps a code back to an API state.
 */
package com.pelsavio.ds.api.base.softwareinventory.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("softwareInventory")
@ApiModel(description = "Software inventory details.")
public class SoftwareInventory {
    /**
     * Server code sets the ID through setInventoryID or withInventoryID, because Jackson will not
     * fill it from a body.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the software inventory. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long inventoryID;
    /**
     * This is an Integer while inventoryID is a Long, so code that moves IDs between them must
     * convert.
     */
    @ApiModelProperty(value = "ID of the computer that the inventory scan was performed on (or is being performed on). Searchable as Numeric.")
    private Integer computerID;
    @ApiModelProperty(value = "Name of the inventory. Searchable as String.")
    private String name;
    @ApiModelProperty(value = "Description of the inventory. Searchable as String.")
    private String description;
    /**
     * Clients see this as one of the five lower-case names declared in State.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "State of the inventory scan. Searchable as Choice.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private State state;
    /**
     * Both times are boxed, so either can be null, and nothing here checks that completedDate
     * comes after startDate.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Time the inventory scan was started, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long startDate;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Time the inventory scan was completed, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long completedDate;
    /**
     * One Integer holds either kind of initiator ID, and nothing in this class records which kind
     * it is.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Either the ID of the administrator that initiated the inventory scan or the ID of the API key if the inventory scan was initiated using an API Key. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer initiatorID;

    /**
     * Each constant stores the int code of its matching InventoryMetadata.State, read once when
     * the enum is initialized. REQUESTED maps to REQUESTED_USER and is the only constant whose
     * name differs from its source.
     */
    public static enum State implements APIEnum {
        @JsonProperty("unknown")
        UNKNOWN(InventoryMetadata.State.UNKNOWN.getIntValue()),
        @JsonProperty("building")
        BUILDING(InventoryMetadata.State.BUILDING.getIntValue()),
        @JsonProperty("complete")
        COMPLETE(InventoryMetadata.State.COMPLETE.getIntValue()),
        @JsonProperty("failed")
        FAILED(InventoryMetadata.State.FAILED.getIntValue()),
        @JsonProperty("requested")
        REQUESTED(InventoryMetadata.State.REQUESTED_USER.getIntValue());

        /**
         * The code is fixed per constant; getValue exposes it through APIEnum, and forValue
         * matches on it.
         */
        private final int value;

        State(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Lower-casing the name matches each JsonProperty name; for example, COMPLETE gives
         * complete and REQUESTED gives requested.
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals value;
         * for example, InventoryMetadata.State.FAILED.getIntValue() gives FAILED. An unmatched
         * code throws an IllegalArgumentException whose message is the number.
         */
        public static State forValue(int value) {
            for (State s : State.values()) {
                if (s.value == value) {
                    return s;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    public Integer getComputerID() {
        return computerID;
    }

    public void setComputerID(Integer computerID) {
        this.computerID = computerID;
    }

    public SoftwareInventory withComputerID(Integer computerID) {
        this.computerID = computerID;
        return this;
    }

    public Long getInventoryID() {
        return inventoryID;
    }

    public void setInventoryID(Long inventoryID) {
        this.inventoryID = inventoryID;
    }

    public SoftwareInventory withInventoryID(Long inventoryID) {
        this.inventoryID = inventoryID;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SoftwareInventory withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SoftwareInventory withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns the enum itself; its code comes from getValue, and its JSON text comes from the
     * JsonProperty names.
     */
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public SoftwareInventory withState(State state) {
        this.state = state;
        return this;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public SoftwareInventory withStartDate(Long startDate) {
        this.startDate = startDate;
        return this;
    }

    public Long getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Long completedDate) {
        this.completedDate = completedDate;
    }

    public SoftwareInventory withCompletedDate(Long completedDate) {
        this.completedDate = completedDate;
        return this;
    }

    public Integer getInitiatorID() {
        return initiatorID;
    }

    public void setInitiatorID(Integer initiatorID) {
        this.initiatorID = initiatorID;
    }

    /**
     * Like every with-method here, this sets the field and returns this for chaining.
     */
    public SoftwareInventory withInitiatorID(Integer initiatorID) {
        this.initiatorID = initiatorID;
        return this;
    }
}
