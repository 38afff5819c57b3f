package com.dranotix.manager.core.protocol.objects;

import com.dranotix.commoncore.rulescript.Metadata;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.db.IMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the core's protocol objects from database objects.
 */
public class ProtocolObjectFactory {

    /**
     * Gives each rule the metadata that belong to it (those whose rule ID is the rule's ID) as name/value
     * pairs, in the order given. A rule without metadata gets an empty list.
     */
    public static void mapMetadata(Collection<? extends IMetadata> metadatas, Collection<? extends IEnhancedRuleScript> rules) {
        Map<Integer, List<Metadata>> byRule = new HashMap<Integer, List<Metadata>>();
        if (metadatas != null) {
            for (IMetadata metadata : metadatas) {
                Integer ruleID = metadata.getForObjectID();
                List<Metadata> list = byRule.get(ruleID);
                if (list == null) {
                    list = new ArrayList<Metadata>();
                    byRule.put(ruleID, list);
                }
                list.add(new Metadata(metadata.getName(), metadata.getValue()));
            }
        }
        for (IEnhancedRuleScript rule : rules) {
            List<Metadata> list = byRule.get(rule.getObjectID());
            rule.setAssociatedMetadata(list != null ? list : new ArrayList<Metadata>());
        }
    }

    /**
     * The protocol form of one address of a host interface.
     */
    public static HostInterface.IP getIPInstance(HostInterfaceIP hostInterfaceIP) {
        return new HostInterface.IP(hostInterfaceIP.getHostInterfaceIPID(), hostInterfaceIP.getIP());
    }
}
