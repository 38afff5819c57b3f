/*
 * Wraps a list and forwards size, lookup, add, remove, bulk add and sort to it. setList swaps in
 * the caller's list itself rather than a copy, so later changes through either reference show up
 * in both.
 */
package com.pelsavio.ds.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wrapper around `List&lt;T&gt;` exposing the basic list operations.
 * @param <T> the object type contained by this ArrayList
 */
public class APIArrayList<T> {
	protected List<T> objectList = new ArrayList<>();

	public void setList(List<T> l) {
		this.objectList = l;
	}

	public int size() {
		return objectList.size();
	}

	/**
	 * Keeps isEmpty out of the JSON output, where Jackson would otherwise write it as an "empty"
	 * property.
	 */
	@JsonIgnore
	public boolean isEmpty() {
		return objectList.isEmpty();
	}

	public boolean contains(T o) {
		return objectList.contains(o);
	}

	public T get(int index) {
		return objectList.get(index);
	}

	public boolean add(T o) {
		return objectList.add(o);
	}

	public boolean remove(T o) {
		return objectList.remove(o);
	}

	public boolean addAll(Collection<T> c) {
		return objectList.addAll(c);
	}

	public void sort(Comparator<T> comp) {
		// Sorts the backing list in place; a null comparator falls back to natural ordering.
		Collections.sort(objectList, comp);
	}
}
