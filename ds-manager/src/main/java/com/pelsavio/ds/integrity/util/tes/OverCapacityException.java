package com.pelsavio.ds.integrity.util.tes;

/**
 * Thrown when an entry is added to a bloom filter that already holds Filter.MAX_ENTRIES entries.
 */
public class OverCapacityException extends Exception {

	private static final long serialVersionUID = 1L;

	public OverCapacityException() {
		super("The filter is at capacity");
	}
}
