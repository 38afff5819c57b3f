/*
 * Identifies log inspection events to the reset-events command by the code LI.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

public class LogInspectionEventResetter extends ResetEventsAction.EventResetter {
    public String getCode() {
        return "LI";
    }
}
