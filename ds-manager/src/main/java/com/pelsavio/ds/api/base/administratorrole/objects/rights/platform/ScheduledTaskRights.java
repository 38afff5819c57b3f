/*
 * Stores five independent nullable flags for scheduled tasks: create, delete, edit properties,
 * execute and view. The class enforces no relation between them, so execute can be true while view
 * is false or null. Any rule linking the flags has to live in the code that reads these objects.
 * Values enter through setters, through chainable with-methods that return this same instance, or
 * through Jackson, which uses the root name scheduledTaskRights when root wrapping is enabled.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Scheduled task right details.")
@JsonRootName("scheduledTaskRights")
public class ScheduledTaskRights {

    @ApiModelProperty(value = "Right to create new scheduled tasks.")
    private Boolean canCreateNewScheduledTasks;

    @ApiModelProperty(value = "Right to delete scheduled tasks.")
    private Boolean canDeleteScheduledTasks;

    @ApiModelProperty(value = "Right to edit scheduled task properties.")
    private Boolean canEditScheduledTaskProperties;

    /**
     * Kept separate from the edit flag, so running a task and changing its properties can be
     * granted independently.
     */
    @ApiModelProperty(value = "Right to execute scheduled tasks.")
    private Boolean canExecuteScheduledTasks;

    @ApiModelProperty(value = "Right to view scheduled tasks.")
    private Boolean canViewScheduledTasks;

    /**
     * Returns null, not false, for a flag that was never set. Where null must count as no, compare
     * with Boolean.TRUE.equals(...) instead of unboxing.
     */
    public Boolean isCanCreateNewScheduledTasks() {
        return canCreateNewScheduledTasks;
    }

    public void setCanCreateNewScheduledTasks(Boolean canCreateNewScheduledTasks) {
        this.canCreateNewScheduledTasks = canCreateNewScheduledTasks;
    }

    public ScheduledTaskRights withCanCreateNewScheduledTasks(Boolean canCreateNewScheduledTasks) {
        this.canCreateNewScheduledTasks = canCreateNewScheduledTasks;
        return this;
    }

    public Boolean isCanDeleteScheduledTasks() {
        return canDeleteScheduledTasks;
    }

    public void setCanDeleteScheduledTasks(Boolean canDeleteScheduledTasks) {
        this.canDeleteScheduledTasks = canDeleteScheduledTasks;
    }

    public ScheduledTaskRights withCanDeleteScheduledTasks(Boolean canDeleteScheduledTasks) {
        this.canDeleteScheduledTasks = canDeleteScheduledTasks;
        return this;
    }

    public Boolean isCanEditScheduledTaskProperties() {
        return canEditScheduledTaskProperties;
    }

    public void setCanEditScheduledTaskProperties(Boolean canEditScheduledTaskProperties) {
        this.canEditScheduledTaskProperties = canEditScheduledTaskProperties;
    }

    public ScheduledTaskRights withCanEditScheduledTaskProperties(Boolean canEditScheduledTaskProperties) {
        this.canEditScheduledTaskProperties = canEditScheduledTaskProperties;
        return this;
    }

    public Boolean isCanExecuteScheduledTasks() {
        return canExecuteScheduledTasks;
    }

    public void setCanExecuteScheduledTasks(Boolean canExecuteScheduledTasks) {
        this.canExecuteScheduledTasks = canExecuteScheduledTasks;
    }

    /**
     * Makes the same assignment as setCanExecuteScheduledTasks, but returns this. That lets a
     * caller write new
     * ScheduledTaskRights().withCanExecuteScheduledTasks(true).withCanViewScheduledTasks(true) in
     * one expression.
     */
    public ScheduledTaskRights withCanExecuteScheduledTasks(Boolean canExecuteScheduledTasks) {
        this.canExecuteScheduledTasks = canExecuteScheduledTasks;
        return this;
    }

    public Boolean isCanViewScheduledTasks() {
        return canViewScheduledTasks;
    }

    public void setCanViewScheduledTasks(Boolean canViewScheduledTasks) {
        this.canViewScheduledTasks = canViewScheduledTasks;
    }

    public ScheduledTaskRights withCanViewScheduledTasks(Boolean canViewScheduledTasks) {
        this.canViewScheduledTasks = canViewScheduledTasks;
        return this;
    }
}
