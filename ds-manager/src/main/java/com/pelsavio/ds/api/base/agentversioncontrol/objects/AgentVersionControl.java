/*
 * Models one agent version control entry for Jackson and Swagger: an ID, a selection type, a
 * version string and read-only platform details with a list of available versions. Each nested
 * enum ties its constants to int codes and to the JSON names in their @JsonProperty annotations. A
 * static block fills an unmodifiable code-to-constant map once, and forValue reads that map; OS
 * and Distro return null for an unknown code, while the others throw. Incoming type text goes
 * through TypeDeserializer, which matches it loosely and falls back to UNKNOWN. No call order is
 * needed, and the accessors only store and return fields.
 */
package com.pelsavio.ds.api.base.agentversioncontrol.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jackson and Swagger model for one agent version control entry. When root wrapping is enabled,
 * the JSON root name is "agentVersionControl". OS, distro, platform, architecture and available
 * versions are filled by the server; only ID, type and version can be read from a request body.
 */
@JsonRootName("agentVersionControl")
@ApiModel(description = "Agent version control details.")
public class AgentVersionControl {
    /**
     * The JSON key is "ID" in upper case, not the field name "id".
     */
    @JsonProperty("ID")

    @ApiModelProperty("ID of the agent version control. Searchable as ID.")
    private Integer id;

    /**
     * READ_ONLY means the value is written to responses but ignored when a request body is
     * deserialized, so a client cannot set it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)

    @ApiModelProperty(
            value = "OS of the agent version control. Searchable as Choice.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private OS os;

    /**
     * Holds a Distro constant, written out by its display name such as "Red Hat". Like os, a
     * request cannot set it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)

    @ApiModelProperty(
            value = "Distro of the agent version control. Searchable as Choice.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Distro distro;

    /**
     * Written out by its display name, for example "Microsoft Windows Server 2019"; a value in a
     * request body is not read.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)

    @ApiModelProperty(
            value = "Platform of the agent version control. Searchable as Choice.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Platform platform;

    /**
     * Written out as "32-bit", "64-bit", "sparc" or "powerpc", and read-only on input like the
     * other platform fields.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Architecture of the agent version control. Searchable as Choice.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Architecture architecture;

    /**
     * Type input goes through TypeDeserializer, so an unrecognized string becomes Type.UNKNOWN
     * instead of failing deserialization.
     */
    @JsonDeserialize(using = TypeDeserializer.class)

    @ApiModelProperty("Type of the agent version control. Searchable as Choice.")
    private Type type;

    /**
     * No access restriction, so version is both read from requests and written to responses.
     */
    @ApiModelProperty("Version of the agent version control. Searchable as String.")
    private String version;

    /**
     * Read-only like the other platform fields; a list sent by a client is dropped on input.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)

    @ApiModelProperty(
            value = "List of available versions for the platform.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<AvailableVersion> availableVersions;

    public enum OS implements APIEnum {
        @JsonProperty("Windows")
        WINDOWS(PlatformSupportUtilities.OS.WINDOWS.getValue()),
        @JsonProperty("Linux")
        LINUX(PlatformSupportUtilities.OS.LINUX.getValue()),
        @JsonProperty("Unix")
        UNIX(PlatformSupportUtilities.OS.UNIX.getValue());

        /**
         * This is the code that getValue returns and that OS_BY_VALUE is keyed on. It comes from
         * PlatformSupportUtilities, not from the ordinal, so reordering the constants does not
         * change it.
         */
        private final int                           value;
        /**
         * Set exactly once, in the static block below; forValue reads it.
         */
        private static final Map<Integer, OS> OS_BY_VALUE;

        static {
            // Enum static initializers run after every constant has been constructed, so values()
            // is complete here.
            Map<Integer, OS> map = new HashMap<>();
            Arrays.stream(values()).forEach(os -> {
                // If two constants ever share a value, the later one in declaration order replaces
                // the earlier one in the map.
                map.put(os.getValue(), os);
            });
            // Wrapped unmodifiable so the shared lookup cannot be changed after class
            // initialization.
            OS_BY_VALUE = Collections.unmodifiableMap(map);
        }

        /**
         * The code is fixed when each constant is created, and the field is final, so it cannot
         * change afterwards.
         */
        OS(int value) {
            this.value = value;
        }

        /**
         * Returns the stored PlatformSupportUtilities code, so code passed through forValue comes
         * back as the same constant.
         */
        @Override
        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value with no constant. Platform, Architecture and Type throw
         * instead, so callers must check for null here.
         */
        public static OS forValue(int value) {
            // The int is boxed to an Integer key. Passing
            // PlatformSupportUtilities.OS.LINUX.getValue() returns LINUX, and any code not in the
            // map returns null.
            return OS_BY_VALUE.get(value);
        }
    }

    /**
     * Same value mapping as OS, using PlatformSupportUtilities.Distro values.
     */
    public enum Distro implements APIEnum {
        /**
         * Several JSON names contain spaces or mixed case, such as "Red Hat" and "Oracle Linux",
         * so serialized output uses that exact text.
         */
        @JsonProperty("Red Hat")
        RED_HAT(PlatformSupportUtilities.Distro.RED_HAT.getValue()),
        @JsonProperty("CentOS")
        CENTOS(PlatformSupportUtilities.Distro.CENTOS.getValue()),
        @JsonProperty("SUSE")
        SUSE(PlatformSupportUtilities.Distro.SUSE.getValue()),
        @JsonProperty("Ubuntu")
        UBUNTU(PlatformSupportUtilities.Distro.UBUNTU.getValue()),
        @JsonProperty("Debian")
        DEBIAN(PlatformSupportUtilities.Distro.DEBIAN.getValue()),
        @JsonProperty("Oracle Linux")
        ORACLE_LINUX(PlatformSupportUtilities.Distro.ORACLE_LINUX.getValue()),
        @JsonProperty("Amazon Linux")
        AMAZON_LINUX(PlatformSupportUtilities.Distro.AMAZON_LINUX.getValue()),
        @JsonProperty("CloudLinux")
        CLOUDLINUX(PlatformSupportUtilities.Distro.CLOUDLINUX.getValue()),
        @JsonProperty("Solaris")
        SOLARIS(PlatformSupportUtilities.Distro.SOLARIS.getValue()),
        @JsonProperty("AIX")
        AIX(PlatformSupportUtilities.Distro.AIX.getValue());

        private final int                                 value;
        private static final Map<Integer, Distro> DISTRO_BY_VALUE;

        static {
            // Filled the same way as the OS map: one entry per constant, keyed by its code, and a
            // later constant with the same code replaces an earlier one.
            Map<Integer, Distro> map = new HashMap<>();
            Arrays.stream(values()).forEach(distro -> {
                map.put(distro.getValue(), distro);
            });
            DISTRO_BY_VALUE = Collections.unmodifiableMap(map);
        }

        Distro(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unmapped value, like OS.forValue.
         */
        public static Distro forValue(int value) {
            // Passing PlatformSupportUtilities.Distro.UBUNTU.getValue() gives UBUNTU.
            return DISTRO_BY_VALUE.get(value);
        }
    }

    /**
     * Constants are grouped by OS family. Each JSON name is a display string, and each code is
     * read from the PlatformSupportUtilities.Platform constant with the matching or noted name.
     */
    public enum Platform implements APIEnum {

        // Reference PlatformSupportUtilities.Platform
        @JsonProperty("Microsoft Windows 2000 Server")
        WIN_2000_SERVER(PlatformSupportUtilities.Platform.WIN_2000_SERVER.getValue()),
        @JsonProperty("Microsoft Windows Server 2003")
        WIN_SERVER_2003(PlatformSupportUtilities.Platform.WIN_SERVER_2003.getValue()),
        @JsonProperty("Microsoft Windows Server 2003 R2")
        WIN_SERVER_2003_R2(PlatformSupportUtilities.Platform.WIN_SERVER_2003_R2.getValue()),
        @JsonProperty("Microsoft Windows Server 2008")
        WIN_SERVER_2008(PlatformSupportUtilities.Platform.WIN_SERVER_2008.getValue()),
        @JsonProperty("Microsoft Windows Server 2008 R2")
        WIN_SERVER_2008_R2(PlatformSupportUtilities.Platform.WIN_SERVER_2008_R2.getValue()),
        @JsonProperty("Microsoft Windows Server 2012")
        WIN_SERVER_2012(PlatformSupportUtilities.Platform.WIN_SERVER_2012.getValue()),
        @JsonProperty("Microsoft Windows Server 2012 R2")
        WIN_SERVER_2012_R2(PlatformSupportUtilities.Platform.WIN_SERVER_2012_R2.getValue()),
        @JsonProperty("Microsoft Windows Server 2016")
        WIN_SERVER_2016(PlatformSupportUtilities.Platform.WIN_SERVER_2016.getValue()),
        @JsonProperty("Microsoft Windows Server 2019")
        WIN_SERVER_2019(PlatformSupportUtilities.Platform.WIN_SERVER_2019.getValue()),
        @JsonProperty("Microsoft Windows 2000 Professional")
        WIN_2000_PRO(PlatformSupportUtilities.Platform.WIN_2000_PRO.getValue()),
        @JsonProperty("Microsoft Windows XP")
        WIN_XP(PlatformSupportUtilities.Platform.WIN_XP.getValue()),
        @JsonProperty("Microsoft Windows 7")
        WIN_7(PlatformSupportUtilities.Platform.WIN_7.getValue()),
        @JsonProperty("Microsoft Windows 8")
        WIN_8(PlatformSupportUtilities.Platform.WIN_8.getValue()),
        @JsonProperty("Microsoft Windows 8.1")
        WIN_8_1(PlatformSupportUtilities.Platform.WIN_8_1.getValue()),
        @JsonProperty("Microsoft Windows 10")
        WIN_10(PlatformSupportUtilities.Platform.WIN_10.getValue()),

        @JsonProperty("Solaris 10 U4 to U6")
        SOLARIS_10_U5(PlatformSupportUtilities.Platform.SOLARIS_10_U5.getValue()),
        @JsonProperty("Solaris 10 U7 to U11")
        SOLARIS_10_U7(PlatformSupportUtilities.Platform.SOLARIS_10_U7.getValue()),
        /**
         * The constant name differs from the PlatformSupportUtilities name; the SOLARIS_11 value
         * resolves to SOLARIS_11_0 through forValue.
         */
        @JsonProperty("Solaris 11.0 to 11.3")
        SOLARIS_11_0(PlatformSupportUtilities.Platform.SOLARIS_11.getValue()),
        /**
         * As with SOLARIS_11_0, the constant name differs from its source, which is
         * PlatformSupportUtilities.Platform.SOLARIS_11_U4.
         */
        @JsonProperty("Solaris 11.4")
        SOLARIS_11_4(PlatformSupportUtilities.Platform.SOLARIS_11_U4.getValue()),

        @JsonProperty("AIX 5.3")
        AIX_5_3(PlatformSupportUtilities.Platform.AIX_5_3.getValue()),
        @JsonProperty("AIX 6.1")
        AIX_6_1(PlatformSupportUtilities.Platform.AIX_6_1.getValue()),
        @JsonProperty("AIX 7.1")
        AIX_7_1(PlatformSupportUtilities.Platform.AIX_7_1.getValue()),
        @JsonProperty("AIX 7.2")
        AIX_7_2(PlatformSupportUtilities.Platform.AIX_7_2.getValue()),

        @JsonProperty("Red Hat Enterprise 5")
        RED_HAT_ENTERPRISE_5(PlatformSupportUtilities.Platform.RED_HAT_ENTERPRISE_5.getValue()),
        @JsonProperty("Red Hat Enterprise 6")
        RED_HAT_ENTERPRISE_6(PlatformSupportUtilities.Platform.RED_HAT_ENTERPRISE_6.getValue()),
        @JsonProperty("Red Hat Enterprise 7")
        RED_HAT_ENTERPRISE_7(PlatformSupportUtilities.Platform.RED_HAT_ENTERPRISE_7.getValue()),
        @JsonProperty("Red Hat Enterprise 8")
        RED_HAT_ENTERPRISE_8(PlatformSupportUtilities.Platform.RED_HAT_ENTERPRISE_8.getValue()),

        @JsonProperty("Ubuntu Linux 10")
        UBUNTU_LINUX_10(PlatformSupportUtilities.Platform.UBUNTU_LINUX_10.getValue()),
        @JsonProperty("Ubuntu Linux 12")
        UBUNTU_LINUX_12(PlatformSupportUtilities.Platform.UBUNTU_LINUX_12.getValue()),
        @JsonProperty("Ubuntu Linux 14")
        UBUNTU_LINUX_14(PlatformSupportUtilities.Platform.UBUNTU_LINUX_14.getValue()),
        @JsonProperty("Ubuntu Linux 16")
        UBUNTU_LINUX_16(PlatformSupportUtilities.Platform.UBUNTU_LINUX_16.getValue()),
        @JsonProperty("Ubuntu Linux 18")
        UBUNTU_LINUX_18(PlatformSupportUtilities.Platform.UBUNTU_LINUX_18.getValue()),
        @JsonProperty("Ubuntu Linux 20")
        UBUNTU_LINUX_20(PlatformSupportUtilities.Platform.UBUNTU_LINUX_20.getValue()),

        @JsonProperty("CentOS 5")
        CENTOS_5(PlatformSupportUtilities.Platform.CENTOS_5.getValue()),
        @JsonProperty("CentOS 6")
        CENTOS_6(PlatformSupportUtilities.Platform.CENTOS_6.getValue()),
        @JsonProperty("CentOS 7")
        CENTOS_7(PlatformSupportUtilities.Platform.CENTOS_7.getValue()),
        @JsonProperty("CentOS 8")
        CENTOS_8(PlatformSupportUtilities.Platform.CENTOS_8.getValue()),

        @JsonProperty("Debian 6")
        DEBIAN_6(PlatformSupportUtilities.Platform.DEBIAN_6.getValue()),
        @JsonProperty("Debian 7")
        DEBIAN_7(PlatformSupportUtilities.Platform.DEBIAN_7.getValue()),
        @JsonProperty("Debian 8")
        DEBIAN_8(PlatformSupportUtilities.Platform.DEBIAN_8.getValue()),
        @JsonProperty("Debian 9")
        DEBIAN_9(PlatformSupportUtilities.Platform.DEBIAN_9.getValue()),
        @JsonProperty("Debian 10")
        DEBIAN_10(PlatformSupportUtilities.Platform.DEBIAN_10.getValue()),

        /**
         * The text "Amazon Linux" is also the JSON name of Distro.AMAZON_LINUX. Because the two
         * enums are separate types, the shared text does not collide.
         */
        @JsonProperty("Amazon Linux")
        AMAZON_LINUX(PlatformSupportUtilities.Platform.AMAZON_LINUX.getValue()),
        @JsonProperty("Amazon Linux 2")
        AMAZON_LINUX2(PlatformSupportUtilities.Platform.AMAZON_LINUX2.getValue()),

        @JsonProperty("Oracle Linux Release 5")
        ORACLE_LINUX_R5(PlatformSupportUtilities.Platform.ORACLE_LINUX_R5.getValue()),
        @JsonProperty("Oracle Linux Release 6")
        ORACLE_LINUX_R6(PlatformSupportUtilities.Platform.ORACLE_LINUX_R6.getValue()),
        @JsonProperty("Oracle Linux Release 7")
        ORACLE_LINUX_R7(PlatformSupportUtilities.Platform.ORACLE_LINUX_R7.getValue()),
        @JsonProperty("Oracle Linux Release 8")
        ORACLE_LINUX_R8(PlatformSupportUtilities.Platform.ORACLE_LINUX_R8.getValue()),

        @JsonProperty("SUSE Enterprise Server 10")
        SUSE_ENTERPRISE_SERVER_10(PlatformSupportUtilities.Platform.SUSE_ENTERPRISE_SERVER_10.getValue()),
        @JsonProperty("SUSE Enterprise Server 11")
        SUSE_ENTERPRISE_SERVER_11(PlatformSupportUtilities.Platform.SUSE_ENTERPRISE_SERVER_11.getValue()),
        @JsonProperty("SUSE Enterprise Server 12")
        SUSE_ENTERPRISE_SERVER_12(PlatformSupportUtilities.Platform.SUSE_ENTERPRISE_SERVER_12.getValue()),
        @JsonProperty("SUSE Enterprise Server 15")
        SUSE_ENTERPRISE_SERVER_15(PlatformSupportUtilities.Platform.SUSE_ENTERPRISE_SERVER_15.getValue()),

        @JsonProperty("CloudLinux 5")
        CLOUDLINUX_5(PlatformSupportUtilities.Platform.CLOUDLINUX_5.getValue()),
        @JsonProperty("CloudLinux 6")
        CLOUDLINUX_6(PlatformSupportUtilities.Platform.CLOUDLINUX_6.getValue()),
        @JsonProperty("CloudLinux 7")
        CLOUDLINUX_7(PlatformSupportUtilities.Platform.CLOUDLINUX_7.getValue()),
        @JsonProperty("CloudLinux 8")
        CLOUDLINUX_8(PlatformSupportUtilities.Platform.CLOUDLINUX_8.getValue());

        private final int                                    value;
        /**
         * Built in the static block below from every Platform constant, keyed by code.
         */
        private static final Map<Integer, Platform> PLATFORM_BY_VALUE;

        static {
            Map<Integer, Platform> map = new HashMap<>();
            Arrays.stream(values()).forEach(platform -> {
                map.put(platform.getValue(), platform);
            });
            PLATFORM_BY_VALUE = Collections.unmodifiableMap(map);
        }

        Platform(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Unlike OS and Distro, an unmapped value throws IllegalArgumentException with the value
         * in the message instead of returning null.
         */
        public static Platform forValue(int value) {
            // The map holds only enum constants and never null values, so a null lookup means the
            // code is unmapped. For example, an unmapped 9999 throws with the message "Platform:
            // 9999".
            if (PLATFORM_BY_VALUE.get(value) == null) {
                throw new IllegalArgumentException("Platform: " + value);
            }
            return PLATFORM_BY_VALUE.get(value);
        }
    }

    /**
     * Same value mapping, using PlatformSupportUtilities.Architecture values; the JSON text is
     * "32-bit", "64-bit", "sparc" or "powerpc".
     */
    public enum Architecture implements APIEnum {
        /**
         * The constant names X86 and X64 take their codes from INTEL_32 and INTEL_64 and write out
         * as "32-bit" and "64-bit".
         */
        @JsonProperty("32-bit")
        X86(PlatformSupportUtilities.Architecture.INTEL_32.getValue()),
        @JsonProperty("64-bit")
        X64(PlatformSupportUtilities.Architecture.INTEL_64.getValue()),
        @JsonProperty("sparc")
        SPARC(PlatformSupportUtilities.Architecture.SPARC.getValue()),
        @JsonProperty("powerpc")
        POWERPC(PlatformSupportUtilities.Architecture.POWERPC.getValue());

        private final int                                               value;
        /**
         * Built in the static block below from every Architecture constant, keyed by code.
         */
        private static final Map<Integer, Architecture> ARCHITECTURE_BY_ARCHITECTURE_VALUE;

        static {
            Map<Integer, Architecture> map = new HashMap<>();
            Arrays.stream(values()).forEach(architecture -> {
                map.put(architecture.getValue(), architecture);
            });
            ARCHITECTURE_BY_ARCHITECTURE_VALUE = Collections.unmodifiableMap(map);
        }

        Architecture(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * An unmapped value throws IllegalArgumentException, as Platform.forValue does.
         */
        public static Architecture forValue(int value) {
            // A null lookup can only mean an unmapped code, since the map holds only constants.
            // For example, an unmapped 77 throws with the message "Architecture: 77".
            if (ARCHITECTURE_BY_ARCHITECTURE_VALUE.get(value) == null) {
                throw new IllegalArgumentException("Architecture: " + value);
            }
            return ARCHITECTURE_BY_ARCHITECTURE_VALUE.get(value);
        }
    }


    /**
     * Type values are defined here, not taken from PlatformSupportUtilities. UNKNOWN (-1) is the
     * result TypeDeserializer uses for any input it cannot match.
     */
    public enum Type  implements APIEnum {
        /**
         * The codes 0, 1 and 2 are literals here, so the order of these constants and their codes
         * are independent.
         */
        @JsonProperty("latest")
        LATEST(0),
        @JsonProperty("latest-lts")
        LATEST_LTS(1),
        @JsonProperty("specified")
        SPECIFIED(2),
       /**
        * UNKNOWN is a real constant with its own JSON name, so an object holding it writes
        * "unknown" in responses.
        */
       @JsonProperty("unknown")
       UNKNOWN(-1);

        private final int                           value;
        /**
         * Maps -1, 0, 1 and 2 to their constants and is filled in the static block below.
         */
        private static final Map<Integer, Type> TYPE_BY_VALUE;

        static {
            Map<Integer, Type> map = new HashMap<>();
            Arrays.stream(values()).forEach(type -> {
                map.put(type.getValue(), type);
            });
            TYPE_BY_VALUE = Collections.unmodifiableMap(map);
        }

        Type(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * An unmapped value throws, while -1 resolves to UNKNOWN.
         */
        public static Type forValue(int value) {
            // forValue(2) gives SPECIFIED and forValue(-1) gives UNKNOWN, while forValue(3) throws
            // with the message "Type: 3".
            if (TYPE_BY_VALUE.get(value) == null) {
                throw new IllegalArgumentException("Type: " + value);
            }
            return TYPE_BY_VALUE.get(value);
        }

        /**
         * Builds the list of accepted type strings for messages and leaves UNKNOWN out. Adding a
         * selectable constant means adding it here too.
         */
        public static String getValidValue(){
            // The list holds the constant names in a fixed order, which the return statement then
            // rewrites.
            List<String> validValue = new ArrayList<>();
            validValue.add(LATEST.toString());
            validValue.add(LATEST_LTS.toString());
            validValue.add(SPECIFIED.toString());
            // Example: "LATEST, LATEST_LTS, SPECIFIED" becomes "latest, latest-lts, specified",
            // which matches the @JsonProperty names, assuming toString still returns the constant
            // name.
            return String.join(", ", validValue).replace("_", "-").toLowerCase();
        }
    }

    public static class TypeDeserializer extends JsonDeserializer<Type> {

        @Override
        public Type deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
            // Stays null unless a constant matches; the check after the loop replaces that null
            // with UNKNOWN.
            Type type = null;
            // For example, "latest-lts" becomes "latest_lts", which matches LATEST_LTS regardless
            // of case. "Latest" and "LATEST_LTS" also match, while "newest" matches nothing.
            for (Type t : Type.values()) {
                // The literal text "unknown" also matches and gives UNKNOWN, the same result as an
                // unmatched string.
                if (parser.getValueAsString().replace("-", "_").equalsIgnoreCase(t.name())) {
                    type = t;
                    break;
                }
            }
            // to prevent the error message when type is invalid
            if (type == null) {
                // Returning UNKNOWN instead of throwing lets the rest of the body parse, and the
                // object then carries UNKNOWN in its type field.
                type = Type.UNKNOWN;
            }
            return type;
        }
    }

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * The with* methods set the field and return this so calls can be chained. The plain setters
     * follow bean conventions.
     */
    public AgentVersionControl withID(Integer id) {
        this.id = id;
        return this;
    }

    /**
     * On an object read from a request body this stays null until something sets it, because the
     * field is read-only on input.
     */
    public OS getOS() {
        return os;
    }

    public void setOS(OS os) {
        this.os = os;
    }

    public AgentVersionControl withOS(OS os) {
        this.os = os;
        return this;
    }

    public Distro getDistro() {
        return distro;
    }

    public void setDistro(Distro distro) {
        this.distro = distro;
    }

    public AgentVersionControl withDistro(Distro distro) {
        this.distro = distro;
        return this;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public AgentVersionControl withPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public void setArchitecture(Architecture architecture) {
        this.architecture = architecture;
    }

    public AgentVersionControl withArchitecture(Architecture architecture) {
        this.architecture = architecture;
        return this;
    }

    /**
     * Null when the request had no type key or an explicit JSON null. Otherwise it is a matched
     * constant or UNKNOWN.
     */
    public Type getType() {
        return type;
    }

    /**
     * Stores any constant as given, UNKNOWN included, with no check.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public AgentVersionControl withType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * The version is a free-form string, and this class applies no format or range check to it.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AgentVersionControl withVersion(String version) {
        this.version = version;
        return this;
    }


    /**
     * Returns the stored list itself, so changes made by the caller show through in this object.
     */
    public List<AvailableVersion> getAvailableVersions() {
        return availableVersions;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list are seen here.
     */
    public void setAvailableVersions(List<AvailableVersion> availableVersions) {
        this.availableVersions = availableVersions;
    }

    /**
     * Keeps the given reference, like setAvailableVersions, and returns this for chaining.
     */
    public AgentVersionControl withAvailableVersions(List<AvailableVersion> availableVersions){
        this.availableVersions = availableVersions;
        return this;
    }
}
