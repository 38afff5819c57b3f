package com.dranotix.manager.core.triggers.eventbasedtasks;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

/**
 * An event-based task type of the core: the kind of computer event its tasks run on. Event-based
 * tasks are scheduledtasks rows whose Type is one of these numbers (1001 and up, apart from the
 * scheduled task types); their conditions and actions are in eventbasedtaskconditions and
 * eventbasedtaskactions.
 */
public class CoreEventBasedTaskType extends AbstractTaskType {

    private static final long serialVersionUID = 1L;

    public enum Type {
        NONE(0),
        COMPUTER_CREATED_BYSYSTEM(1001),
        COMPUTER_MOVED_BYSYSTEM(1002),
        COMPUTER_POWERED_ON_BYSYSTEM(1006),
        AGENT_INITIATED_ACTIVATION(1003),
        AGENT_USED_IP_CHANGED(1004),
        NSX_PROTECTION_CHANGED(1005);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int intValue() {
            return value;
        }

        /**
         * The type of a number; null for none (and for null).
         */
        public static Type valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (Type type : values()) {
                if (type.value == value.intValue()) {
                    return type;
                }
            }
            return null;
        }

        public Resource getResource() {
            return new Resource(CoreNamespace.CNS, "eventBasedTasks.type." + value);
        }
    }

    /**
     * Whether a task type number is one of the core's event-based task types.
     */
    public static boolean isEventBasedType(int value) {
        Type type = Type.valueOf(value);
        return type != null && type != Type.NONE;
    }

    private final Type type;

    public CoreEventBasedTaskType(Type type) {
        super(type.getResource());
        this.type = type;
    }

    @Override
    public int getType() {
        return type.intValue();
    }

    public Type getEventType() {
        return type;
    }

    /**
     * Whether the wizard skips the details (conditions and actions) page; core types all have
     * conditions and actions.
     */
    public boolean skipDetails() {
        return false;
    }

    /**
     * Conditions the type's tasks cannot use.
     */
    public java.util.List<ComputerEventBasedTask.Condition> getUnsupportedConditions() {
        return ComputerEventBasedTask.getUnsupportedConditions(type);
    }
}
