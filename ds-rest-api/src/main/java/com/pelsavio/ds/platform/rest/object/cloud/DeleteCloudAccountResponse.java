/*
 * Empty JAXB response deleteCloudAccountResponse. Only its root element is written.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deleteCloudAccountResponse")
public class DeleteCloudAccountResponse {

    public DeleteCloudAccountResponse() {
    }
}
