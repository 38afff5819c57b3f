/*
 * Empty JAXB response updateCloudAccountResponse. Only its root element is written.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateCloudAccountResponse")
public class UpdateCloudAccountResponse {
    public UpdateCloudAccountResponse() {
    }
}
