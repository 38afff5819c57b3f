/*
 * JAXB root carrying a list of ManagerNode objects, each marshalled as a repeated managerNodes
 * element; the list starts empty and can be replaced or appended to.
 */
package com.pelsavio.ds.platform.rest.object.managernodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListManagerNodesResponse")
public class ListManagerNodesResponse {

    private List<ManagerNode> managerNodes = new ArrayList<>();

    @XmlElement(required = true) public List<ManagerNode> getManagerNodes() { return managerNodes; }
    public void setManagerNode(List<ManagerNode> managerNodes) { this.managerNodes = managerNodes; }
    public ListManagerNodesResponse withManagerNodes(List<ManagerNode> managerNodes) { this.managerNodes = managerNodes; return this; }
    public ListManagerNodesResponse withManagerNodes(ManagerNode... managerNode) { this.managerNodes = new ArrayList<>(Arrays.asList(managerNode)); return this; }
    /**
     * Appends to the current list, so it throws NullPointerException after setManagerNode(null),
     * and a list passed to withManagerNodes(List) is itself modified.
     */
    public void addManagerNode(ManagerNode managerNode) { this.managerNodes.add(managerNode); }

}
