package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

import java.util.Date;

/**
 * One integrity monitoring event parsed from an agent reply. The fields are set from the element's
 * properties.
 */
public class IntegrityEvent extends ProtocolObject {
  private Long integrityEventId;
  private Date recorded;
  private Integer status;
  private Integer integrityRuleId;
  private Integer change;
  /**
   * The field name is capitalised, but the bean property comes from getSeverity and setSeverity,
   * so it is "severity".
   */
  private Integer Severity;
  private Long wasEntity;
  private Long isEntity;
  private String user;
  private String process;

  /**
   * @return the eventId
   */
  public Long getEventId() {
    // Alias of getIntegrityEventId. Both return the same value.
    return getIntegrityEventId();
  }

  /**
   * @return the change
   */
  public Integer getChange() {
    return change;
  }

  /**
   * @param change
   *          the change to set
   */
  public void setChange(Integer change) {
    this.change = change;
  }

  /**
   * @return the integrityEventId
   */
  public Long getIntegrityEventId() {
    return integrityEventId;
  }

  /**
   * @param integrityEventId
   *          the integrityEventId to set
   */
  public void setIntegrityEventId(Long integrityEventId) {
    this.integrityEventId = integrityEventId;
  }

  /**
   * @return the integrityRuleId
   */
  public Integer getIntegrityRuleId() {
    return integrityRuleId;
  }

  /**
   * @param integrityRuleId
   *          the integrityRuleId to set
   */
  public void setIntegrityRuleId(Integer integrityRuleId) {
    this.integrityRuleId = integrityRuleId;
  }

  /**
   * @return the isEntity
   */
  public Long getIsEntity() {
    return isEntity;
  }

  /**
   * @param isEntity
   *          the isEntity to set
   */
  public void setIsEntity(Long isEntity) {
    this.isEntity = isEntity;
  }

  /**
   * @return the process
   */
  public String getProcess() {
    return process;
  }

  /**
   * @param process
   *          the process to set
   */
  public void setProcess(String process) {
    this.process = process;
  }

  /**
   * @return the recorded
   */
  public Date getRecordedTimestamp() {
    return recorded;
  }

  /**
   * @param recorded
   *          the recorded to set
   */
  public void setRecorded(long recorded) {
    // Takes epoch milliseconds and stores a new Date. The property is written as a long "recorded"
    // and read as a Date through getRecordedTimestamp.
    this.recorded = new Date(recorded);
  }

  /**
   * @return the severity
   */
  public Integer getSeverity() {
    return Severity;
  }

  /**
   * @param severity
   *          the severity to set
   */
  public void setSeverity(Integer severity) {
    // No "this." is needed, because the parameter differs from the field in case.
    Severity = severity;
  }

  /**
   * @return the status
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(Integer status) {
    this.status = status;
  }

  /**
   * @return the user
   */
  public String getUser() {
    return user;
  }

  /**
   * @param user
   *          the user to set
   */
  public void setUser(String user) {
    this.user = user;
  }

  /**
   * @return the wasEntity
   */
  public Long getWasEntity() {
    return wasEntity;
  }

  /**
   * @param wasEntity
   *          the wasEntity to set
   */
  public void setWasEntity(Long wasEntity) {
    this.wasEntity = wasEntity;
  }

	/**
	 * Required by ProtocolObject. It accepts any content.
	 */
	@Override
	public void validate() throws ProtocolValidationException {
		
	}

}
