/*
 * Parses a four-part version (major, minor, patch, build) out of a user-agent string and orders
 * versions part by part; equals and hashCode both use the same int array, so they agree with
 * compareTo.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AgentVersion implements Comparable<AgentVersion> {

    // Matches the version in a user agent such as "Trend Micro Deep Security Agent (9.6.1.1317)"
    private static final Pattern AGENT_VERSION_PATTERN = Pattern.compile("(?<=Trend Micro Deep Security Agent \\()(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(?=\\))");

    private static final int AGENT_VERSION_LENGTH = 4;

    private final int[] version;

    private AgentVersion(int[] version) {
        this.version = version;
    }

    public static AgentVersion of(String userAgent) {
        Preconditions.checkArgument(userAgent != null);

        // find() takes the first match anywhere in the string, but the lookbehind and lookahead
        // require the fixed prefix and the closing parenthesis, so a bare "9.6.1.1317" is rejected
        // with IllegalArgumentException.
        Matcher matcher = AGENT_VERSION_PATTERN.matcher(userAgent);
        int[] version = new int[AGENT_VERSION_LENGTH];

        Preconditions.checkArgument(matcher.find() && matcher.groupCount() == AGENT_VERSION_LENGTH,
                userAgent + " is not a valid DSA version");

        for (int i = 0; i < AGENT_VERSION_LENGTH; ++i) {
            // Digit runs are unbounded, so a part too large for an int, such as 99999999999,
            // throws NumberFormatException.
            version[i] = Integer.parseInt(matcher.group(i + 1));
        }

        return new AgentVersion(version);
    }

    @Override
    public int compareTo(AgentVersion other) {
        return ComparisonChain.start()
                .compare(version[0], other.version[0])
                .compare(version[1], other.version[1])
                .compare(version[2], other.version[2])
                .compare(version[3], other.version[3])
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentVersion)) {
            return false;
        }

        return Arrays.equals(version, ((AgentVersion) o).version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("major", version[0])
                .add("minor", version[1])
                .add("patch", version[2])
                .add("build", version[3])
                .toString();
    }

    public boolean isGreaterOrEqualTo(AgentVersion other) {
        // Equal versions also pass, so 9.6.1.1317 compared with itself gives true.
        return compareTo(other) >= 0;
    }
}
