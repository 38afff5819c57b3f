/*
 * Response body for a modified SAML identity provider, marshalled as the root element
 * "ModifySAMLIdentityProviderResponse" around one SAMLIdentityProvider, which starts null.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifySAMLIdentityProviderResponse")
public class ModifySAMLIdentityProviderResponse {
    private SAMLIdentityProvider samlIdentityProvider;

    /**
     * Marked required in a generated schema. A null value is still simply left out when
     * marshalling under JAXB defaults.
     */
    @XmlElement(required = true)
    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public void setSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
    }

    /**
     * Chainable twin of the setter. It assigns the same field and returns this.
     */
    public ModifySAMLIdentityProviderResponse withSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
        return this;
    }
}
