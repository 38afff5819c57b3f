/*
 * Holds a dotted version as an int array that callers cannot change, because the array is copied
 * on the way in and on the way out. Comparison, equality and hashing all treat trailing zero parts
 * as absent, so 6.0 and 6.0.0 are equal. toString still prints the parts as given.
 */
package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.detectionengine.scriptinterface.Version;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A dotted version ("6.0.0"), compared part by part with missing parts as 0.
 */
public class VersionConcrete implements Version, Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] parts;

    public VersionConcrete(int[] parts) {
        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("A version needs at least one part");
        }
        for (int p : parts) {
            if (p < 0) {
                throw new IllegalArgumentException("Version parts cannot be negative");
            }
        }
        this.parts = parts.clone();
    }

    @Override
    public int[] getParts() {
        return parts.clone();
    }

    @Override
    public int compareTo(Version other) {
        // A null version counts as lower than any version.
        if (other == null) {
            return 1;
        }
        int[] o = other.getParts();
        // The shorter side is padded with zeros: 6.0 against 6.0.1 reaches index 2 with 0 against
        // 1 and returns -1.
        int n = Math.max(parts.length, o.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.length ? o[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped, keeping at least one part, so equal versions hash alike:
        // [6,0,0] and [6] both hash as [6].
        int n = parts.length;
        while (n > 1 && parts[n - 1] == 0) {
            n--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, n));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
