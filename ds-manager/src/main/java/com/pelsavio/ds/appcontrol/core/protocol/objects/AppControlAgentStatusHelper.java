package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows how to create and use the App Control extensions to the standard status message.
 */
public class AppControlAgentStatusHelper implements IAgentStatusHelper {
    /**
     * Used both in the XML path and as the status part key; changing it changes both at once.
     */
    public static final String APPCONTROL_STATUS_KEY = "AcStatus";

    /**
     * Returns the digester sets needed to parse the App Control part of the agent status.
     */
    public List<ProtocolDigesterSet> getProtocolDigesterSets() {
        List<ProtocolDigesterSet> returnList = new ArrayList<ProtocolDigesterSet>();

        ProtocolDigesterSet appControlSet = new ProtocolDigesterSet();
        // All three patterns name the same element, so one AcStatus is created and filled per
        // AcStatus element under AgentStatus.
        appControlSet.objectCreatePattern = "Message/Response/AgentStatus/" + APPCONTROL_STATUS_KEY;
        appControlSet.objectCreateClass = AcStatus.class;
        appControlSet.setPropertiesPattern = "Message/Response/AgentStatus/" + APPCONTROL_STATUS_KEY;
        appControlSet.setNextPattern = "Message/Response/AgentStatus/" + APPCONTROL_STATUS_KEY;
        returnList.add(appControlSet);

        return returnList;
    }

    /**
     * Hooks the AcStatus objects created from getProtocolDigesterSets into the agent status.
     */
    public boolean handleStatus(IAgentStatus status, Object statusPart) {
        // Any other part returns false and is left unstored.
        if (statusPart instanceof AcStatus) {
            status.putStatusPart(APPCONTROL_STATUS_KEY, statusPart);

            return true;
        }

        return false;
    }

    /**
     * Returns null when the agent sent no AcStatus part; the cast holds because handleStatus
     * stores only AcStatus under this key.
     */
    public static AcStatus getAppControlInventoryBuildingStatus(AgentStatus status) {
        AcStatus returnStatus = null;
        Object o = status.getStatusPart(APPCONTROL_STATUS_KEY);
        if (o != null) {
            returnStatus = (AcStatus) o;
        }

        return returnStatus;
    }
}
