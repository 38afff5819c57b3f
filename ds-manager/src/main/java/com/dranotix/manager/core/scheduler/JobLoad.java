package com.dranotix.manager.core.scheduler;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.jobs.IJobLoadOffboardLoadHelper;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The load of host jobs. Besides the jobs queued in the manager, hosts can be busy with work their agent
 * does on its own for a module (an integrity scan, an inventory build): the modules' offboard load helpers
 * say which. Such hosts are left out of the routine status checks until the work is done.
 */
public class JobLoad {

    public static final ThingsByNamespace<IJobLoadOffboardLoadHelper> offboardLoadHelpers = new ThingsByNamespace<IJobLoadOffboardLoadHelper>();

    /**
     * The hosts some module's agent-side work keeps busy.
     */
    public static Set<Integer> getHostIDsWithOffboardLoad(TNSession session) throws SQLException {
        Set<Integer> hostIDs = new HashSet<Integer>();
        for (IJobLoadOffboardLoadHelper helper : offboardLoadHelpers.getAll()) {
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(helper.getCriteria().addPropertiesToPopulate("HostID"), session)) {
                hostIDs.add(host.getHostID());
            }
        }
        return hostIDs;
    }
}
