package com.pelsavio.ds.comms.http.legacy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads metric tags out of agent requests: the command of a request URI and the event type of a
 * GetEvents request.
 */
public final class HttpRequestParserUtil {
    /**
     * An agent command URI is one path segment of letters, such as "/SetSecurityProfile".
     */
    private static final Pattern COMMAND_URI = Pattern.compile("^/([A-Za-z][A-Za-z0-9]*)/?$");
    /**
     * The GetEvents command of a protocol message, with its type given as an attribute or as a
     * child element.
     */
    private static final Pattern GET_EVENTS_TYPE_ATTRIBUTE =
            Pattern.compile("<GetEvents\\b[^>]*?\\btype\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern GET_EVENTS_TYPE_ELEMENT =
            Pattern.compile("<GetEvents\\b.*?<type>\\s*([^<\\s]+)\\s*</type>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern URI_TYPE_PARAMETER = Pattern.compile("[?&]type=([^&]+)");

    private HttpRequestParserUtil() {
    }

    /**
     * The command name of an agent URI, without the slash and any query: "/GetIoT?x=1" gives
     * "GetIoT". Null for null or any URI that is not a single command segment, so only agent
     * commands become tags.
     */
    public static String getUriTag(String uri) {
        if (uri == null) {
            return null;
        }
        int query = uri.indexOf('?');
        String path = query >= 0 ? uri.substring(0, query) : uri;
        Matcher matcher = COMMAND_URI.matcher(path);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * The event type that a GetEvents request asks for, such as "integrity", or null when the
     * request does not retrieve events.
     */
    public static String getEventType(HttpRequest request) {
        if (request == null) {
            return null;
        }
        String url = request.getUrl();
        if (url != null && url.contains("GetEvents")) {
            Matcher matcher = URI_TYPE_PARAMETER.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        String content = request.getContent();
        if (content.isEmpty() || !content.contains("GetEvents")) {
            return null;
        }
        Matcher matcher = GET_EVENTS_TYPE_ATTRIBUTE.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = GET_EVENTS_TYPE_ELEMENT.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
