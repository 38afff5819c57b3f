package com.pelsavio.ds.comms.config;

/**
 * Exception thrown when configItems cannot be retrieved. Truly an
 * exceptional condition as the configItems will most likely still
 * exist from the last time they were retrieved successfully.
 * However, certain triggering scenarios are possible:
 * <ul>
 * <li>AWS AppConfig service is down.</li>
 * </ul>
 */
public class ConfigItemsRetrievalException extends Exception {
    /**
     * Checked, so callers of getCurrentConfig must handle it. AppConfigProvider turns it into the
     * caller's default value.
     */
    public ConfigItemsRetrievalException(String msg) { super(msg); }
    public ConfigItemsRetrievalException(String msg, Throwable t) { super(msg, t); }
    public ConfigItemsRetrievalException(Throwable t) { super(t); }
}
