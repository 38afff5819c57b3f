/*
 * Command-line resetter registered under the code IM that clears the Entity, SupersededEntity,
 * Attribute2 and BaselineEntity tables.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;
import com.pelsavio.ds.platform.objects.mt.Context;

public class IntegrityEventResetter extends ResetEventsAction.EventResetter {
    
    @Override
    public String getCode() {
        return "IM";
    }
    
    @Override
    public void resetEvents(Context context) throws Exception {
        // The rebuild reminder is printed to standard output before the tables are reset.
        System.out.println("Please run a 'Rebuild Baseline' on all computers!");
        resetTables(new Class[] { Entity.class, SupersededEntity.class, Attribute2.class, BaselineEntity.class }, context);
    }
}
