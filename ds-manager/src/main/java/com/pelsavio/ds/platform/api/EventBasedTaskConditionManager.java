package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;

import java.util.List;

public class EventBasedTaskConditionManager extends AbstractManager {
    EventBasedTaskConditionManager(Platform platform) {
        super(platform);
    }

    public void registerUnSupportCondition(CoreEventBasedTaskType.Type type, List<ComputerEventBasedTask.Condition> cond) {
        // Unsupported conditions are not keyed by namespace, so they are shared by all platforms.
        ComputerEventBasedTask.registerUnsupportedConditions(type, cond);
    }

    @Override
    public void deregisterAll() {
        // This clears the unsupported conditions of every platform, not only this one's.
        ComputerEventBasedTask.clearUnsupportedConditions();
    }
}
