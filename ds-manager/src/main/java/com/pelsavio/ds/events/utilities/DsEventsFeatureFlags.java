/*
 * Pairs each of nine feature-flag constants with a fixed lowercase, hyphenated key, which getKey
 * returns. Name and key do not always match; for example, LAZY_DB_CONNECTION maps to
 * "lazy-event-db-connection".
 */
package com.pelsavio.ds.events.utilities;

public enum DsEventsFeatureFlags {

    USE_P1_SCHEMA_UPGRADER("use-p1-schema-upgrader"),
    READ_FROM_DBWRITER_DB("read-from-dbwriter-db"),
    DUPLICATED_EVENTS_HANDLING("duplicated-events-handling"),
    KPL_BACKPRESSURE("kpl-backpressure"),
    CREATE_DBWRITER_DB_NEW_TENANTS("create-dbwriter-db-new-tenants"),
    DBWRITER_STORAGE_ID("dbwriter-storage-id"),
    FAKE_DBWRITER_READ("fake-dbwriter-read"),
    LAZY_DB_CONNECTION("lazy-event-db-connection"),
    EVENT_TRACING_INFORMATION("event-tracing-information");

    private String key;

    DsEventsFeatureFlags(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
