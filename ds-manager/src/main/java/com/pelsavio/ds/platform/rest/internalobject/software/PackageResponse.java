package com.pelsavio.ds.platform.rest.internalobject.software;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a software package operation succeeded, with a message when it did not.
 */
@XmlRootElement(name = "PackageResponse")
public class PackageResponse {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
