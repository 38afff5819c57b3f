/*
 * Builds a small vCloud tree of CloudData nodes, an organization with two data centers and five
 * machines, and checks the counts the organization reports. The helpers link each node only by
 * passing its parent to the constructor.
 */
package com.pelsavio.manager.core.cloud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CloudDataTest {

    @Test
    void vCloudSummaryCountsEachVirtualApplicationOncePerDataCenter() {
        CloudData organization = new CloudData(null);
        organization.setType(CloudResourceType.VCLOUD_ORGANIZATION);
        CloudData east = dataCenter(organization, "east");
        CloudData west = dataCenter(organization, "west");
        machine(east, "web");
        machine(east, "web");
        machine(east, "db");
        machine(west, "web");
        machine(west, "");

        assertEquals(1, organization.getNumberOfVirtualOrganizations());
        assertEquals(2, organization.getNumberOfVirtualDatacenters());
        // East gives web and db, and west gives web again, counted apart because it is in another
        // data center, so 2 + 1 = 3; the machine with an empty name adds a machine but no
        // application.
        assertEquals(3, organization.getNumberOfVirtualApplications());
        assertEquals(5, organization.getNumberOfVirtualMachineInstances());
    }

    private static CloudData dataCenter(CloudData organization, String id) {
        CloudData dataCenter = new CloudData(organization);
        dataCenter.setId(id);
        dataCenter.setType(CloudResourceType.VCLOUD_VIRTUAL_DATA_CENTER);
        return dataCenter;
    }

    private static void machine(CloudData dataCenter, String virtualApplication) {
        CloudData machine = new CloudData(dataCenter);
        machine.setType(CloudResourceType.VCLOUD_VIRTUAL_MACHINE);
        machine.setAttribute("VirtualApplication", virtualApplication);
    }
}
