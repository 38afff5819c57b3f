/*
 * ArrayList of VirtualMachineSecurityGroup. withComputer appends one group through add and returns
 * this list, so calls chain.
 */
package com.pelsavio.ds.api.base.computer.objects;

import java.util.ArrayList;

public class VirtualMachineSecurityGroups extends ArrayList<VirtualMachineSecurityGroup> {
    private static final long serialVersionUID = 1L;

    public VirtualMachineSecurityGroups withComputer(VirtualMachineSecurityGroup securityGroup) {
        add(securityGroup);
        return this;
    }
}
