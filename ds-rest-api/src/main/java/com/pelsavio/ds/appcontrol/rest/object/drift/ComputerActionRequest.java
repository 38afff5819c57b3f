package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes
 * <ol>
 *  <li>whether the drifted item is either allowed or blocked, and</li>
 *  <li>whether to apply the request to all computers or only the specified host.</li>
 * </ol>
 *
 */
@XmlRootElement
public class ComputerActionRequest {

    /**
     * The scope is a DriftQueryScope, unlike ApplicationActionRequest. Both fields stay null until
     * set.
     */
    private DriftQueryScope scope;
    private Action action;

    /**
     * The parameters specifying whether to apply the request to all computers or only the specified host.
     *
     * @return the specified parameters
     */
    @XmlElement(required = true)
    public DriftQueryScope getScope() {
        return scope;
    }

    /**
     * The new value of the parameters specifying whether to apply the request to all computers or only the specified host.
     *
     * @param scope the new value
     */
    public void setScope(DriftQueryScope scope) {
        this.scope = scope;
    }


    /**
     * Gets the Action applied to the drifted application.
     *
     * @return the action
     */
    @XmlElement(required = true)
    public Action getAction() {
        return action;
    }

    /**
     * Sets the Action applied to the drifted application.
     *
     * @param action the new value
     * @see com.pelsavio.ds.appcontrol.rest.object.drift.Action
     */
    public void setAction(Action action) {
        this.action = action;
    }

}
