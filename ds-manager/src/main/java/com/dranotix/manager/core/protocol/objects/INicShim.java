package com.dranotix.manager.core.protocol.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A network interface reduced to what identifies it, its MAC and virtual device key, so that the
 * interfaces an appliance reports can be compared with the host interfaces stored for the host (which
 * implement this interface too). Two shims are equal when their MACs (in either notation, any case) and
 * device keys are; implementations use {@link #nicEquals}, {@link #nicHashCode} and {@link #nicCompare}.
 */
public interface INicShim extends Comparable<Object> {

    String getMAC();

    Integer getVirtualDeviceKey();

    /**
     * For logs, such as "00:11:22:33:44:55 (device 4000)".
     */
    String asINicString();

    /**
     * Shims for the interfaces an agent reported; an empty list for null.
     */
    static List<INicShim> shim(Collection<HostInterface> hostInterfaces) {
        List<INicShim> list = new ArrayList<INicShim>();
        if (hostInterfaces != null) {
            for (HostInterface hostInterface : hostInterfaces) {
                list.add(new Shim(hostInterface.getMac(), hostInterface.getVirtualDeviceKey()));
            }
        }
        return list;
    }

    /**
     * The MAC in one notation: upper case, with colons.
     */
    static String normalizeMAC(String mac) {
        return mac == null ? null : mac.trim().replace('-', ':').toUpperCase();
    }

    static boolean nicEquals(INicShim nic, Object o) {
        if (!(o instanceof INicShim)) {
            return false;
        }
        INicShim other = (INicShim) o;
        return Objects.equals(normalizeMAC(nic.getMAC()), normalizeMAC(other.getMAC()))
                && Objects.equals(nic.getVirtualDeviceKey(), other.getVirtualDeviceKey());
    }

    static int nicHashCode(INicShim nic) {
        return Objects.hash(normalizeMAC(nic.getMAC()), nic.getVirtualDeviceKey());
    }

    /**
     * Orders by MAC, then by device key (none first); anything that is not a shim comes first.
     */
    static int nicCompare(INicShim nic, Object o) {
        if (!(o instanceof INicShim)) {
            return 1;
        }
        INicShim other = (INicShim) o;
        int c = String.valueOf(normalizeMAC(nic.getMAC())).compareTo(String.valueOf(normalizeMAC(other.getMAC())));
        if (c != 0) {
            return c;
        }
        int a = nic.getVirtualDeviceKey() == null ? -1 : nic.getVirtualDeviceKey();
        int b = other.getVirtualDeviceKey() == null ? -1 : other.getVirtualDeviceKey();
        return Integer.compare(a, b);
    }

    final class Shim implements INicShim {

        private final String mac;
        private final Integer virtualDeviceKey;

        public Shim(String mac, Integer virtualDeviceKey) {
            this.mac = mac;
            this.virtualDeviceKey = virtualDeviceKey;
        }

        public String getMAC() {
            return mac;
        }

        public Integer getVirtualDeviceKey() {
            return virtualDeviceKey;
        }

        public String asINicString() {
            return mac + (virtualDeviceKey == null ? "" : " (device " + virtualDeviceKey + ")");
        }

        @Override
        public boolean equals(Object o) {
            return nicEquals(this, o);
        }

        @Override
        public int hashCode() {
            return nicHashCode(this);
        }

        public int compareTo(Object o) {
            return nicCompare(this, o);
        }

        @Override
        public String toString() {
            return asINicString();
        }
    }
}
