/*
 * Maps the two supported locales to integer codes and locale strings. Lookups by either one return
 * null, not an exception, for unknown input.
 */
package com.pelsavio.ds.api.base.common.enums;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;

import org.apache.commons.lang3.StringUtils;

public enum Locale implements APIEnum {
    @JsonProperty("en-US")
    EN_US(0, "en-US"),
    @JsonProperty("ja-JP")
    JA_JP(1, "ja-JP");

    private final int value;
    private final String localeString;

    @Override
    public int getValue() {
        return value;
    }

    public String getLocaleString() {
        return localeString;
    }

    Locale(int value, String localeString) {
        this.value = value;
        this.localeString = localeString;
    }

    public static Locale forValue(int value) {
        for (Locale t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }

    /**
     * StringUtils.equals is null-safe, so forLocaleString(null) returns null. Matching is
     * case-sensitive, so "en-us" also returns null.
     */
    public static Locale forLocaleString(String localeString) {
        for (Locale t : values()) {
            if (StringUtils.equals(t.localeString, localeString)) {
                return t;
            }
        }
        return null;
    }
}
