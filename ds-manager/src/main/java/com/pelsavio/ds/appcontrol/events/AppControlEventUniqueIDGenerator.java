/*
 * Supplies the values an AppControl event's unique ID is derived from, reading the keys
 * AppControlEventConverter writes into params just before computeUniqueID. jsonToken and eventTime
 * must be non-null, or the calls here throw NullPointerException.
 */
package com.pelsavio.ds.appcontrol.events;

import com.pelsavio.ds.appcontrol.events.AppControlEventConstants.OperationType;
import com.pelsavio.manager.core.events.AbstractEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JsonTokenBatchId;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppControlEventUniqueIDGenerator extends AbstractEventUniqueIDGenerator {

    @Override
    public List<Object> getUniqueFields(Map<String, Object> params) {
        final Integer hostId = (Integer) params.get("hostID");
        final Integer tenantId = (Integer) params.get("tenantID");
        final String jsonToken = ((JsonTokenBatchId) params.get("jsonToken")).getJsonToken();
        final long logDate = ((Date) params.get("eventTime")).getTime();
        final String path = (String) params.get("path");
        final String fileName = (String) params.get("fileName");
        final OperationType operationType = (OperationType) params.get("operationType");
        final Integer blockReason = (Integer) params.get("blockReason");

        // Changing the order or contents of these eight values changes the ID inputs for every
        // event.
        return Arrays.asList(jsonToken, operationType, blockReason, path, fileName, logDate, hostId, tenantId);
    }
}
