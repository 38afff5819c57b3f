/*
 * Response body for a created SAML identity provider, marshalled as the root element
 * "CreateSAMLIdentityProviderResponse" around a single SAMLIdentityProvider.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateSAMLIdentityProviderResponse")
public class CreateSAMLIdentityProviderResponse {
    private SAMLIdentityProvider samlIdentityProvider;

    @XmlElement(required = true)
    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public void setSAMLIdentityProvider(SAMLIdentityProvider idp) {
        this.samlIdentityProvider = idp;
    }

    /**
     * Returns this so it can be chained after construction. It is not named setX, so JAXB's bean
     * mapping goes through setSAMLIdentityProvider and ignores this method.
     */
    public CreateSAMLIdentityProviderResponse withSAMLIdentityProvider(SAMLIdentityProvider idp) {
        this.samlIdentityProvider = idp;
        return this;
    }
}
