/*
 * Named ArrayList of VirtualMachineGCPLabel with no members of its own.
 */
package com.pelsavio.ds.api.base.computer.objects;

import java.util.ArrayList;

public class VirtualMachineGCPLabels extends ArrayList<VirtualMachineGCPLabel> {
    private static final long serialVersionUID = 1L;
    
}
