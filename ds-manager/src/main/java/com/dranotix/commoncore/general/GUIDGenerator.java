package com.dranotix.commoncore.general;

import java.util.UUID;

/**
 * A new globally unique identifier, such as the TBUID that identifies a rule across managers.
 * toString gives it in upper case, as "8C1C3E54-0B43-4E8F-9A5F-1D0E2B3C4D5E".
 */
public class GUIDGenerator {

    private final UUID uuid;

    public GUIDGenerator() {
        this.uuid = UUID.randomUUID();
    }

    @Override
    public String toString() {
        return uuid.toString().toUpperCase();
    }
}
