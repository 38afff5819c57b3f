package com.dranotix.commoncore.general;

import com.dranotix.commoncore.util.StringUtilities;

/**
 * A software version "major.minor.servicePack", with any further part (the build) ignored; the
 * parts are separated by '.', a build may follow a '-' ("20.0-1234" is 20.0.0 build 1234), and
 * missing or non-numeric parts count as 0. Versions order by their parts from left to right.
 */
public class BaseAgentVersion implements Comparable<BaseAgentVersion> {

    protected final int[] parts;

    public BaseAgentVersion(String version) {
        this(parse(version, 3));
    }

    protected BaseAgentVersion(int... parts) {
        this.parts = parts;
    }

    /**
     * Gives exactly count parts, all 0 for a null version; tokens beyond count are dropped, and
     * parts with no token stay 0.
     */
    protected static int[] parse(String version, int count) {
        int[] result = new int[count];
        if (version == null) {
            return result;
        }
        String[] tokens = StringUtilities.versionTokens(version);
        for (int i = 0; i < count && i < tokens.length; i++) {
            // Keeps only the leading digits of the token: "5rc1" gives 5, and "rc1" gives "" and
            // so 0.
            String digits = tokens[i].replaceAll("[^0-9].*$", "");
            try {
                result[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                // Reached when the digits overflow an int, as with "99999999999", which then
                // counts as 0.
                result[i] = 0;
            }
        }
        return result;
    }

    public int getMajorVersion() {
        return parts[0];
    }

    public int getMinorVersion() {
        return parts[1];
    }

    public int getServicePack() {
        return parts[2];
    }

    @Override
    public int compareTo(BaseAgentVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseAgentVersion && compareTo((BaseAgentVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        int n = parts.length;
        // Trailing zeros are skipped to keep the hash in line with equals: [20,0,0] hashes over
        // [20] and gives 20, and [20,1,0,0] hashes over [20,1] and gives 621.
        while (n > 0 && parts[n - 1] == 0) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            h = h * 31 + parts[i];
        }
        return h;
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
