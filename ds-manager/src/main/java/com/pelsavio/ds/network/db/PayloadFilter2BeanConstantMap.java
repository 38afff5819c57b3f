package com.pelsavio.ds.network.db;

/**
 * Map PayloadFilter2Bean xml handling values to useful names.
 */
public class PayloadFilter2BeanConstantMap {
    /**
     * Template type.
     */
    public static final int TEMPLATE_OFF = 0;
    /**
     * TEMPLATE_OFF is 0, so an int field that was never set reads as no template.
     */
    public static final int TEMPLATE_SIGNATURE = 1;
    public static final int TEMPLATE_SEP = 2;

    /**
     * Template name.
     */
    public static final String TEMPLATE_NAME_SIGNATURE = "SIGNATURE";
    /**
     * The SEP template's name is spelled out as START_END_PATTERNS.
     */
    public static final String TEMPLATE_NAME_SEP = "START_END_PATTERNS";

    /**
     * Logical operator.
     */
    public static final String IF_PATTERN_ALL = "pgall";
    public static final String IF_PATTERN_ANY = "pgany";
    public static final String IF_PATTERN_NONE = "pgnone";

    /**
     * Signature action.
     */
    public static final String ACTION_DROP = "drop";
    public static final String ACTION_LOG = "log";
}
