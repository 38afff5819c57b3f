/*
 * Response body holding one ManagerNode under a ModifyManagerNodeResponse root, with a required
 * managerNode element and a with-method that sets it and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.managernodes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyManagerNodeResponse")
public class ModifyManagerNodeResponse {

    private ManagerNode managerNode;

    @XmlElement(required = true) public ManagerNode getManagerNode() { return managerNode; }
    public void setManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; }
    public ModifyManagerNodeResponse withManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; return this; }

}
