package com.pelsavio.ds.api.base.administratorrole.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.APIRights;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Wire model for one administrator role. Every field is a nullable wrapper, so null means the
 * value was not given. Nothing in this class fills in defaults or checks that fields agree with
 * one another.
 */
@ApiModel(description = "Administrator role details.")
@JsonRootName(value = "role")
public class AdministratorRole {
    /**
     * READ_ONLY means Jackson writes this field out but skips it when reading a request body, so a
     * client cannot set the ID. Server code sets it through setID or withID. The JSON name is
     * "ID", not "id".
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the administrator role. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer      id;
    @ApiModelProperty(value = "Name of the administrator role. Searchable as String.")
    private String       name;
    @ApiModelProperty(value = "Description of the administrator role. Searchable as String.")
    private String       description;
    /**
     * Read-only on input, like ID: a URN in a request body is skipped when reading.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Uniform resource name.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String       urn;
    /**
     * Read-only on input, so a client cannot mark a role immutable through the request body.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "The default immutable role in Deep Security Manager.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean      immutable;
    /**
     * The equal-or-lesser rule is not applied here; this class only carries the flag.
     */
    @ApiModelProperty(value = "Controls whether or not the role can only manipulate users with equal or lesser rights. Searchable as Boolean.")
    private Boolean      canOnlyManipulateUsersWithEqualOrLesserRights;
    @ApiModelProperty(value = "Controls whether or not the role is allowed to access all computers. Searchable as Boolean.")
    private Boolean      allComputers;
    @ApiModelProperty(value = "Controls whether or not the role is allowed to access all policies. Searchable as Boolean.")
    private Boolean      allPolicies;
    @ApiModelProperty(value = "Controls whether or not the role is allowed to use the user interface. Searchable as Boolean.")
    private Boolean      allowUserInterface;
    @ApiModelProperty(value = "Controls whether or not the role is allowed to use the web service API. Searchable as Boolean.")
    private Boolean      allowWebService;
    @ApiModelProperty(value = "Rights that the role is granted.")
    private APIRights    rights;
    /**
     * The "ignored" rule is not applied in this class. The flag and the list are both stored as
     * given, so a role may hold IDs while allComputers is true.
     */
    @ApiModelProperty(value = "List of computer IDs that the role can access. Ignored if 'allComputers' is true.")
    private List<Integer> computerIDs;
    /**
     * Group ID 0 is a real value here and not an empty marker, so do not drop zeros when filtering
     * or cleaning this list.
     */
    @ApiModelProperty(value = "List of computer group IDs that the role can access. A group ID of '0' allows access to computers not in a computer group. Note that groups must be identified individually and that access to sub-groups is not automatically granted. Ignored if 'allComputers' is true.")
    private List<Integer> computerGroupIDs;
    /**
     * Like computerIDs, this list is kept even when allPolicies is true.
     */
    @ApiModelProperty(value = "List of policy IDs that the role can access. Ignored if 'allPolicies' is true.")
    private List<Integer> policyIDs;

    //@return ID of the administrator role. Searchable as ID.
    public Integer getID() {
        return this.id;
    }

    public void setID(final Integer id) {
        this.id = id;
    }

    /**
     * Each with* method sets the same field as its setter and returns this, so calls can be
     * chained while building a role.
     */
    public AdministratorRole withID(final Integer id) {
        this.id = id;
        return this;
    }

    // @return Name of the administrator role. Searchable as String.
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public AdministratorRole withName(final String name) {
        this.name = name;
        return this;
    }

    //@return Description of the administrator role. Searchable as String.
    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public AdministratorRole withDescription(final String description) {
        this.description = description;
        return this;
    }

    //@return Uniform resource name.
    public String getURN() {
        return this.urn;
    }

    public void setURN(final String urn) {
        this.urn = urn;
    }

    public AdministratorRole withURN(final String urn) {
        this.urn = urn;
        return this;
    }

    //@return True if the default immutable role in Deep Security Manager, False otherwise.
    public Boolean isImmutable() {
        return this.immutable;
    }

    public void setImmutable(final Boolean immutable) {
        this.immutable = immutable;
    }

    public AdministratorRole withImmutable(final Boolean immutable) {
        this.immutable = immutable;
        return this;
    }

    //@return True if the role can only manipulate users with equal or lesser rights, False otherwise. Searchable as Boolean.
    public Boolean isCanOnlyManipulateUsersWithEqualOrLesserRights() {
        return this.canOnlyManipulateUsersWithEqualOrLesserRights;
    }

    public void setCanOnlyManipulateUsersWithEqualOrLesserRights(final Boolean canOnlyManipulateUsersWithEqualOrLesserRights) {
        this.canOnlyManipulateUsersWithEqualOrLesserRights = canOnlyManipulateUsersWithEqualOrLesserRights;
    }

    public AdministratorRole withCanOnlyManipulateUsersWithEqualOrLesserRights(final Boolean canOnlyManipulateUsersWithEqualOrLesserRights) {
        this.canOnlyManipulateUsersWithEqualOrLesserRights = canOnlyManipulateUsersWithEqualOrLesserRights;
        return this;
    }

    //@return True if the role is allowed to access all computers, False otherwise. Searchable as Boolean.
    public Boolean isAllComputers() {
        return this.allComputers;
    }

    public void setAllComputers(final Boolean allComputers) {
        this.allComputers = allComputers;
    }

    public AdministratorRole withAllComputers(final Boolean allComputers) {
        this.allComputers = allComputers;
        return this;
    }

    //@return True if the role is allowed to access all policies, False otherwise. Searchable as Boolean.
    public Boolean isAllPolicies() {
        return this.allPolicies;
    }

    public void setAllPolicies(final Boolean allPolicies) {
        this.allPolicies = allPolicies;
    }

    public AdministratorRole withAllPolicies(final Boolean allPolicies) {
        this.allPolicies = allPolicies;
        return this;
    }

    //@return True if the role is allowed to use the user interface, False otherwise. Searchable as Boolean.
    public Boolean isAllowUserInterface() {
        return this.allowUserInterface;
    }

    public void setAllowUserInterface(final Boolean allowUserInterface) {
        this.allowUserInterface = allowUserInterface;
    }

    public AdministratorRole withAllowUserInterface(final Boolean allowUserInterface) {
        this.allowUserInterface = allowUserInterface;
        return this;
    }

    //@return True if the role is allowed to use the web service API, False otherwise. Searchable as Boolean.
    public Boolean isAllowWebService() {
        return this.allowWebService;
    }

    public void setAllowWebService(final Boolean allowWebService) {
        this.allowWebService = allowWebService;
    }

    public AdministratorRole withAllowWebService(final Boolean allowWebService) {
        this.allowWebService = allowWebService;
        return this;
    }

    //@return The rights that the role is granted.
    public APIRights getRights() {
        // Returns the stored rights object, not a copy, so changes made through it change this
        // role.
        return this.rights;
    }

    public void setRights(final APIRights rights) {
        this.rights = rights;
    }

    public AdministratorRole withRights(final APIRights rights) {
        this.rights = rights;
        return this;
    }

    //@return List of computer IDs that the role can access. Ignored if 'allComputers' is true.
    public List<Integer> getComputerIDs() {
        // Returns the stored list itself, so the caller's changes are seen in this role. It may be
        // null rather than empty.
        return this.computerIDs;
    }


    public void setComputerIDs(final List<Integer> computerIDs) {
        // Keeps the caller's list reference without copying it, so later changes to that list show
        // up here too. This applies to all three ID list setters.
        this.computerIDs = computerIDs;
    }

    public AdministratorRole withComputerIDs(final List<Integer> computerIDs) {
        this.computerIDs = computerIDs;
        return this;
    }

    //@return List of computer group IDs that the role can access. A group ID of '0' allows access to computers not in a computer group. Note that groups must be identified individually and that access to sub-groups is not automatically granted. Ignored if 'allComputers' is true.
    public List<Integer> getComputerGroupIDs() {
        // May be null as well as empty; the two are not told apart here.
        return this.computerGroupIDs;
    }

    public void setComputerGroupIDs(final List<Integer> computerGroupIDs) {
        this.computerGroupIDs = computerGroupIDs;
    }

    public AdministratorRole withComputerGroupIDs(final List<Integer> computerGroupIDs) {
        this.computerGroupIDs = computerGroupIDs;
        return this;
    }

    //@return List of policy IDs that the role can access. Ignored if 'allPolicies' is true.
    public List<Integer> getPolicyIDs() {
        return this.policyIDs;
    }

    public void setPolicyIDs(final List<Integer> policyIDs) {
        this.policyIDs = policyIDs;
    }

    public AdministratorRole withPolicyIDs(final List<Integer> policyIDs) {
        this.policyIDs = policyIDs;
        return this;
    }
}
