/*
 * Describes one manager node for the REST interface as a tree of JAXB-bound objects: the node's
 * own identity and version fields plus nested Location, Timestamps, SystemInformation (with Memory
 * and Disk), Status and Jobs sections. Every property follows one pattern: an annotated getter
 * that JAXB reads, a setter JAXB calls on unmarshal, and a with-method that sets the same field
 * and returns this, so a node can be built in one chained expression. All fields are references
 * that start null, so an element missing from the input stays null. No method needs another to be
 * called first.
 */
package com.pelsavio.ds.platform.rest.object.managernodes;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Without a name, JAXB derives the root element name from the class name, giving managerNode when
 * a node is marshalled on its own.
 */
@XmlRootElement
public class ManagerNode {

    /**
     * Integer rather than int, so an unset id stays null instead of reading as 0.
     */
    private Integer id;
    private String guid;
    /**
     * Kept as an opaque string; nothing here parses or checks its format.
     */
    private String sslThumbprint;
    /**
     * The field name differs from the JAXB property: the element name comes from getDefault, so it
     * is default, not isDefault.
     */
    private Boolean isDefault;
    /**
     * Only an identifier; this class never resolves it to anything.
     */
    private Integer performanceProfileID;
    private String name;
    private String description;
    /**
     * Versions are plain strings and are never compared or parsed here.
     */
    private String version;
    private String onlineHelpVersion;
    /**
     * Nested sections are null until set, so a node built with only withID marshals just the id
     * element.
     */
    private Location location;
    private Timestamps timestamps;
    private SystemInformation systemInformation;
    private Status status;
    private Jobs jobs;

    /**
     * JavaBeans naming turns getID into the property ID, so the explicit name keeps the element
     * lower case as id; the same applies to guid and sslThumbprint below.
     */
    @XmlElement(required = false, defaultValue = "", name = "id") public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    /**
     * Chaining example: new ManagerNode().withID(7).withName("a") returns the same object with
     * both fields set.
     */
    public ManagerNode withID(Integer id) { this.id = id; return this; }

    @XmlElement(required = false, defaultValue = "") public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ManagerNode withName(String name) { this.name = name; return this; }

    @XmlElement(required = false, defaultValue = "") public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public ManagerNode withDescription(String description) { this.description = description; return this; }

    @XmlElement(required = false, defaultValue = "", name = "guid") public String getGUID() { return guid; }
    public void setGUID(String guid) { this.guid = guid; }
    public ManagerNode withGUID(String guid) { this.guid = guid; return this; }

    /**
     * Without the name, getSSLThumbprint would bind to the element SSLThumbprint, because a
     * property whose first two letters are capitals keeps them unchanged.
     */
    @XmlElement(required = false, defaultValue = "", name = "sslThumbprint") public String getSSLThumbprint() { return sslThumbprint; }
    public void setSSLThumbprint(String sslThumbprint) { this.sslThumbprint = sslThumbprint; }
    public ManagerNode withSSLThumbprint(String sslThumbprint) { this.sslThumbprint = sslThumbprint; return this; }

    /**
     * The getter uses get rather than is, which JavaBeans requires for the Boolean wrapper type;
     * null means the flag was not sent.
     */
    @XmlElement(required = false, defaultValue = "") public Boolean getDefault() { return isDefault; }
    public void setDefault(Boolean aDefault) { isDefault = aDefault; }
    public ManagerNode withDefault(Boolean aDefault) { isDefault = aDefault; return this; }

    @XmlElement(required = false, defaultValue = "") public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public ManagerNode withLocation(Location location) { this.location = location; return this; }

    @XmlElement(required = false, defaultValue = "") public Jobs getJobs() { return jobs; }
    /**
     * final on the parameter only stops reassignment inside the method and has no effect on
     * callers.
     */
    public void setJobs(final Jobs jobs) { this.jobs = jobs; }
    public ManagerNode withJobs(final Jobs jobs) { this.jobs = jobs; return this; }

    @XmlElement(required = false, defaultValue = "") public SystemInformation getSystemInformation() { return systemInformation; }
    public void setSystemInformation(SystemInformation systemInformation) { this.systemInformation = systemInformation; }
    public ManagerNode withSystemInformation(SystemInformation systemInformation) { this.systemInformation = systemInformation; return this; }

    @XmlElement(required = false, defaultValue = "") public Timestamps getTimestamps() { return timestamps; }
    public void setTimestamps(Timestamps timestamps) { this.timestamps = timestamps; }
    public ManagerNode withTimestamps(Timestamps timestamps) { this.timestamps = timestamps; return this; }

    @XmlElement(required = false, defaultValue = "") public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public ManagerNode withStatus(Status status) { this.status = status; return this; }

    /**
     * The element name is performanceProfileID as written, since JavaBeans naming lowers only the
     * first letter.
     */
    @XmlElement(required = false, defaultValue = "") public Integer getPerformanceProfileID() { return performanceProfileID; }
    public void setPerformanceProfileID(Integer performanceProfileID) { this.performanceProfileID = performanceProfileID; }
    public ManagerNode withPerformanceProfileID(Integer performanceProfileID) { this.performanceProfileID = performanceProfileID; return this; }

    @XmlElement(required = false, defaultValue = "") public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public ManagerNode withVersion(String version) { this.version = version; return this; }

    @XmlElement(required = false, defaultValue = "") public String getOnlineHelpVersion() { return onlineHelpVersion; }
    public void setOnlineHelpVersion(final String onlineHelpVersion) { this.onlineHelpVersion = onlineHelpVersion; }
    public ManagerNode withOnlineHelpVersion(final String onlineHelpVersion) { this.onlineHelpVersion = onlineHelpVersion; return this; }

    /**
     * Host name, addresses and ports for the node, stored as given with no format or range check,
     * so a port of 70000 is kept unchanged.
     */
    @XmlRootElement
    public static class Location {

        private String hostname;
        private String lastIPUsed;
        private String alternateURL;
        private Integer managerPort;
        private Integer heartbeatPort;

        @XmlElement(required = false, defaultValue = "") public String getHostname() { return hostname; }
        public void setHostname(String hostname) { this.hostname = hostname; }
        public Location withHostname(String hostname) { this.hostname = hostname; return this; }

        /**
         * getLastIPUsed binds to the element lastIPUsed, because JavaBeans naming lowers only the
         * first letter L.
         */
        @XmlElement(required = false, defaultValue = "") public String getLastIPUsed() { return lastIPUsed; }
        public void setLastIPUsed(String lastIPUsed) { this.lastIPUsed = lastIPUsed; }
        public Location withLastIPUsed(String lastIPUsed) { this.lastIPUsed = lastIPUsed; return this; }

        @XmlElement(required = false, defaultValue = "") public String getAlternateURL() { return alternateURL; }
        public void setAlternateURL(String alternateURL) { this.alternateURL = alternateURL; }
        public Location withAlternateURL(String alternateURL) { this.alternateURL = alternateURL; return this; }

        @XmlElement(required = false, defaultValue = "") public Integer getManagerPort() { return managerPort; }
        public void setManagerPort(Integer managerPort) { this.managerPort = managerPort; }
        public Location withManagerPort(Integer managerPort) { this.managerPort = managerPort; return this; }

        @XmlElement(required = false, defaultValue = "") public Integer getHeartbeatPort() { return heartbeatPort; }
        public void setHeartbeatPort(Integer heartbeatPort) { this.heartbeatPort = heartbeatPort; }
        public Location withHeartbeatPort(Integer heartbeatPort) { this.heartbeatPort = heartbeatPort; return this; }

    }

    /**
     * The Long fields hold whatever numbers the sender supplies; there is no unit conversion or
     * ordering check, so a shutdown value smaller than started is accepted as is.
     */
    @XmlRootElement
    public static class Timestamps {

        private Long created;
        private Long started;
        private Long lastActivity;
        private Long shutdown;
        /**
         * Integer rather than Long, unlike the other fields here; null means the element was
         * absent.
         */
        private Integer shutdownBy;

        /**
         * Each getter binds an optional element named after its property, for example
         * getLastActivity to lastActivity.
         */
        @XmlElement(required = false, defaultValue = "") public Long getCreated() { return created; }
        public void setCreated(Long created) { this.created = created; }
        public Timestamps withCreated(Long created) { this.created = created; return this; }

        @XmlElement(required = false, defaultValue = "") public Long getStarted() { return started; }
        public void setStarted(Long started) { this.started = started; }
        public Timestamps withStarted(Long started) { this.started = started; return this; }

        @XmlElement(required = false, defaultValue = "") public Long getLastActivity() { return lastActivity; }
        public void setLastActivity(Long lastActivity) { this.lastActivity = lastActivity; }
        public Timestamps withLastActivity(Long lastActivity) { this.lastActivity = lastActivity; return this; }

        @XmlElement(required = false, defaultValue = "") public Long getShutdown() { return shutdown; }
        public void setShutdown(Long shutdown) { this.shutdown = shutdown; }
        public Timestamps withShutdown(Long shutdown) { this.shutdown = shutdown; return this; }

        @XmlElement(required = false, defaultValue = "") public Integer getShutdownBy() { return shutdownBy; }
        public void setShutdownBy(Integer shutdownBy) { this.shutdownBy = shutdownBy; }
        public Timestamps withShutdownBy(Integer shutdownBy) { this.shutdownBy = shutdownBy; return this; }

    }

    /**
     * Host facts reported for the node, including a nested Memory and a list of Disk entries; like
     * the other sections it only stores values.
     */
    @XmlRootElement
    public static class SystemInformation {

        private String javaVersion;
        private String installDirectory;
        private String systemArchitecture;
        private String platform;
        /**
         * Wrapper type so an absent count stays null; zero and negative values are not rejected.
         */
        private Integer processors;
        /**
         * Signed Long, so a negative skew can be represented; no sign or range check is applied.
         */
        private Long databaseTimeSkew;
        private Memory memory;
        /**
         * setDisks and withDisks(List) keep the caller's list itself, so later changes to that
         * list show up in this object.
         */
        private List<Disk> disks;

        @XmlElement(required = false, defaultValue = "") public String getJavaVersion() { return javaVersion; }
        public void setJavaVersion(String javaVersion) { this.javaVersion = javaVersion; }
        public SystemInformation withJavaVersion(String javaVersion) { this.javaVersion = javaVersion; return this; }

        @XmlElement(required = false, defaultValue = "") public String getInstallDirectory() { return installDirectory; }
        public void setInstallDirectory(String installDirectory) { this.installDirectory = installDirectory; }
        public SystemInformation withInstallDirectory(String installDirectory) { this.installDirectory = installDirectory; return this; }

        @XmlElement(required = false, defaultValue = "") public String getSystemArchitecture() { return systemArchitecture; }
        public void setSystemArchitecture(String systemArchitecture) { this.systemArchitecture = systemArchitecture; }
        public SystemInformation withSystemArchitecture(String systemArchitecture) { this.systemArchitecture = systemArchitecture; return this; }

        @XmlElement(required = false, defaultValue = "") public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
        public SystemInformation withPlatform(String platform) { this.platform = platform; return this; }

        @XmlElement(required = false, defaultValue = "") public Integer getProcessors() { return processors; }
        public void setProcessors(Integer processors) { this.processors = processors; }
        public SystemInformation withProcessors(Integer processors) { this.processors = processors; return this; }

        @XmlElement(required = false, defaultValue = "") public Long getDatabaseTimeSkew() { return databaseTimeSkew; }
        public void setDatabaseTimeSkew(Long databaseTimeSkew) { this.databaseTimeSkew = databaseTimeSkew; }
        public SystemInformation withDatabaseTimeSkew(Long databaseTimeSkew) { this.databaseTimeSkew = databaseTimeSkew; return this; }

        @XmlElement(required = false, defaultValue = "") public Memory getMemory() { return memory; }
        public void setMemory(Memory memory) { this.memory = memory; }
        public SystemInformation withMemory(Memory memory) { this.memory = memory; return this; }

        /**
         * With no wrapper annotation, each Disk in the list marshals as its own repeated disks
         * element; a null list writes none.
         */
        @XmlElement(required = false, defaultValue = "") public List<Disk> getDisks() { return disks; }
        public void setDisks(List<Disk> disks) { this.disks = disks; }
        public SystemInformation withDisks(List<Disk> disks) { this.disks = disks; return this; }
        /**
         * Arrays.asList returns a fixed-size list backed by the varargs array, so later add or
         * remove calls on getDisks() throw UnsupportedOperationException; calling with no
         * arguments stores an empty list, not null.
         */
        public SystemInformation withDisks(Disk... disks) { this.disks = Arrays.asList(disks); return this; }

        /**
         * Nested inside SystemInformation, so outside code refers to it as
         * ManagerNode.SystemInformation.Disk.
         */
        public static class Disk {

            private Long free;
            /**
             * percentFree is stored independently of free; nothing derives one from the other or
             * keeps them consistent, so free 500 with percentFree 0.9 is accepted.
             */
            private Float percentFree;
            private String device;

            @XmlElement(required = false, defaultValue = "") public Long getFree() { return free; }
            public void setFree(Long free) { this.free = free; }
            public Disk withFree(Long free) { this.free = free; return this; }

            @XmlElement(required = false, defaultValue = "") public Float getPercentFree() { return percentFree; }
            public void setPercentFree(Float percentFree) { this.percentFree = percentFree; }
            public Disk withPercentFree(Float percentFree) { this.percentFree = percentFree; return this; }

            @XmlElement(required = false, defaultValue = "") public String getDevice() { return device; }
            public void setDevice(String device) { this.device = device; }
            public Disk withDevice(String device) { this.device = device; return this; }

        }

        /**
         * Memory figures for the node, each a nullable Long.
         */
        @XmlRootElement
        public static class Memory {

            /**
             * free, used and max are independent, with no check that free plus used stays within
             * max; used 8 and free 4 with max 10 is kept as given.
             */
            private Long free;
            private Long used;
            private Long max;

            @XmlElement(required = false, defaultValue = "") public Long getFree() { return free; }
            public void setFree(Long free) { this.free = free; }
            public Memory withFree(Long free) { this.free = free; return this; }

            @XmlElement(required = false, defaultValue = "") public Long getUsed() { return used; }
            public void setUsed(Long used) { this.used = used; }
            public Memory withUsed(Long used) { this.used = used; return this; }

            @XmlElement(required = false, defaultValue = "") public Long getMax() { return max; }
            public void setMax(Long max) { this.max = max; }
            public Memory withMax(Long max) { this.max = max; return this; }

        }

    }

    /**
     * Health flags and one numeric measurement; each Boolean has three states, with null meaning
     * not reported.
     */
    @XmlRootElement
    public static class Status {

        private Boolean requiresRestart;
        private Boolean heartbeatServiceAlert;
        private Boolean gridConnectionAlert;
        /**
         * A Long with no unit given in this code; the value passes through unchanged.
         */
        private Long databaseQueryBenchmark;
        private Boolean online;

        @XmlElement(required = false, defaultValue = "") public Boolean getRequiresRestart() { return requiresRestart; }
        public void setRequiresRestart(Boolean requiresRestart) { this.requiresRestart = requiresRestart; }
        public Status withRequiresRestart(Boolean requiresRestart) { this.requiresRestart = requiresRestart; return this; }

        @XmlElement(required = false, defaultValue = "") public Boolean getHeartbeatServiceAlert() { return heartbeatServiceAlert; }
        public void setHeartbeatServiceAlert(Boolean heartbeatServiceAlert) { this.heartbeatServiceAlert = heartbeatServiceAlert; }
        public Status withHeartbeatServiceAlert(Boolean heartbeatServiceAlert) { this.heartbeatServiceAlert = heartbeatServiceAlert; return this; }

        /**
         * The explicit name keeps the element gridConnectionAlert; getGRIDConnectionAlert alone
         * would yield GRIDConnectionAlert under JavaBeans naming.
         */
        @XmlElement(required = false, name = "gridConnectionAlert", defaultValue = "") public Boolean getGRIDConnectionAlert() { return gridConnectionAlert; }
        public void setGRIDConnectionAlert(Boolean gridConnectionAlert) { this.gridConnectionAlert = gridConnectionAlert; }
        public Status withGRIDConnectionAlert(Boolean gridConnectionAlert) { this.gridConnectionAlert = gridConnectionAlert; return this; }

        @XmlElement(required = false, defaultValue = "") public Long getDatabaseQueryBenchmark() { return databaseQueryBenchmark; }
        public void setDatabaseQueryBenchmark(Long databaseQueryBenchmark) { this.databaseQueryBenchmark = databaseQueryBenchmark; }
        public Status withDatabaseQueryBenchmark(Long databaseQueryBenchmark) { this.databaseQueryBenchmark = databaseQueryBenchmark; return this; }

        @XmlElement(required = false, defaultValue = "") public Boolean getOnline() { return online; }
        public void setOnline(Boolean online) { this.online = online; }
        public Status withOnline(Boolean online) { this.online = online; return this; }

    }

    /**
     * Job settings for the node: an assignTenants flag and two string lists.
     */
    @XmlRootElement
    public static class Jobs {

        private Boolean assignTenants;
        /**
         * exclude and include are separate lists with no overlap check, so a string may appear in
         * both.
         */
        private List<String> exclude;
        private List<String> include;

        @XmlElement(required = false, defaultValue = "")
        public Boolean getAssignTenants() { return assignTenants; }
        public void setAssignTenants(final Boolean assignTenants) { this.assignTenants = assignTenants; }
        public Jobs withAssignTenants(final Boolean assignTenants) { this.assignTenants = assignTenants; return this; }

        /**
         * Each string marshals as a repeated exclude element; an empty list and a null list both
         * write no elements.
         */
        @XmlElement(required = false, defaultValue = "") public List<String> getExclude() { return exclude; }
        public void setExclude(List<String> excludes) { this.exclude = excludes; }
        public Jobs withExclude(List<String> excludes) { this.exclude  = excludes; return this; }
        /**
         * Like withDisks, the varargs form stores a fixed-size view of the array, so adding to
         * getExclude() afterwards throws UnsupportedOperationException.
         */
        public Jobs withExclude(String... excludes) { this.exclude = Arrays.asList(excludes); return this; }


        /**
         * Repeated include elements, one per string, the same as exclude.
         */
        @XmlElement(required = false, defaultValue = "") public List<String> getInclude() { return include; }
        public void setInclude(List<String> includes) { this.include = includes; }
        public Jobs withInclude(List<String> includes) { this.include  = includes; return this; }
        /**
         * Fixed-size like withExclude; to grow the list later, pass a mutable List to withInclude
         * or setInclude instead.
         */
        public Jobs withInclude(String... includes) { this.include = Arrays.asList(includes); return this; }
    }

}
