package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.events.JSONEvent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends events to syslog servers, in the Common Event Format (CEF) or the Log Event Extended
 * Format (LEEF 2.0). A message is "&lt;PRI&gt;MMM dd HH:mm:ss host " followed by the header and the
 * fields (key=value; space separated for CEF, delimiter separated for LEEF).
 */
public class Syslogger {

    private static final Log log = LogFactory.getLog(Syslogger.class);

    public static final String VENDOR = "Dranotix";
    public static final String PRODUCT = "Security Manager";

    /** The syslog severity of the messages (5, notice). */
    static final int SYSLOG_SEVERITY = 5;

    /** Event formats of a syslog configuration. */
    public static final int FORMAT_CEF = 2;
    public static final int FORMAT_LEEF = 3;

    public enum CEFSeverity {
        CEF_SEV_NO(0), CEF_SEV_LOW(3), CEF_SEV_MEDIUM_LOW(5), CEF_SEV_MEDIUM(6), CEF_SEV_HIGH(8), CEF_SEV_CRITICAL(10);

        private final int value;

        CEFSeverity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LEEFSeverity {
        LEEF_SEV_NO(0), LEEF_SEV_LOW(3), LEEF_SEV_MEDIUM_LOW(5), LEEF_SEV_MEDIUM(6), LEEF_SEV_HIGH(8), LEEF_SEV_CRITICAL(10);

        private final int value;

        LEEFSeverity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The character between LEEF fields, and how the header names it. */
    public enum LEEFDelimiterCharacter {
        TAB('\t', "x09"), CARET('^', "^"), PIPE('|', "x7C");

        private final char character;
        private final String headerName;

        LEEFDelimiterCharacter(char character, String headerName) {
            this.character = character;
            this.headerName = headerName;
        }

        public char getCharacter() {
            return character;
        }

        /** The delimiter as text, as it goes between fields. */
        public String getValue() {
            return String.valueOf(character);
        }

        public String getHeaderName() {
            return headerName;
        }
    }

    public Syslogger() {
    }

    /**
     * Sends the message (prefixed with the syslog priority, the time and this manager's host
     * name) to the server.
     *
     * @throws Exception the send failed
     */
    public void log(SyslogServer server, Date time, String message) throws Exception {
        server.send(format(server, time, message).getBytes(StandardCharsets.UTF_8));
    }

    static String format(SyslogServer server, Date time, String message) {
        Integer facility = server.getSyslogConfiguration().getFacility();
        int priority = (facility == null ? 16 : facility.intValue()) * 8 + SYSLOG_SEVERITY;
        SimpleDateFormat timestamp = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
        String stamp = timestamp.format(time == null ? new Date() : time);
        if (stamp.charAt(4) == '0') {
            // RFC 3164 pads the day with a space
            stamp = stamp.substring(0, 4) + ' ' + stamp.substring(5);
        }
        return "<" + priority + ">" + stamp + " " + ManagerGlobals.getManagerHostname() + " " + message;
    }

    // ------------------------------------------------------------------ headers

    static String version() {
        return Version.productVersionString();
    }

    /**
     * Appends "CEF:0|vendor|product|version|id|name|severity|".
     *
     * @param escaped the id and name are escaped already
     */
    public static void appendHeaderCEF(StringBuilder message, String id, String name, CEFSeverity severity, boolean escaped) {
        message.append("CEF:0|").append(escapeHeader(VENDOR)).append('|').append(escapeHeader(PRODUCT)).append('|').append(escapeHeader(version()))
                .append('|').append(escaped ? nullToEmpty(id) : escapeHeader(id)).append('|').append(escaped ? nullToEmpty(name) : escapeHeader(name))
                .append('|').append(severity == null ? 0 : severity.getValue()).append('|');
    }

    /**
     * Appends "LEEF:2.0|vendor|product|version|id|delimiter|".
     *
     * @param escaped the id is escaped already
     */
    public static void appendHeaderLEEF(StringBuilder message, String id, LEEFDelimiterCharacter delimiter, boolean escaped) {
        LEEFDelimiterCharacter d = delimiter == null ? LEEFDelimiterCharacter.TAB : delimiter;
        message.append("LEEF:2.0|").append(escapeHeader(VENDOR)).append('|').append(escapeHeader(PRODUCT)).append('|')
                .append(escapeHeader(version())).append('|').append(escaped ? nullToEmpty(id) : escapeHeader(id)).append('|')
                .append(d.getHeaderName()).append('|');
    }

    // ------------------------------------------------------------------ fields

    /**
     * Appends the field as the server's format wants it: " name=value" (CEF and plain syslog) or
     * the LEEF delimiter and "name=value". Null or empty values are left out.
     */
    public static void appendField(SyslogServer server, String name, String value, StringBuilder message) {
        if (value == null || value.isEmpty()) {
            return;
        }
        Integer format = server == null ? null : server.getSyslogConfiguration().getEventFormat();
        appendField(format != null && format.intValue() == FORMAT_LEEF ? LEEFDelimiterCharacter.TAB : null, name, value, message);
    }

    /**
     * @param delimiter the LEEF delimiter, or null for CEF
     */
    static void appendField(LEEFDelimiterCharacter delimiter, String name, String value, StringBuilder message) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (delimiter == null) {
            if (needsSeparator(message)) {
                message.append(' ');
            }
            message.append(name).append('=').append(sanitizeExtensionValue(value));
        } else {
            if (needsSeparator(message)) {
                message.append(delimiter.getCharacter());
            }
            message.append(name).append('=').append(sanitizeLEEFValue(value, delimiter));
        }
    }

    /**
     * A value escaped for a CEF extension: backslash, equals sign and line breaks.
     */
    public static String sanitizeExtensionValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '=':
                    sb.append("\\=");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    static String sanitizeLEEFValue(String value, LEEFDelimiterCharacter delimiter) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == delimiter.getCharacter() || c == '\n' || c == '\r') {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The value cut to at most limit characters once escaped (an escape sequence is not cut in
     * two); the value is returned unescaped.
     */
    public static String truncateExtensionValueByLenghLimit(String value, int limit) {
        if (value == null) {
            return null;
        }
        if (sanitizeExtensionValue(value).length() <= limit) {
            return value;
        }
        int length = 0;
        int i = 0;
        for (; i < value.length(); i++) {
            int added = sanitizeExtensionValue(String.valueOf(value.charAt(i))).length();
            if (length + added > limit) {
                break;
            }
            length += added;
        }
        return value.substring(0, i);
    }

    static String escapeHeader(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("|", "\\|").replace("\r", " ").replace("\n", " ");
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Whether a field needs a separator first: the message is neither empty nor ends at its CEF or LEEF header. */
    private static boolean needsSeparator(StringBuilder message) {
        if (message.length() == 0) {
            return false;
        }
        String start = message.substring(0, Math.min(9, message.length()));
        int pipes;
        if (start.startsWith("CEF:0|")) {
            pipes = 7;
        } else if (start.startsWith("LEEF:2.0|")) {
            pipes = 6;
        } else {
            return true;
        }
        int i = 0;
        for (; i < message.length() && pipes > 0; i++) {
            char c = message.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '|') {
                pipes--;
            }
        }
        if (pipes > 0) {
            return message.charAt(message.length() - 1) != '|';
        }
        return i < message.length();
    }

    // ------------------------------------------------------------------ fields every event has

    /**
     * Appends the fields every CEF event has: the computer (dvchost), the tenant and the
     * event's tags.
     */
    public static void appendCommonExtensionsCEF(StringBuilder message, JSONEvent event, TNSession session) {
        appendCommon(message, event, null, session);
    }

    /**
     * Appends the fields every LEEF event has: category, name, description, severity, the
     * computer, the tenant and the event's tags.
     */
    public static void appendCommonExtensionsLEEF(StringBuilder message, JSONEvent event, String category, String name, String description,
            LEEFSeverity severity, LEEFDelimiterCharacter delimiter, TNSession session) {
        LEEFDelimiterCharacter d = delimiter == null ? LEEFDelimiterCharacter.TAB : delimiter;
        appendField(d, "cat", category, message);
        appendField(d, "name", name, message);
        appendField(d, "desc", description, message);
        appendField(d, "sev", String.valueOf(severity == null ? 0 : severity.getValue()), message);
        appendCommon(message, event, d, session);
    }

    private static void appendCommon(StringBuilder message, JSONEvent event, LEEFDelimiterCharacter delimiter, TNSession session) {
        if (event == null) {
            return;
        }
        String host = event.getSummaryHostname();
        if ((host == null || host.isEmpty()) && event.getHostID() != null && session != null) {
            try {
                Host h = HostPeer.retrieveByPKNoExtensions(event.getHostID(), session);
                host = h == null ? null : h.getName();
            } catch (Exception e) {
                log.debug("No computer " + event.getHostID() + " for a syslog message", e);
            }
        }
        appendField(delimiter, "dvchost", host, message);
        TenantInfo tenantInfo = session == null ? null : session.getTenantInfo();
        if (tenantInfo != null) {
            appendField(delimiter, "DsTenant", tenantInfo.getTenantName(), message);
            appendField(delimiter, "DsTenantId", String.valueOf(tenantInfo.getID()), message);
        }
        appendField(delimiter, "DsTags", event.getSummaryTags(), message);
    }
}
