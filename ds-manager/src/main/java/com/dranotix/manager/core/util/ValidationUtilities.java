/*
 * Checks administrator and agent input with static predicates that share a few private helpers.
 * parseInt accepts only trimmed ASCII digits that fit an int, ipv4ToLong and ipv6ToBytes turn
 * addresses into comparable values, and listEntries splits list text into trimmed entries. The
 * list checks send every entry through the same single-value checks that a lone field gets. No
 * state is kept between calls and no call order is needed.
 */
package com.dranotix.manager.core.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks of what administrators and agents enter: names, addresses, ports, lists, versions and
 * passwords. Each check returns false for bad input (null included) and never throws.
 * <p>
 * Lists (IP, MAC, port) hold one entry per line or entries separated by commas; with
 * allowComments, text after a '#' on a line is a comment.
 */
public class ValidationUtilities {

    /** The longest description a stored object takes. */
    public static final int MAX_DESCRIPTION_LENGTH = 2000;

    /** The longest name a stored object takes. */
    public static final int MAX_NAME_LENGTH = 254;

    /** The longest rule XML (as stored) a rule takes. */
    public static final int MAX_RULE_XML_LENGTH = 4 * 1024 * 1024;

    /** The largest number of connections a stateful configuration may limit to. */
    public static final int MAX_NUMBER_OF_CONNECTIONS = 1000000;

    /** The largest ACK storm threshold. */
    public static final int MAX_NUMBER_OF_ACK_STORM_PACKETS = 10000;

    /**
     * Which address families a list may hold.
     */
    public enum IPAddressValidationType {
        /**
         * isValidIPList tests IPv4 forms unless the type is IPv6Validation and IPv6 forms unless
         * it is IPv4Validation, so IPv4Andv6Validation tries both families on each entry.
         */
        IPv4Validation, IPv6Validation, IPv4Andv6Validation
    }

    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){0,3}");
    /**
     * Five hex groups of 8-4-4-4-12 digits in either case, with no braces; the version and variant
     * digits are not checked.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /**
     * The lookahead caps the whole name at 253 characters. Each label is 1 to 63 characters,
     * starts and ends with a letter, digit or underscore, and has hyphens only inside, so "a-.com"
     * fails. One trailing dot is allowed.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*\\.?");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");
    /**
     * Six hex pairs joined by ':' or '-' or twelve bare hex digits. Each separator is matched on
     * its own, so mixed separators such as "00:11-22:33:44:55" also match.
     */
    private static final Pattern MAC = Pattern.compile("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}|[0-9a-fA-F]{12}");
    /**
     * Needs at least one digit, so an empty string fails; used by isHex and by the IPv6 group
     * parser.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]+");
    /**
     * ASCII punctuation plus the space character; stringContainsSpecialCharacters also counts
     * non-ASCII characters that are neither letters nor digits.
     */
    private static final String SPECIAL_CHARACTERS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ ";

    /**
     * Only static methods, so no instances.
     */
    private ValidationUtilities() {
    }

    // ------------------------------------------------------------------ text

    public static boolean isValidName(String name) {
        // Blankness is judged after trimming, but the length limit counts the untrimmed string in
        // UTF-16 units. Tabs and line breaks are control characters, so a multi-line name fails.
        return name != null && !name.trim().isEmpty() && name.length() <= MAX_NAME_LENGTH && !containsControlCharacters(name);
    }

    /**
     * A missing or empty description is valid; only the length is limited.
     */
    public static boolean isValidDescription(String description) {
        return description == null || description.length() <= MAX_DESCRIPTION_LENGTH;
    }

    /**
     * Length is counted in characters, not encoded bytes; null is valid.
     */
    public static boolean isValidRuleXMLSize(String ruleXML) {
        return ruleXML == null || ruleXML.length() <= MAX_RULE_XML_LENGTH;
    }

    /**
     * A user name: not blank, at most 254 characters, no control characters, no leading or
     * trailing spaces.
     */
    public static boolean isValidUsername(String username) {
        // Comparing with the trimmed form refuses leading or trailing spaces: " bob" passes
        // isValidName but fails here.
        return isValidName(username) && username.equals(username.trim());
    }

    /**
     * A tenant name: as a user name, without the characters that separate tenant and user in
     * sign-in forms and URLs (/ \ : @).
     */
    public static boolean isValidTenantName(String tenantName) {
        return isValidUsername(tenantName) && tenantName.indexOf('/') < 0 && tenantName.indexOf('\\') < 0
                && tenantName.indexOf(':') < 0 && tenantName.indexOf('@') < 0;
    }

    /**
     * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
     */
    private static boolean containsControlCharacters(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * No "0x" prefix and no length limit: "1F" passes, "0x1F" fails. Unlike isValidUUID, no
     * trimming.
     */
    public static boolean isHex(String s) {
        return s != null && HEX.matcher(s).matches();
    }

    /**
     * Surrounding whitespace is trimmed before matching, so " <uuid> " passes.
     */
    public static boolean isValidUUID(String s) {
        return s != null && UUID_PATTERN.matcher(s.trim()).matches();
    }

    /**
     * The length limit is applied before trimming, the pattern after it.
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        return emailAddress != null && emailAddress.length() <= MAX_NAME_LENGTH && EMAIL.matcher(emailAddress.trim()).matches();
    }

    /**
     * Only letters, digits and the allowed characters.
     */
    public static boolean stringContainsOnlyAlphaNumericCharacters(String s, char[] allowed) {
        // Null fails, but an empty string passes because the loop never runs.
        if (s == null) {
            return false;
        }
        String allowedChars = new String(allowed);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isLetterOrDigit is Unicode-aware, so accented letters and non-Latin digits pass
            // without being listed.
            if (!Character.isLetterOrDigit(c) && allowedChars.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean stringContainsAlphaCharacters(String s) {
        // These four checks walk UTF-16 units, so a character outside the Basic Multilingual Plane
        // is seen as two surrogates and matches none of them.
        return s != null && s.chars().anyMatch(Character::isLetter);
    }

    public static boolean stringContainsNumericCharacters(String s) {
        return s != null && s.chars().anyMatch(Character::isDigit);
    }

    public static boolean stringContainsUpperCharacters(String s) {
        return s != null && s.chars().anyMatch(Character::isUpperCase);
    }

    public static boolean stringContainsLowerCharacters(String s) {
        return s != null && s.chars().anyMatch(Character::isLowerCase);
    }

    public static boolean stringContainsSpecialCharacters(String s) {
        // A character counts when it is in the ASCII list, or above 127 and neither letter nor
        // digit: '€' counts, 'é' does not, and a tab counts as neither.
        return s != null && s.chars().anyMatch(c -> SPECIAL_CHARACTERS.indexOf(c) >= 0 || (!Character.isLetterOrDigit(c) && c > 127));
    }

    /**
     * The password is neither the user name nor the user name backwards, ignoring case.
     */
    public static boolean isPasswordNotSameAsUsernameOrReverse(String username, String password) {
        // With either value missing there is nothing to compare, so the check passes.
        if (username == null || password == null) {
            return true;
        }
        // Locale.ROOT keeps lower-casing independent of the default locale, as in Turkish, where
        // 'I' would become a dotless i.
        String user = username.toLowerCase(Locale.ROOT);
        String pass = password.toLowerCase(Locale.ROOT);
        // Example: user "Admin" and password "NIMDA" lower-case to "admin" and "nimda"; the
        // reversed user is "nimda", so the check fails.
        return !pass.equals(user) && !pass.equals(new StringBuilder(user).reverse().toString());
    }

    // ------------------------------------------------------------------ versions

    /**
     * A version of up to four numbers: 10, 10.2, 10.2.0.1234. Blank means "any" and is valid.
     */
    public static boolean isValidAgentVersion(String version) {
        // Trimmed before matching, so " 10.2 " is valid.
        return version == null || version.trim().isEmpty() || VERSION.matcher(version.trim()).matches();
    }

    /**
     * Manager versions share the agent format.
     */
    public static boolean isValidManagerVersion(String version) {
        return isValidAgentVersion(version);
    }

    // ------------------------------------------------------------------ numbers

    public static boolean isValidPort(int port) {
        // Port 0 is refused.
        return port >= 1 && port <= 65535;
    }

    public static boolean isValidPort(String port) {
        // parseInt yields null for signs, inner spaces, non-digits and values beyond int range,
        // all of which fail here.
        Integer value = parseInt(port);
        return value != null && isValidPort(value);
    }

    public static boolean isValidProtocolNumber(int protocol) {
        // The IP protocol field is one byte, 0 to 255.
        return protocol >= 0 && protocol <= 255;
    }

    public static boolean isValidProtocolNumber(String protocol) {
        Integer value = parseInt(protocol);
        return value != null && isValidProtocolNumber(value);
    }

    /**
     * One protocol number, or two packed in one number (the second in the high byte, as TCP+UDP
     * is 17 * 256 + 6).
     */
    public static boolean isValidDoubleProtocolNumber(int protocol) {
        // TCP+UDP packs to 17 * 256 + 6 = 4358, within the 16-bit range 0 to 65535.
        return protocol >= 0 && protocol <= 0xFFFF;
    }

    public static boolean isValidDoubleProtocolNumber(String protocol) {
        Integer value = parseInt(protocol);
        return value != null && isValidDoubleProtocolNumber(value);
    }

    /**
     * An Ethernet frame type (EtherType) number.
     */
    public static boolean isValidFrameNumber(int frame) {
        // EtherType is a 16-bit field, 0 to 65535.
        return frame >= 0 && frame <= 0xFFFF;
    }

    /**
     * Firewall rule actions: 0 log only, 1 allow, 2 deny, 3 force allow, 4 bypass.
     */
    public static boolean isValidFilterAction(int filterAction) {
        return filterAction >= 0 && filterAction <= 4;
    }

    public static boolean isValidNumberOfConnections(String number) {
        Integer value = parseInt(number);
        // Zero and values above one million fail; "1000000" passes.
        return value != null && value >= 1 && value <= MAX_NUMBER_OF_CONNECTIONS;
    }

    public static boolean isValidNumberOfAckStormPackets(String number) {
        Integer value = parseInt(number);
        return value != null && value >= 1 && value <= MAX_NUMBER_OF_ACK_STORM_PACKETS;
    }

    /**
     * Strict integer parsing: "007" gives 7, while "+5", "-5", "1 2" and "99999999999" give null.
     */
    private static Integer parseInt(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        // Integer.valueOf would accept a sign and non-ASCII digits, so the ASCII digit check runs
        // first.
        if (trimmed.isEmpty() || containsNonDigits(trimmed)) {
            return null;
        }
        try {
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * ASCII digits only; an empty string has no non-digit and returns false.
     */
    private static boolean containsNonDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ addresses

    /**
     * A dotted IPv4 address; with allowPrefix also with a /prefix (0-32).
     */
    public static boolean isValidIPv4(String ip, boolean allowPrefix) {
        if (ip == null) {
            return false;
        }
        String value = ip.trim();
        int slash = value.indexOf('/');
        if (slash >= 0) {
            if (!allowPrefix) {
                return false;
            }
            Integer prefix = parseInt(value.substring(slash + 1));
            if (prefix == null || prefix > 32) {
                return false;
            }
            value = value.substring(0, slash);
        }
        // ipv4ToLong gives -1 for failure and 0 to 2^32-1 otherwise, so any non-negative result is
        // a valid address.
        return ipv4ToLong(value) >= 0;
    }

    /**
     * @return the address as a number, or -1 when it is not a dotted IPv4 address
     */
    static long ipv4ToLong(String ip) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails
        // instead of losing its trailing dot.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long result = 0;
        for (String part : parts) {
            // Each octet is 1 to 3 ASCII digits; leading zeros are read as decimal, so "010" is
            // 10.
            if (part.isEmpty() || part.length() > 3 || containsNonDigits(part)) {
                return -1;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            result = (result << 8) | octet;
        }
        return result;
    }

    public static boolean isValidIPv6(String ip) {
        if (ip == null) {
            return false;
        }
        String value = ip.trim();
        // A zone id after '%' is dropped unchecked: "fe80::1%eth0" is judged as "fe80::1".
        int percent = value.indexOf('%');
        if (percent >= 0) {
            value = value.substring(0, percent);
        }
        return ipv6ToBytes(value) != null;
    }

    /**
     * @return the 16 bytes of the address, or null when it is not a valid IPv6 address
     */
    static byte[] ipv6ToBytes(String ip) {
        // Every IPv6 form has a colon, so a string without one is refused at once.
        if (ip.isEmpty() || ip.indexOf(':') < 0) {
            return null;
        }
        String head = ip;
        String tail = "";
        int doubleColon = ip.indexOf("::");
        if (doubleColon >= 0) {
            // A second "::" is ambiguous and refused; ":::" finds one at index 0 and another at
            // index 1.
            if (ip.indexOf("::", doubleColon + 1) >= 0) {
                return null;
            }
            head = ip.substring(0, doubleColon);
            tail = ip.substring(doubleColon + 2);
        }
        // An empty side (as in "::1" or "fe80::") yields no groups; a bad field yields null.
        List<Integer> headGroups = ipv6Groups(head);
        List<Integer> tailGroups = ipv6Groups(tail);
        if (headGroups == null || tailGroups == null) {
            return null;
        }
        int count = headGroups.size() + tailGroups.size();
        // Without "::" exactly eight groups are needed; with it at most seven, as "::" stands for
        // at least one zero group. "1:2:3:4:5:6:7::" passes, "1:2:3:4:5:6:7:8::" fails. A dotted
        // IPv4 tail counts as two groups.
        if ((doubleColon < 0 && count != 8) || (doubleColon >= 0 && count > 7)) {
            return null;
        }
        // A new array is zero-filled, so the gap that "::" leaves is zeros.
        byte[] bytes = new byte[16];
        int i = 0;
        for (int group : headGroups) {
            bytes[i++] = (byte) (group >> 8);
            bytes[i++] = (byte) group;
        }
        // Tail groups are written right-aligned: "fe80::1" puts 0xfe,0x80 at bytes 0-1 and
        // 0x00,0x01 at bytes 14-15.
        i = 16 - tailGroups.size() * 2;
        for (int group : tailGroups) {
            bytes[i++] = (byte) (group >> 8);
            bytes[i++] = (byte) group;
        }
        return bytes;
    }

    private static List<Integer> ipv6Groups(String part) {
        List<Integer> groups = new ArrayList<>();
        if (part.isEmpty()) {
            return groups;
        }
        // The -1 limit keeps empty fields, so a single stray colon fails: head ":1" in ":1::2"
        // splits into "" and "1".
        String[] fields = part.split(":", -1);
        for (int f = 0; f < fields.length; f++) {
            String field = fields[f];
            if (f == fields.length - 1 && field.indexOf('.') >= 0) {
                long v4 = ipv4ToLong(field);
                if (v4 < 0) {
                    return null;
                }
                groups.add((int) (v4 >> 16));
                groups.add((int) (v4 & 0xFFFF));
            } else {
                // Each hex field is 1 to 4 digits, so "12345" fails.
                if (field.isEmpty() || field.length() > 4 || !HEX.matcher(field).matches()) {
                    return null;
                }
                groups.add(Integer.parseInt(field, 16));
            }
        }
        return groups;
    }

    /**
     * An IPv4 address, or (allowIPv6) an IPv6 address; with allowPrefix a /prefix is accepted.
     */
    public static boolean isValidIP(String ip, boolean allowPrefix, boolean allowIPv6) {
        // IPv4 is tried first with prefixes up to 32; anything else is retried as IPv6 with
        // prefixes up to 128 when allowed.
        if (isValidIPv4(ip, allowPrefix)) {
            return true;
        }
        if (!allowIPv6 || ip == null) {
            return false;
        }
        String value = ip.trim();
        int slash = value.indexOf('/');
        if (slash >= 0) {
            if (!allowPrefix) {
                return false;
            }
            Integer prefix = parseInt(value.substring(slash + 1));
            if (prefix == null || prefix > 128) {
                return false;
            }
            value = value.substring(0, slash);
        }
        return isValidIPv6(value);
    }

    /**
     * A dotted IPv4 mask (contiguous ones, e.g. 255.255.255.0) or a prefix length 0-32.
     */
    public static boolean isValidIPMask(String mask) {
        return isValidIPMask(mask, false);
    }

    /**
     * @param allowEmpty whether a blank mask (no mask) is valid
     */
    public static boolean isValidIPMask(String mask, boolean allowEmpty) {
        // Null or blank returns allowEmpty without further checks.
        if (mask == null || mask.trim().isEmpty()) {
            return allowEmpty;
        }
        String value = mask.trim();
        // A bare number is a prefix length: "24" passes, "33" fails.
        Integer prefix = parseInt(value);
        if (prefix != null) {
            return prefix <= 32;
        }
        long bits = ipv4ToLong(value);
        if (bits < 0) {
            return false;
        }
        long inverted = ~bits & 0xFFFFFFFFL;
        return (inverted & (inverted + 1)) == 0;
    }

    /**
     * An IPv6 prefix length 0-128; empty is not valid.
     */
    public static boolean isValidIPv6Mask(String mask) {
        return isValidIPv6Mask(mask, false);
    }

    public static boolean isValidIPv6Mask(String mask, boolean allowEmpty) {
        if (mask == null || mask.trim().isEmpty()) {
            return allowEmpty;
        }
        // Only a prefix length is accepted for IPv6, never a dotted form.
        Integer prefix = parseInt(mask.trim());
        return prefix != null && prefix <= 128;
    }

    public static boolean isValidIPv4Range(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        long start = ipv4ToLong(from.trim());
        long end = ipv4ToLong(to.trim());
        // Start equal to end is a one-address range and passes; a prefix on either end fails in
        // ipv4ToLong.
        return start >= 0 && end >= 0 && start <= end;
    }

    public static boolean isValidIPv6Range(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        // Unlike isValidIPv6, a zone id is not stripped here, so "fe80::1%eth0" fails as a range
        // end.
        byte[] start = ipv6ToBytes(from.trim());
        byte[] end = ipv6ToBytes(to.trim());
        if (start == null || end == null) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            // Bytes are signed in Java, so & 0xFF is needed: 0x80 would otherwise read as -128 and
            // sort below 0x7F.
            int a = start[i] & 0xFF;
            int b = end[i] & 0xFF;
            if (a != b) {
                // The first differing byte, from the most significant, decides the order.
                return a < b;
            }
        }
        return true;
    }

    /**
     * A host name (letters, digits, '-', '_' in dot-separated labels) or, when allowIP, an IPv4 or
     * IPv6 address.
     */
    public static boolean isValidHostnameOrIP(String host, boolean allowIP) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        String value = host.trim();
        // Brackets are stripped only for the IPv6 test, so "[::1]" passes; prefixes are never
        // allowed here.
        if (allowIP && (isValidIPv4(value, false) || isValidIPv6(value.startsWith("[") && value.endsWith("]")
                ? value.substring(1, value.length() - 1) : value))) {
            return true;
        }
        // A name of digits and dots only would be a malformed address, not a host name.
        return HOSTNAME.matcher(value).matches() && containsNonDigits(value.replace(".", ""));
    }

    public static boolean isValidURL(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            return uri.getScheme() != null && uri.getHost() != null
                    && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * A valid URL whose scheme is the protocol given.
     */
    public static boolean isValidURLWithProtocol(String url, String protocol) {
        // Since isValidURL already requires http or https, only those two protocols can ever match
        // here.
        if (!isValidURL(url)) {
            return false;
        }
        try {
            return protocol.equalsIgnoreCase(new URI(url.trim()).getScheme());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean isValidMAC(String mac) {
        return mac != null && MAC.matcher(mac.trim()).matches();
    }

    // ------------------------------------------------------------------ lists

    /**
     * The entries of a list: split at line ends and commas, trimmed, comments removed, blanks
     * dropped.
     */
    static List<String> listEntries(String list, boolean allowComments) {
        List<String> entries = new ArrayList<>();
        if (list == null) {
            return entries;
        }
        // Splits on CRLF, LF and lone CR alike; null gives an empty list.
        for (String line : list.split("\\r?\\n|\\r")) {
            if (allowComments) {
                // Comments are cut before the comma split, so "a,b # c,d" keeps only a and b.
                // Without allowComments the '#' stays in the entry and that entry's own check
                // decides.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
            }
            // Empty pieces from doubled or trailing commas are dropped: "80,,443," gives 80 and
            // 443.
            for (String entry : line.split(",")) {
                String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    entries.add(trimmed);
                }
            }
        }
        return entries;
    }

    /**
     * Whether the list has at least one entry and none is longer than a line may be.
     */
    public static boolean isValidItems(String list) {
        // Comments are always allowed here.
        List<String> entries = listEntries(list, true);
        if (entries.isEmpty()) {
            return false;
        }
        for (String entry : entries) {
            if (entry.length() > MAX_NAME_LENGTH) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries of an IP list: an address, address/prefix, address/mask, or from-to range, of the
     * families the type allows.
     */
    public static boolean isValidIPList(String list, boolean allowComments, IPAddressValidationType type) {
        List<String> entries = listEntries(list, allowComments);
        if (entries.isEmpty()) {
            return false;
        }
        // A null type compares unequal to both values, so it allows both families.
        boolean v4 = type != IPAddressValidationType.IPv6Validation;
        boolean v6 = type != IPAddressValidationType.IPv4Validation;
        for (String entry : entries) {
            // An entry passes when either allowed family's form accepts it.
            if (!(v4 && isValidIPv4Entry(entry)) && !(v6 && isValidIPv6Entry(entry))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidIPv4Entry(String entry) {
        // Dash is tested before slash, so range ends cannot carry a prefix. A dash at index 0 is
        // not a range and the entry then fails the plain checks.
        int dash = entry.indexOf('-');
        if (dash > 0) {
            return isValidIPv4Range(entry.substring(0, dash), entry.substring(dash + 1));
        }
        int slash = entry.indexOf('/');
        if (slash > 0) {
            return isValidIPv4(entry.substring(0, slash), false) && isValidIPMask(entry.substring(slash + 1), false);
        }
        return isValidIPv4(entry, false);
    }

    private static boolean isValidIPv6Entry(String entry) {
        // IPv6 text never contains '-', so a dash marks a range.
        int dash = entry.indexOf('-');
        if (dash > 0) {
            return isValidIPv6Range(entry.substring(0, dash), entry.substring(dash + 1));
        }
        int slash = entry.indexOf('/');
        if (slash > 0) {
            return isValidIPv6(entry.substring(0, slash)) && isValidIPv6Mask(entry.substring(slash + 1), false);
        }
        return isValidIPv6(entry);
    }

    public static boolean isValidMACList(String list, boolean allowComments) {
        List<String> entries = listEntries(list, allowComments);
        if (entries.isEmpty()) {
            return false;
        }
        for (String entry : entries) {
            if (!isValidMAC(entry)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isMACListFreeOfDuplicates(String list, boolean allowComments) {
        // Entries are not validated here and an empty list counts as free of duplicates.
        Set<String> seen = new HashSet<>();
        for (String entry : listEntries(list, allowComments)) {
            // Separators are removed and case folded, so "00:11:22:33:44:55", "00-11-22-33-44-55"
            // and "001122334455" count as one address.
            if (!seen.add(entry.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries of a port list: a port or a from-to range of ports.
     */
    public static boolean isValidPortList(String list, boolean allowComments) {
        List<String> entries = listEntries(list, allowComments);
        if (entries.isEmpty()) {
            return false;
        }
        for (String entry : entries) {
            int[] range = portRange(entry);
            if (range == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether no port is listed twice, alone or within ranges.
     */
    public static boolean isPortListFreeOfDuplicates(String list, boolean allowComments) {
        // Invalid entries are skipped; isValidPortList reports them. Each new range is compared
        // with every earlier one.
        List<int[]> ranges = new ArrayList<>();
        for (String entry : listEntries(list, allowComments)) {
            int[] range = portRange(entry);
            if (range == null) {
                continue;
            }
            for (int[] other : ranges) {
                // Closed ranges [a,b] and [c,d] overlap when a <= d and c <= b: "80, 70-90" gives
                // 70 <= 80 and 80 <= 90, so a duplicate.
                if (range[0] <= other[1] && other[0] <= range[1]) {
                    return false;
                }
            }
            ranges.add(range);
        }
        return true;
    }

    private static int[] portRange(String entry) {
        // A single port becomes the range from=to. "-5" is parsed whole and fails on the dash,
        // "80-" fails on the empty end, and "90-80" fails as from > to.
        int dash = entry.indexOf('-');
        Integer from = parseInt(dash > 0 ? entry.substring(0, dash) : entry);
        Integer to = dash > 0 ? parseInt(entry.substring(dash + 1)) : from;
        if (from == null || to == null || !isValidPort(from) || !isValidPort(to) || from > to) {
            return null;
        }
        return new int[] { from, to };
    }
}
