package com.dranotix.manager.core.protocol.objects;

import com.dranotix.manager.core.db.Component;
import com.pelsavio.ds.platform.objects.protocol.IResponse;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's answer to one {@link Request}: {@code <Response cmd="..." code="0" message="..."/>}. A code of
 * 0 means the command succeeded. The core commands' answers carry an agent status, a list of databases or the
 * components the agent holds (UpdateComponents, RollbackComponents) as children; the commands plug-ins register get their own subclasses from their response factories.
 */
public class Response extends ProtocolObject implements IResponse {

    private String cmd;
    private int code = 0;
    private String message;
    private AgentStatus agentStatus;
    private final List<Database> databases = new ArrayList<Database>();
    private final List<Component> components = new ArrayList<Component>();

    public Response() {
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * The status the agent reported, for a GetAgentStatus command; null otherwise.
     */
    public AgentStatus getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(AgentStatus agentStatus) {
        this.agentStatus = agentStatus;
    }

    public void addDatabase(Database database) {
        databases.add(database);
    }

    /**
     * The agent's local databases, for a GetDatabases command.
     */
    public List<Database> getDatabases() {
        return databases;
    }

    public void addComponent(Component component) {
        components.add(component);
    }

    /**
     * The components the agent holds, each named by its name, class, type, id, platform and version, for a
     * component update or rollback.
     */
    public List<Component> getComponents() {
        return components;
    }

    @Override
    public String toString() {
        return "Response[" + cmd + ", code " + code + (message == null ? "" : ", " + message) + "]";
    }
}
