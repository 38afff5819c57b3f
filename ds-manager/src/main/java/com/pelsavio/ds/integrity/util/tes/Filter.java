/*
 * Records known-good hashes for one auto-tag rule in a fixed 2^19-bit Bloom filter that is stored
 * as a serialized blob. Each add sets four bits, each taken from three fixed bytes of the hash,
 * and tracks the highest database ID added. Every SAVE_EVERY entries the filter is saved. The
 * first save inserts a row and keeps its ID so that later saves update that row, and fromStored
 * restores both the bits and that ID.
 */
package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.KnownGoodHashPeer;
import com.pelsavio.ds.integrity.db.StoredTESFilter;
import com.pelsavio.ds.integrity.db.StoredTESFilterPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Bloom Filter over known-good hashes, using four indexes taken from
 * fixed bytes of each hash.
 * 
 */
public class Filter implements Serializable {

    /** logger */
    protected static final Log log = LogFactory.getLog(Filter.class);

    private static final long serialVersionUID = 8139770516769744390L;

    // Changing BIT_LENGTH will invalidate all currently stored Bloom Filters.
    public static final int MAX_ENTRIES = 0xFFFF; // (65535 entries)
    /**
     * Each index from getIndex is at most 524287, so every index fits this length, and the bit
     * positions in saved filters depend on it.
     */
    public static final int BIT_LENGTH = 524288; // 2^19 bits = 65536 bytes
    public static final int SAVE_EVERY = 5000; // write to database every 5000
												// entries

    private int numberOfEntries = 0;
    /**
     * Highest database ID passed to add. doDelete uses it as the upper bound for removing
     * KnownGoodHash rows, so rows with higher IDs are kept.
     */
    private long maxDatabaseID = 0;
    private Integer autoTagRuleID;
    /**
     * Null until the first doSave inserts a row, and it decides whether doDelete removes a stored
     * row.
     */
    private Integer storedFilterID = null;

    private BitSet bitSet;

    public Filter(Integer autoTagRuleID) {
        this.autoTagRuleID = autoTagRuleID;
        this.bitSet = new BitSet(BIT_LENGTH);
    }

    public boolean atCapacity() {
        return this.numberOfEntries >= MAX_ENTRIES;
    }

    public void doDelete(TNSession con) throws SQLException {
        // Delete the previously stored entry from the database, if any.
        if (storedFilterID != null) {
            StoredTESFilterPeer.doDelete(new Where("StoredTesFilterID", storedFilterID), con);
        }

        // We also need to delete any KnownGoodHashes that are attached to this
        // AutoTagRule and less than or equal to our maxDatabaseID.
        Where whereAutoTag = new Where("AutoTagID", autoTagRuleID);
        Where whereIDLessThan = new Where("KnownGoodHashID", Where.LESS_THAN_OR_EQUAL_TO, Types.BIGINT, new Long(maxDatabaseID));
        KnownGoodHashPeer.doDelete(new Where(whereAutoTag, Where.AND, whereIDLessThan), con);
    }

    public void doSave(TNSession con) throws IOException, SQLException {
        // The content written on this first insert holds a null storedFilterID, which fromStored
        // replaces with the row's ID when loading.
        if (storedFilterID == null) {
            StoredTESFilter stored = new StoredTESFilter();
            stored.setAutoTagRuleID(autoTagRuleID);
            stored.setFilterContent(Filter.toByteArray(this));
            stored.save(con);
            this.storedFilterID = stored.getStoredTESFilterID();
        } else {
            Values v = new Values();
            v.add("FilterContent", Types.CLOB, PersistentObject.byteArrayToBase64String(Filter.toByteArray(this)));
            StoredTESFilterPeer.doUpdate(v, new Where("StoredTesFilterID", storedFilterID), con);
        }
    }

    public boolean contains(byte[] b) {
        // True for every hash already added, but a hash never added can also match when other
        // entries have set all four of its bits.
        return (this.bitSet.get(h1(b)) && this.bitSet.get(h2(b)) && this.bitSet.get(h3(b)) && this.bitSet.get(h4(b)));
    }

    public void add(HashHolder h, long databaseID, TNSession cx) throws OverCapacityException, SQLException, IOException {
        this.add(h.getHash(), databaseID, cx);
    }

    public void add(byte[] cmk, long databaseID, TNSession cx) throws OverCapacityException, SQLException, IOException {
        // Checked before any bit is set, so a refused hash leaves the filter unchanged. Duplicates
        // are counted again, so re-adding a hash also moves the count toward 65535.
        if (this.atCapacity()) {
            throw new OverCapacityException();
        }

        this.bitSet.set(h1(cmk));
        this.bitSet.set(h2(cmk));
        this.bitSet.set(h3(cmk));
        this.bitSet.set(h4(cmk));

        if (databaseID > this.maxDatabaseID) {
            this.maxDatabaseID = databaseID;
        }

        this.numberOfEntries++;

        // Save every SAVE_EVERY entries added to database
        if (this.numberOfEntries % SAVE_EVERY == 0) {
            // Runs at entries 5000, 10000 and so on, and if it throws, the bits and count already
            // include this hash.
            this.doSave(cx);
        }
    }

    public BitSet getBitSet() {
        return (BitSet) this.bitSet.clone();
    }

    /**
     * Each hash needs at least 26 bytes or these reads throw ArrayIndexOutOfBoundsException, and
     * bytes 6 to 19 are not used.
     */
    public static int h1(byte[] b) { return getIndex(b[0], b[1], b[2]); }
    public static int h2(byte[] b) { return getIndex(b[3], b[4], b[5]); }
    public static int h3(byte[] b) { return getIndex(b[20], b[21], b[22]); }
    public static int h4(byte[] b) { return getIndex(b[23], b[24], b[25]); }

    private static final byte B1_MASK = (byte) 7; // 0000 0111 - 3 bytes * 8 bits = 24, MOD 2^19 length, so need 19 bits (last byte 3 bits, masking these off...)
    /**
     * Uses the low 3 bits of b1 and all of b2 and b3 for a 19-bit index, for example bytes 0xFF,
     * 0x01, 0x02 give 7<<16 | 1<<8 | 2 = 459010.
     */
    private static int getIndex(byte b1, byte b2, byte b3) {
        return ((b1 & B1_MASK) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    private void setStoredFilterID(Integer storedFilterID) {
        this.storedFilterID = storedFilterID;
    }

    public static Filter fromStored(StoredTESFilter stored) throws IOException, ClassNotFoundException {
        Filter f = Filter.fromByteArray(stored.getFilterContent());
        // Overrides whatever ID was inside the serialized content with the row's own ID, so later
        // doSave calls update this row.
        f.setStoredFilterID(stored.getStoredTESFilterID());
        return f;
    }

    public static Filter fromByteArray(byte[] b) throws IOException, ClassNotFoundException {
        ObjectInputStream in = null;

        try {
            in = new FilterObjectInputStream(new ByteArrayInputStream(b));
            return (Filter) in.readObject();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Writes every non-static field: the bit set, entry count, highest ID, rule ID and stored ID.
     * The static logger is not written.
     */
    public static byte[] toByteArray(Filter filter) throws IOException {
        ObjectOutputStream out = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(filter);

            return bos.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public long getMaxDatabaseID() {
        return this.maxDatabaseID;
    }

    /**
     * Maps the class name used by older serialized filters to this class.
     */
    static class FilterObjectInputStream extends ObjectInputStream {

        public FilterObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Only this exact class name is remapped to Filter, and every other class resolves as
            // usual.
            if (desc.getName().equals("com.dranotix.manager.core.util.tes.Filter")) {
                return Filter.class;
            }
            return super.resolveClass(desc);
        }
    }

}
