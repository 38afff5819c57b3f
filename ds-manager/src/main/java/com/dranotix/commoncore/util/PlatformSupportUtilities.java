/*
 * Converts agent platforms and architectures between three forms: the numeric codes kept in agent
 * version control rows, the installer platform strings of repository packages such as "RedHat_EL7
 * x86_64", and the free text an agent reports as its host type, which is matched by regular
 * expressions. Reported text and installer strings both resolve to a PlatformWithArch. Installer
 * lookups select packages whose platform column is the platform's installer code, a space and the
 * architecture's installer code, sorted newest first. The tenant's version control, read through
 * the TN connection, may pin a version that is chosen instead of the newest.
 */
package com.dranotix.commoncore.util;

import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.AgentVersionControl;
import com.dranotix.manager.core.db.AgentVersionControlPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The operating systems, distributions, platforms and architectures that agents run on, as the
 * agent version control of a tenant stores them (by their codes), and how they meet the
 * installers in the software repository ("RedHat_EL7 x86_64", see StringUtilities).
 */
public class PlatformSupportUtilities {

    /** The agent type of an agent package of the current format. */
    static final int AGENT_PACKAGE = 6;

    /**
     * Each constant carries a numeric code returned by getValue.
     */
    public enum OS {
        WINDOWS(1), LINUX(2), UNIX(3);

        private final int value;

        OS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant carries a numeric code returned by getValue.
     */
    public enum Distro {
        RED_HAT(1), CENTOS(2), SUSE(3), UBUNTU(4), DEBIAN(5), ORACLE_LINUX(6), AMAZON_LINUX(7), CLOUDLINUX(8), SOLARIS(9), AIX(10);

        private final int value;

        Distro(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Numeric codes are the ones agent version control rows store; installer codes end installer
     * platform strings; reported names appear in brackets in reported host types.
     */
    public enum Architecture {
        INTEL_32(1, "x86", "i386", "32 bit"), INTEL_64(2, "x64", "x86_64", "64 bit"), SPARC(3, "SPARC", "sparc", "sparc"), POWERPC(4, "PowerPC", "powerpc", "powerpc");

        private final int value;
        private final String displayName;
        private final String installerCode;
        /**
         * Matched only as "(" + reportedName + ")" inside the lowercased reported host type, e.g.
         * "(64 bit)".
         */
        private final String reportedName;

        Architecture(int value, String displayName, String installerCode, String reportedName) {
            this.value = value;
            this.displayName = displayName;
            this.installerCode = installerCode;
            this.reportedName = reportedName;
        }

        public int getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getInstallerCode() {
            return installerCode;
        }

        /**
         * @throws IllegalArgumentException for a value of no architecture
         */
        public static Architecture forValue(int value) {
            // Linear search over the four constants, used to turn a stored architecture code back
            // into a constant.
            for (Architecture a : values()) {
                if (a.value == value) {
                    return a;
                }
            }
            // Callers that pass a stored code therefore fail with this exception when the stored
            // code is unknown; they don't receive null.
            throw new IllegalArgumentException("Unknown architecture " + value);
        }
    }

    /**
     * Constants are tried in declaration order, and the first pattern found anywhere in the
     * lowercased reported text wins, so the patterns use negative lookaheads to keep a shorter
     * name from claiming a longer one.
     */
    public enum Platform {
        WIN_2000_SERVER(1, "Microsoft Windows 2000 Server", "Windows", "windows 2000 server"),
        /**
         * The "(?! r2)" lookahead keeps "windows server 2003 r2" from matching here, so it reaches
         * WIN_SERVER_2003_R2 instead.
         */
        WIN_SERVER_2003(2, "Microsoft Windows Server 2003", "Windows", "windows server 2003(?! r2)"),
        WIN_SERVER_2003_R2(3, "Microsoft Windows Server 2003 R2", "Windows", "windows server 2003 r2"),
        WIN_SERVER_2008(4, "Microsoft Windows Server 2008", "Windows", "windows server 2008(?! r2)"),
        WIN_SERVER_2008_R2(5, "Microsoft Windows Server 2008 R2", "Windows", "windows server 2008 r2"),
        WIN_SERVER_2012(6, "Microsoft Windows Server 2012", "Windows", "windows server 2012(?! r2)"),
        WIN_SERVER_2012_R2(7, "Microsoft Windows Server 2012 R2", "Windows", "windows server 2012 r2"),
        WIN_SERVER_2016(8, "Microsoft Windows Server 2016", "Windows", "windows server 2016"),
        WIN_SERVER_2019(9, "Microsoft Windows Server 2019", "Windows", "windows server 2019"),
        WIN_2000_PRO(10, "Microsoft Windows 2000 Professional", "Windows", "windows 2000 professional"),
        WIN_XP(11, "Microsoft Windows XP", "Windows", "windows xp"),
        WIN_7(12, "Microsoft Windows 7", "Windows", "windows 7"),
        /**
         * Excludes "windows 8.1", which WIN_8_1 matches instead.
         */
        WIN_8(13, "Microsoft Windows 8", "Windows", "windows 8(?!\\.1)"),
        WIN_8_1(14, "Microsoft Windows 8.1", "Windows", "windows 8\\.1"),
        WIN_10(15, "Microsoft Windows 10", "Windows", "windows 10"),
        RED_HAT_ENTERPRISE_5(20, "Red Hat Enterprise 5", "RedHat_EL5", "red hat enterprise 5"),
        RED_HAT_ENTERPRISE_6(21, "Red Hat Enterprise 6", "RedHat_EL6", "red hat enterprise 6"),
        RED_HAT_ENTERPRISE_7(22, "Red Hat Enterprise 7", "RedHat_EL7", "red hat enterprise 7"),
        RED_HAT_ENTERPRISE_8(23, "Red Hat Enterprise 8", "RedHat_EL8", "red hat enterprise 8"),
        /**
         * CentOS shares its installer codes with Red Hat Enterprise, so both install the same
         * packages, and fromInstallerPlatform maps "RedHat_EL7" back to RED_HAT_ENTERPRISE_7,
         * which is declared first.
         */
        CENTOS_5(30, "CentOS 5", "RedHat_EL5", "centos 5"),
        CENTOS_6(31, "CentOS 6", "RedHat_EL6", "centos 6"),
        CENTOS_7(32, "CentOS 7", "RedHat_EL7", "centos 7"),
        CENTOS_8(33, "CentOS 8", "RedHat_EL8", "centos 8"),
        ORACLE_LINUX_R5(40, "Oracle Linux 5", "Oracle_OL5", "oracle linux 5"),
        ORACLE_LINUX_R6(41, "Oracle Linux 6", "Oracle_OL6", "oracle linux 6"),
        ORACLE_LINUX_R7(42, "Oracle Linux 7", "Oracle_OL7", "oracle linux 7"),
        ORACLE_LINUX_R8(43, "Oracle Linux 8", "Oracle_OL8", "oracle linux 8"),
        CLOUDLINUX_5(50, "CloudLinux 5", "CloudLinux_5", "cloudlinux 5"),
        CLOUDLINUX_6(51, "CloudLinux 6", "CloudLinux_6", "cloudlinux 6"),
        CLOUDLINUX_7(52, "CloudLinux 7", "CloudLinux_7", "cloudlinux 7"),
        CLOUDLINUX_8(53, "CloudLinux 8", "CloudLinux_8", "cloudlinux 8"),
        /**
         * "[a-z ]*" accepts any words between "suse" and the version, e.g. "suse linux enterprise
         * server 12".
         */
        SUSE_ENTERPRISE_SERVER_10(60, "SUSE Enterprise Server 10", "SuSE_10", "suse[a-z ]* 10"),
        SUSE_ENTERPRISE_SERVER_11(61, "SUSE Enterprise Server 11", "SuSE_11", "suse[a-z ]* 11"),
        SUSE_ENTERPRISE_SERVER_12(62, "SUSE Enterprise Server 12", "SuSE_12", "suse[a-z ]* 12"),
        SUSE_ENTERPRISE_SERVER_15(63, "SUSE Enterprise Server 15", "SuSE_15", "suse[a-z ]* 15"),
        UBUNTU_LINUX_10(70, "Ubuntu Linux 10", "Ubuntu_10.04", "ubuntu linux 10"),
        UBUNTU_LINUX_12(71, "Ubuntu Linux 12", "Ubuntu_12.04", "ubuntu linux 12"),
        UBUNTU_LINUX_14(72, "Ubuntu Linux 14", "Ubuntu_14.04", "ubuntu linux 14"),
        UBUNTU_LINUX_16(73, "Ubuntu Linux 16", "Ubuntu_16.04", "ubuntu linux 16"),
        UBUNTU_LINUX_18(74, "Ubuntu Linux 18", "Ubuntu_18.04", "ubuntu linux 18"),
        UBUNTU_LINUX_20(75, "Ubuntu Linux 20", "Ubuntu_20.04", "ubuntu linux 20"),
        DEBIAN_6(80, "Debian 6", "Debian_6", "debian 6"),
        DEBIAN_7(81, "Debian 7", "Debian_7", "debian 7"),
        DEBIAN_8(82, "Debian 8", "Debian_8", "debian 8"),
        DEBIAN_9(83, "Debian 9", "Debian_9", "debian 9"),
        DEBIAN_10(84, "Debian 10", "Debian_10", "debian 10"),
        /**
         * The lookahead keeps "amazon linux 2" for AMAZON_LINUX2.
         */
        AMAZON_LINUX(90, "Amazon Linux", "amzn1", "amazon linux(?! 2)"),
        AMAZON_LINUX2(91, "Amazon Linux 2", "amzn2", "amazon linux 2"),
        SOLARIS_10_U5(100, "Solaris 10 Update 5", "Solaris_10_U5", "solaris 10 update 5"),
        /**
         * Covers updates 7, 8, 9 and 10 to 19, e.g. "solaris 10 update 11".
         */
        SOLARIS_10_U7(101, "Solaris 10 Update 7", "Solaris_10_U7", "solaris 10 update (7|8|9|1\\d)"),
        /**
         * Excludes both spellings of 11.4, which SOLARIS_11_U4 matches.
         */
        SOLARIS_11(102, "Solaris 11", "Solaris_11", "solaris 11(?!\\.4| update 4)"),
        SOLARIS_11_U4(103, "Solaris 11.4", "Solaris_11.4", "solaris 11(\\.4| update 4)"),
        AIX_5_3(110, "AIX 5.3", "AIX_5.3", "aix 5\\.3"),
        AIX_6_1(111, "AIX 6.1", "AIX_6.1", "aix 6\\.1"),
        AIX_7_1(112, "AIX 7.1", "AIX_7.1", "aix 7\\.1"),
        AIX_7_2(113, "AIX 7.2", "AIX_7.2", "aix 7\\.2");

        private final int value;
        private final String displayName;
        private final String installerCode;
        /**
         * Lowercase patterns, matched against the lowercased reported host type.
         */
        private final java.util.regex.Pattern reported;

        Platform(int value, String displayName, String installerCode, String reportedPattern) {
            this.value = value;
            this.displayName = displayName;
            this.installerCode = installerCode;
            // Compiled once when the enum is initialized; a malformed pattern would make the whole
            // enum fail to initialize.
            this.reported = java.util.regex.Pattern.compile(reportedPattern);
        }

        public int getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getInstallerCode() {
            return installerCode;
        }

        /**
         * @throws IllegalArgumentException for a value of no platform
         */
        public static Platform forValue(int value) {
            // Linear search over all constants in declaration order, turning a stored platform
            // code back into a constant.
            for (Platform p : values()) {
                if (p.value == value) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Unknown platform " + value);
        }
    }

    /**
     * A platform with the architecture an agent runs on there.
     */
    public static class PlatformWithArch {
        /**
         * Immutable holder; both fields are set once by the constructor.
         */
        private final Platform platform;
        private final Architecture architecture;

        public PlatformWithArch(Platform platform, Architecture architecture) {
            this.platform = platform;
            this.architecture = architecture;
        }

        public Platform getPlatform() {
            return platform;
        }

        public Architecture getArchitecture() {
            return architecture;
        }
    }

    private PlatformSupportUtilities() {
    }

    /**
     * @return the platform and architecture of a platform as an agent reports it, such as "Red Hat
     *         Enterprise 7 (64 bit) (3.10.0-1160.el7.x86_64)"; null when it is not a supported one
     */
    public static PlatformWithArch getPlatformWithArchFromReportedHostType(String reportedHostType) {
        // A null reported host type gets the same null result as an unsupported one.
        if (reportedHostType == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale (e.g. Turkish dotless
        // i), which the lowercase patterns rely on.
        String h = reportedHostType.toLowerCase(Locale.ROOT);
        Platform platform = null;
        for (Platform p : Platform.values()) {
            // find() matches anywhere, so "red hat enterprise 7 (64 bit) (3.10...)" matches "red
            // hat enterprise 7" despite the trailing text.
            if (p.reported.matcher(h).find()) {
                platform = p;
                break;
            }
        }
        if (platform == null) {
            return null;
        }
        // Default when the text names no architecture in brackets.
        Architecture architecture = Architecture.INTEL_64;
        for (Architecture a : Architecture.values()) {
            // Architectures are tried in declaration order. For the javadoc example the text
            // contains "(64 bit)", so INTEL_64 is chosen; "(sparc)" would give SPARC.
            if (h.contains("(" + a.reportedName + ")")) {
                architecture = a;
                break;
            }
        }
        return new PlatformWithArch(platform, architecture);
    }

    /**
     * @return the platform and architecture of an installer platform ("RedHat_EL7 x86_64"): the
     *         first platform that packages of that code are made for; null when there is none
     */
    static PlatformWithArch fromInstallerPlatform(String installerPlatform) {
        // Relies on the returned name being the leading part of installerPlatform, because its
        // length is used below to cut off the architecture.
        String code = StringUtilities.getNoArchInstallerPlatformName(installerPlatform);
        // For "RedHat_EL7 x86_64" with the name "RedHat_EL7", the remainder trimmed is "x86_64".
        // With no remainder, arch is "" and matches no architecture, so the method returns null.
        String arch = installerPlatform.length() > code.length() ? installerPlatform.substring(code.length()).trim() : "";
        for (Platform p : Platform.values()) {
            // Both codes compare case-insensitively, and the first platform in declaration order
            // whose code matches is taken; a platform with a matching code but no matching
            // architecture falls through to later platforms.
            if (p.getInstallerCode().equalsIgnoreCase(code)) {
                for (Architecture a : Architecture.values()) {
                    if (a.getInstallerCode().equalsIgnoreCase(arch)) {
                        return new PlatformWithArch(p, a);
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the agent packages in the repository for the platform and architecture of the agent
     *         version control, newest first
     */
    public static List<AgentInstaller> getAvailableAgentInstallersByAgentVersionControl(AgentVersionControl control, T0Session session) throws SQLException {
        // A control missing either code yields an empty list, not null.
        if (control.getPlatform() == null || control.getArchitecture() == null) {
            return new ArrayList<>();
        }
        // Stored codes go through forValue, so an unknown code throws IllegalArgumentException
        // instead of returning an empty list.
        return getInstallers(Platform.forValue(control.getPlatform()), Architecture.forValue(control.getArchitecture()), session);
    }

    /**
     * The same for an agent version control of the REST API.
     */
    public static List<AgentInstaller> getAvailableAgentInstallersByAgentVersionControl(
            com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl control, T0Session session) throws SQLException {
        if (control.getPlatform() == null || control.getArchitecture() == null) {
            return new ArrayList<>();
        }
        // Uses the numeric values of the REST enums as platform and architecture codes for
        // forValue.
        return getInstallers(Platform.forValue(control.getPlatform().getValue()), Architecture.forValue(control.getArchitecture().getValue()), session);
    }

    private static List<AgentInstaller> getInstallers(Platform platform, Architecture architecture, T0Session session) throws SQLException {
        // The platform column must equal the installer code, a space and the architecture code,
        // e.g. "RedHat_EL7 x86_64", and the agent type must be AGENT_PACKAGE.
        Criteria criteria = new Criteria(new Where(AgentInstaller.PLATFORM, platform.getInstallerCode() + " " + architecture.getInstallerCode()))
                .where(Where.AND, new Where(AgentInstaller.AGENTTYPE, AGENT_PACKAGE));
        // Copied into a new ArrayList, which the following sort reorders.
        List<AgentInstaller> installers = new ArrayList<>(AgentInstallerPeer.doSelectNoAgentFile(criteria, session));
        // Arguments are swapped (b before a), so the comparison sorts versions descending and
        // index 0 is the newest.
        installers.sort((a, b) -> StringUtilities.compareSoftwareVersionStrings(b.getVersion(), a.getVersion()));
        return installers;
    }

    /**
     * @return the agent package that the tenant's agent version control chooses for the platform
     *         and architecture (the newest one when the tenant controls none); null when the
     *         repository has none
     */
    public static AgentInstaller getResultingAgentInstallerByPlatformAndArch(Platform platform, Architecture architecture, T0Connection t0Connection,
            TNConnection tnConnection) throws SQLException {
        List<AgentInstaller> installers = getInstallers(platform, architecture, t0Connection);
        // Looked up independently of the installer list, so a controlled version may name a
        // version the repository lacks.
        String version = getControlledVersion(platform, architecture, t0Connection, tnConnection);
        if (version == null) {
            // With no controlled version, the newest installer is chosen because the list is
            // sorted newest first.
            return installers.isEmpty() ? null : installers.get(0);
        }
        for (AgentInstaller installer : installers) {
            // Versions are compared by compareSoftwareVersionStrings rather than equals, so two
            // strings the comparator treats as the same version count as a match.
            if (StringUtilities.compareSoftwareVersionStrings(installer.getVersion(), version) == 0) {
                return installer;
            }
        }
        // The tenant pins a version that no package in the repository carries.
        return null;
    }

    /**
     * @return the version the tenant's agent version control sets for the platform and
     *         architecture, or null when it controls none
     */
    private static String getControlledVersion(Platform platform, Architecture architecture, T0Connection t0Connection, TNConnection tnConnection)
            throws SQLException {
        // Version control rows are selected by the numeric codes of platform and architecture, not
        // by installer codes.
        Criteria criteria = new Criteria(new Where(AgentVersionControl.PLATFORM, platform.getValue()))
                .where(Where.AND, new Where(AgentVersionControl.ARCHITECTURE, architecture.getValue()));
        // Version control rows come from the tenant database, while each row's version is resolved
        // below with both connections.
        List<AgentVersionControl> controls = AgentVersionControlPeer.doSelect(criteria, tnConnection);
        // Rows are checked in the order doSelect returns them, and the first row with a non-null
        // version decides; rows without a version are skipped.
        for (AgentVersionControl control : controls) {
            String version = control.getAgentVersion(t0Connection, tnConnection);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    /**
     * @return for each installer platform of the map, the agent version that the tenant's agent
     *         version control sets, or else the version of the newest installer (null when there is
     *         none)
     */
    public static Map<String, String> getPlatformAgentVersionMap(Map<String, AgentInstaller> latestInstallers, T0Connection t0Connection,
            TNConnection tnConnection) throws SQLException {
        // Holds the same keys as latestInstallers, with possibly null values.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, AgentInstaller> e : latestInstallers.entrySet()) {
            String version = null;
            // Keys that resolve to no platform skip the version control lookup and fall back to
            // the installer's version.
            PlatformWithArch platform = fromInstallerPlatform(e.getKey());
            if (platform != null) {
                version = getControlledVersion(platform.getPlatform(), platform.getArchitecture(), t0Connection, tnConnection);
            }
            // The controlled version takes precedence; the given installer's version is used only
            // when there is none, and the value stays null when that installer is null too.
            if (version == null && e.getValue() != null) {
                version = e.getValue().getVersion();
            }
            result.put(e.getKey(), version);
        }
        return result;
    }
}
