package com.dranotix.commoncore.util;

import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.persistence1.Where;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Text helpers, and the names of software versions and platforms.
 * <p>
 * Versions are written "major.minor.servicePack.build" ("20.0.0-1234" is the same version). The
 * database keeps them in a comparable form in which every part has five digits
 * ("00020.00000.00000.01234"), so that they sort as text.
 * <p>
 * Software packages are named "&lt;kind&gt;-&lt;platform&gt;-&lt;version&gt;.&lt;architecture&gt;.&lt;extension&gt;",
 * as "Agent-RedHat_EL7-20.0.0-1234.x86_64.zip" ("Agent-Core-Windows-..." for the Windows agent). An
 * installer platform is the platform and the architecture separated by a space ("RedHat_EL7
 * x86_64"); agents report their platform in words ("Red Hat Enterprise 7 (64 bit) (3.10.0 ...)").
 */
public class StringUtilities {

    private static final int COMPARABLE_PART_DIGITS = 5;
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+){0,3}(-\\d+)?");
    private static final Pattern INSTALLER_NAME = Pattern.compile(
            "(Agent|Relay|Appliance|Gateway|FilterDriver|KernelSupport|Help)(?:-Core)?-(.+?)-(\\d+\\.\\d+(?:\\.\\d+)*(?:-\\d+)?)(?:\\.([A-Za-z0-9_]+))?\\.(zip|msi|rpm|deb|exe|pkg|bin|gz|tgz|bff|p5p|depot|ova)$",
            Pattern.CASE_INSENSITIVE);

    /** Installer platform code, the words agents use for it, and the words shown to users. */
    private static final String[][] PLATFORMS = {
            { "Windows", "windows", "Windows" },
            { "RedHat_EL5", "red hat enterprise 5", "Red Hat Enterprise 5" },
            { "RedHat_EL6", "red hat enterprise 6", "Red Hat Enterprise 6" },
            { "RedHat_EL7", "red hat enterprise 7", "Red Hat Enterprise 7" },
            { "RedHat_EL8", "red hat enterprise 8", "Red Hat Enterprise 8" },
            { "RedHat_EL9", "red hat enterprise 9", "Red Hat Enterprise 9" },
            { "CentOS_7", "centos 7", "CentOS 7" },
            { "CentOS_8", "centos 8", "CentOS 8" },
            { "Oracle_OL6", "oracle linux 6", "Oracle Linux 6" },
            { "Oracle_OL7", "oracle linux 7", "Oracle Linux 7" },
            { "Oracle_OL8", "oracle linux 8", "Oracle Linux 8" },
            { "CloudLinux_7", "cloudlinux 7", "CloudLinux 7" },
            { "CloudLinux_8", "cloudlinux 8", "CloudLinux 8" },
            { "SuSE_11", "suse 11", "SUSE 11" },
            { "SuSE_12", "suse 12", "SUSE 12" },
            { "SuSE_15", "suse 15", "SUSE 15" },
            { "Ubuntu_14.04", "ubuntu linux 14", "Ubuntu 14.04" },
            { "Ubuntu_16.04", "ubuntu linux 16", "Ubuntu 16.04" },
            { "Ubuntu_18.04", "ubuntu linux 18", "Ubuntu 18.04" },
            { "Ubuntu_20.04", "ubuntu linux 20", "Ubuntu 20.04" },
            { "Ubuntu_22.04", "ubuntu linux 22", "Ubuntu 22.04" },
            { "Debian_8", "debian 8", "Debian 8" },
            { "Debian_9", "debian 9", "Debian 9" },
            { "Debian_10", "debian 10", "Debian 10" },
            { "Debian_11", "debian 11", "Debian 11" },
            { "amzn1", "amazon linux (", "Amazon Linux" },
            { "amzn2", "amazon linux 2", "Amazon Linux 2" },
            { "Solaris_10", "solaris 10", "Solaris 10" },
            { "Solaris_11", "solaris 11", "Solaris 11" },
            { "AIX_6.1", "aix 6.1", "AIX 6.1" },
            { "AIX_7.1", "aix 7.1", "AIX 7.1" },
            { "AIX_7.2", "aix 7.2", "AIX 7.2" },
            { "HPUX", "hp-ux", "HP-UX" } };

    /** Architecture code, the words agents use, and the words shown to users. */
    private static final String[][] ARCHITECTURES = {
            { "x86_64", "(64 bit)", "64 bit" },
            { "i386", "(32 bit)", "32 bit" },
            { "aarch64", "(64 bit arm)", "ARM 64 bit" },
            { "sparc", "(sparc)", "SPARC" },
            { "powerpc", "(powerpc)", "PowerPC" },
            { "ia64", "(itanium)", "Itanium" } };

    private StringUtilities() {
    }

    public static String trimToNull(String s) {
        return StringUtils.trimToNull(s);
    }

    public static String dropNewLines(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /**
     * @return the text without line breaks and other control characters, so that input copied
     *         into a log cannot fake log lines
     */
    public static String sanitizeUserInputForLog(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isISOControl(c) ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * @throws CharacterCodingException when the text cannot be encoded (an unpaired surrogate)
     */
    public static byte[] convertStringToUTF8(String s) throws java.nio.charset.CharacterCodingException {
        if (s == null) {
            return new byte[0];
        }
        java.nio.ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .encode(java.nio.CharBuffer.wrap(s));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * @return the text with every occurrence of find replaced, find taken literally
     */
    public static String replaceAllNoRegex(String s, String find, String replacement) {
        return StringUtils.replace(s, find, replacement);
    }

    public static boolean containsSmartQuotes(String s) {
        return s != null && (s.indexOf('\u2018') >= 0 || s.indexOf('\u2019') >= 0 || s.indexOf('\u201C') >= 0 || s.indexOf('\u201D') >= 0);
    }

    /**
     * @return a comparison of the texts, nulls first
     */
    public static int compare(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }

    /**
     * "foo-bar-baz" becomes "fooBarBaz".
     */
    public static String spinalToCamel(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean upper = false;
        for (char c : s.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * @return the text without the parts between the markers, markers included
     */
    public static String removeBetweenMarkersComments(String s, String start, String end) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        while (true) {
            int a = s.indexOf(start, from);
            if (a < 0) {
                sb.append(s.substring(from));
                break;
            }
            int b = s.indexOf(end, a + start.length());
            sb.append(s, from, a);
            if (b < 0) {
                break;
            }
            from = b + end.length();
        }
        return sb.toString();
    }

    /**
     * @return the text of HTML without tags, with entities for &lt;, &gt;, &amp; and quotes decoded
     */
    public static String removeHtmlLinksAndMarkup(String s) {
        if (s == null) {
            return null;
        }
        String text = s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "");
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /**
     * @return the text in double quotes, with quotes and backslashes in it escaped
     */
    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * @return the text without the quotes that quote added; other text as it is
     */
    public static String unquote(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            StringBuilder sb = new StringBuilder(t.length());
            for (int i = 1; i < t.length() - 1; i++) {
                char c = t.charAt(i);
                if (c == '\\' && i + 1 < t.length() - 1) {
                    c = t.charAt(++i);
                }
                sb.append(c);
            }
            return sb.toString();
        }
        return t;
    }

    /**
     * @return the first position of the character outside double quotes and not escaped with a
     *         backslash, or -1
     */
    public static int indexOfUnquotedUnescaped(String s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the next line, or null at the end; lines may end with \n, \r or \r\n
     */
    public static String readLine(BufferedReader reader) throws IOException {
        return reader.readLine();
    }

    // ---------------------------------------------------------------- lists

    /**
     * A list as the database keeps it: its items one to a line, a backslash and a line break
     * inside an item escaped as "\\" and "\n".
     */
    public static String escapeListStringForDB(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (String line : text.split("\r\n|\r|\n|,")) {
            String item = line.trim();
            if (item.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(item.replace("\\", "\\\\"));
        }
        return sb.toString();
    }

    /**
     * @return the list for editing: its items one to a line
     */
    public static String unescapeListString(String stored) {
        if (stored == null) {
            return "";
        }
        return stored.replace("\\\\", "\\");
    }

    /**
     * @return the items of the stored list separated by commas, without comments (after '#')
     */
    public static String convertEscapeListStringToSimpleList(String stored) {
        if (stored == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : unescapeListString(stored).split("\n")) {
            int hash = line.indexOf('#');
            String item = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!item.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- XML

    /**
     * Makes document builders that read no external entities or document types.
     */
    public static class SecureDocumentBuilderFactory {
        private final DocumentBuilderFactory factory;

        SecureDocumentBuilderFactory(boolean validating) {
            factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException("The XML parser cannot be made secure", e);
            }
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setValidating(validating);
        }

        public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
            return factory.newDocumentBuilder();
        }
    }

    public static SecureDocumentBuilderFactory getSecureDocumentBuilder() {
        return new SecureDocumentBuilderFactory(false);
    }

    public static Document parseXmlFile(String xml, boolean validating) throws ParserConfigurationException, SAXException, IOException {
        return parseXmlFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), validating);
    }

    public static Document parseXmlFile(InputStream in, boolean validating) throws ParserConfigurationException, SAXException, IOException {
        return new SecureDocumentBuilderFactory(validating).getDocumentBuilder().parse(in);
    }

    // ---------------------------------------------------------------- network

    /**
     * @return the host in brackets when it is an IPv6 address, so that ":port" can follow
     */
    public static String getHostNameForPortConcat(String host) {
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            return "[" + host + "]";
        }
        return host;
    }

    /**
     * @return the host and the port (null when none) of "host:port", "[v6]:port", "v6" or "host"
     * @throws ValidationException when a bracketed IPv6 address is not closed or is followed by
     *             anything but ":port"
     */
    public static String[] getAddressAndPort(String address) throws com.dranotix.commoncore.exceptions.ValidationException {
        if (address == null) {
            return new String[] { "", null };
        }
        String a = address.trim();
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            String rest = close > 0 ? a.substring(close + 1) : null;
            if (rest == null || !(rest.isEmpty() || rest.startsWith(":"))) {
                throw new com.dranotix.commoncore.exceptions.ValidationException(
                        new com.pelsavio.ds.platform.objects.Resource(com.pelsavio.ds.platform.objects.CoreNamespace.CNS, "error.invalidAddress",
                                new Object[] { address }));
            }
            return new String[] { a.substring(1, close), rest.startsWith(":") ? rest.substring(1) : null };
        }
        int colon = a.indexOf(':');
        if (colon >= 0 && colon == a.lastIndexOf(':')) {
            return new String[] { a.substring(0, colon), a.substring(colon + 1) };
        }
        return new String[] { a, null };
    }

    /**
     * @throws NumberFormatException when the text is not a dotted IPv4 address
     */
    public static long ipv4StringToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new NumberFormatException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String p : parts) {
            int b = Integer.parseInt(p);
            if (b < 0 || b > 255) {
                throw new NumberFormatException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * @return the operator that a REST paging parameter names: eq, ne, lt, le, gt, ge; for any
     *         other, IS_NULL, which no ID or time meets, so an unknown operator matches nothing
     */
    public static Where.Operator getWhereOperator(String op) {
        switch (op.trim().toLowerCase(Locale.ROOT)) {
        case "eq":
            return Where.Operator.EQUAL;
        case "ne":
            return Where.Operator.NOT_EQUAL;
        case "lt":
            return Where.Operator.LESS_THAN;
        case "le":
            return Where.Operator.LESS_THAN_OR_EQUAL_TO;
        case "gt":
            return Where.Operator.GREATER_THAN;
        case "ge":
            return Where.Operator.GREATER_THAN_OR_EQUAL_TO;
        default:
            return Where.Operator.IS_NULL;
        }
    }

    // ---------------------------------------------------------------- versions

    public static boolean isValidVersionString(String version) {
        return version != null && VERSION.matcher(version.trim()).matches();
    }

    /**
     * The parts of a version: its dotted parts, and a build that may follow a '-' ("20.0-1234" is
     * 20.0.0 build 1234).
     */
    public static String[] versionTokens(String version) {
        String v = version.trim();
        int dash = v.indexOf('-');
        String[] tokens = (dash >= 0 ? v.substring(0, dash) : v).split("\\.");
        if (dash >= 0 && tokens.length < 4) {
            int dotted = tokens.length;
            tokens = Arrays.copyOf(tokens, 4);
            Arrays.fill(tokens, dotted, 3, "0");
            tokens[3] = v.substring(dash + 1).split("[.\\-]")[0];
        }
        return tokens;
    }

    private static int[] versionParts(String version) {
        int[] parts = new int[4];
        if (version == null) {
            return parts;
        }
        String[] tokens = versionTokens(version);
        for (int i = 0; i < 4 && i < tokens.length; i++) {
            try {
                parts[i] = Integer.parseInt(tokens[i].replaceAll("^0+(?=\\d)", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
        return parts;
    }

    /**
     * @return -1, 0 or 1 as the first version is older than, the same as or newer than the second
     */
    public static int compareSoftwareVersionStrings(String v1, String v2) {
        int[] a = versionParts(v1);
        int[] b = versionParts(v2);
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * @return -1, 0 or 1 comparing only the release stream (major.minor) of the versions
     */
    public static int compareSoftwareVersionStreamStrings(String v1, String v2) {
        int[] a = versionParts(v1);
        int[] b = versionParts(v2);
        for (int i = 0; i < 2; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * @return the comparable form, as "00020.00000.00000.01234"; text that is not a version as it
     *         is
     */
    public static String toComparableVersion(String version) {
        if (!isValidVersionString(version)) {
            return version;
        }
        int[] parts = versionParts(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(StringUtils.leftPad(Integer.toString(parts[i]), COMPARABLE_PART_DIGITS, '0'));
        }
        return sb.toString();
    }

    /**
     * @return the readable form of a version, as "20.0.0.1234"
     */
    public static String toReadableVersion(String version) {
        if (version == null || version.isEmpty() || !isValidVersionString(version)) {
            return version;
        }
        int[] parts = versionParts(version);
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
    }

    /**
     * @return the comparable form once the in-service upgrade task that converts the stored
     *         versions has run; the version as it is before that
     */
    public static String toComparableVersionForInServiceUpgrade(UpgradeTaskRegistries.UpgradeTaskRegistry registry, Class<?> upgradeTask, String version) {
        if (registry != null && registry.hasTaskCompleted(upgradeTask)) {
            return toComparableVersion(version);
        }
        return version;
    }

    /**
     * @return the version that an agent reports ("20.0.0-1234" or "20.0.0.1234 ..."), readable, or
     *         "" when it reports none
     */
    public static String getAgentVersion(String agentReportedVersion) {
        if (agentReportedVersion == null) {
            return "";
        }
        Matcher m = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?([.\\-]\\d+)?").matcher(agentReportedVersion);
        return m.find() ? toReadableVersion(m.group()) : "";
    }

    // ---------------------------------------------------------------- platforms

    private static Matcher installer(String name) {
        if (name == null) {
            return null;
        }
        Matcher m = INSTALLER_NAME.matcher(name.trim());
        return m.matches() ? m : null;
    }

    /**
     * @return the installer platform of a package name ("RedHat_EL7 x86_64"), or "" when the name
     *         is not a package name
     */
    public static String getPlatformFromInstallerName(String name) {
        Matcher m = installer(name);
        if (m == null) {
            return "";
        }
        return m.group(4) == null ? m.group(2) : m.group(2) + " " + m.group(4);
    }

    /**
     * @return the readable version of a package name, or "" when the name is not a package name
     */
    public static String getVersionFromInstallerName(String name) {
        Matcher m = installer(name);
        return m == null ? "" : toReadableVersion(m.group(3));
    }

    /**
     * @return the platform of a package name in words ("Red Hat Enterprise 7 (64 bit)")
     */
    public static String getVisiblePlatformFromInstallerName(String name) {
        String platform = getPlatformFromInstallerName(name);
        if (platform.isEmpty()) {
            return "";
        }
        String code = getNoArchInstallerPlatformName(platform);
        String arch = platform.length() > code.length() ? platform.substring(code.length()).trim() : "";
        String words = code;
        for (String[] p : PLATFORMS) {
            if (p[0].equalsIgnoreCase(code)) {
                words = p[2];
                break;
            }
        }
        for (String[] a : ARCHITECTURES) {
            if (a[0].equalsIgnoreCase(arch)) {
                return words + " (" + a[2] + ")";
            }
        }
        return arch.isEmpty() ? words : words + " (" + arch + ")";
    }

    /**
     * @return the installer platform without its architecture: "RedHat_EL7 x86_64" gives
     *         "RedHat_EL7"
     */
    public static String getNoArchInstallerPlatformName(String platform) {
        if (platform == null) {
            return null;
        }
        int space = platform.indexOf(' ');
        return space < 0 ? platform : platform.substring(0, space);
    }

    /**
     * @return the installer platform ("RedHat_EL7 x86_64") of the platform an agent reports, or
     *         "" when it is not one that packages are made for
     */
    public static String getInstallerPlatformFromHostPlatform(String hostPlatform) {
        if (hostPlatform == null) {
            return "";
        }
        String h = hostPlatform.toLowerCase(Locale.ROOT);
        String code = null;
        for (String[] p : PLATFORMS) {
            if (h.contains(p[1])) {
                code = p[0];
            }
        }
        if (code == null) {
            return "";
        }
        String arch = "x86_64";
        for (String[] a : ARCHITECTURES) {
            if (h.contains(a[1])) {
                arch = a[0];
                break;
            }
        }
        return code + " " + arch;
    }

    /**
     * @return whether the platform and architecture of a manager node match an installer platform
     *         given with the architecture wanted
     */
    public static boolean comparePlatformArch(String nodePlatform, String nodeArchitecture, String installerPlatform, String architecture) {
        if (nodePlatform == null || installerPlatform == null) {
            return false;
        }
        String wanted = architecture == null ? "" : architecture.toLowerCase(Locale.ROOT);
        String nodeArch = nodeArchitecture == null ? "" : nodeArchitecture.toLowerCase(Locale.ROOT);
        boolean archMatches = nodeArch.contains(wanted) || ("x64".equals(wanted) && (nodeArch.contains("64") || nodeArch.contains("amd64")));
        String installer = getNoArchInstallerPlatformName(getInstallerPlatformFromHostPlatform(nodePlatform));
        String target = getNoArchInstallerPlatformName(installerPlatform);
        return archMatches && (nodePlatform.equalsIgnoreCase(installerPlatform) || (!installer.isEmpty() && installer.equalsIgnoreCase(target)));
    }

    /**
     * @return the installer platform of an appliance: appliances from 10.0 run on Red Hat 7,
     *         older ones on Red Hat 6
     */
    public static String getPlatformFromApplianceInstallerVersion(String version) {
        return versionParts(version)[0] >= 10 ? "RedHat_EL7 x86_64" : "RedHat_EL6 x86_64";
    }

    public static boolean isWindowsHostPlatform(String platform) {
        return platform != null && platform.toLowerCase(Locale.ROOT).contains("windows");
    }

    public static boolean isLinuxHostPlatform(String platform) {
        if (platform == null) {
            return false;
        }
        String p = platform.toLowerCase(Locale.ROOT);
        return p.contains("linux") || p.contains("red hat") || p.contains("redhat") || p.contains("centos") || p.contains("suse")
                || p.contains("ubuntu") || p.contains("debian") || p.contains("amzn") || p.contains("oracle_ol") || p.contains("cloudlinux");
    }

    public static boolean isSolarisHostPlatform(String platform) {
        return platform != null && platform.toLowerCase(Locale.ROOT).contains("solaris");
    }

    public static boolean isHPUXHostPlatform(String platform) {
        return platform != null && platform.toLowerCase(Locale.ROOT).replace("-", "").contains("hpux");
    }

    /**
     * @return true for Solaris, AIX and HP-UX
     */
    public static boolean isUnixNotLinuxHostPlatform(String platform) {
        return isSolarisHostPlatform(platform) || isHPUXHostPlatform(platform) || (platform != null && platform.toLowerCase(Locale.ROOT).contains("aix"));
    }

    public static boolean isArchitecture32bit(String platform) {
        if (platform == null) {
            return false;
        }
        String p = platform.toLowerCase(Locale.ROOT);
        return p.contains("32 bit") || p.contains("i386") || p.contains("i686") || p.contains("x86)") || p.endsWith(" x86");
    }

    private static final Pattern WINDOWS_SERVER_YEAR = Pattern.compile("windows server (\\d{4})( r2)?");

    /**
     * @return true for Windows Server 2008 R2 and every later Windows server or client (7 and
     *         later)
     */
    public static boolean isWindows2008R2OrAbove(String platform) {
        if (!isWindowsHostPlatform(platform)) {
            return false;
        }
        String p = platform.toLowerCase(Locale.ROOT);
        Matcher m = WINDOWS_SERVER_YEAR.matcher(p);
        if (m.find()) {
            int year = Integer.parseInt(m.group(1));
            return year > 2008 || (year == 2008 && m.group(2) != null);
        }
        Matcher client = Pattern.compile("windows (\\d+(\\.\\d+)?)").matcher(p);
        if (client.find()) {
            return Double.parseDouble(client.group(1)) >= 7;
        }
        return false;
    }

    /**
     * @return the platform name that a virtual machine's VMware guest type gives: the guest type
     *         ids ("windows7Server64Guest", "rhel7_64Guest") become words that the other platform
     *         checks understand
     */
    public static String normalizeVMwarePlatformName(String vmwareType) {
        if (vmwareType == null) {
            return "";
        }
        String t = vmwareType.toLowerCase(Locale.ROOT);
        String bits = t.contains("64") ? " (64 bit)" : " (32 bit)";
        if (t.startsWith("win")) {
            return "Microsoft Windows" + bits;
        }
        Matcher rhel = Pattern.compile("^rhel(\\d+)").matcher(t);
        if (rhel.find()) {
            return "Red Hat Enterprise " + rhel.group(1) + bits;
        }
        return vmwareType;
    }

    /**
     * @return the short platform name: the reported platform without its details in parentheses
     *         other than the bitness ("Red Hat Enterprise 7 (64 bit)")
     */
    public static String formatShortPlatformString(String platform) {
        if (platform == null) {
            return "";
        }
        Matcher m = Pattern.compile("^(.*?\\((?:32|64) bit\\))").matcher(platform);
        if (m.find()) {
            return m.group(1).trim();
        }
        int paren = platform.indexOf('(');
        return (paren > 0 ? platform.substring(0, paren) : platform).trim();
    }

    /**
     * The newest software of each agent type and platform wanted (all platforms when the set is
     * null), from the security update server's software entries.
     */
    public static List<SoftwareUpdateEntry> getSoftwareToDownload(List<SoftwareUpdateEntry> entries, Set<String> platforms) {
        Map<String, SoftwareUpdateEntry> newest = new LinkedHashMap<>();
        if (entries != null) {
            for (SoftwareUpdateEntry e : entries) {
                String platform = e.getPlatform();
                if (platforms != null && !platforms.contains(platform)) {
                    continue;
                }
                String key = e.getAgentType() + "|" + platform;
                SoftwareUpdateEntry current = newest.get(key);
                if (current == null || compareSoftwareVersionStrings(e.getVersion(), current.getVersion()) > 0) {
                    newest.put(key, e);
                }
            }
        }
        return new ArrayList<>(newest.values());
    }
}
