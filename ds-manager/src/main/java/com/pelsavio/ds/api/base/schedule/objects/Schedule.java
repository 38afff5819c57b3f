/*
 * Holds a schedule as the API sends and receives it, under the JSON root name "schedule", with
 * Swagger text describing each field. Fluent with* setters return this so conversion code can
 * build an instance in one chained expression. The ID is read-only in JSON, so a client cannot set
 * it on create or modify, and hoursOfWeek carries one Boolean per hour of the week; its length is
 * not checked here.
 */
package com.pelsavio.ds.api.base.schedule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName(value = "schedule")
@ApiModel(description = "Schedules are reusable timetables that you can assign to rules, agent upgrades, and more.")
public class Schedule {
    /**
     * Only the server fills this in; incoming JSON values for ID are ignored by Jackson's
     * read-only access.
     */
    @ApiModelProperty(value = "ID of the Schedule. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    private Integer id;

    @ApiModelProperty(value = "Display name of the Schedule. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the Schedule. Searchable as String.")
    private String description;

    /**
     * The array is kept by reference, so later changes to the caller's array show through this
     * object.
     */
    @ApiModelProperty(value = "An array of 168 boolean values representing each hour in the week starting Sunday at 0:00. A value of 'true' marks the given hour as 'on'.")
    private Boolean[] hoursOfWeek;

    public Integer getID() {
        return id;
    }

    public void setID(Integer iD) {
        this.id = iD;
    }

    public Schedule withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Schedule withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Schedule withDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean[] getHoursOfWeek() {
        return hoursOfWeek;
    }

    public void setHoursOfWeek(Boolean[] hoursOfWeek) {
        this.hoursOfWeek = hoursOfWeek;
    }

    public Schedule withHoursOfWeek(Boolean[] hoursOfWeek) {
        this.hoursOfWeek = hoursOfWeek;
        return this;
    }
}
