/*
 * Carries a host interface between the manager and the agent. Setters fill the bean, addIP appends
 * its addresses, and writeBean emits the Interface element with each IP element nested in list
 * order. compareTo orders interfaces by MAC and then by virtual device key, and toString names the
 * device only when there is one.
 */
package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A network interface of a host as the agent knows it: its MAC, its addresses, its interface type and,
 * on a virtual appliance, the virtual device it is bound to.
 * {@code <Interface id="3" name="eth0" mac="00:11:22:33:44:55" dhcp="true" typeId="1"><IP id="7" ip="10.0.0.2/24"/></Interface>}
 */
public class HostInterface extends ProtocolObject implements Comparable<HostInterface> {

    /**
     * One address of the interface.
     */
    public static class IP extends ProtocolObject {

        private Integer id;
        private String ip;

        public IP() {
        }

        public IP(Integer id, String ip) {
            this.id = id;
            this.ip = ip;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        /**
         * The id attribute is left out when the address has no id, as for an IP built with a null
         * id; the ip attribute is always written.
         */
        public void writeBean(XMLWriter xmlWriter) {
            xmlWriter.writeStartElement("IP");
            if (id != null) {
                xmlWriter.writeAttributeString("id", String.valueOf(id));
            }
            xmlWriter.writeAttributeString("ip", ip);
            xmlWriter.writeEndElement();
        }
    }

    private Integer id;
    private String name;
    private String mac;
    private Boolean dhcp = Boolean.FALSE;
    private Boolean notAvailable = Boolean.FALSE;
    private Integer typeId;
    private String typeName;
    private String bridgeName;
    private Integer virtualDeviceKey;
    /**
     * The list is filled through addIP or through the list getIPs returns, which is this list
     * itself, so changes made through it show up in writeBean.
     */
    private final List<IP> ips = new ArrayList<IP>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The MAC written with colons, such as "00:11:22:33:44:55".
     */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Boolean getDhcp() {
        return dhcp;
    }

    public void setDhcp(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    public Boolean getNotAvailable() {
        return notAvailable;
    }

    public void setNotAvailable(Boolean notAvailable) {
        this.notAvailable = notAvailable;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    public Integer getVirtualDeviceKey() {
        return virtualDeviceKey;
    }

    public void setVirtualDeviceKey(Integer virtualDeviceKey) {
        this.virtualDeviceKey = virtualDeviceKey;
    }

    public void addIP(IP ip) {
        ips.add(ip);
    }

    public List<IP> getIPs() {
        return ips;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("Interface");
        if (id != null) {
            xmlWriter.writeAttributeString("id", String.valueOf(id));
        }
        xmlWriter.writeAttributeString("name", name);
        xmlWriter.writeAttributeString("mac", mac);
        // Boolean.TRUE.equals turns a null flag into "false", so both flags always appear as
        // "true" or "false".
        xmlWriter.writeAttributeString("dhcp", String.valueOf(Boolean.TRUE.equals(dhcp)));
        xmlWriter.writeAttributeString("notAvailable", String.valueOf(Boolean.TRUE.equals(notAvailable)));
        // typeName is written only together with typeId, even when typeName is null, so a typeName
        // without a typeId is never sent.
        if (typeId != null) {
            xmlWriter.writeAttributeString("typeId", String.valueOf(typeId));
            xmlWriter.writeAttributeString("typeName", typeName);
        }
        if (bridgeName != null) {
            xmlWriter.writeAttributeString("bridgeName", bridgeName);
        }
        if (virtualDeviceKey != null) {
            xmlWriter.writeAttributeString("virtualDeviceKey", String.valueOf(virtualDeviceKey));
        }
        for (IP ip : ips) {
            ip.writeBean(xmlWriter);
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Ordered by MAC, then by virtual device key.
     */
    public int compareTo(HostInterface other) {
        // String.valueOf turns a null MAC into the text "null", which then sorts as that word.
        // Case is ignored, so "aa:bb:cc:dd:ee:ff" ties with "AA:BB:CC:DD:EE:FF", but unlike
        // INicShim.nicCompare, hyphens are not turned into colons.
        int c = String.valueOf(mac).compareToIgnoreCase(String.valueOf(other.mac));
        if (c != 0) {
            return c;
        }
        // A missing key counts as -1, so for the same MAC an interface with no device key sorts
        // before one with key 4000 (-1 < 4000). Two interfaces without keys compare equal.
        return Integer.compare(virtualDeviceKey == null ? -1 : virtualDeviceKey, other.virtualDeviceKey == null ? -1 : other.virtualDeviceKey);
    }

    @Override
    public String toString() {
        // Gives, for example, "Interface[eth0, 00:11:22:33:44:55, device 4000]".
        return "Interface[" + name + ", " + mac + (virtualDeviceKey == null ? "" : ", device " + virtualDeviceKey) + "]";
    }
}
