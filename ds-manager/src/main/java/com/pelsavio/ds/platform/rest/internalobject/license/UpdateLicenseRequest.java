/*
 * Request with no fields of its own, bound to the updateLicenseRequest XML root element.
 */
package com.pelsavio.ds.platform.rest.internalobject.license;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateLicenseRequest")
public class UpdateLicenseRequest extends WebServiceRequest {
}
