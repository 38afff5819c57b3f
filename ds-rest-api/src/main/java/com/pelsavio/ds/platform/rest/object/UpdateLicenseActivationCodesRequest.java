/*
 * Carries a list of license activation codes as an XML request body; the setter and both fluent
 * with-methods replace the whole list.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UpdateLicenseActivationCodesRequest")
public class UpdateLicenseActivationCodesRequest
{
    private List<String> activationCodes;

    @XmlElement(required = true)
    public List<String> getActivationCodes()
    {
        return activationCodes;
    }

    public void setActivationCodes(final List<String> activationCodes)
    {
        this.activationCodes = activationCodes;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show in this request.
     */
    public UpdateLicenseActivationCodesRequest withActivationCodes(List<String> activationCodes)
    {
        this.activationCodes = activationCodes;
        return this;
    }

    public UpdateLicenseActivationCodesRequest withActivationCodes(String...activationCodes)
    {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so adding or removing
        // codes later throws UnsupportedOperationException.
        this.activationCodes = Arrays.asList(activationCodes);
        return this;
    }
}
