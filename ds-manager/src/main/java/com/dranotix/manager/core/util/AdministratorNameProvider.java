/*
 * Supplies administrator user names by ID through the provider's session. One lookup reads the
 * current Administrator row, and the other takes the administrator from the system event history
 * as of now.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

/**
 * Administrator user names by administrator ID.
 */
public class AdministratorNameProvider extends NameProvider<Integer> {

    public AdministratorNameProvider(TNSession session) {
        super(session);
    }

    @Override
    protected String getNameFromCache(Integer id) throws SQLException {
        Administrator administrator = AdministratorPeer.retrieveByPK(id, getSession());
        // A missing row yields null instead of an exception.
        return administrator == null ? null : administrator.getUsername();
    }

    @Override
    protected String getNameFromAudit(Integer id) throws SQLException {
        Object o = SystemEventPeer.getPersistentObjectFromHistory(Administrator.class, id, new Date(), getSession());
        // Anything other than an Administrator from history, including null, yields null.
        return o instanceof Administrator ? ((Administrator) o).getUsername() : null;
    }
}
