/*
 * Stores five independent nullable flags for tagging. Three act on auto tag rules (delete, update
 * and run) and two act on tags themselves (delete tags and tag). The class holds no logic, so
 * granting one flag never implies another; update and run auto tag rules, for example, can be set
 * differently. Each flag has a getter, a setter and a with-method that sets it and returns this
 * same instance for chaining. Jackson uses the root name taggingRights when root wrapping is on.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Tagging right details.")
@JsonRootName("taggingRights")
public class TaggingRights {

    @ApiModelProperty(value = "Right to delete auto tag rules.")
    private Boolean canDeleteAutoTagRules;

    @ApiModelProperty(value = "Right to update auto tag rules.")
    private Boolean canUpdateAutoTagRules;

    @ApiModelProperty(value = "Right to run auto tag rules.")
    private Boolean canRunAutoTagRules;

    @ApiModelProperty(value = "Right to delete tags.")
    private Boolean canDeleteTags;

    /**
     * This is the most broadly named flag here, yet it is stored and read exactly like the others
     * and has no effect on the auto tag rule flags.
     */
    @ApiModelProperty(value = "Right to tag.")
    private Boolean canTag;

    public Boolean isCanDeleteAutoTagRules() {
        return canDeleteAutoTagRules;
    }

    public void setCanDeleteAutoTagRules(Boolean canDeleteAutoTagRules) {
        this.canDeleteAutoTagRules = canDeleteAutoTagRules;
    }

    public TaggingRights withCanDeleteAutoTagRules(Boolean canDeleteAutoTagRules) {
        this.canDeleteAutoTagRules = canDeleteAutoTagRules;
        return this;
    }

    public Boolean isCanUpdateAutoTagRules() {
        return canUpdateAutoTagRules;
    }

    public void setCanUpdateAutoTagRules(Boolean canUpdateAutoTagRules) {
        this.canUpdateAutoTagRules = canUpdateAutoTagRules;
    }

    public TaggingRights withCanUpdateAutoTagRules(Boolean canUpdateAutoTagRules) {
        this.canUpdateAutoTagRules = canUpdateAutoTagRules;
        return this;
    }

    public Boolean isCanRunAutoTagRules() {
        return canRunAutoTagRules;
    }

    public void setCanRunAutoTagRules(Boolean canRunAutoTagRules) {
        this.canRunAutoTagRules = canRunAutoTagRules;
    }

    public TaggingRights withCanRunAutoTagRules(Boolean canRunAutoTagRules) {
        this.canRunAutoTagRules = canRunAutoTagRules;
        return this;
    }

    public Boolean isCanDeleteTags() {
        return canDeleteTags;
    }

    public void setCanDeleteTags(Boolean canDeleteTags) {
        this.canDeleteTags = canDeleteTags;
    }

    public TaggingRights withCanDeleteTags(Boolean canDeleteTags) {
        this.canDeleteTags = canDeleteTags;
        return this;
    }

    /**
     * Returns the raw Boolean, which is null when unset, so Boolean.TRUE.equals(isCanTag()) is the
     * test that tolerates null.
     */
    public Boolean isCanTag() {
        return canTag;
    }

    public void setCanTag(Boolean canTag) {
        this.canTag = canTag;
    }

    public TaggingRights withCanTag(Boolean canTag) {
        this.canTag = canTag;
        return this;
    }
}
