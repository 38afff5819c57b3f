package com.dranotix.commoncore.util;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the manager's environment allows when features and agents are rolled out in stages.
 */
public class StagedRolloutUtilities {
    private static final Log log = LogFactory.getLog(StagedRolloutUtilities.class);

    /** The value of the environment setting when the manager is run as a service. */
    public static final int ENVIRONMENT_SERVICE = 2;

    private StagedRolloutUtilities() {
    }

    /**
     * @return true when the manager runs as a hosted service (its environment setting is 2)
     */
    public static boolean isDSaaS() {
        try {
            return Settings.loadTNSystemSettingFromT0AsInt(SystemSettingHidden.environment) == ENVIRONMENT_SERVICE;
        } catch (Exception e) {
            log.warn("Unable to read the environment setting", e);
            return false;
        }
    }
}
