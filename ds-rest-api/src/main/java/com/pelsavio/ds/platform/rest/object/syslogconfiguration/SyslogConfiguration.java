package com.pelsavio.ds.platform.rest.object.syslogconfiguration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A syslog server that events are forwarded to. Every field is optional: a modify request sets
 * only the fields it wants changed. The private key is accepted but never returned.
 */
@XmlRootElement(name = "SyslogConfiguration")
public class SyslogConfiguration {

    private Integer id;
    private String name;
    private String description;
    private String server;
    private Integer port;
    private Transport transport;
    private EventFormat eventFormat;
    private Facility facility;
    private String privateKey;
    private List<String> certificateChain;
    private Boolean direct;

    @XmlElement(required = false)
    public Integer getID() { return id; }

    public void setID(Integer id) { this.id = id; }

    public SyslogConfiguration withID(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public SyslogConfiguration withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false)
    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public SyslogConfiguration withDescription(String description) {
        this.description = description;
        return this;
    }

    @XmlElement(required = false)
    public String getServer() { return server; }

    public void setServer(String server) { this.server = server; }

    public SyslogConfiguration withServer(String server) {
        this.server = server;
        return this;
    }

    @XmlElement(required = false)
    public Integer getPort() { return port; }

    public void setPort(Integer port) { this.port = port; }

    public SyslogConfiguration withPort(Integer port) {
        this.port = port;
        return this;
    }

    @XmlElement(required = false)
    public Transport getTransport() { return transport; }

    public void setTransport(Transport transport) { this.transport = transport; }

    public SyslogConfiguration withTransport(Transport transport) {
        this.transport = transport;
        return this;
    }

    @XmlElement(required = false)
    public EventFormat getEventFormat() { return eventFormat; }

    public void setEventFormat(EventFormat eventFormat) { this.eventFormat = eventFormat; }

    public SyslogConfiguration withEventFormat(EventFormat eventFormat) {
        this.eventFormat = eventFormat;
        return this;
    }

    @XmlElement(required = false)
    public Facility getFacility() { return facility; }

    public void setFacility(Facility facility) { this.facility = facility; }

    public SyslogConfiguration withFacility(Facility facility) {
        this.facility = facility;
        return this;
    }

    /** PEM text of the client key for TLS. */
    @XmlElement(required = false)
    public String getPrivateKey() { return privateKey; }

    public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }

    public SyslogConfiguration withPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /** PEM certificates: the client certificate first, then its chain. */
    @XmlElement(required = false)
    public List<String> getCertificateChain() { return certificateChain; }

    public void setCertificateChain(List<String> certificateChain) { this.certificateChain = certificateChain; }

    public SyslogConfiguration withCertificateChain(List<String> certificateChain) {
        this.certificateChain = certificateChain;
        return this;
    }

    /** True when agents send to the server directly, false when events go through the manager. */
    @XmlElement(required = false)
    public Boolean getDirect() { return direct; }

    public void setDirect(Boolean direct) { this.direct = direct; }

    public SyslogConfiguration withDirect(Boolean direct) {
        this.direct = direct;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SyslogConfiguration\n");
        builder.append("id = ").append(id).append("\n");
        builder.append("name = ").append(name).append("\n");
        builder.append("description = ").append(description).append("\n");
        builder.append("server = ").append(server).append("\n");
        builder.append("port = ").append(port).append("\n");
        builder.append("transport = ").append(transport).append("\n");
        builder.append("eventFormat = ").append(eventFormat).append("\n");
        builder.append("facility = ").append(facility).append("\n");
        builder.append("direct = ").append(direct);
        return builder.toString();
    }

    /** The stored transport codes. */
    @XmlEnum
    public enum Transport {
        @XmlEnumValue("udp") UDP(0),
        @XmlEnumValue("tcp") TCP(1),
        @XmlEnumValue("tls") TLS(2);

        private final int value;

        Transport(int value) { this.value = value; }

        public int getValue() { return value; }

        /** null gives null; an unknown code throws IllegalArgumentException. */
        public static Transport forValue(Integer value) {
            if (value == null) {
                return null;
            }
            for (Transport t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Transport: " + value);
        }
    }

    /** The stored event format codes: standard syslog, CEF and LEEF. */
    @XmlEnum
    public enum EventFormat {
        @XmlEnumValue("standard") STANDARD(0),
        @XmlEnumValue("cef") CEF(1),
        @XmlEnumValue("leef") LEEF(3);

        private final int value;

        EventFormat(int value) { this.value = value; }

        public int getValue() { return value; }

        /** null gives null; an unknown code throws IllegalArgumentException. */
        public static EventFormat forValue(Integer value) {
            if (value == null) {
                return null;
            }
            for (EventFormat f : values()) {
                if (f.value == value) {
                    return f;
                }
            }
            throw new IllegalArgumentException("EventFormat: " + value);
        }
    }

    /** The syslog facilities, by their number (RFC 5424). */
    @XmlEnum
    public enum Facility {
        @XmlEnumValue("kernel") KERNEL(0),
        @XmlEnumValue("user") USER(1),
        @XmlEnumValue("mail") MAIL(2),
        @XmlEnumValue("daemon") DAEMON(3),
        @XmlEnumValue("authorization") AUTHORIZATION(4),
        @XmlEnumValue("syslog") SYSLOG(5),
        @XmlEnumValue("printer") PRINTER(6),
        @XmlEnumValue("news") NEWS(7),
        @XmlEnumValue("uucp") UUCP(8),
        @XmlEnumValue("cron") CRON(9),
        @XmlEnumValue("authpriv") AUTHPRIV(10),
        @XmlEnumValue("ftp") FTP(11),
        @XmlEnumValue("ntp") NTP(12),
        @XmlEnumValue("log-audit") LOG_AUDIT(13),
        @XmlEnumValue("log-alert") LOG_ALERT(14),
        @XmlEnumValue("clock") CLOCK(15),
        @XmlEnumValue("local0") LOCAL0(16),
        @XmlEnumValue("local1") LOCAL1(17),
        @XmlEnumValue("local2") LOCAL2(18),
        @XmlEnumValue("local3") LOCAL3(19),
        @XmlEnumValue("local4") LOCAL4(20),
        @XmlEnumValue("local5") LOCAL5(21),
        @XmlEnumValue("local6") LOCAL6(22),
        @XmlEnumValue("local7") LOCAL7(23);

        private final int value;

        Facility(int value) { this.value = value; }

        public int getValue() { return value; }

        /** null gives null; an unknown number throws IllegalArgumentException. */
        public static Facility forValue(Integer value) {
            if (value == null) {
                return null;
            }
            for (Facility f : values()) {
                if (f.value == value) {
                    return f;
                }
            }
            throw new IllegalArgumentException("Facility: " + value);
        }
    }
}
