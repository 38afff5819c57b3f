/*
 * Carries the policy IDs for a modify-policies request as a JAXB root element with a single list
 * property marked required.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAdministratorRolePoliciesRequest")
public class ModifyAdministratorRolePoliciesRequest {

    private List<Integer> policies;

    /**
     * A list of policy IDs
     *
     * @return List of policy IDs.
     */
    @XmlElement(required = true)
    public List<Integer> getPolicies() {
        return policies;
    }

    public void setPolicies(List<Integer> policies) {
        this.policies = policies;
    }

    //Fluent setters; withXXX.
    public ModifyAdministratorRolePoliciesRequest withPolicies(List<Integer> policies) {
        this.policies = policies;
        return this;
    }

    /**
     * Arrays.asList gives a fixed-size view of the varargs array, so calling add on the list
     * returned by getPolicies throws UnsupportedOperationException. The List overload stores the
     * caller's reference as given.
     */
    public ModifyAdministratorRolePoliciesRequest withPolicies(Integer... policies) {
        this.policies = Arrays.asList(policies);
        return this;
    }

}
