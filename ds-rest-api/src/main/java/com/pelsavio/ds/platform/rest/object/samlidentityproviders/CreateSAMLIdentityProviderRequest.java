/*
 * Request body for creating a SAML identity provider. JAXB marshals it as the root element
 * "CreateSAMLIdentityProviderRequest", which wraps one SAMLIdentityProvider set through either the
 * bean setter or the chainable with-method.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateSAMLIdentityProviderRequest")
public class CreateSAMLIdentityProviderRequest {
    private SAMLIdentityProvider samlIdentityProvider;

    /**
     * required = true marks the wrapped element as mandatory in any schema generated from this
     * class. The field itself starts null until it is set.
     */
    @XmlElement(required = true)
    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public void setSAMLIdentityProvider(SAMLIdentityProvider idp) {
        this.samlIdentityProvider = idp;
    }

    public CreateSAMLIdentityProviderRequest withSAMLIdentityProvider(SAMLIdentityProvider idp) {
        this.samlIdentityProvider = idp;
        return this;
    }
}
