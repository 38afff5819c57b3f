/*
 * Lists the tenant states that the REST objects exchange. Each constant carries an int code and
 * the lowercase hyphenated string that also serves as its XML enum value. forValue and fromString
 * turn a code or a string back into a constant by scanning values() in declaration order, and each
 * throws IllegalArgumentException holding the unmatched input.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TenantState</p>
 */
@XmlType(name = "TenantState")
@XmlEnum
public enum TenantState {

    @XmlEnumValue("undefined")
    UNDEFINED(0, "undefined"),

    @XmlEnumValue("created")
    CREATED(5, "created"),

    @XmlEnumValue("active")
    ACTIVE(10, "active"),

    @XmlEnumValue("suspended")
    SUSPENDED(20, "suspended"),

    @XmlEnumValue("pending-deletion")
    PENDING_DELETION(30, "pending-deletion"),

    @XmlEnumValue("db-upgrade-failure")
    DB_UPGRADE_FAILURE(40, "db-upgrade-failure"),

    @XmlEnumValue("confirmation-required")
    CONFIRMATION_REQUIRED(50, "confirmation-required"),

    @XmlEnumValue("cache-requires-initialization")
    CACHE_REQUIRES_INITIALIZATION(60, "cache-requires-initialization"),

    @XmlEnumValue("cache-initializing")
    CACHE_INITIALIZING(70, "cache-initializing"),

    @XmlEnumValue("cache-ready-for-use")
    CACHE_READY_FOR_USE(80, "cache-ready-for-use"),

    @XmlEnumValue("cache-activating")
    CACHE_ACTIVATING(90, "cache-activating");

    private final int value;
    private final String name;

    TenantState(int v, String name) {
        value = v;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }


    /**
     * Returns the first constant whose code equals v. The codes run 0, 5, 10, then in steps of 10
     * up to 90, so forValue(20) gives SUSPENDED, while forValue(15) matches nothing and throws
     * with message "15".
     */
    public static TenantState forValue(int v) {
        for (TenantState state : TenantState.values()) {
            if (state.value == v) {
                return state;
            }
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }


    /**
     * Compares with case-sensitive equals on the stored string, so "pending-deletion" gives
     * PENDING_DELETION but "PENDING_DELETION" throws. A null argument matches no constant and also
     * throws.
     */
    public static TenantState fromString(String name) {
        for (TenantState state : TenantState.values()) {
            if (state.name.equals(name)) {
                return state;
            }
        }
        throw new IllegalArgumentException(name);
    }

}
