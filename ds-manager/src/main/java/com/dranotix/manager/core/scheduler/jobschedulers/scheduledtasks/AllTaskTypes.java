/*
 * Keeps a static registry of task types, grouped by namespace. When the class loads, the core
 * namespace is filled with one type for each scheduled kind and each event-based kind; each kind's
 * NONE is skipped. Plug-ins can then add, replace and remove types in their own namespaces. A
 * lookup scans one namespace's list for a matching type number, and a null namespace stands for
 * the core one.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks;

import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.util.List;

/**
 * The task types: the core's and those plug-ins register, each known by its number within its namespace.
 */
public class AllTaskTypes {

    private static final ThingsByNamespace<AbstractTaskType> taskTypes = new ThingsByNamespace<AbstractTaskType>();

    static {
        // Scheduled kinds go through create, so REPORT and COMPONENT_UPDATE are registered as
        // their own subclasses; the other kinds become plain CoreScheduledTaskType instances.
        for (CoreScheduledTaskType.Type type : CoreScheduledTaskType.Type.values()) {
            if (type != CoreScheduledTaskType.Type.NONE) {
                taskTypes.addTo(CoreNamespace.CNS, CoreScheduledTaskType.create(type));
            }
        }
        for (CoreEventBasedTaskType.Type type : CoreEventBasedTaskType.Type.values()) {
            if (type != CoreEventBasedTaskType.Type.NONE) {
                taskTypes.addTo(CoreNamespace.CNS, new CoreEventBasedTaskType(type));
            }
        }
    }

    /**
     * Any type already holding the same number in the namespace is removed first, so adding
     * through this method keeps at most one type per number there and lets a plug-in replace its
     * own earlier registration.
     */
    public static void addTaskType(AbstractTaskType taskType, Namespace namespace) {
        AbstractTaskType existing = getTaskOfType(taskType.getType(), namespace);
        if (existing != null) {
            taskTypes.removeFrom(namespace, existing);
        }
        taskTypes.addTo(namespace, taskType);
    }

    /**
     * The task type of a number in a namespace; null when there is none.
     */
    public static AbstractTaskType getTaskOfType(int type, Namespace namespace) {
        // A null namespace is read as the core namespace, so callers that store no namespace find
        // the core types.
        if (namespace == null) {
            namespace = CoreNamespace.CNS;
        }
        for (AbstractTaskType taskType : taskTypes.getAllFrom(namespace)) {
            if (taskType.getType() == type) {
                return taskType;
            }
        }
        return null;
    }

    public static void removeScheduledTaskType(AbstractScheduledTaskType taskType, Namespace namespace) {
        taskTypes.removeFrom(namespace, taskType);
    }

    public static void removeAllScheduledTaskTypes(Namespace namespace) {
        // The core namespace is never emptied here; only a plug-in's namespace loses all its
        // types.
        if (!namespace.isCore()) {
            taskTypes.removeAllFrom(namespace);
        }
    }

    public static List<AbstractTaskType> getAll() {
        return taskTypes.getAll();
    }

    public static List<Namespace> getNamespaces() {
        return taskTypes.getNamespaces();
    }
}
