package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The heartbeat periods (minutes) the settings pages offer: the usual periods that lie within the
 * heartbeat setting's range and are not below the manager's minimum (the "heartbeat.minimumPeriod"
 * property, for managers that cannot take frequent heartbeats). The list is worked out again by
 * {@link #adjustHeartbeatSettingAllowedValues()}.
 */
public final class HeartbeatPeriodSettingManager {

    private static final Log log = LogFactory.getLog(HeartbeatPeriodSettingManager.class);

    /** The manager property with the shortest heartbeat period allowed, in minutes. */
    public static final String MINIMUM_PERIOD_PROPERTY = "heartbeat.minimumPeriod";

    static final int[] USUAL_PERIODS = { 1, 2, 3, 5, 10, 15, 20, 30, 60, 120, 240, 480, 720, 1440 };

    private static volatile List<Integer> allowedValues = compute(null);

    private HeartbeatPeriodSettingManager() {
    }

    /**
     * Works the offered periods out again from the setting's range and the manager's minimum.
     */
    public static void adjustHeartbeatSettingAllowedValues() {
        allowedValues = compute(ManagerGlobals.getProperty(MINIMUM_PERIOD_PROPERTY));
    }

    /** The heartbeat periods offered, in minutes, shortest first. */
    public static List<Integer> getAllowedValues() {
        return allowedValues;
    }

    static List<Integer> compute(String minimumProperty) {
        int minimum = 1;
        int maximum = Integer.MAX_VALUE;
        ISettingInfo info = SystemSettingEditable.defaultHeartbeatPeriod;
        if (info instanceof SettingInfo.SettingInfoInteger) {
            minimum = ((SettingInfo.SettingInfoInteger) info).getMinimum();
            maximum = ((SettingInfo.SettingInfoInteger) info).getMaximum();
        }
        if (minimumProperty != null && !minimumProperty.trim().isEmpty()) {
            try {
                minimum = Math.max(minimum, Integer.parseInt(minimumProperty.trim()));
            } catch (NumberFormatException e) {
                log.warn("Ignoring " + MINIMUM_PERIOD_PROPERTY + "=" + minimumProperty + ": not a number");
            }
        }
        List<Integer> values = new ArrayList<>();
        for (int period : USUAL_PERIODS) {
            if (period >= minimum && period <= maximum) {
                values.add(Integer.valueOf(period));
            }
        }
        return Collections.unmodifiableList(values);
    }
}
