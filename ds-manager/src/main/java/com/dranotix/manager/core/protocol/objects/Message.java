/*
 * Builds outgoing messages and reads incoming ones. A caller adds requests and sends toXMLString,
 * which writes only the requests. parse builds a fresh Digester on each call, pushes a new Message
 * as the root, and lets the rules create one Response per Response element. Each Response is
 * filled with agent status, agent events, databases, components and whatever parts the plug-in
 * rule sets describe, and it reaches the message through addResponse, where getResponse finds it
 * by command.
 */
package com.dranotix.manager.core.protocol.objects;

import com.dranotix.manager.core.db.Component;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponseHelper;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolDigesterSet;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;

/**
 * The envelope of the agent protocol. The manager sends {@code <Message><Request cmd="..."/>...</Message>}
 * and the agent answers {@code <Message><Response cmd="..." code="0"/>...</Message>}, one response for each
 * request. {@link #parse(String)} reads an answer with digester rules: the core's, and those the response
 * factories and the agent status and event helpers of the plug-ins supply.
 */
public class Message {

    public static final String PATTERN_RESPONSE = "Message/Response";
    public static final String PATTERN_AGENT_STATUS = "Message/Response/AgentStatus";
    public static final String PATTERN_AGENT_EVENT = "Message/Response/Events/AgentEvents/AgentEvent";
    public static final String PATTERN_DATABASE = "Message/Response/Databases/Database";
    public static final String PATTERN_COMPONENT = "Message/Response/Components/Component";

    /**
     * Both lists keep insertion order, and the getters return read-only views, so adding goes only
     * through addRequest and addResponse.
     */
    private final List<Request> requests = new ArrayList<Request>();
    private final List<Response> responses = new ArrayList<Response>();

    public void addRequest(Request request) {
        requests.add(request);
    }

    public List<Request> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    public void addResponse(Response response) {
        responses.add(response);
    }

    public Collection<Response> getResponses() {
        return Collections.unmodifiableList(responses);
    }

    /**
     * The response to a command, or null when the message holds none.
     */
    public Response getResponse(String cmd) {
        // When several responses share a cmd, the first one received is returned. cmd must be
        // non-null, since equals is called on it.
        for (Response response : responses) {
            if (cmd.equals(response.getCmd())) {
                return response;
            }
        }
        return null;
    }

    public String toXMLString() {
        XMLWriter xmlWriter = new XMLWriter(false);
        xmlWriter.writeStartElement("Message");
        for (Request request : requests) {
            request.writeBean(xmlWriter);
        }
        xmlWriter.writeEndElement();
        return xmlWriter.toString();
    }

    /**
     * Makes the Response object for each Response element from its cmd attribute: the response factory of
     * the command when one is registered, else the core's class for it.
     */
    private static class ResponseCreationFactory extends AbstractObjectCreationFactory {
        @Override
        public Object createObject(Attributes attributes) {
            // A registered factory wins over the core's GetEvents class, so a plug-in can supply
            // its own GetEvents response. An element without cmd, or with an unregistered command
            // other than GetEvents, yields a plain Response.
            String cmd = attributes.getValue("cmd");
            if (cmd != null) {
                IResponseFactory factory = AllResponseFactories.getFactory(cmd);
                if (factory != null) {
                    return factory.getResponse();
                }
                if (GetEventsRequest.COMMAND_GET_EVENTS.equals(cmd)) {
                    return new GetEventsResponse();
                }
            }
            return new Response();
        }
    }

    /**
     * Turns one plug-in rule set into digester rules, adding each rule only when its pattern, and
     * its class or method, are given. The setNext method falls back to the default passed in; with
     * a null default, as for response factory sets, no setNext rule is added unless the set names
     * a method.
     */
    private static void addRules(Digester digester, ProtocolDigesterSet set, String defaultSetNextMethodName) {
        if (set.objectCreatePattern != null && set.objectCreateClass != null) {
            digester.addObjectCreate(set.objectCreatePattern, set.objectCreateClass);
        }
        if (set.setPropertiesPattern != null) {
            digester.addSetProperties(set.setPropertiesPattern);
        }
        for (ProtocolDigesterSet.SetPropertiesMapping mapping : set.setPropertiesMappings) {
            digester.addSetProperties(mapping.pattern, mapping.attributeName, mapping.propertyName);
        }
        if (set.setNextPattern != null) {
            String method = set.setNextMethodName != null ? set.setNextMethodName : defaultSetNextMethodName;
            if (method != null) {
                digester.addSetNext(set.setNextPattern, method);
            }
        }
        if (set.callMethodPattern != null && set.callMethodName != null) {
            // no parameter types: the method takes no argument (a count of 0 alone passes the body text)
            digester.addCallMethod(set.callMethodPattern, set.callMethodName, 0, new Class<?>[0]);
        }
    }

    /**
     * Rules are rebuilt on every call from the registries, so a factory or helper registered later
     * takes part in the next parse.
     */
    static Digester createDigester() {
        Digester digester = new Digester();
        digester.setValidating(false);
        digester.setNamespaceAware(false);
        // DOCTYPE declarations are refused and external entities are not loaded. A parser that
        // rejects these settings makes createDigester fail with IllegalStateException instead of
        // parsing without them.
        try {
            digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to configure the XML parser", ex);
        }

        // Digester's setNext calls the named method on the object beneath on its stack. So each
        // Response goes to the Message that parse pushes, and the status, event, database and
        // component objects go to the Response of the enclosing element.
        digester.addFactoryCreate(PATTERN_RESPONSE, new ResponseCreationFactory());
        digester.addSetProperties(PATTERN_RESPONSE);
        digester.addSetNext(PATTERN_RESPONSE, "addResponse");

        digester.addObjectCreate(PATTERN_AGENT_STATUS, AgentStatus.class);
        digester.addSetProperties(PATTERN_AGENT_STATUS);
        digester.addSetNext(PATTERN_AGENT_STATUS, "setAgentStatus");

        digester.addObjectCreate(PATTERN_AGENT_EVENT, AgentEvent.class);
        digester.addSetProperties(PATTERN_AGENT_EVENT);
        digester.addSetNext(PATTERN_AGENT_EVENT, "addAgentEvent");

        digester.addObjectCreate(PATTERN_DATABASE, Database.class);
        digester.addSetProperties(PATTERN_DATABASE);
        digester.addSetNext(PATTERN_DATABASE, "addDatabase");

        digester.addObjectCreate(PATTERN_COMPONENT, Component.class);
        digester.addSetProperties(PATTERN_COMPONENT);
        digester.addSetNext(PATTERN_COMPONENT, "addComponent");

        // Plug-in rules are added after the core ones, in the order getAll returns them. The
        // default method is addStatusPart for agent status helper sets and addEvent for event
        // helper sets, and GetEventsResponse.addEvent hands each event to the first helper that
        // claims it.
        for (IResponseFactory factory : AllResponseFactories.factories.getAll()) {
            List<ProtocolDigesterSet> sets = factory.getProtocolDigesterSets();
            if (sets != null) {
                for (ProtocolDigesterSet set : sets) {
                    addRules(digester, set, null);
                }
            }
        }
        for (IAgentStatusHelper helper : AgentStatus.helpers.getAll()) {
            List<ProtocolDigesterSet> sets = helper.getProtocolDigesterSets();
            if (sets != null) {
                for (ProtocolDigesterSet set : sets) {
                    addRules(digester, set, "addStatusPart");
                }
            }
        }
        for (IGetEventsResponseHelper helper : GetEventsResponse.helpers.getAll()) {
            List<ProtocolDigesterSet> sets = helper.getProtocolDigesterSets();
            if (sets != null) {
                for (ProtocolDigesterSet set : sets) {
                    addRules(digester, set, "addEvent");
                }
            }
        }
        return digester;
    }

    /**
     * Reads an answer from an agent.
     *
     * @throws ProtocolException when the text is not a well formed message
     */
    public static Message parse(String xml) throws ProtocolException {
        // null, "" and whitespace-only text such as "  " are refused before any parser is built.
        if (xml == null || xml.trim().isEmpty()) {
            throw new ProtocolException("Empty message from agent");
        }
        Message message = new Message();
        Digester digester = createDigester();
        // The Message must be pushed before parsing so that the top-level setNext rule has an
        // object to call addResponse on.
        digester.push(message);
        try {
            digester.parse(new StringReader(xml));
        } catch (Exception ex) {
            throw new ProtocolException("Unable to parse the message from the agent", ex);
        }
        return message;
    }
}
