package com.pelsavio.ds.platform.objects.protocol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The shared objects (IP lists, port lists, schedules, scan cache policies) that the modules'
 * parts of a security configuration or an export refer to, by ID, so that they are sent once; and
 * the IP lists made up for rules that carry their addresses themselves.
 */
public class RequiredCommonObjects {

    /**
     * An IP list made up from a rule's own addresses.
     */
    public static class FakeIPList {
        public int ID;
        public String name;
        public String IPs;
    }

    public final Set<Integer> ipListIDs = new LinkedHashSet<>();
    public final Set<Integer> portListIDs = new LinkedHashSet<>();
    public final Set<Integer> scheduleIDs = new LinkedHashSet<>();
    public final Set<Integer> scanCachePolicyIDs = new LinkedHashSet<>();
    public final List<FakeIPList> fakeIPs = new ArrayList<>();
}
