/*
 * Request body holding one ManagerNode under a ModifyManagerNodeRequest root; the node element is
 * marked required, and withManagerNode sets it and returns this so construction can be chained.
 */
package com.pelsavio.ds.platform.rest.object.managernodes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyManagerNodeRequest")
public class ModifyManagerNodeRequest {

    private ManagerNode managerNode;

    @XmlElement(required = true) public ManagerNode getManagerNode() { return managerNode; }
    public void setManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; }
    public ModifyManagerNodeRequest withManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; return this; }

}
