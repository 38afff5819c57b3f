/*
 * Subclasses BasicDBContext without changes, giving event database contexts their own type for
 * instanceof checks.
 */
package com.pelsavio.ds.events.db.context;

import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.session.BasicDBContext;

public class EventDBContext extends BasicDBContext {
    public EventDBContext(Persistence1Interface p1, ITenantInfo tinfo) {
        super(p1, tinfo);
    }
}
