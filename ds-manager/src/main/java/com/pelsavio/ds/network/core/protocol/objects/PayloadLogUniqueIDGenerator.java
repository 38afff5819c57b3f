/*
 * Supplies the ordered field names used by the inherited unique-ID logic for payload log events.
 * After tenantID and hostID, the list matches the one PayloadLogConverter passes to
 * getUniqueFieldsMap.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import java.util.Arrays;
import java.util.List;

public class PayloadLogUniqueIDGenerator extends AbstractAgentLogEventUniqueIDGenerator{

	@Override
	protected List<String> uniqueEventFieldNames() {
		return Arrays.asList("tenantID", "hostID", "Action", "Direction2", "Protocol", "LogDate",
				"EndLogDate", "SourcePort", "SourceIP", "SourceMAC", "DestinationPort", "DestinationIP", "DestinationMAC", "Interface", 
				"Flags", "DataIndex", "PayloadLogData");
	}

}
