package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * One Attribute element under an entity's Attributes list. It is filled from the element's
 * properties and appended to the enclosing AgentEntity.
 */
public class AgentEntityAttribute extends ProtocolObject {

  private Integer attributeID;
  /**
   * This is typed Integer, whereas AgentEntity keeps its own id as a Long.
   */
  private Integer entityID;
  private String name;
  private String value;
  private String friendlyValue;

  /**
   * @return the attributeID
   */
  public Integer getAttributeID() {
    return attributeID;
  }

  /**
   * @param attributeID
   *          the attributeID to set
   */
  public void setAttributeID(Integer attributeID) {
    this.attributeID = attributeID;
  }

  /**
   * @return the entityID
   */
  public Integer getEntityID() {
    return entityID;
  }

  /**
   * @param entityID
   *          the entityID to set
   */
  public void setEntityID(Integer entityID) {
    this.entityID = entityID;
  }

  /**
   * @return the friendlyValue
   */
  public String getFriendlyValue() {
    return friendlyValue;
  }

  /**
   * @param friendlyValue
   *          the friendlyValue to set
   */
  public void setFriendlyValue(String friendlyValue) {
    this.friendlyValue = friendlyValue;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }

}
