/*
 * Describes one SSL inspection configuration as a JAXB-mapped bean. It holds an id, enabled flag,
 * name and description, ports and a port list id, an embedded SSLCredential, and interface and IP
 * scope flags with an optional specific IP. Every property is a nullable wrapper type, so an
 * omitted element leaves its field null. Each property has a getter that carries the XML mapping,
 * a plain setter, and a with method that sets the field and returns this for chaining.
 */
package com.pelsavio.ds.network.rest.object.sslconfiguration;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SSLConfiguration")
public class SSLConfiguration {

  private Integer id;
  private Boolean enabled;
  private String name;
  private String description;
  /**
   * Holds the list that was supplied, not a copy, so later changes the caller makes to that list
   * show through getPorts.
   */
  private List<Integer> ports;
  private Integer portListID;
  private SSLCredential sslCredential;
  private Boolean allInterfaces;
  private Boolean allIPs;
  private String specificIP;

  /**
   * Without name = "id", the property derived from getID would stay ID under JavaBeans
   * decapitalization, because both leading letters are upper case.
   */
  @XmlElement(required = false, defaultValue = "", name = "id")
  public Integer getID() {
    return id;
  }

  public void setID(Integer id) {
      this.id = id;
  }

  public SSLConfiguration withID(Integer id) {
    this.id = id;
    return this;
  }

  @XmlElement(required = false, defaultValue ="true")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public SSLConfiguration withEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  @XmlElement(required = false, defaultValue = "")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public SSLConfiguration withName(String name) {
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

  public SSLConfiguration withDescription(String description) {
    this.description = description;
    return this;
  }

  @XmlElement(required = false, defaultValue = "")
  public List<Integer> getPorts() {
    return ports;
  }

  public void setPorts(List<Integer> ports) {
    this.ports = ports;
  }

  public SSLConfiguration withPorts(List<Integer> ports) {
    this.ports = ports;
    return this;
  }

  /**
   * The varargs form wraps the ports with Arrays.asList, a fixed-size list backed by the argument
   * array, so later add or remove on getPorts() throws UnsupportedOperationException. For example,
   * withPorts(443, 8443) gives [443, 8443].
   */
  public SSLConfiguration withPorts(Integer... integers) {
    this.ports = Arrays.asList(integers);
    return this;
  }

    @XmlElement(required = false, defaultValue = "")
    public Integer getPortListID() {
        return portListID;
    }

    public void setPortListID(Integer portListID) {
        this.portListID = portListID;
    }

  public SSLConfiguration withPortListID(Integer portListID) {
    this.portListID = portListID;
    return this;
  }

  /**
   * Named explicitly for the same reason as id, since getSSLCredential would otherwise map to
   * SSLCredential.
   */
  @XmlElement(required = false, name = "sslCredential")
  public SSLCredential getSSLCredential() {
    return sslCredential;
  }

  public void setSSlCredential(SSLCredential sslCredential) {
    this.sslCredential = sslCredential;
  }

  public SSLConfiguration withSSLCredential(SSLCredential sslCredential) {
    this.sslCredential = sslCredential;
    return this;
  }

    @XmlElement(required = false, defaultValue = "")
  public Boolean getAllInterfaces() {
    return allInterfaces;
  }

  public void setAllInterfaces(Boolean allInterfaces) {
    this.allInterfaces = allInterfaces;
  }

  public SSLConfiguration withAllInterfaces(Boolean allInterfaces) {
    this.allInterfaces = allInterfaces;
    return this;
  }

    @XmlElement(required = false, defaultValue = "")
  public Boolean getAllIPs() {
    return allIPs;
  }

  public void setAllIPs(Boolean allIPs) {
    this.allIPs = allIPs;
  }

  public SSLConfiguration withAllIPs(Boolean allIPs) {
    this.allIPs = allIPs;
    return this;
  }

    @XmlElement(required = false, defaultValue = "")
  public String getSpecificIP() {
    return specificIP;
  }

  public void setSpecificIP(String specificIP) {
    this.specificIP = specificIP;
  }

    public SSLConfiguration withSpecificIP(String specificIP) {
        this.specificIP = specificIP;
        return this;
    }

}
