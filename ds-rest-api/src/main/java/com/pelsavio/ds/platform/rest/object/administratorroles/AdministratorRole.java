/*
 * Models an administrator role as a mutable JAXB root element. Each property has a getter, a
 * setter and a with-method that sets the field and returns this, so calls can be chained. Flags
 * use Boolean wrappers and the four lists start null, so an unset property stays null instead of
 * taking the defaultValue named on its annotation. Only name is marked required. The create,
 * describe and modify request and response wrappers in this package each hold one instance of this
 * class.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AdministratorRole")
public class AdministratorRole {

    /**
     * Boxed Integer, so null marks an ID that was never set, as distinct from 0.
     */
    private Integer roleID;
    private String urn;
    /**
     * The five flags are Boolean wrappers: each starts null, and only an explicit set or with-call
     * makes it true or false.
     */
    private Boolean allHosts;
    private Boolean allPolicies;
    private Boolean allowGUI;
    private Boolean allowWebService;
    private Boolean delegate;

    private String name;
    private String description;
    private Boolean readOnly;

    /**
     * Right names are strings, while hosts, host groups and policies below are integer ID lists.
     * All four lists start null.
     */
    private List<String> rights;

    private List<Integer> hosts;
    private List<Integer> hostGroups;
    private List<Integer> policies;

    /**
     * defaultValue is annotation metadata only; getRoleID still returns null when nothing was set.
     */
    @XmlElement(required = false, defaultValue = "")
    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    public AdministratorRole withRoleID(Integer roleID) {
        this.roleID = roleID;
        return this;
    }

    /**
     * The accessor pair is named getURN/setURN while the field is urn. JAXB reads this property
     * through the getter and setter, not through the private field.
     */
    @XmlElement(required = false, defaultValue = "")
    public String getURN() {
        return urn;
    }

    public void setURN(String urn) {
        this.urn = urn;
    }

    public AdministratorRole withURN(String urn) {
        this.urn = urn;
        return this;
    }


    /**
     * As with the other flags here, the false default is never written to the field, so callers
     * must handle a null result.
     */
    @XmlElement(required = false, defaultValue = "false")
    public Boolean getAllHosts() {
        return allHosts;
    }

    public void setAllHosts(Boolean allHosts) {
        this.allHosts = allHosts;
    }

    public AdministratorRole withAllHosts(Boolean allHosts) {
        this.allHosts = allHosts;
        return this;
    }

    @XmlElement(required = false, defaultValue = "false")
    public Boolean getAllPolicies() {
        return allPolicies;
    }

    public void setAllPolicies(Boolean allPolicies) {
        this.allPolicies = allPolicies;
    }

    public AdministratorRole withAllPolicies(Boolean allPolicies) {
        this.allPolicies = allPolicies;
        return this;
    }

    @XmlElement(required = false, defaultValue = "false")
    public Boolean getAllowGUI() {
        return allowGUI;
    }

    public void setAllowGUI(Boolean allowGUI) {
        this.allowGUI = allowGUI;
    }

    public AdministratorRole withAllowGUI(Boolean allowGUI) {
        this.allowGUI = allowGUI;
        return this;
    }

    @XmlElement(required = false, defaultValue = "false")
    public Boolean getAllowWebService() {
        return allowWebService;
    }

    public void setAllowWebService(Boolean allowWebService) {
        this.allowWebService = allowWebService;
    }

    public AdministratorRole withAllowWebService(Boolean allowWebService) {
        this.allowWebService = allowWebService;
        return this;
    }

    @XmlElement(required = false, defaultValue = "false")
    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    public AdministratorRole withDelegate(Boolean delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * This is the only property of the role marked required. Nothing in this class checks it, so a
     * null name is still stored and returned.
     */
    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AdministratorRole withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AdministratorRole withDescription(String description) {
        this.description = description;
        return this;
    }

    @XmlElement(required = false, defaultValue = "false")
    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public AdministratorRole withReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Returns the stored reference itself, so changes made to the returned list change this role's
     * rights.
     */
    @XmlElement(required = false, defaultValue = "")
    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }

    public AdministratorRole withRights(List<String> rights) {
        this.rights = rights;
        return this;
    }

    /**
     * Varargs form: Arrays.asList wraps the array in a fixed-size list, so adding to the list
     * returned by getRights later throws UnsupportedOperationException. The List overload keeps
     * the caller's own list instead.
     */
    public AdministratorRole withRights(String... rights) {
        this.rights = Arrays.asList(rights);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public List<Integer> getHosts() {
        return hosts;
    }

    public void setHosts(List<Integer> hosts) {
        this.hosts = hosts;
    }

    public AdministratorRole withHosts(List<Integer> hosts) {
        this.hosts = hosts;
        return this;
    }

    /**
     * Uses the same fixed-size wrapping as withRights(String...); for example, withHosts(1, 2)
     * yields a two-element list that cannot grow.
     */
    public AdministratorRole withHosts(Integer... hosts) {
        this.hosts = Arrays.asList(hosts);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public List<Integer> getHostGroups() {
        return hostGroups;
    }

    public void setHostGroups(List<Integer> hostGroups) {
        this.hostGroups = hostGroups;
    }

    public AdministratorRole withHostGroups(List<Integer> hostGroups) {
        this.hostGroups = hostGroups;
        return this;
    }

    /**
     * The host group list built here is fixed-size and backed by the varargs array.
     */
    public AdministratorRole withHostGroups(Integer... hostGroups) {
        this.hostGroups = Arrays.asList(hostGroups);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public List<Integer> getPolicies() {
        return policies;
    }

    public void setPolicies(List<Integer> policies) {
        this.policies = policies;
    }

    public AdministratorRole withPolicies(List<Integer> policies) {
        this.policies = policies;
        return this;
    }

    /**
     * The policy list built here is fixed-size, and calling with no arguments stores an empty list
     * rather than null.
     */
    public AdministratorRole withPolicies(Integer... policies) {
        this.policies = Arrays.asList(policies);
        return this;
    }

}
