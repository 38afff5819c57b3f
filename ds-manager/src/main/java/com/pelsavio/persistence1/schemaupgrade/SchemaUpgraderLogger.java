/*
 * Wraps an SLF4J logger so every line carries a prefix and the upgrade id, with one prefix for
 * info lines and another for errors.
 */
package com.pelsavio.persistence1.schemaupgrade;

import org.slf4j.Logger;

/**
 * Simple class to factor out logger instantiation and common functionalities associated with logging.
 *
 */
class SchemaUpgraderLogger {

    private final Logger logger;
    private final String UPGRADE_PREFIX;
    private final String UPGRADE_FAILURE_PREFIX;
    private final String UPGRADE_ID;

    SchemaUpgraderLogger(Logger logger, String upgradePrefix, String upgradeFailurePrefix, String upgradeId) {
        this.logger = logger;
        this.UPGRADE_PREFIX = upgradePrefix;
        this.UPGRADE_FAILURE_PREFIX = upgradeFailurePrefix;
        this.UPGRADE_ID = upgradeId;
    }

    void logInfo(String toLog) {
        logger.info(buildMsg(UPGRADE_PREFIX, toLog));
    }

    void logError(String toLog) {
        logError(toLog, null);
    }

    /**
     * A null exception selects the one-argument error call, so no stack trace is logged.
     */
    void logError(String toLog, Exception e) {
        if (e != null) {
            logger.error(buildErrorMsg(toLog), e);
        } else {
            logger.error(buildErrorMsg(toLog));
        }
    }

    String buildErrorMsg(String msg) {
        return buildMsg(UPGRADE_FAILURE_PREFIX, msg);
    }

    /**
     * The prefix is joined with no separator, so it must carry its own trailing space or
     * punctuation; the result reads prefix, then "upgradeId=<id> | ", then the message.
     */
    String buildMsg(String prefix, String msg) {
        return prefix + "upgradeId=" + UPGRADE_ID + " | " + msg;
    }
}
