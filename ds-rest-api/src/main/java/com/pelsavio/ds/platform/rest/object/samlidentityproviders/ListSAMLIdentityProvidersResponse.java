/*
 * Response listing SAML identity providers under the root element
 * "ListSAMLIdentityProvidersResponse". The list starts empty. It can be replaced wholesale by the
 * setter or either with-method, or grown one entry at a time with addSAMLIdentityProvider, which
 * appends to whichever list is held at that moment.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListSAMLIdentityProvidersResponse")
public class ListSAMLIdentityProvidersResponse {
    /**
     * Initialised to an empty ArrayList, so a fresh instance marshals with no entries and
     * addSAMLIdentityProvider works without a prior set.
     */
    private List<SAMLIdentityProvider> samlIdentityProviders = new ArrayList<SAMLIdentityProvider>();

    @XmlElement(required = true)
    public List<SAMLIdentityProvider> getSAMLIdentityProviders() {
        return samlIdentityProviders;
    }

    public void setSAMLIdentityProviders(List<SAMLIdentityProvider> samlIdentityProviders) {
        this.samlIdentityProviders = samlIdentityProviders;
    }

    /**
     * Like the setter, this stores the caller's list itself, not a copy, so later changes on
     * either side are shared. A later add throws UnsupportedOperationException if the given list
     * is fixed-size or unmodifiable.
     */
    public ListSAMLIdentityProvidersResponse withSAMLIdentityProviders(List<SAMLIdentityProvider> samlIdentityProviders) {
        this.samlIdentityProviders = samlIdentityProviders;
        return this;
    }

    /**
     * Example: withSAMLIdentityProviders(a, b) followed by addSAMLIdentityProvider(c) holds [a, b,
     * c]. Called with no arguments, it leaves an empty list.
     */
    public ListSAMLIdentityProvidersResponse withSAMLIdentityProviders(SAMLIdentityProvider... samlIdentityProviders) {
        // copied into a growable list so addSAMLIdentityProvider keeps working
        this.samlIdentityProviders = new ArrayList<SAMLIdentityProvider>(Arrays.asList(samlIdentityProviders));
        return this;
    }

    /**
     * Appends to the currently held list. After setSAMLIdentityProviders(null), this throws
     * NullPointerException.
     */
    public void addSAMLIdentityProvider(SAMLIdentityProvider samlIdentityProvider) {
        this.samlIdentityProviders.add(samlIdentityProvider);
    }
}
