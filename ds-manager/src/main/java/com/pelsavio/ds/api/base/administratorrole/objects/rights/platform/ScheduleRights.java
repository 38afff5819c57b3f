/*
 * Carries three independent nullable flags for schedules: create, delete and edit properties.
 * There is no view flag among them, and the class does nothing beyond storing values. Each flag is
 * reached through a getter, a void setter and a chainable with-method that writes the same field
 * and returns this instance. Jackson uses the root name scheduleRights when root wrapping is
 * enabled.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Schedule right details.")
@JsonRootName("scheduleRights")
public class ScheduleRights {

    @ApiModelProperty(value = "Right to create new schedules.")
    private Boolean canCreateNewSchedules;

    @ApiModelProperty(value = "Right to delete schedules.")
    private Boolean canDeleteSchedules;

    @ApiModelProperty(value = "Right to edit schedule properties.")
    private Boolean canEditScheduleProperties;

    public Boolean isCanCreateNewSchedules() {
        return canCreateNewSchedules;
    }

    public void setCanCreateNewSchedules(Boolean canCreateNewSchedules) {
        this.canCreateNewSchedules = canCreateNewSchedules;
    }

    /**
     * Chaining works on one shared instance. For example, new
     * ScheduleRights().withCanCreateNewSchedules(true).withCanDeleteSchedules(false) yields create
     * true and delete false, with edit properties still null.
     */
    public ScheduleRights withCanCreateNewSchedules(Boolean canCreateNewSchedules) {
        this.canCreateNewSchedules = canCreateNewSchedules;
        return this;
    }

    public Boolean isCanDeleteSchedules() {
        return canDeleteSchedules;
    }

    public void setCanDeleteSchedules(Boolean canDeleteSchedules) {
        this.canDeleteSchedules = canDeleteSchedules;
    }

    public ScheduleRights withCanDeleteSchedules(Boolean canDeleteSchedules) {
        this.canDeleteSchedules = canDeleteSchedules;
        return this;
    }

    public Boolean isCanEditScheduleProperties() {
        return canEditScheduleProperties;
    }

    public void setCanEditScheduleProperties(Boolean canEditScheduleProperties) {
        this.canEditScheduleProperties = canEditScheduleProperties;
    }

    public ScheduleRights withCanEditScheduleProperties(Boolean canEditScheduleProperties) {
        this.canEditScheduleProperties = canEditScheduleProperties;
        return this;
    }
}
