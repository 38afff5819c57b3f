/*
 * Request body for a system update: a session ID passed to WebServiceRequest, a command string and
 * an optional plugin ID.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateSystemRequest")
public class UpdateSystemRequest extends WebServiceRequest {

    private String command = null;

    private String pluginId = null;

    public UpdateSystemRequest() {

    }

    /**
     * Sets only the command; pluginId stays null unless setPluginId is called.
     */
    public UpdateSystemRequest(String sessionId, String command) {
        super(sessionId);

        this.command = command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }
}
