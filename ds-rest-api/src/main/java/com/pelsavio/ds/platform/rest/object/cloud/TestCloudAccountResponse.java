/*
 * Empty JAXB response testCloudAccountResponse. Only its root element is written.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testCloudAccountResponse")
public class TestCloudAccountResponse {
    public TestCloudAccountResponse() {
    }
}
