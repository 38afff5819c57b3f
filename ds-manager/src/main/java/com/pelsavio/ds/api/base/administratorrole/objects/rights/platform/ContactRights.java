/*
 * Holds four nullable Boolean permission flags for contacts, each with an is-getter, a void setter
 * and a with-method that assigns the value and returns the same instance for chaining. No method
 * validates a value, supplies a default or links one flag to another.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Contact right details.")
@JsonRootName("contactRights")
public class ContactRights {

    @ApiModelProperty(
            value = "Right to create new contacts.")
    private Boolean canCreateNewContacts;

    @ApiModelProperty(
            value = "Right to delete contacts.")
    private Boolean canDeleteContacts;

    @ApiModelProperty(
            value = "Right to edit contacts.")
    private Boolean canEditContactProperties;

    /**
     * The view flag is stored separately from the create, edit and delete flags, and nothing here
     * forces view to be true when another contact right is granted.
     */
    @ApiModelProperty(
            value = "Right to view contacts.")
    private Boolean canViewContacts;

    public Boolean isCanCreateNewContacts() {
        return canCreateNewContacts;
    }

    public void setCanCreateNewContacts(Boolean canCreateNewContacts) {
        this.canCreateNewContacts = canCreateNewContacts;
    }

    /**
     * Returns this instead of a copy. For example, new
     * ContactRights().withCanCreateNewContacts(true).withCanViewContacts(true) sets two flags on
     * one object and leaves delete and edit null.
     */
    public ContactRights withCanCreateNewContacts(Boolean canCreateNewContacts) {
        this.canCreateNewContacts = canCreateNewContacts;
        return this;
    }

    public Boolean isCanDeleteContacts() {
        return canDeleteContacts;
    }

    public void setCanDeleteContacts(Boolean canDeleteContacts) {
        this.canDeleteContacts = canDeleteContacts;
    }

    public ContactRights withCanDeleteContacts(Boolean canDeleteContacts) {
        this.canDeleteContacts = canDeleteContacts;
        return this;
    }

    public Boolean isCanEditContactProperties() {
        return canEditContactProperties;
    }

    public void setCanEditContactProperties(Boolean canEditContactProperties) {
        this.canEditContactProperties = canEditContactProperties;
    }

    public ContactRights withCanEditContactProperties(Boolean canEditContactProperties) {
        this.canEditContactProperties = canEditContactProperties;
        return this;
    }

    /**
     * May return null when the flag was never set, so unboxing it directly throws
     * NullPointerException.
     */
    public Boolean isCanViewContacts() {
        return canViewContacts;
    }

    public void setCanViewContacts(Boolean canViewContacts) {
        this.canViewContacts = canViewContacts;
    }

    public ContactRights withCanViewContacts(Boolean canViewContacts) {
        this.canViewContacts = canViewContacts;
        return this;
    }
}
