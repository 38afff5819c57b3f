/*
 * Declares the JAXB root element ModifyTrustedUpdateModeRequest, which carries a required enabled
 * flag and an optional duration, both set through setters or chained with methods.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyTrustedUpdateModeRequest")
public class ModifyTrustedUpdateModeRequest {

  /**
   * Boxed types let an absent element stay null, so unset can be told apart from false or 0.
   */
  private Boolean enabled;
  private Integer duration;
  
  @XmlElement(required = true)
  public Boolean getEnabled() {
    return enabled;
  }
  
  /**
   * Unlike enabled, duration is not marked required, so it may be missing from a request.
   */
  @XmlElement
  public Integer getDuration() {
    return duration;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public ModifyTrustedUpdateModeRequest withEnabled(Boolean value) {
    this.setEnabled(value);
    return this;
  }

  public ModifyTrustedUpdateModeRequest withDuration(Integer value) {
    this.setDuration(value);
    return this;
  }
  
}
