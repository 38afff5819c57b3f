package com.dranotix.commoncore.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Port lists as users write them: single ports and ranges separated by commas or white space, as
 * "80, 443, 8000-8080". Ports run from 0 to 65535.
 */
public class PortUtilities {

    public static final int MAX_PORT = 65535;

    /**
     * The ports from start to end, both included.
     */
    public static class PortRange {
        private final int start;
        private final int end;

        public PortRange(int start, int end) {
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public boolean contains(int port) {
            return port >= start && port <= end;
        }

        public boolean overlaps(PortRange other) {
            return start <= other.end && other.start <= end;
        }

        @Override
        public String toString() {
            return start == end ? String.valueOf(start) : start + "-" + end;
        }
    }

    private PortUtilities() {
    }

    /**
     * @return the ranges of the list; items that are not ports are left out
     */
    public static List<PortRange> getPortRangeList(String ports) {
        List<PortRange> list = new ArrayList<>();
        if (ports == null) {
            return list;
        }
        for (String item : ports.split("[,;\\s]+")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            try {
                int dash = t.indexOf('-', 1);
                int start = Integer.parseInt((dash < 0 ? t : t.substring(0, dash)).trim());
                int end = dash < 0 ? start : Integer.parseInt(t.substring(dash + 1).trim());
                if (start >= 0 && end >= 0 && start <= MAX_PORT && end <= MAX_PORT) {
                    list.add(new PortRange(start, end));
                }
            } catch (NumberFormatException e) {
                // not a port
            }
        }
        return list;
    }

    /**
     * @return one range of every port
     */
    public static List<PortRange> getFullPortRangeList() {
        List<PortRange> list = new ArrayList<>();
        list.add(new PortRange(0, MAX_PORT));
        return list;
    }

    public static boolean contains(String ports, int port) {
        for (PortRange r : getPortRangeList(ports)) {
            if (r.contains(port)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether any port is in both lists
     */
    public static boolean isOverlap(String ports1, String ports2) {
        for (PortRange a : getPortRangeList(ports1)) {
            for (PortRange b : getPortRangeList(ports2)) {
                if (a.overlaps(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the ports of the first ranges that none of the second ranges contains
     */
    public static Set<Integer> getUncontained(List<PortRange> ranges, List<PortRange> containers) {
        Set<Integer> result = new TreeSet<>();
        for (PortRange r : ranges) {
            for (int port = r.getStart(); port <= r.getEnd(); port++) {
                boolean contained = false;
                for (PortRange c : containers) {
                    if (c.contains(port)) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    result.add(port);
                }
            }
        }
        return result;
    }
}
