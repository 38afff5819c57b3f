/*
 * Holds one alert for the REST layer, with one nullable wrapper field per property, so an unset
 * value stays null rather than defaulting to zero or false. Each property has a getter marked as
 * an optional XML element, a plain setter, and a with-method that sets the value and returns this,
 * so calls chain. The alert keeps a mutable list of Target objects, and its severity reuses the
 * AlertType.Severity enum.
 */
package com.pelsavio.ds.platform.rest.object.alerts;

import com.pelsavio.ds.platform.rest.object.alerttypes.AlertType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Alert {
    private Integer id;
    private Integer typeID;
    private String name;
    private String description;
    private Boolean dismissible;
    /**
     * Uses the Severity enum from AlertType, so in XML it appears as "warning" or "critical"
     * through that enum's XmlEnumValue names.
     */
    private AlertType.Severity severity;
    private Integer managerNodeID;
    private Long timeRaised;
    private Long timeChanged;
    private Long timeDismissed;
    private Integer dismissedByID;

    /**
     * Starts as an empty ArrayList so addTarget works on a new Alert without any earlier call to
     * withTargets or setTargets.
     */
    private List<Target> targets = new ArrayList<>();

    /**
     * The explicit name gives the element the name "id"; the name derived from getID would be
     * spelled differently.
     */
    @XmlElement(required = false, name = "id")
    public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    public Alert withID(Integer id)
    {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public Integer getTypeID() { return typeID; }
    public void setTypeID(Integer typeID) { this.typeID = typeID; }
    public Alert withTypeID(Integer typeID)
    {
        this.typeID = typeID;
        return this;
    }

    @XmlElement(required = false)
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Alert withName(String name)
    {
        this.name = name;
        return this;
    }

    @XmlElement(required = false)
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Alert withDescription(String description)   
    {
        this.description = description;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isDismissible() { return dismissible; }
    public void setDismissible(Boolean dismissible) { this.dismissible = dismissible; }
    public Alert withDismissible(Boolean dismissible)
    {
        this.dismissible = dismissible;
        return this;
    }

    @XmlElement(required = false)
    public AlertType.Severity getSeverity(){ return severity; }
    public void setSeverity(AlertType.Severity severity){ this.severity = severity; }
    public Alert withSeverity(AlertType.Severity severity){
        this.severity = severity;
        return this;
    }

    @XmlElement(required = false)
    public Integer getManagerNodeID(){ return managerNodeID; }
    public void setManagerNodeID(Integer managerNodeID){ this.managerNodeID = managerNodeID; }
    public Alert withManagerNodeID(Integer managerNodeID){
        this.managerNodeID = managerNodeID;
        return this;
    }
    
    @XmlElement(required = false)
    public Long getTimeRaised() { return timeRaised; }
    public void setTimeRaised(Long timeRaised) { this.timeRaised = timeRaised; }
    public Alert withTimeRaised(Long timeRaised)
    {
        this.timeRaised = timeRaised;
        return this;
    }

    @XmlElement(required = false)
    public Long getTimeChanged() { return timeChanged; }
    public void setTimeChanged(Long timeChanged) { this.timeChanged = timeChanged; }
    public Alert withTimeChanged(Long timeChanged)
    {
        this.timeChanged = timeChanged;
        return this;
    }

    @XmlElement(required = false)
    public Long getTimeDismissed() { return timeDismissed; }
    public void setTimeDismissed(Long timeDismissed) { this.timeDismissed = timeDismissed; }

    @XmlElement(required = false)
    public Integer getDismissedByID() { return dismissedByID; }
    public void setDismissedByID(Integer dismissedByID) { this.dismissedByID = dismissedByID; }

    public Alert withDismissedByID(Integer dismissedByID)
    {
        this.dismissedByID = dismissedByID;
        return this;
    }

    public Alert withTimeDismissed(Long timeDismissed)
    {
        this.timeDismissed = timeDismissed;
        return this;
    }
    /**
     * Gives null, not an empty list, when there are no targets, so callers must check for null.
     * Otherwise it gives the live list, so changes made through it change this alert.
     */
    @XmlElement(required = false)
    public List<Target> getTargets() {
        if (targets.isEmpty()) {
            return null;
        } else {
            return targets;
        }
    }
    /**
     * Stores the caller's list itself, not a copy; a later addTarget appends to that same list, so
     * it must be modifiable.
     */
    public void setTargets(List<Target> targets) { this.targets = targets; }

    /**
     * Keeps the given list reference the same way setTargets does, so addTarget after this call
     * needs a list that accepts adds.
     */
    public Alert withTargets(List<Target> targets)
    {
        this.targets = targets;
        return this;
    }

    /**
     * Copies the array into a new ArrayList, so a later addTarget can append to it.
     */
    public Alert withTargets(Target ... targets)
    {
        this.targets = new ArrayList<>(Arrays.asList(targets));
        return this;
    }
    /**
     * Appends to whatever list is current. For example, withTargets(a).addTarget(b) leaves [a, b],
     * and getTargets then gives both.
     */
    public Alert addTarget(Target target)
    {
        this.targets.add(target);
        return this;
    }
        
}
