/*
 * Declares the JAXB root element ModifyApplicationControlPolicyRequest, which wraps one required
 * AppControlPolicyParameters value that can be set through the setter or the fluent
 * withAppControlPolicyParameters.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyApplicationControlPolicyRequest")
public class ModifyApplicationControlPolicyRequest {
  private AppControlPolicyParameters appControlPolicyParameters;

  
  @XmlElement(required = true)
  public AppControlPolicyParameters getAppControlPolicyParameters() {
    return appControlPolicyParameters;
  }

  public void setAppControlPolicyParameters(
      AppControlPolicyParameters appControlPolicyParameters) {
    this.appControlPolicyParameters = appControlPolicyParameters;
  }
  
  public ModifyApplicationControlPolicyRequest withAppControlPolicyParameters(AppControlPolicyParameters param) {
    // Goes through the setter and then returns this, so the request can be built and filled in a
    // single chained expression.
    this.setAppControlPolicyParameters(param);
    return this;
  }

}
