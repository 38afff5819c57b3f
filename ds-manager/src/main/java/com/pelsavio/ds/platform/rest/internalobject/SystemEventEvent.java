/*
 * Flattens a database system event into public fields for XML output. The copying constructor
 * reads each value from the SystemEvent's getters and takes the summary form of severity, title,
 * tags, origin, action-by, manager node and description. The no-argument constructor leaves every
 * field null so the object can be unmarshalled.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import com.dranotix.manager.core.db.SystemEvent;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("deprecation")
@XmlRootElement
public class SystemEventEvent {

    public Long id;
    public Date time;
    public String severity;
    public Integer number;
    public String title;
    public String tags;
    public String origin;
    public String targetName;
    public String actionBy;
    public String managerNode;
    public String description;
    public Integer reasonId;

    public SystemEventEvent() {

    }

    public SystemEventEvent(SystemEvent systemEvent) {
        this.id = systemEvent.getID();
        this.time = systemEvent.getTime();
        this.severity = systemEvent.getSummarySeverity();
        this.number = systemEvent.getNumber();
        this.title = systemEvent.getSummaryTitle();
        this.tags = systemEvent.getSummaryTags();
        this.origin = systemEvent.getSummaryOrigin();
        this.targetName = systemEvent.getTargetName();
        this.actionBy = systemEvent.getSummaryActionBy();
        this.managerNode = systemEvent.getSummaryManagerNode();
        this.description = systemEvent.getSummaryDescription();
        this.reasonId = systemEvent.getReasonID();
    }

    /**
     * Returns the same value as the public id field.
     */
    public Long getEventId() {
        return this.id;
    }
}
