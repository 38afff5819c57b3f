/*
 * ArrayList of VirtualMachineMetadata. withComputer appends one entry and returns this list, so
 * calls chain.
 */
package com.pelsavio.ds.api.base.computer.objects;

import java.util.ArrayList;

public class VirtualMachineMetadatas extends ArrayList<VirtualMachineMetadata> {
    private static final long serialVersionUID = 1L;

    public VirtualMachineMetadatas withComputer(VirtualMachineMetadata metadata) {
        add(metadata);
        return this;
    }
}
