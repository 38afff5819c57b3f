/*
 * Loads the hosts the current user may see, ordered by hostname ascending. It fetches the user's
 * host group list and all security profiles on one connection, passes them to the host filter,
 * which appends view restrictions on the hosts table's HostID column to the criteria, and then
 * selects lightweight host rows. The connection is closed in every case, and failures are wrapped
 * as a ModelException.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

public class HostListBean extends ScreenBean {

    private List<LightHost> hosts = null;

    public boolean processRequest() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();

            List<HostGroup> hostGroups = HostGroupUtilities.getHostGroupList(context, true, true, true, true, 2, con);
            // An empty Criteria selects every security profile; the restriction builder receives
            // the full set.
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), con);

            Criteria crit = new Criteria();
            crit.orderBy(Host.getSchemaTableStatic().get("Hostname"), true);

            HostFilter.appendToCriteriaHostViewRestrictions(context, crit, "hosts", "HostID", hostGroups, securityProfiles);

            // Stays null until a load succeeds, so getHosts returns null before processRequest
            // runs.
            hosts = LightHostPeer.doSelectNoHidden(crit, con);

        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }
        return true;
    }

    public List<LightHost> getHosts() {
        return hosts;
    }

}
