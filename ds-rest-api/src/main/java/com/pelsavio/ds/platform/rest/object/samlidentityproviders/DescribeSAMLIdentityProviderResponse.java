/*
 * Response body describing one SAML identity provider, marshalled as the root element
 * "DescribeSAMLIdentityProviderResponse". The provider stays null until it is set by the setter or
 * the chained with-method.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeSAMLIdentityProviderResponse")
public class DescribeSAMLIdentityProviderResponse {
    private SAMLIdentityProvider samlIdentityProvider;

    /**
     * Marked required for schema purposes. Under JAXB's default handling, a null provider is
     * simply left out of the marshalled output rather than rejected.
     */
    @XmlElement(required = true)
    public SAMLIdentityProvider getSAMLIdentityProvider() {
        return samlIdentityProvider;
    }

    public void setSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
    }

    public DescribeSAMLIdentityProviderResponse withSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProvider = samlIdentityProvider;
        return this;
    }
}
