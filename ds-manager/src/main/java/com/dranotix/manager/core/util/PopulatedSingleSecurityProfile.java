package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * One policy with what its pages show, read at once: the modules' summaries of it (with the
 * counts of its rules, inheritance shown) and the computers that use it directly (those the
 * context may see).
 */
public class PopulatedSingleSecurityProfile {

    private final SecurityProfile securityProfile;
    private List<LightHost> hosts = Collections.emptyList();

    public PopulatedSingleSecurityProfile(SecurityProfile securityProfile, TNSession session) throws SQLException {
        this.securityProfile = securityProfile;
        if (securityProfile == null) {
            return;
        }
        Integer id = securityProfile.getSecurityProfileID();
        ConfigurationInformationProvider cip = new ConfigurationInformationProvider(ConfigurationInformationProvider.RUN_LEVEL_COUNTS);
        if (id != null) {
            cip.loadForSecurityProfiles(new Integer[] { id }, session);
        }
        securityProfile.populateSummaryFields(cip, true, new SecurityProfileChainData(id, session), session);
        if (id != null) {
            Criteria criteria = new Criteria(new Where(Host.TABLE_NAME, Host.SECURITYPROFILEID, Where.EQUAL,
                    com.dranotix.persistence1.Types.INTEGER, id));
            criteria.and(com.dranotix.manager.core.security.Security.getWhereForMyHosts(Host.TABLE_NAME, Host.HOSTID, session.getContext()));
            hosts = LightHostPeer.doSelectNoHidden(criteria, session);
        }
    }

    public SecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    /** The computers that use the policy directly. */
    public List<LightHost> getHosts() {
        return hosts;
    }
}
