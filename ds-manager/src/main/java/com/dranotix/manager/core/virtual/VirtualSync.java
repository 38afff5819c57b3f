/*
 * Syncs start at doLockedSync, which takes the group's lock, finds the group's connector in a
 * short read-only transaction and hands it to doSync. doSync logs in, reads the whole vCenter
 * tree, and only then opens the transaction in which apply writes every change. apply keys the
 * connector's existing computers by type and UUID, then walks the tree in three passes: it counts
 * machines per ESX server, syncs the ESX servers so their host IDs and names are known, then syncs
 * the machines against them; computers left unmatched are marked afterwards. Computer events
 * collect in the SyncResult and are fired by doSync only after the commit, so a sync that throws
 * before then fires none.
 */
package com.dranotix.manager.core.virtual;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualESXPeer;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings a vCenter connector's computers in line with its vCenter: each ESX server and each
 * machine (templates left out) is a computer of the connector's group, found again by its UUID
 * (the ESX server's hardware UUID, the machine's instance UUID) and given its vCenter name, type,
 * power state and summary (VirtualESX, VirtualVM). A machine whose ESX server changed is noted as
 * moved (VirtualUtilities.wasRecentVMotion). Computers vCenter no longer has stay, with the power
 * state unknown (0). One sync of a group at a time (the virtual sync lock). Once the sync is
 * committed, the event-based tasks of machines created, moved or powered on run, with the vCenter,
 * ESX server and folder names as the facts of their conditions.
 */
public class VirtualSync
{
    private static final Log log = LogFactory.getLog(VirtualSync.class);

    /** Host.VirtualType of a machine. */
    public static final int VIRTUAL_TYPE_VM = 1;
    /** Host.VirtualType of an ESX server. */
    public static final int VIRTUAL_TYPE_ESX = 2;
    /** Host.VirtualPowerState values. */
    public static final int POWER_UNKNOWN = 0;
    public static final int POWER_OFF = 1;
    public static final int POWER_ON = 2;
    /**
     * A suspended machine and an ESX server in standBy both map to this code (see powerState).
     */
    public static final int POWER_SUSPENDED = 3;

    private VirtualSync()
    {
    }

    /** What a sync did. */
    public static class SyncResult
    {
        /**
         * Computers this sync made, ESX servers and machines alike, counted by count().
         */
        public int created;
        /**
         * Every computer found again counts here, whether or not any of its values changed.
         */
        public int updated;
        /**
         * Only computers whose power state was not already unknown are counted, so a computer
         * missing across many syncs counts once.
         */
        public int missing;
        /**
         * A moved machine is also counted in updated, since it was found again.
         */
        public int moved;
        /** The computer events of the sync, fired once it is committed. */
        final List<ComputerEvent> events = new ArrayList<>();

        public boolean hasChanges()
        {
            // Because updated counts every computer found again, this is true whenever vCenter
            // still has at least one computer of the connector.
            return created + updated + missing + moved > 0;
        }

        @Override
        public String toString()
        {
            return created + " created, " + updated + " updated, " + missing + " missing, " + moved + " moved";
        }
    }

    /** A computer event found by a sync: the machine and what the sync knows of it. */
    static class ComputerEvent
    {
        final CoreEventBasedTaskType.Type type;
        final Integer hostID;
        /**
         * apply builds one facts map per machine and shares it between all the events it raises
         * for that machine.
         */
        final Map<ComputerEventBasedTask.Condition, Object> facts;

        ComputerEvent(CoreEventBasedTaskType.Type type, Integer hostID, Map<ComputerEventBasedTask.Condition, Object> facts)
        {
            this.type = type;
            this.hostID = hostID;
            this.facts = facts;
        }
    }

    /** The lock that keeps a group's vCenter tree from changing (for Locks.withLock). */
    public static Locks.LockContract acquireVirtualSyncLockContract(Integer hostGroupID, ILimitedContext context)
    {
        // The contract pairs the virtual sync lock with the group ID, the same pair
        // withVirtualSyncLock passes to Locks.withLock, so both guard the same group.
        return new Locks.LockContract(Locks.LockInstance.SYNCHRONIZING_VIRTUAL, hostGroupID);
    }

    /** Runs the work holding the group's virtual sync lock. */
    public static <E extends Exception> void withVirtualSyncLock(Integer hostGroupID, ILimitedContext context, String description,
                    Locks.LockedRunnable<E> runnable) throws E
    {
        Locks.withLock(Locks.LockInstance.SYNCHRONIZING_VIRTUAL, hostGroupID, context, description, runnable);
    }

    /**
     * Syncs the vCenter connector of the group, holding the group's virtual sync lock.
     *
     * @param notify whether the manager nodes are told of the changed structure afterwards
     */
    public static void doLockedSync(Integer hostGroupID, boolean notify, ILimitedContext context) throws Exception
    {
        // A one-element array lets the lambda hand its result out, since a lambda can only capture
        // effectively final locals; it stays null when the group has no connector.
        SyncResult[] result = new SyncResult[1];
        withVirtualSyncLock(hostGroupID, context, "virtual sync", () -> {
            Virtual virtual = null;
            // This transaction only reads and is closed before doSync, which opens its own.
            try (TNTransaction transaction = context.beginTransaction())
            {
                List<Virtual> virtuals = VirtualPeer.doSelect(new Criteria(new Where("HostGroupID", hostGroupID)), transaction);
                if (!virtuals.isEmpty())
                {
                    // A group with several connectors syncs only the first one returned.
                    virtual = virtuals.get(0);
                }
            }
            if (virtual == null)
            {
                log.warn("No vCenter connector for group " + hostGroupID);
                return;
            }
            result[0] = doSync(virtual, context);
        });
        // The broadcast runs after the lock is released.
        if (notify && result[0] != null && result[0].hasChanges())
        {
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
        }
    }

    /** Syncs one connector (the caller holds the lock). */
    public static SyncResult doSync(Virtual virtual, ILimitedContext context) throws Exception
    {
        // The stored password is encrypted, hence true; the try-with-resources logs out whether
        // the sync succeeds or fails.
        try (VirtualConnection connection = new VirtualConnection(virtual, true, context))
        {
            // The tree is read before the transaction begins, so the database transaction is not
            // held open across the vCenter calls.
            Map<String, VirtualUtilities.ManagedObjectWrapper> nodes = VirtualUtilities
                            .getManagedNodes(VirtualUtilities.getFullTreePropertyFilterSpec(connection), connection);
            SyncResult result;
            try (TNTransaction transaction = context.beginTransaction())
            {
                // The version and build are saved in the same transaction as the computers, so
                // they commit together.
                AboutInfo about = connection.getAboutInfo();
                if (about != null)
                {
                    virtual.setVersion(about.getVersion());
                    virtual.setBuild(about.getBuild());
                    virtual.save(transaction);
                }
                result = apply(virtual, nodes, transaction, context);
                // Events are fired below only once this commit returns, so their tasks see the
                // committed computers.
                context.commit(transaction);
            }
            log.info("vCenter " + virtual.getServerAddress() + " synced: " + result);
            for (ComputerEvent event : result.events)
            {
                Triggers.fire(event.type, event.hostID, event.facts, context);
            }
            return result;
        }
    }

    static String uuidKey(int virtualType, String uuid)
    {
        // Example: an ESX server with UUID "ABC" gives "2:abc" and a machine with the same UUID
        // gives "1:abc", so types never collide and case does not matter; a null UUID gives "2:".
        return virtualType + ":" + (uuid == null ? "" : uuid.toLowerCase());
    }

    /** Power state code of a vSphere power state (VirtualMachinePowerState or HostSystemPowerState). */
    static int powerState(Object state)
    {
        if (state == null)
        {
            // A missing state gives unknown rather than off.
            return POWER_UNKNOWN;
        }
        // The state is matched by its string form, so one switch serves both machine and host
        // states; any other value gives POWER_UNKNOWN.
        switch (state.toString())
        {
            case "poweredOn":
                return POWER_ON;
            case "poweredOff":
                return POWER_OFF;
            case "suspended":
            case "standBy":
                return POWER_SUSPENDED;
            default:
                return POWER_UNKNOWN;
        }
    }

    private static int asInt(Object value)
    {
        // Missing or non-numeric values become 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static String asString(Object value)
    {
        // Null becomes the empty string, which the database columns receive.
        return value == null ? "" : value.toString();
    }

    static SyncResult apply(Virtual virtual, Map<String, VirtualUtilities.ManagedObjectWrapper> nodes, TNTransaction transaction,
                    ILimitedContext context) throws Exception
    {
        SyncResult result = new SyncResult();
        // Existing computers of the connector keyed by uuidKey; entries are removed as vCenter
        // objects match them.
        Map<String, Host> known = new HashMap<>();
        for (Host host : HostPeer.doSelectNoHidden(new Criteria(new Where("VirtualID", virtual.getVirtualID())), transaction))
        {
            int type = host.getVirtualType() == null ? 0 : host.getVirtualType().intValue();
            // A machine is keyed by its instance UUID when it has one, otherwise by its virtual
            // UUID, and a null VirtualType gives type 0; since the machine pass looks up by
            // instance UUID, a machine stored without one matches only if its virtual UUID equals
            // that instance UUID.
            String uuid = type == VIRTUAL_TYPE_VM && host.getVCenterUuid() != null && !host.getVCenterUuid().isEmpty() ? host.getVCenterUuid()
                            : host.getVirtualUuid();
            // Two computers with the same key: the later replaces the earlier, and only the later
            // can be found again.
            known.put(uuidKey(type, uuid), host);
        }

        Map<String, Integer> esxHostIDs = new HashMap<>();
        Map<String, String> esxNames = new HashMap<>();
        Map<String, Integer> vmCounts = new HashMap<>();
        for (VirtualUtilities.ManagedObjectWrapper node : nodes.values())
        {
            if ("VirtualMachine".equals(node.getType()) && node.getProperty("runtime.host") instanceof ManagedObjectReference)
            {
                // Counts machines per ESX server by the managed object ID in runtime.host; this
                // pass does not check config.template, so templates are counted too. Example:
                // three machines on one server give it 3.
                vmCounts.merge(((ManagedObjectReference) node.getProperty("runtime.host")).getVal(), 1, Integer::sum);
            }
        }

        for (VirtualUtilities.ManagedObjectWrapper node : nodes.values())
        {
            if ("HostSystem".equals(node.getType()))
            {
                String uuid = node.getPropertyAsString("hardware.systemInfo.uuid");
                // remove rather than get, so what stays in known after both passes is what vCenter
                // no longer reports.
                Host host = known.remove(uuidKey(VIRTUAL_TYPE_ESX, uuid));
                boolean created = host == null;
                // An ESX server's hostname and virtual name are both its vCenter name, and it has
                // no instance UUID (empty).
                host = syncHost(host, virtual, VIRTUAL_TYPE_ESX, node.getName(), node.getName(), uuid, "",
                                asString(node.getProperty("summary.config.product.fullName")), powerState(node.getProperty("runtime.powerState")),
                                transaction);
                // The VirtualESX row is reused when present, otherwise made for this computer.
                VirtualESX esx = VirtualESXPeer.retrieveByHostID(host.getHostID(), transaction);
                if (esx == null)
                {
                    esx = new VirtualESX();
                    esx.setHostID(host.getHostID());
                }
                esx.setVendor(asString(node.getProperty("hardware.systemInfo.vendor")));
                esx.setModel(asString(node.getProperty("hardware.systemInfo.model")));
                esx.setCPUModel(asString(node.getProperty("summary.hardware.cpuModel")));
                esx.setSummaryCPUCount(asInt(node.getProperty("summary.hardware.numCpuCores")));
                esx.setSummaryNumberOfNICs(asInt(node.getProperty("summary.hardware.numNics")));
                // A server with no machines gets 0 through getOrDefault.
                esx.setSummaryVMCount(vmCounts.getOrDefault(node.getID(), 0).intValue());
                esx.save(transaction);
                // Recorded by managed object ID so the machine pass can turn runtime.host into
                // this computer's host ID and name; that is why ESX servers are synced first.
                esxHostIDs.put(node.getID(), host.getHostID());
                esxNames.put(node.getID(), node.getName());
                count(result, created);
            }
        }

        for (VirtualUtilities.ManagedObjectWrapper node : nodes.values())
        {
            // Skipped templates are not removed from known, so a computer whose machine became a
            // template is marked missing.
            if (!"VirtualMachine".equals(node.getType()) || Boolean.TRUE.equals(node.getProperty("config.template")))
            {
                continue;
            }
            String instanceUuid = node.getPropertyAsString("config.instanceUuid");
            // A machine without an instance UUID cannot be keyed and is left out; its existing
            // computer stays in known and is marked missing.
            if (instanceUuid == null)
            {
                continue;
            }
            Host host = known.remove(uuidKey(VIRTUAL_TYPE_VM, instanceUuid));
            boolean created = host == null;
            // Read before syncHost overwrites the power state, so the powered-on check below can
            // compare old and new.
            boolean wasOn = !created && host.getVirtualPowerState() != null && host.getVirtualPowerState().intValue() == POWER_ON;
            String guestName = node.getPropertyAsString("guest.hostName");
            // The guest host name is preferred, falling back to the vCenter name; syncHost sets
            // the hostname only on creation, so a later rename in the guest does not rename the
            // computer.
            host = syncHost(host, virtual, VIRTUAL_TYPE_VM, guestName == null || guestName.isEmpty() ? node.getName() : guestName,
                            node.getName(), node.getPropertyAsString("config.uuid"), instanceUuid,
                            asString(node.getProperty("config.guestFullName")), powerState(node.getProperty("runtime.powerState")), transaction);
            Object esxRef = node.getProperty("runtime.host");
            String esxID = esxRef instanceof ManagedObjectReference ? ((ManagedObjectReference) esxRef).getVal() : null;
            // Stays null when runtime.host is missing or names a server not in the tree.
            Integer esxHostID = esxID == null ? null : esxHostIDs.get(esxID);
            Map<ComputerEventBasedTask.Condition, Object> facts = Triggers.facts();
            facts.put(ComputerEventBasedTask.Condition.VCENTER_NAME, asString(virtual.getName()));
            facts.put(ComputerEventBasedTask.Condition.ESX_NAME, asString(esxID == null ? null : esxNames.get(esxID)));
            facts.put(ComputerEventBasedTask.Condition.FOLDER_NAME, asString(parentName(node, nodes)));
            boolean moved = false;
            VirtualVM vm = VirtualVMPeer.retrieveByHostID(host.getHostID(), transaction);
            if (vm == null)
            {
                vm = new VirtualVM();
                vm.setHostID(host.getHostID());
            }
            else if (esxHostID != null && vm.getESXHostID() != null && !esxHostID.equals(vm.getESXHostID()))
            {
                // Counted as moved only when both old and new ESX host IDs are known and differ.
                // Example: stored ESX host 12, now 15, records a vMotion, adds 1 to moved and
                // raises a moved event.
                VirtualUtilities.recordVMotion(host.getHostID(), context);
                result.moved++;
                moved = true;
            }
            // Overwritten every sync, including with null when the server is unknown.
            vm.setESXHostID(esxHostID);
            vm.setDNSName(asString(guestName));
            vm.setIPAddress(asString(node.getProperty("guest.ipAddress")));
            vm.setGuestFullName(asString(node.getProperty("config.guestFullName")));
            vm.setSummaryAnnotation(asString(node.getProperty("config.annotation")));
            vm.setSummaryNumCPU(asInt(node.getProperty("config.hardware.numCPU")));
            vm.setSummaryMemorySizeMB(asInt(node.getProperty("config.hardware.memoryMB")));
            vm.setSummaryToolsStatus(asString(node.getProperty("guest.toolsStatus")));
            Object bootTime = node.getProperty("runtime.bootTime");
            // A boot time that is not a Calendar, such as a powered-off machine's missing one, is
            // stored as null.
            vm.setBootTime(bootTime instanceof Calendar ? ((Calendar) bootTime).getTime() : null);
            vm.save(transaction);
            count(result, created);
            if (created)
            {
                result.events.add(new ComputerEvent(CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM, host.getHostID(), facts));
            }
            if (moved)
            {
                result.events.add(new ComputerEvent(CoreEventBasedTaskType.Type.COMPUTER_MOVED_BYSYSTEM, host.getHostID(), facts));
            }
            // Raised only for a computer that existed and was not on before this sync; a new
            // machine already running raises only the created event.
            if (!created && !wasOn && host.getVirtualPowerState() != null && host.getVirtualPowerState().intValue() == POWER_ON)
            {
                result.events.add(new ComputerEvent(CoreEventBasedTaskType.Type.COMPUTER_POWERED_ON_BYSYSTEM, host.getHostID(), facts));
            }
        }

        for (Host gone : known.values())
        {
            // A null state is also set to unknown; one already unknown is skipped so it is not
            // counted as missing again.
            if (gone.getVirtualPowerState() == null || gone.getVirtualPowerState().intValue() != POWER_UNKNOWN)
            {
                gone.setVirtualPowerState(POWER_UNKNOWN);
                gone.save(transaction);
                result.missing++;
            }
        }
        return result;
    }

    /** The name of the folder (or other parent) of a node in the tree, null when not in it. */
    static String parentName(VirtualUtilities.ManagedObjectWrapper node, Map<String, VirtualUtilities.ManagedObjectWrapper> nodes)
    {
        Object parent = node.getProperty("parent");
        VirtualUtilities.ManagedObjectWrapper parentNode = parent instanceof ManagedObjectReference
                        ? nodes.get(((ManagedObjectReference) parent).getVal()) : null;
        // A root node, or a parent outside the tree, gives null, which the facts turn into an
        // empty string.
        return parentNode == null ? null : parentNode.getName();
    }

    private static void count(SyncResult result, boolean created)
    {
        if (created)
        {
            result.created++;
        }
        else
        {
            result.updated++;
        }
    }

    /** Creates (in the connector's group, without an agent) or updates a computer of the vCenter. */
    static Host syncHost(Host host, Virtual virtual, int virtualType, String hostname, String virtualName, String virtualUuid,
                    String vCenterUuid, String virtualHostType, int powerState, TNTransaction transaction) throws Exception
    {
        boolean created = host == null;
        if (created)
        {
            host = new Host();
            host.setHostname(hostname);
            host.setHostGroupID(virtual.getHostGroupID());
            // A new computer starts without an agent, in the connector's group.
            host.setAgentStateCode(AgentStates.NO_AGENT_STATE.getCode());
        }
        // From here every value is rewritten on each sync, so vCenter's values replace any made in
        // the manager; null strings become empty.
        host.setVirtualID(virtual.getVirtualID());
        host.setVirtualType(virtualType);
        host.setVirtualName(virtualName == null ? "" : virtualName);
        host.setVirtualUuid(virtualUuid == null ? "" : virtualUuid);
        host.setVCenterUuid(vCenterUuid == null ? "" : vCenterUuid);
        host.setVirtualHostType(virtualHostType == null ? "" : virtualHostType);
        host.setVirtualPowerState(powerState);
        host.save(transaction);
        if (created)
        {
            // Audited only for new computers, after the save.
            host.auditCreated(transaction);
        }
        return host;
    }
}
