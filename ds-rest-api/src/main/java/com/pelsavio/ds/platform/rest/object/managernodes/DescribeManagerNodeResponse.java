/*
 * JAXB root for a single ManagerNode, marshalled as a required managerNode element under
 * DescribeManagerNodeResponse; withManagerNode sets the same field as the setter and returns this
 * for chaining.
 */
package com.pelsavio.ds.platform.rest.object.managernodes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeManagerNodeResponse")
public class DescribeManagerNodeResponse {

    private ManagerNode managerNode;

    @XmlElement(required = true) public ManagerNode getManagerNode() { return managerNode; }
    public void setManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; }
    public DescribeManagerNodeResponse withManagerNode(ManagerNode managerNode) { this.managerNode = managerNode; return this; }

}
