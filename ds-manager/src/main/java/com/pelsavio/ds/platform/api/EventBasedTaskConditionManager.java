package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;

import java.util.List;

public class EventBasedTaskConditionManager extends AbstractManager {
    EventBasedTaskConditionManager(Platform platform) {
        super(platform);
    }

    public void registerUnSupportCondition(CoreEventBasedTaskType.Type type, List<ComputerEventBasedTask.Condition> cond) {
        // Kept under this platform's namespace; every platform's conditions apply to all tasks.
        ComputerEventBasedTask.registerUnsupportedConditions(platform.getNamespace(), type, cond);
    }

    @Override
    public void deregisterAll() {
        // Only this platform's unsupported conditions are cleared; the others' stay.
        ComputerEventBasedTask.clearUnsupportedConditions(platform.getNamespace());
    }
}
