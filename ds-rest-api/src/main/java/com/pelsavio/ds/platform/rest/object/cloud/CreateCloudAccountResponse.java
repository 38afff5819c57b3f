/*
 * JAXB response createCloudAccountResponse that carries the ID of the newly created cloud account.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createCloudAccountResponse")
public class CreateCloudAccountResponse {
    
    /**
     * This is a boxed Integer, so it stays null until it is set.
     */
    private Integer cloudAccountId;

    public Integer getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(Integer cloudAccountId) {
        this.cloudAccountId = cloudAccountId;
    }
    
}
