/*
 * Request body carrying one SAMLServiceProvider under the root element
 * "ModifySAMLServiceProviderRequest". It is set through the setter or the chainable with-method.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifySAMLServiceProviderRequest")
public class ModifySAMLServiceProviderRequest {
    private SAMLServiceProvider samlServiceProvider;

    public SAMLServiceProvider getSAMLServiceProvider() {
        return samlServiceProvider;
    }

    public void setSAMLServiceProvider(SAMLServiceProvider samlServiceProvider) {
        this.samlServiceProvider = samlServiceProvider;
    }

    public ModifySAMLServiceProviderRequest withSAMLServiceProvider(SAMLServiceProvider samlServiceProvider) {
        this.samlServiceProvider = samlServiceProvider;
        return this;
    }
}
