package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatus;
import com.pelsavio.ds.platform.objects.protocol.IAgentStatusHelper;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What an agent reports about itself in answer to GetAgentStatus:
 * {@code <AgentStatus guid="..." version="10.2.0.123" capabilities="..." driverState="..." time="..." .../>}.
 * Plug-ins add parts under it (for example {@code <ImScanStatus/>}); the registered {@link #helpers} say how
 * each part is parsed and under which key it is kept.
 */
public class AgentStatus extends ProtocolObject implements IAgentStatus {

    /**
     * The helpers plug-ins register for the parts of the status they read.
     */
    public static final ThingsByNamespace<IAgentStatusHelper> helpers = new ThingsByNamespace<IAgentStatusHelper>();

    /** An agent that waits for activation. */
    public static final int STATE_INSTALLED = 0;
    /** An agent activated by a manager that it cannot tell apart. */
    public static final int STATE_ACTIVATED = 1;
    /** An agent that holds this manager's certificate. */
    public static final int STATE_ACTIVATED_BY_THIS_MANAGER = 2;
    /** An agent activated by another manager. */
    public static final int STATE_ACTIVATED_BY_OTHER_MANAGER = 3;

    private String guid;
    private String requestedCommands;
    private String version;
    private int capabilities;
    private int driverState;
    private long time;
    private int state;
    private String hostname;
    private String platform;
    private long freeDiskSpace = -1;
    private final Map<String, Object> statusParts = new HashMap<String, Object>();

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The agent's version, such as "10.2.0.123".
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The capability bits of the agent.
     */
    public int getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * One bit for each driver that is up.
     */
    public int getDriverState() {
        return driverState;
    }

    public void setDriverState(int driverState) {
        this.driverState = driverState;
    }

    /**
     * The agent's clock when it answered, in milliseconds since 1970.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Date getTimeAtAgent() {
        return time > 0 ? new Date(time) : null;
    }

    /**
     * The agent's own state: one of the STATE_ constants.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The free disk space the agent reported, in megabytes; -1 when not reported.
     */
    public long getFreeDiskSpace() {
        return freeDiskSpace;
    }

    public void setFreeDiskSpace(long freeDiskSpace) {
        this.freeDiskSpace = freeDiskSpace;
    }

    /**
     * The commands the agent asks the manager to issue, separated by commas, such as "GetEvents,GetEntitys".
     */
    public String getRequestedCommands() {
        return requestedCommands;
    }

    public void setRequestedCommands(String requestedCommands) {
        this.requestedCommands = requestedCommands;
    }

    /**
     * Offers a parsed part to the helpers; the first that claims it files it. A part no helper claims is
     * dropped.
     */
    public void addStatusPart(Object statusPart) {
        for (IAgentStatusHelper helper : helpers.getAll()) {
            if (helper.handleStatus(this, statusPart)) {
                return;
            }
        }
    }

    public void putStatusPart(String key, Object statusPart) {
        statusParts.put(key, statusPart);
    }

    public Object getStatusPart(String key) {
        return statusParts.get(key);
    }

    public Map<String, Object> getStatusParts() {
        return Collections.unmodifiableMap(statusParts);
    }
}
