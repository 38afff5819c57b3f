package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

import java.util.ArrayList;
import java.util.Date;

/**
 * Built from each Entity element of a GetEntitys reply. Its Attribute children are appended
 * through addEntityAttribute.
 */
public class AgentEntity extends ProtocolObject {

  private Long entityID;
  private Date fingerprinted;
  private Integer integrityRuleID;
  private String key;
  private String type;
  private ArrayList<AgentEntityAttribute> entityAttributeList = new ArrayList<AgentEntityAttribute>();
  private String fastHash;
  
  /**
   * @return the entityAttributeList
   */
  public ArrayList<AgentEntityAttribute> getEntityAttributeList() {
    return entityAttributeList;
  }

  /**
   * @param entityAttributeList
   *          the entityAttributeList to set
   */
  public void setEntityAttributeList(ArrayList<AgentEntityAttribute> entityAttributeList) {
    // Replaces the list reference, so later addEntityAttribute calls add to the list passed in
    // here.
    this.entityAttributeList = entityAttributeList;
  }

  public void addEntityAttribute(AgentEntityAttribute att) {
    entityAttributeList.add(att);
  }

  /**
   * @return the entityID
   */
  public Long getId() {
    return entityID;
  }

  /**
   * @param entityID
   *          the id to set
   */
  public void setId(Long entityID) {
    this.entityID = entityID;
  }
  
  /**
   * @return the fastHash
   */
  public String getFastHash() {
    return fastHash;
  }

  /**
   * @param fastHash
   *          the fastHash to set
   */
  public void setFastHash(String fastHash) {
    this.fastHash = fastHash;
  }
  
  /**
   * @return the fingerprinted
   */
  public Date getFingerprintedTimestamp() {
    return fingerprinted;
  }

  /**
   * @param fingerprinted
   *          the fingerprinted to set
   */
  public void setFingerprinted(long fingerprinted) {
    // Takes epoch milliseconds and stores a new Date. The value is written as a long but read back
    // as a Date through getFingerprintedTimestamp.
    this.fingerprinted = new Date(fingerprinted);
  }

  /**
   * @return the integrityRuleID
   */
  public Integer getIntegrityRuleId() {
    return integrityRuleID;
  }

  /**
   * @param integrityRuleID
   *          the integrityRuleID to set
   */
  public void setIntegrityRuleId(Integer integrityRuleID) {
    this.integrityRuleID = integrityRuleID;
  }

  /**
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /**
   * @param key
   *          the key to set
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @param type
   *          the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

	/**
	 * The entity digester set calls this on every parsed entity. It accepts any content.
	 */
	@Override
	public void validate() throws ProtocolValidationException {
		
	}
}
