package com.dranotix.manager.core.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * The recommendations of one computer as HostRecoMemDb keeps them in memory: one record a
 * detection rule that fired on the computer in its last recommendation scan. A record holds the
 * rule's index (DetectionRuleToIndexPeer), whether the recommendation is resolved (the computer's
 * assignments already follow it) and whether it was applied automatically. What the rule
 * recommends (the element type, the object, assign or unassign) comes from the rule's IndexInfo.
 *
 * getRecords gives the byte form stored in HostRecoStore.RecoScanStore: a version byte, the
 * record count, then each record as its index (int) and a flags byte. The methods are
 * synchronized, as the stores are shared by the requests of a tenant.
 */
public class HostRecoMemStore
{
    private static final int FORMAT_VERSION = 1;

    private static final int FLAG_RESOLVED = 1;

    private static final int FLAG_AUTO_APPLIED = 2;

    /**
     * One recommendation of the computer.
     */
    public static final class Record
    {
        private final int index;

        private boolean resolved;

        private boolean autoApplied;

        public Record(int index, boolean resolved, boolean autoApplied)
        {
            this.index = index;
            this.resolved = resolved;
            this.autoApplied = autoApplied;
        }

        public int getIndex()
        {
            return index;
        }

        public boolean isResolved()
        {
            return resolved;
        }

        public void setResolved(boolean resolved)
        {
            this.resolved = resolved;
        }

        public boolean isAutoApplied()
        {
            return autoApplied;
        }

        public void setAutoApplied(boolean autoApplied)
        {
            this.autoApplied = autoApplied;
        }

        private Record copy()
        {
            return new Record(index, resolved, autoApplied);
        }

        public String toString()
        {
            return index + (resolved ? "R" : "") + (autoApplied ? "A" : "");
        }
    }

    private final Integer hostID;

    /** Records by detection rule index: a rule recommends once for a computer. */
    private final TreeMap<Integer, Record> records = new TreeMap<Integer, Record>();

    public HostRecoMemStore(Integer hostID)
    {
        this.hostID = hostID;
    }

    /**
     * A store of the records in the byte form of getRecords; null or empty bytes give an empty
     * store.
     *
     * @throws IllegalArgumentException when the bytes are not in that form
     */
    public static HostRecoMemStore fromRecords(Integer hostID, byte[] bytes)
    {
        HostRecoMemStore store = new HostRecoMemStore(hostID);
        if (bytes == null || bytes.length == 0)
        {
            return store;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
        {
            int version = in.readUnsignedByte();
            if (version != FORMAT_VERSION)
            {
                throw new IllegalArgumentException("Unknown recommendation store format " + version);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                int index = in.readInt();
                int flags = in.readUnsignedByte();
                store.records.put(index, new Record(index, (flags & FLAG_RESOLVED) != 0, (flags & FLAG_AUTO_APPLIED) != 0));
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Truncated recommendation store of host " + hostID, e);
        }
        return store;
    }

    public Integer getHostID()
    {
        return hostID;
    }

    /**
     * The records in their stored byte form.
     */
    public synchronized byte[] getRecords()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5 + records.size() * 5);
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeByte(FORMAT_VERSION);
            out.writeInt(records.size());
            for (Record record : records.values())
            {
                out.writeInt(record.getIndex());
                out.writeByte((record.isResolved() ? FLAG_RESOLVED : 0) | (record.isAutoApplied() ? FLAG_AUTO_APPLIED : 0));
            }
        }
        catch (IOException e)
        {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Copies of the records, by index.
     */
    public synchronized List<Record> getRecordList()
    {
        List<Record> list = new ArrayList<Record>(records.size());
        for (Record record : records.values())
        {
            list.add(record.copy());
        }
        return Collections.unmodifiableList(list);
    }

    public synchronized Record getRecord(int index)
    {
        Record record = records.get(index);
        return record == null ? null : record.copy();
    }

    public synchronized int size()
    {
        return records.size();
    }

    public synchronized boolean isEmpty()
    {
        return records.isEmpty();
    }

    /**
     * Adds the recommendation of the rule with this index, replacing the one it made before.
     */
    public synchronized void putRecord(int index, boolean resolved, boolean autoApplied)
    {
        records.put(index, new Record(index, resolved, autoApplied));
    }

    /**
     * Sets the resolved flag of the rule's record.
     *
     * @return true when the record exists and its flag changed
     */
    public synchronized boolean setResolved(int index, boolean resolved)
    {
        Record record = records.get(index);
        if (record == null || record.isResolved() == resolved)
        {
            return false;
        }
        record.setResolved(resolved);
        return true;
    }

    /**
     * @return true when the rule had a record
     */
    public synchronized boolean removeRecord(int index)
    {
        return records.remove(index) != null;
    }

    public synchronized void clear()
    {
        records.clear();
    }

    public synchronized String toString()
    {
        return "HostRecoMemStore[host " + hostID + ": " + records.values() + "]";
    }
}
