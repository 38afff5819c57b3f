/*
 * Describes one network interface of a managed computer as a JSON and Swagger model: a plain bean
 * whose fields are reached through get, set and chaining with methods, with no checks or
 * conversion of input. Jackson writes the fields under keys such as "ID", "MAC", "DHCP" and "IPs".
 * Every field except interfaceTypeID and displayName is READ_ONLY, so it appears in output but is
 * ignored when JSON is read in.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson uses the root name "interface" only when the mapper is set to wrap root values.
 */
@JsonRootName("interface")
@ApiModel(description = "Network interface of a managed computer.")
public class Interface {
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the Interface.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    /**
     * Not read-only, so a client can send a new interface type mapping. Being boxed, it stays null
     * until it is set or read from JSON.
     */
    @ApiModelProperty("ID of the InterfaceType to which the Interface is mapped. Searchable as Numeric.")
    private Integer interfaceTypeID;
    
    @JsonProperty(value = "MAC", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "MAC Address of the interface. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String mac;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the Interface. Set automatically by the DSM. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;

    /**
     * Writable counterpart of name. The server sets name, which is read-only, while displayName is
     * the label a client may send.
     */
    @ApiModelProperty("Display name of the Interface. Optionally set by the user. Searchable as String.")
    private String displayName;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Indicates whether or not the interface is currently detected. Searchable as Boolean.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean detected;
    
    @JsonProperty(value = "DHCP", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Indicates whether the interface uses DHCP. The value is true if it uses DHCP. Searchable as Boolean.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean dhcp;

    /**
     * Serialized under the key "IPs" as a JSON array of strings. It is null, not empty, until it
     * is set.
     */
    @JsonProperty(value = "IPs", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "List of IPs used by the interface.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String[] ips;

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Each with method sets the field on this same object and returns it, so calls chain: new
     * Interface().withID(3).withMAC(m) yields one object with both fields set, and nothing is
     * copied.
     */
    public Interface withID(Integer id) {
        this.id = id;
        return this;
    }

    public Integer getInterfaceTypeID() {
        return interfaceTypeID;
    }

    public void setInterfaceTypeID(Integer interfaceTypeID) {
        this.interfaceTypeID = interfaceTypeID;
    }

    public Interface withInterfaceTypeID(Integer interfaceTypeID) {
        this.interfaceTypeID = interfaceTypeID;
        return this;
    }

    public String getMAC() {
        return mac;
    }

    public void setMAC(String mac) {
        this.mac = mac;
    }

    public Interface withMAC(String mac) {
        this.mac = mac;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Interface withName(String name) {
        this.name = name;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Interface withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * Returns the boxed Boolean, which is null if never set, so assigning it to a primitive
     * boolean can throw NullPointerException.
     */
    public Boolean isDetected() {
        return detected;
    }

    public void setDetected(Boolean detected) {
        this.detected = detected;
    }

    public Interface withDetected(Boolean detected) {
        this.detected = detected;
        return this;
    }

    public Boolean isDHCP() {
        return dhcp;
    }

    public void setDHCP(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    public Interface withDHCP(Boolean dhcp) {
        this.dhcp = dhcp;
        return this;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's state.
     */
    public String[] getIPs() {
        return ips;
    }

    /**
     * Keeps the caller's array reference without copying it; later edits by the caller show
     * through getIPs.
     */
    public void setIPs(String[] ips) {
        this.ips = ips;
    }

    public Interface withIPs(String[] ips) {
        this.ips = ips;
        return this;
    }
}
