/*
 * Supplies an event resetter for the reset-events action, identified by the fixed code "CCTRL".
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

public class ContainerControlEventResetter extends ResetEventsAction.EventResetter {

    @Override
    public String getCode() {
        return "CCTRL";
    }

}
