package com.pelsavio.manager.core.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What was found in a cloud account: a tree of objects (the account, its partitions such as
 * regions or data centers, and their virtual machines), each with its ID, name, type and
 * attributes. The top object also carries how the retrieval went: status 1 when it succeeded,
 * 2 with a message when it failed.
 */
public class CloudData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 2;

    private final CloudData parent;
    private final List<CloudData> children = new ArrayList<CloudData>();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private String id;
    private String name;
    private CloudResourceType type = CloudResourceType.TOP_LEVEL;
    private int status;
    private String message;

    /**
     * @param parent the object this one belongs to, or null for the top
     */
    public CloudData(CloudData parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public CloudData getParent() {
        return parent;
    }

    public List<CloudData> getChildren() {
        return children;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CloudResourceType getType() {
        return type;
    }

    public void setType(CloudResourceType type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Provider attributes of the object (operating system, addresses, location, ...).
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value != null) {
            attributes.put(name, value);
        }
    }

    public boolean isVirtualMachine() {
        return type.getName() != null;
    }

    /**
     * The virtual machines in this object's tree.
     */
    public List<CloudData> getVirtualMachines() {
        List<CloudData> machines = new ArrayList<CloudData>();
        collectVirtualMachines(this, machines);
        return machines;
    }

    private static void collectVirtualMachines(CloudData data, List<CloudData> machines) {
        if (data.isVirtualMachine()) {
            machines.add(data);
        }
        for (CloudData child : data.children) {
            collectVirtualMachines(child, machines);
        }
    }

    public int getNumberOfVirtualMachineInstances() {
        return getVirtualMachines().size();
    }

    /**
     * The vCloud organizations in this object's tree (the top object of a vCloud account is one).
     */
    public int getNumberOfVirtualOrganizations() {
        return countOfType(this, CloudResourceType.VCLOUD_ORGANIZATION);
    }

    public int getNumberOfVirtualDatacenters() {
        return countOfType(this, CloudResourceType.VCLOUD_VIRTUAL_DATA_CENTER);
    }

    /**
     * The vCloud virtual applications in this object's tree: those read as objects, and those
     * named by the "VirtualApplication" attribute of their virtual machines, each counted once
     * within its data center.
     */
    public int getNumberOfVirtualApplications() {
        Set<String> applications = new HashSet<String>();
        for (CloudData machine : getVirtualMachines()) {
            String application = machine.getAttribute("VirtualApplication");
            if (application != null && !application.isEmpty()) {
                applications.add((machine.parent == null ? "" : machine.parent.getId()) + "/" + application);
            }
        }
        return applications.size() + countOfType(this, CloudResourceType.VCLOUD_VIRTUAL_APPLICATION);
    }

    private static int countOfType(CloudData data, CloudResourceType type) {
        int count = data.type == type ? 1 : 0;
        for (CloudData child : data.children) {
            count += countOfType(child, type);
        }
        return count;
    }
}
