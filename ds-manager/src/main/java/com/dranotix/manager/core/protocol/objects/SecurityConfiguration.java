package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * The whole configuration the manager sends an agent with SetSecurityConfiguration: the components that
 * the core and every plug-in provided for the host, merged. The time says when it was built, so the agent
 * can tell an older configuration from a newer one.
 */
public class SecurityConfiguration extends ProtocolObject {

    /**
     * A port list that the rules of the configuration refer to by ID: {@code <PortList><id>..</id><name>..</name><items>..</items>}.
     */
    public static class PortList extends ProtocolObject {
        private final int id;
        private final String name;
        private final String items;

        public PortList(int id, String name, String items) {
            this.id = id;
            this.name = name;
            this.items = items;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getItems() {
            return items;
        }
    }

    /**
     * A schedule that the rules of the configuration refer to by ID; hoursOfWeek holds one character per hour
     * of the week.
     */
    public static class Schedule extends ProtocolObject {
        private final int id;
        private final String name;
        private final String hoursOfWeek;

        public Schedule(int id, String name, String hoursOfWeek) {
            this.id = id;
            this.name = name;
            this.hoursOfWeek = hoursOfWeek;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getHoursOfWeek() {
            return hoursOfWeek;
        }
    }

    private SecurityConfigurationComponents providedComponents;
    private long time;
    private Integer hostID;

    public SecurityConfiguration() {
    }

    public SecurityConfiguration(Integer hostID, long time, SecurityConfigurationComponents providedComponents) {
        this.hostID = hostID;
        this.time = time;
        this.providedComponents = providedComponents;
    }

    public SecurityConfigurationComponents getProvidedComponents() {
        return providedComponents;
    }

    public void setProvidedComponents(SecurityConfigurationComponents providedComponents) {
        this.providedComponents = providedComponents;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Integer getHostID() {
        return hostID;
    }

    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("SecurityConfiguration");
        xmlWriter.writeAttributeString("time", String.valueOf(time));
        if (hostID != null) {
            xmlWriter.writeAttributeString("hostID", String.valueOf(hostID));
        }
        if (providedComponents != null) {
            providedComponents.writeBean(xmlWriter);
        }
        xmlWriter.writeEndElement();
    }

    /**
     * The request that sends this configuration.
     */
    public Request toRequest() {
        final SecurityConfiguration configuration = this;
        return new Request(Commands.SET_SECURITY_CONFIGURATION) {
            @Override
            public void writeBean(XMLWriter xmlWriter) {
                xmlWriter.writeStartElement("Request");
                xmlWriter.writeAttributeString("cmd", getCmd());
                configuration.writeBean(xmlWriter);
                xmlWriter.writeEndElement();
            }
        };
    }
}
