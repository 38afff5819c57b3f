/*
 * Tests Message.parse, which reads an agent's XML answer into one Response per Response element,
 * looked up by its cmd attribute. A plug-in's status part is only decoded when a helper is
 * registered for it in AgentStatus.helpers. The first test therefore registers the app control
 * helper under its own namespace. deregister removes that helper after each test, so no
 * registration leaks into other tests.
 */
package com.dranotix.manager.core.protocol.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.ds.appcontrol.core.protocol.objects.AcStatus;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlAgentStatusHelper;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.Namespace;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An agent's answer is read into responses: the status with the parts a plug-in's helper reads,
 * the events, and the failures the agent reports.
 */
class MessageTest {

    /**
     * Namespace used only to register and remove this test's status helper.
     */
    private static final Namespace PLUGIN = Namespace.getNamespace("e1test");

    @AfterEach
    void deregister() {
        AgentStatus.helpers.removeAllFrom(PLUGIN);
    }

    @Test
    void statusWithAPluginPartEventsAndAFailedCommandAreRead() throws Exception {
        AgentStatus.helpers.addTo(PLUGIN, new AppControlAgentStatusHelper());
        // One message holds three responses: a status with a nested AcStatus element, two events,
        // and a command that failed with code 5 and a message.
        String xml = "<Message>"
                + "<Response cmd=\"GetAgentStatus\" code=\"0\">"
                + "<AgentStatus guid=\"G-1\" version=\"20.0.1\" capabilities=\"5\" state=\"2\" time=\"1700000000000\">"
                + "<AcStatus inventoryBuildStatus=\"1\" itemsAdded=\"42\"/>"
                + "</AgentStatus></Response>"
                + "<Response cmd=\"GetEvents\" code=\"0\"><Events><AgentEvents>"
                + "<AgentEvent id=\"7\" code=\"1001\" time=\"1700000000000\" data=\"a\"/>"
                + "<AgentEvent id=\"8\" code=\"1002\" time=\"1700000001000\" data=\"b\"/>"
                + "</AgentEvents></Events></Response>"
                + "<Response cmd=\"ClearWarningsErrors\" code=\"5\" message=\"denied\"/>"
                + "</Message>";

        Message message = Message.parse(xml);

        // getResponse finds the response by command name. Its agent status carries the guid,
        // capabilities and state read from attributes.
        AgentStatus status = message.getResponse("GetAgentStatus").getAgentStatus();
        assertNotNull(status);
        assertEquals("G-1", status.getGuid());
        assertEquals(5, status.getCapabilities());
        assertEquals(AgentStatus.STATE_ACTIVATED_BY_THIS_MANAGER, status.getState());
        // The helper finds the AcStatus part inside the parsed status. A null here would mean the
        // registration never reached the parser.
        AcStatus acStatus = AppControlAgentStatusHelper.getAppControlInventoryBuildingStatus(status);
        assertNotNull(acStatus, "the plug-in's status part reaches its helper");
        assertEquals(AcStatus.APPCONTROL_INVENTORYBUILDING_INPROGRESS, acStatus.getInventoryBuildStatus());
        // itemsAdded is read as a long.
        assertEquals(42L, acStatus.getItemsAdded());

        // A GetEvents response is parsed into the GetEventsResponse subtype. Events keep document
        // order, so index 1 is the event with code 1002.
        Response events = message.getResponse("GetEvents");
        assertTrue(events instanceof GetEventsResponse);
        assertEquals(2, ((GetEventsResponse) events).getAgentEvents().size());
        assertEquals(1002, ((GetEventsResponse) events).getAgentEvents().get(1).getEventCode());

        // A nonzero code makes isSuccess false and keeps the text of the message attribute.
        Response failed = message.getResponse("ClearWarningsErrors");
        assertFalse(failed.isSuccess());
        assertEquals("denied", failed.getMessage());
    }

    @Test
    void textThatIsNotAMessageIsAProtocolError() {
        // Both a truncated element and empty input are reported as ProtocolException, not as some
        // other parser exception.
        assertThrows(ProtocolException.class, () -> Message.parse("<Message><Response"));
        assertThrows(ProtocolException.class, () -> Message.parse(""));
    }
}
