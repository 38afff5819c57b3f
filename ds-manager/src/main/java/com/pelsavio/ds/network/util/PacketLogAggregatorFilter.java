/*
 * Loads the set of packet log Type values that may be aggregated from a comma-separated system
 * setting, once per instance, and tests events against that set.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketLogAggregatorFilter {
    
    private static final Log log = LogFactory.getLog(PacketLogAggregatorFilter.class);
    private final Set<Integer> filter = new HashSet<>();

    public PacketLogAggregatorFilter() {
        String filterString = Settings.loadT0SystemSettingFromT0AsString(FirewallSettingHidden.packetLogAggregationTypeList);
        // Entries are trimmed and blank ones skipped; for example, "1, 2,,x" yields {1, 2} and
        // logs a warning for "x".
        String[] types = filterString.split(",");
        for (String typeString : types) {
            try {
                String trimmedString = typeString.trim();
                if (!trimmedString.isEmpty())
                    filter.add(Integer.valueOf(trimmedString));
            } catch (NumberFormatException e) {
                log.warn("Could not create an Integer from the string " + typeString);
            }
        }
    }
    
    public boolean isIncluded(JSONEvent packetLog) {
        // Matches by exact integer value. An empty setting yields an empty set, so no event is
        // included.
        return filter.contains(packetLog.getPropertyAsInteger("Type"));
    }
}
