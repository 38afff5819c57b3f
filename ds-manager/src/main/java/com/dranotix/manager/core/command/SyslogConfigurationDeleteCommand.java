/*
 * Deletes syslog configurations by one ID or a list of IDs. DeleteCommand drives the deletion, and
 * this class supplies only the right check and the lookup of each configuration by primary key.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes event forwarding (syslog) configurations (SYSLOG_CONFIGURATION_DELETE).
 */
public class SyslogConfigurationDeleteCommand extends DeleteCommand<Integer> {

    /**
     * Deletes a single configuration.
     */
    public SyslogConfigurationDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    /**
     * Deletes every configuration in the list.
     */
    public SyslogConfigurationDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SYSLOG_CONFIGURATION_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        // Lookup is by primary key in the base command's transaction.
        return SyslogConfigurationPeer.retrieveByPK(id, transaction);
    }
}
