package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.manager.core.virtual.VirtualConnection;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finding ESX servers and machines in vCenter, and the fast path (dvfilter) bindings that put a
 * virtual appliance's filter on a machine's network adapters.
 */
public class VsphereToolkit
{
    private static final Log log = LogFactory.getLog(VsphereToolkit.class);

    /** The filter the appliance's fast path driver offers. */
    public static final String FAST_PATH_FILTER = "dvfilter-dsa";
    /** What the adapter does when the filter is not there: pass the traffic. */
    public static final String FAST_PATH_ON_FAILURE = "failOpen";

    private VsphereToolkit()
    {
    }

    /** The ESX server with the hardware UUID, else with the name; null when none. */
    public static ManagedObjectReference getHost(String uuid, String name, VirtualConnection connection) throws Exception
    {
        SearchIndex index = connection.getServiceInstance().getSearchIndex();
        ManagedEntity host = null;
        if (uuid != null && !uuid.isEmpty())
        {
            host = index.findByUuid(null, uuid, false);
        }
        if (host == null && name != null && !name.isEmpty())
        {
            host = index.findByDnsName(null, name, false);
            if (host == null)
            {
                host = new InventoryNavigator(connection.getServiceInstance().getRootFolder()).searchManagedEntity("HostSystem", name);
            }
        }
        return host instanceof HostSystem ? host.getMOR() : null;
    }

    /** The machine with the instance UUID (or BIOS UUID); null when none. */
    public static VirtualMachine getVirtualMachine(String uuid, VirtualConnection connection) throws Exception
    {
        SearchIndex index = connection.getServiceInstance().getSearchIndex();
        ManagedEntity vm = index.findByUuid(null, uuid, true, Boolean.TRUE);
        if (vm == null)
        {
            vm = index.findByUuid(null, uuid, true, Boolean.FALSE);
        }
        return vm instanceof VirtualMachine ? (VirtualMachine) vm : null;
    }

    /** ethernetN of each adapter: its device key less 4000 (the first adapter's key), else its position. */
    static List<Integer> adapterSlots(VirtualMachine vm)
    {
        List<Integer> slots = new ArrayList<>();
        if (vm.getConfig() == null || vm.getConfig().getHardware() == null || vm.getConfig().getHardware().getDevice() == null)
        {
            return slots;
        }
        int position = 0;
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice())
        {
            if (device instanceof VirtualEthernetCard)
            {
                int key = device.getKey();
                slots.add(key >= 4000 && key < 4100 ? key - 4000 : position);
                position++;
            }
        }
        return slots;
    }

    private static void reconfigure(VirtualMachine vm, List<OptionValue> options) throws Exception
    {
        if (options.isEmpty())
        {
            return;
        }
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setExtraConfig(options.toArray(new OptionValue[0]));
        Task task = vm.reconfigVM_Task(spec);
        String result = task.waitForTask();
        if (!Task.SUCCESS.equals(result))
        {
            throw new Exception("Reconfiguring " + vm.getName() + " failed: " + result);
        }
    }

    private static OptionValue option(String key, String value)
    {
        OptionValue o = new OptionValue();
        o.setKey(key);
        o.setValue(value);
        return o;
    }

    /** Binds the appliance's filter to every network adapter of the machine. */
    public static void addFastPathBindings(String vmUuid, VirtualConnection connection, Integer virtualType) throws Exception
    {
        VirtualMachine vm = getVirtualMachine(vmUuid, connection);
        if (vm == null)
        {
            throw new Exception("vCenter has no machine " + vmUuid);
        }
        List<OptionValue> options = new ArrayList<>();
        for (int slot : adapterSlots(vm))
        {
            options.add(option("ethernet" + slot + ".filter0.name", FAST_PATH_FILTER));
            options.add(option("ethernet" + slot + ".filter0.onFailure", FAST_PATH_ON_FAILURE));
        }
        log.debug("Adding fast path bindings to " + vm.getName() + " (virtual type " + virtualType + ")");
        reconfigure(vm, options);
    }

    /** Removes the filter bindings from the machine's adapters (an empty value removes a key). */
    public static void removeFastPathBindings(String vmUuid, VirtualConnection connection) throws Exception
    {
        VirtualMachine vm = getVirtualMachine(vmUuid, connection);
        if (vm == null)
        {
            throw new Exception("vCenter has no machine " + vmUuid);
        }
        List<OptionValue> options = new ArrayList<>();
        for (int slot : adapterSlots(vm))
        {
            options.add(option("ethernet" + slot + ".filter0.name", ""));
            options.add(option("ethernet" + slot + ".filter0.onFailure", ""));
        }
        reconfigure(vm, options);
    }
}
