package com.pelsavio.ds.comms;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.exceptions.ConflictException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the computer of the tenant that an agent is. An activated agent is known by its agent
 * GUID. An agent without one (or whose GUID matches no computer), and a bootstrap agent, whose
 * GUID is shared by every copy of its image, is matched by the names and address it reports.
 */
public final class ComputerIdentityRouter {
    private static final Log log = LogFactory.getLog(ComputerIdentityRouter.class);

    static final String AGENTGUID = "AgentGUID";
    static final String HOSTNAME = "Hostname";

    private ComputerIdentityRouter() {
    }

    /**
     * @throws NotFoundException when no computer matches
     * @throws ConflictException when several computers match the agent's names
     */
    public static Host findHost(ComputerIdentityRequest request, SystemContext context) throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            if (!request.isBootstrapAgent() && StringUtils.isNotEmpty(request.getAgentGUID())) {
                List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria(new Where(AGENTGUID, request.getAgentGUID())), connection);
                if (hosts.size() == 1) {
                    log.debug("Matched " + request + " by agent GUID to host " + hosts.get(0).getHostID());
                    return hosts.get(0);
                }
            }

            Set<String> names = getCandidateNames(request);
            if (names.isEmpty()) {
                throw new NotFoundException(new NonLocalizableResource("No computer matches the agent"));
            }
            Criteria criteria = new Criteria(new Where(HOSTNAME, Where.IN_CASE_INSENSITIVE, Types.Type.VARCHAR, names.toArray()));
            List<Host> hosts = HostPeer.doSelectNoHidden(criteria, connection);
            if (hosts.isEmpty()) {
                throw new NotFoundException(new NonLocalizableResource("No computer matches the agent"));
            }
            if (hosts.size() > 1) {
                List<Integer> hostIDs = new ArrayList<Integer>();
                for (Host host : hosts) {
                    hostIDs.add(host.getHostID());
                }
                log.warn("Agent " + request + " matches several computers: " + hostIDs);
                throw new ConflictException(new NonLocalizableResource("More than one computer matches the agent"));
            }
            log.debug("Matched " + request + " by name to host " + hosts.get(0).getHostID());
            return hosts.get(0);
        }
    }

    /**
     * The names a computer of the agent may be listed under: the name it connects from, the
     * host name it reports and its address.
     */
    static Set<String> getCandidateNames(ComputerIdentityRequest request) {
        Set<String> names = new LinkedHashSet<String>();
        addName(names, request.getHostname());
        addName(names, request.getHostInfo().get("hostname"));
        addName(names, request.getIpAddress());
        return names;
    }

    private static void addName(Set<String> names, String name) {
        if (StringUtils.isNotBlank(name)) {
            names.add(name.trim());
        }
    }
}
