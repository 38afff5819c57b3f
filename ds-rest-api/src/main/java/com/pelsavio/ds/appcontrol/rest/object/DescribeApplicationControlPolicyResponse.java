/*
 * Wraps one AppControlPolicyParameters object as the XML root of the policy describe response. The
 * wrapped object is required in the schema and is set either by the setter or by the chained
 * with-method, both of which store the reference as passed.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provide information of application control policy.
 *
 */
@XmlRootElement(name = "DescribeApplicationControlPolicyResponse")
public class DescribeApplicationControlPolicyResponse {
	private AppControlPolicyParameters appControlPolicyParameters;
	
	public DescribeApplicationControlPolicyResponse() {
		// Default constructor
	}
	
	/**
	 * @return application policy object
	 */
	@XmlElement(required = true)
	public AppControlPolicyParameters getAppControlPolicyParameters() {
		return appControlPolicyParameters;
	}

	public void setAppControlPolicyParameters(AppControlPolicyParameters appControlPolicyParameters) {
		this.appControlPolicyParameters = appControlPolicyParameters;
	}
	
	public DescribeApplicationControlPolicyResponse withAppControlPolicyParameters(AppControlPolicyParameters appControlPolicy) {
        this.appControlPolicyParameters = appControlPolicy;
        return this;
	}
	
}
