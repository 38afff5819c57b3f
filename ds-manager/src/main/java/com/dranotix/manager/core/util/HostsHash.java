package com.dranotix.manager.core.util;

/**
 * What the computers page shows, so the page can ask later whether it is out of date: the
 * computers listed (hostsViewed: their IDs, comma separated, then ";" and the newest computer ID
 * at the time) and a hash of what is shown of them.
 */
public class HostsHash {

    private final String hostsViewed;
    private final int hostsHash;

    public HostsHash(String hostsViewed, int hostsHash) {
        this.hostsViewed = hostsViewed;
        this.hostsHash = hostsHash;
    }

    public String getHostsViewed() {
        return hostsViewed;
    }

    public int getHostsHash() {
        return hostsHash;
    }
}
