package com.dranotix.manager.core.db;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

/**
 * Told when a computer moves to another group (registered through
 * HostManager.registerHostGroupChangeListener; Host.save calls every registered listener after it
 * stores a computer whose HostGroupID changed). A null group is the top of the computer tree.
 */
@FunctionalInterface
public interface HostGroupChangeListener
{
    void hostGroupChanged(Integer hostID, Integer newHostGroupID, TNSession session)
        throws SQLException;
}
