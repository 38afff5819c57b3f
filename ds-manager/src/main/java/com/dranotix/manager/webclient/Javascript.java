package com.dranotix.manager.webclient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server-side log of the pages' scripts (rpcs LogBean forwards their messages here), under
 * the logger name of this class.
 */
public final class Javascript {

    private static final Log log = LogFactory.getLog(Javascript.class);

    /** Longest message kept; the rest is cut, so a page cannot flood the log. */
    static final int MAX_LENGTH = 4000;

    private Javascript() {
    }

    static String clean(String message) {
        if (message == null) {
            return "";
        }
        String m = message.length() > MAX_LENGTH ? message.substring(0, MAX_LENGTH) + "..." : message;
        // One log line per message: a page cannot forge other log lines.
        return m.replace('\r', ' ').replace('\n', ' ');
    }

    public static void info(String message) {
        log.info(clean(message));
    }

    public static void warn(String message) {
        log.warn(clean(message));
    }

    public static void error(String message) {
        log.error(clean(message));
    }
}
