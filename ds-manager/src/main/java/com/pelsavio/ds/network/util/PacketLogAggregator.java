/*
 * Merges similar packet log events so repeated traffic is reported once with a summed repeat
 * count. Each event passed to process updates the newest LogDate seen. Events whose Type the
 * filter includes are grouped by type, action, direction, protocol and whether they carry packet
 * data, then matched within the group by destination or source endpoint. Excluded events, and
 * events that start a new match, are appended to the output list. A matched event is not kept;
 * instead its RepeatCount is added to the earlier event, whose EndLogDate moves to the new log
 * date.
 */
package com.pelsavio.ds.network.util;

import com.pelsavio.manager.core.events.JSONEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PacketLogAggregator {

    /**
     * Caps the distinct endpoint entries per group; once the cap is reached, further events in the
     * group fold into the last matched or stored event.
     */
    private static final int MAX_LOGS_PER_BASE_KEY = 10;
    private final AggregatorMap aggregationMap;
    private final List<JSONEvent> packetLogs;
    private final PacketLogAggregatorFilter filter;

    /**
     * Groups events that may be merged; two events that differ in any of these five fields are
     * never merged.
     */
    private class BaseKey {

        private int type;
        private int action;
        private int direction;
        private int protocol;
        private boolean hasData;

        public BaseKey(JSONEvent pl) {
            type = pl.getPropertyAsInteger("Type");
            action = pl.getPropertyAsInteger("Action");
            direction = pl.getPropertyAsInteger("Direction");
            protocol = pl.getPropertyAsInteger("Protocol");
            // Only the presence of packet data matters, not its content, so events with and
            // without data never share a group.
            hasData = pl.getPropertyAsByteArray("PacketLogData") != null;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(3, 23).append(type).append(action)
                    .append(direction).append(protocol).append(hasData)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!obj.getClass().equals(getClass())) {
                return false;
            }

            BaseKey rhs = (BaseKey) obj;
            return new EqualsBuilder().append(type, rhs.type)
                    .append(action, rhs.action).append(direction, rhs.direction)
                    .append(protocol, rhs.protocol).append(hasData, rhs.hasData).isEquals();
        }
    }

    /**
     * Identifies one endpoint by port, IP and MAC. It is built once from the destination fields
     * and once from the source fields of each event.
     */
    private static class Key {

        private int port;
        private String ip;
        private String mac;

        public static Key getDestinationKey(JSONEvent pl) {
            Key key = new Key();
            key.port = pl.getPropertyAsInteger("DestinationPort");
            key.ip = pl.getPropertyAsString("DestinationIP");
            key.mac = pl.getPropertyAsString("DestinationMAC");
            
            return key;
        }
        
        public static Key getSourceKey(JSONEvent pl) {
            Key key = new Key();
            key.port = pl.getPropertyAsInteger("SourcePort");
            key.ip = pl.getPropertyAsString("SourceIP");
            key.mac = pl.getPropertyAsString("SourceMAC");
            
            return key;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(3, 23)
                    .append(port)
                    .append(ip)
                    .append(mac)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!obj.getClass().equals(getClass())) {
                return false;
            }

            Key rhs = (Key) obj;
            return new EqualsBuilder().append(port, rhs.port)
                    .append(ip, rhs.ip).append(mac, rhs.mac).isEquals();
        }
    }

    private class BaseEntry {

        /**
         * Both maps receive each new event together, so their sizes stay equal and the cap check
         * in put needs only the destination map.
         */
        private final Map<Key, JSONEvent> aggregatedPacketLogsByDestination = new HashMap<>();
        private final Map<Key, JSONEvent> aggregatedPacketLogsBySource = new HashMap<>();
        /**
         * The event returned once the group is full. It is set on every put below the cap, so it
         * is never null when that branch runs.
         */
        private JSONEvent lastPacketLog;

        public BaseEntry() {
        }

        /**
         * Returns the earlier event this one should be merged into, or null when the event is new
         * and was stored. For example, stored A has destination D1 and source S1. Event B with
         * destination D2 and source S1 matches A through the source map, so A is returned and D2
         * is added to neither map.
         */
        public JSONEvent put(JSONEvent pl) {
            Key destinationKey = Key.getDestinationKey(pl);
            Key sourceKey = Key.getSourceKey(pl);
            
            // Once the group holds ten endpoints, no lookup is done and the event is merged into
            // the last event, even if its endpoints were never seen.
            if (aggregatedPacketLogsByDestination.size() == MAX_LOGS_PER_BASE_KEY) {
                return lastPacketLog;
            }

            JSONEvent previousLog = aggregatedPacketLogsByDestination.get(destinationKey);
            // A destination match takes priority; the source map is consulted only when no event
            // has this destination key.
            if (null == previousLog)
                previousLog = aggregatedPacketLogsBySource.get(sourceKey);

            lastPacketLog = previousLog;
            if (null == previousLog) {
                aggregatedPacketLogsByDestination.put(destinationKey, pl);
                aggregatedPacketLogsBySource.put(sourceKey, pl);
                lastPacketLog = pl;
            }

            return previousLog;
        }
    }

    /**
     * A two-level map: BaseKey chooses the group, and that group's BaseEntry matches the endpoint.
     */
    private class AggregatorMap extends HashMap<BaseKey, BaseEntry> {

        private static final long serialVersionUID = 1L;

        public AggregatorMap() {
        }

        public JSONEvent put(JSONEvent pl) {
            BaseKey baseKey = new BaseKey(pl);
            BaseEntry entry = super.get(baseKey);

            if (entry == null) {
                entry = new BaseEntry();
                super.put(baseKey, entry);
            }

            return entry.put(pl);
        }
    }
    
    /**
     * The newest LogDate seen across all processed events, included or not; it stays null until an
     * event carries a date.
     */
    private Date lastLogDate = null;
    
    public PacketLogAggregator(int initialCapacity, PacketLogAggregatorFilter filter) {
        this.aggregationMap = new AggregatorMap();
        this.packetLogs = new ArrayList<>(initialCapacity);
        this.filter = filter;
    }

    public Date getLastLogDate() {
        return lastLogDate;
    }

    public void process(JSONEvent packetLog) {
        Date packetLogDate = packetLog.getPropertyAsDate("LogDate");
        // Only strictly later dates replace the stored one, so events arriving out of order never
        // move it back.
        if (packetLogDate != null && (lastLogDate == null || lastLogDate.getTime() < packetLogDate.getTime()))
            lastLogDate = packetLogDate;

        if (filter.isIncluded(packetLog)) {
            JSONEvent previousLog = aggregationMap.put(packetLog);
            if (null != previousLog) {
                // Counts add up: an earlier count of 3 plus an incoming 2 leaves 5 on the earlier
                // event, which is already in packetLogs. The incoming event itself is dropped.
                previousLog.setProperty("RepeatCount", packetLog.
                        getPropertyAsInteger("RepeatCount") + previousLog.
                        getPropertyAsInteger("RepeatCount"));
                previousLog.setProperty("EndLogDate", packetLogDate);
            } else {
                packetLogs.add(packetLog);
            }
        } else {
            // Types outside the filter pass through unmerged, in arrival order.
            packetLogs.add(packetLog);
        }
    }

    /**
     * Returns the internal list itself, so it reflects later process calls.
     */
    public List<JSONEvent> values() {
        return packetLogs;
    }
}
