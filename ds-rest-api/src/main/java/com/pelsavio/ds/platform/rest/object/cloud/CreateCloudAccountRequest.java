/*
 * JAXB request body createCloudAccountRequest. It pairs an API version, which the
 * WebServiceRequest parent holds, with the cloud account element to create.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createCloudAccountRequest")
public class CreateCloudAccountRequest extends WebServiceRequest {
    private CloudAccountElement cloudAccountElement;

    /**
     * No-argument form for JAXB. It leaves the account element null, and the parent's state is
     * whatever its own no-argument constructor sets.
     */
    public CreateCloudAccountRequest() {
    }

    public CreateCloudAccountRequest(String apiVersion, CloudAccountElement cloudAccountElement) {
        // The version goes to the parent constructor first, because Java requires the super call
        // before this class assigns its own field.
        super(apiVersion);
        this.cloudAccountElement = cloudAccountElement;
    }
    
    /**
     * @return the cloudAccountElement
     */
    public CloudAccountElement getCloudAccountElement() {
        return cloudAccountElement;
    }

    /**
     * @param cloudAccountElement the cloudAccountElement to set
     */
    public void setCloudAccountElement(CloudAccountElement cloudAccountElement) {
        this.cloudAccountElement = cloudAccountElement;
    }
}
