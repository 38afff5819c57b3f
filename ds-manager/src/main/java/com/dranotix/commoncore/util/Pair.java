/*
 * Holds two final values and compares them by content, so equal pairs can serve as map keys or set
 * members.
 */
package com.dranotix.commoncore.util;

import java.util.Objects;

/**
 * Two values that belong together.
 */
public class Pair<A, B> {
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair matches, whatever its type arguments, and null fails the instanceof test, so it
        // gives false.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    /**
     * Built from the same two fields as equals, so equal pairs always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
