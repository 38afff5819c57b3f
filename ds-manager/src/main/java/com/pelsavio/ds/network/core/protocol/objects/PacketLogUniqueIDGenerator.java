/*
 * Supplies the field names the base unique-ID generator uses for packet-log events: tenantID and
 * hostID first, then the same eighteen event fields, in the same order, that PacketLogConverter
 * passes to getUniqueFieldsMap.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import java.util.Arrays;
import java.util.List;

public class PacketLogUniqueIDGenerator extends AbstractAgentLogEventUniqueIDGenerator {
    @Override
    protected List<String> uniqueEventFieldNames() {
        return Arrays.asList("tenantID",
                "hostID",
                "Type",
                "Action",
                "Direction",
                "Protocol",
                "LogDate",
                "EndLogDate",
                "SourcePort",
                "SourceIP",
                "SourceMAC",
                "DestinationPort",
                "DestinationIP",
                "DestinationMAC",
                "RepeatCount",
                "Interface",
                "Flags",
                "PacketSize",
                "DataIndex",
                "PacketLogData"
        );
    }
}
