package com.pelsavio.ds.events.stream.utilities;

/**
 * Setting keys and default values for the event stream producer. This class only holds constants
 * and is never instantiated.
 */
public class KinesisStreamSettings {
    private KinesisStreamSettings() { }
    public static final String KPL_RATE_LIMIT_SETTING_NAME = "settings.configuration.eventStreamKplRateLimit";
    public static final String KPL_RECORD_MAX_BUFFERED_TIME_SETTING_NAME =  "settings.configuration.eventStreamKplRecordMaxBufferedTime";
    public static final String KPL_RECORD_TTL_SETTING_NAME =  "settings.configuration.eventStreamKplRecordTtl";
    public static final String STEAM_REGION_SETTING_NAME = "settings.configuration.eventsStreamRegion";
    public static final long KPL_DEFAULT_RATE_LIMIT = 150; // Used to limit maximum bytes per second that the KPL will send to kinesis. This value is % based on total capacity
    public static final long KPL_DEFAULT_RECORD_MAX_BUFFERED_TIME = 100; // The maximum amount of time (in milliseconds) a record may spend being buffered before it gets sent.
    /**
     * 30000 ms is 30 seconds, which is 300 times the default buffering time.
     */
    public static final long KPL_DEFAULT_RECORD_TTL = 30000;    // How long the KPL will try to send a record before it expires.
}
