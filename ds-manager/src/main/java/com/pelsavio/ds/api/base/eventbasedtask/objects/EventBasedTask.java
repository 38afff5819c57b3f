/*
 * Defines an event based task for the API: a read-only ID, a name, the triggering event Type, an
 * enabled flag, the last run time in epoch milliseconds, and lists of Action and Condition
 * objects. validateForCreate requires the flag and both lists. validateForUpdate treats a null
 * field as "not supplied" and checks only the lists that were given. Both paths finish with
 * validateConditions for the per-field rules. Each failure raises ValidationException wrapping a
 * Resource that holds a message key and its arguments, and only the first rule broken is reported.
 */
package com.pelsavio.ds.api.base.eventbasedtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@JsonRootName("EventBasedTask")
@ApiModel(
        description = "Defines an event based task. Events based tasks automatically perform specific Deep Security Manager triggered by an event."
)
public class EventBasedTask {

    /**
     * READ_ONLY makes Jackson write the ID in responses but ignore it when reading a request body,
     * so a client cannot set it.
     */
    @com.fasterxml.jackson.annotation.JsonProperty(value = "ID", access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Event based task identifier. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    @ApiModelProperty("Name of event based task. Searchable as String.")
    private String name;

    @ApiModelProperty("Type of scheduled task. Searchable as Choice.")
    private Type type;

    @ApiModelProperty("Indicates whether or not the event based task is enabled. Searchable as Boolean.")
    private Boolean enabled;

    /**
     * Stored as epoch milliseconds; the Date overload of withLastRunTime converts to this form.
     */
    @ApiModelProperty("The last time this event based task was run, or null if never run. Searchable as Date.")
    private Long lastRunTime;

    @ApiModelProperty("List of actions to perform when an event based task condition is met.")
    private List<Action> actions;

    @ApiModelProperty("List of conditions that must be met in order for an event based task to run its actions.")
    private List<Condition> conditions;

    /**
     * Maps each trigger's JSON name to the integer code of the matching core event type; forValue
     * does the reverse lookup and throws IllegalArgumentException for an unknown code.
     */
    public static enum Type implements com.pelsavio.ds.api.APIEnum {
        @com.fasterxml.jackson.annotation.JsonProperty("computer-created-by-system")
        COMPUTER_CREATED_BY_SYSTEM(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("computer-moved-by-system")
        COMPUTER_MOVED_BY_SYSTEM(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("agent-initiated-activation")
        AGENT_INITIATED_ACTIVATION(CoreEventBasedTaskType.Type.AGENT_INITIATED_ACTIVATION.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("agent-ip-changed")
        AGENT_IP_CHANGED(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("nsx-protection-changed")
        NSX_PROTECTION_CHANGED(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED.intValue()),
        @com.fasterxml.jackson.annotation.JsonProperty("computer-powered-on-by-system")
        COMPUTER_POWERED_ON_BY_SYSTEM(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM.intValue());

        private final int value;
        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        public static Type forValue(int value) {
            for(Type t: values()) {
                if( t.value == value ) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Checks run in a fixed order: enabled, then actions, then conditions, then the per-condition
     * rules. For example, a task with a null enabled flag and 11 conditions reports the missing
     * "enabled" parameter, not the size error. Name and type are not checked here, and actions
     * have no upper size limit.
     */
    public void validateForCreate() throws ValidationException {
        if (isEnabled() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]{"enabled"}));
        }

        if (getActions() == null || getActions().isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]{"actions"}));
        }

        if (getConditions() == null || getConditions().isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]{"conditions"}));
        }

        // The arguments give the allowed range as 1 to 10: a list of 10 passes, while 11 raises
        // invalidArraySize.
        if (getConditions().size() > 10) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidArraySize", new Object[]  {"conditions", "1", String.valueOf(10)}));
        }
        validateConditions(getConditions());
    }

    /**
     * A null list means the field was left out of the update and passes. A list that is given must
     * still hold at least one element, and conditions may hold at most 10.
     */
    public void validateForUpdate() throws ValidationException {
        if (conditions != null && (conditions.isEmpty() || conditions.size() > 10)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidArraySize", new Object[]  {"conditions", "1", String.valueOf(10)}));
        }
        if (actions != null && actions.isEmpty()) {
            // The message's upper bound is the number of Action.Type constants, five, but only an
            // empty list reaches this throw.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidArraySize", new Object[]  {"actions", "1", String.valueOf(Action.Type.values().length)}));
        }
        // The per-condition rules run only when conditions were supplied; an update never requires
        // the enabled flag.
        if (getConditions() != null) {
            validateConditions(getConditions());
        }
    }

    /**
     * Stops at the first bad condition. A condition with a null field is rejected before its field
     * is read, which is why each later branch can call getField() safely. The field is compared by
     * its fieldValue string, which is unique, so each branch matches exactly one constant.
     */
    protected void validateConditions(List<Condition> conditions) throws ValidationException {
        for (Condition condition : conditions) {
            if (condition.getField() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]  {"field"}));
            } else if (Condition.Field.TAG.getFieldValue().equals(condition.getField().getFieldValue())) {
                // StringUtils.isEmpty is true for both null and "", so a TAG condition needs a
                // real key and a real value.
                if (StringUtils.isEmpty(condition.getKey())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]  {"key"}));
                }
                if (StringUtils.isEmpty(condition.getValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]  {"value"}));
                }
            } else if (Condition.Field.GCP_NETWORK_TAG.getFieldValue().equals(condition.getField().getFieldValue())) {
                if (StringUtils.isEmpty(condition.getValue())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[]  {"value"}));
                }
            } else if (Condition.Field.CLOUD_VENDOR.getFieldValue().equals(condition.getField().getFieldValue())) {
                // The value is upper-cased first, so "aws" is looked up as "AWS". A null value
                // stays null after upperCase. The condition is rejected when the lookup returns
                // null.
                if (ComputerEventBasedTask.CloudVendor.getCloudVendorByName(StringUtils.upperCase(condition.getValue())) == null) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudVendor.invalidVendor"));
                }
            }
        }
    }

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public EventBasedTask withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventBasedTask withName(String name) {
        this.name = name;
        return this;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public EventBasedTask withType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * Returns the boxed flag, so an unset value is null; validateForCreate relies on that null to
     * detect a missing parameter.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public EventBasedTask withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public EventBasedTask withActions(List<Action> actions) {
        this.actions = actions;
        return this;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public EventBasedTask withConditions(List<Condition> conditions) {
        this.conditions = conditions;
        return this;
    }

    public Long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public EventBasedTask withLastRunTime(Long lastRunTime) {
        this.lastRunTime = lastRunTime;
        return this;
    }

    /**
     * A null Date clears the stored time; any other Date is stored as its getTime() milliseconds,
     * so new Date(0) becomes 0L.
     */
    public EventBasedTask withLastRunTime(Date lastRunTime) {
        if (lastRunTime == null) {
            this.lastRunTime = null;
        } else {
            this.lastRunTime = lastRunTime.getTime();
        }
        return this;
    }
}
