package com.pelsavio.ds.integrity.util.tes;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * A bounded cache of hash entries. When full, the oldest entry is evicted
 * to make room for a new one.
 */
public class Cache implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// For estimating entry count
	public static final int ENTRIES_PER_MB = 20000; 
	
	private int maxEntries = ENTRIES_PER_MB;
	private LinkedHashSet<HashHolder> entries;

	/**
	 * The cap is ENTRIES_PER_MB times megsPerStore. For example, 3 gives 60000 entries.
	 */
	public Cache(int megsPerStore) {
		this.maxEntries *= megsPerStore;
		this.entries = new LinkedHashSet<HashHolder>();
	}

	public boolean contains(byte[] b) {
		HashHolder h = new HashHolder(b);
		return this.contains(h);
	}

	public boolean contains(HashHolder h) {
		return entries.contains(h);
	}

	public void add(byte[] b) {
		this.add(new HashHolder(b));
	}

	/**
	 * Re-adding a present entry keeps its original position, so eviction follows first insertion,
	 * not latest use. When full, one entry is evicted even if h is already present.
	 */
	public void add(HashHolder h) {
		if (entries.size() < maxEntries) {
			entries.add(h);
		} else {
			// remove the oldest entry (each add puts the entry at the end of the LinkedHashSet)
			entries.remove(entries.iterator().next());
			entries.add(h);
		}
	}

}
