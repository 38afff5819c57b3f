/*
 * Static checks that report whether a packet filter, connection type or payload filter field holds
 * one of its allowed values, returning false rather than throwing on bad input. Most checks take
 * an int and test it against a fixed set or an inclusive range. The packet direction and filter
 * type checks also have String overloads: these reject null, empty or non-ASCII text, parse the
 * rest as a decimal int and then apply the same set as the int overload. No state is kept, so the
 * methods can be called in any order.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.commoncore.util.ValidationUtilities;

public class NetworkValidationUtilities {
    /**
     * Empty is tested before the ASCII check, so later steps never see an empty string. For
     * example, "2" passes; " 2" fails because parseInt does not trim; "3" parses but lies outside
     * {1, 2}.
     */
    public static boolean isValidPacketFilterPacketDirection(String packetDirectionString) {
        if (null == packetDirectionString || packetDirectionString.length() == 0)
            return false;
        if (ValidationUtilities.containsNonASCII(packetDirectionString))
            return false;

        // Overflowing text such as "99999999999" also lands in the catch, so any parse failure
        // reads as invalid instead of propagating.
        try {
            int packetDirection = Integer.parseInt(packetDirectionString);
            if (packetDirection != 1
                    && packetDirection != 2)
                return false;
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same set of directions as the String overload; keep the two in step when changing
     * either.
     */
    public static boolean isValidPacketFilterPacketDirection(int packetDirection) {
        if (packetDirection != 1
                && packetDirection != 2)
            return false;

        return true;
    }

    /**
     * The range is inclusive, so 0 and 4 pass while -1 and 5 fail.
     */
    public static boolean isValidPacketFilterPriority(int priority) {
        if (priority < 0
                || priority > 4)
            return false;

        return true;
    }

    /**
     * Parses like the direction overload, but the allowed set {1, 2, 4} has a gap, so "3" is
     * rejected even though it lies between valid values.
     */
    public static boolean isValidPacketFilterFilterType(String filterTypeString) {
        if (null == filterTypeString || filterTypeString.length() == 0)
            return false;
        if (ValidationUtilities.containsNonASCII(filterTypeString))
            return false;

        try {
            int filterType = Integer.parseInt(filterTypeString);
            if (filterType != 1
                    && filterType != 2
                    && filterType != 4)
                return false;
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    public static boolean isValidPacketFilterFilterType(int filterType) {
        if (filterType != 1
                && filterType != 2
                && filterType != 4)
            return false;

        return true;
    }

    /**
     * 255 is accepted alongside the run 0..5, so 6 through 254 fail.
     */
    public static boolean isValidPacketFilterFrameType(int frameType) {
        if (frameType != 0 &&
                frameType != 1 &&
                frameType != 2 &&
                frameType != 3 &&
                frameType != 4 &&
                frameType != 5 &&
                frameType != 255)
            return false;

        return true;
    }

    /**
     * The list is not in numeric order because 58 sits between 1 and 2; the accepted set is 0..10
     * plus 58 and 255.
     */
    public static boolean isValidPacketFilterProtocolType(int protocolType) {
        if (protocolType != 0 &&
                protocolType != 1 &&
                protocolType != 58 &&
                protocolType != 2 &&
                protocolType != 3 &&
                protocolType != 4 &&
                protocolType != 5 &&
                protocolType != 6 &&
                protocolType != 7 &&
                protocolType != 8 &&
                protocolType != 9 &&
                protocolType != 10 &&
                protocolType != 255)
            return false;

        return true;
    }

    /**
     * The bounds are inclusive and held in a long so the upper limit 4294967295, the largest
     * unsigned 32-bit value, can be expressed; 4294967296 fails.
     */
    public static boolean isValidPacketFilterTimeout(long timeout) {
        if (timeout < 0L
                || timeout > 4294967295L)
            return false;

        return true;
    }

    /**
     * Accepts 0, 1 and 3 but not 2. isValidConnectionTypeOverridePortType and
     * isValidPacketFilterPortType use the same set.
     */
    public static boolean isValidConnectionTypePortType(int portType) {
        if (portType != 0
                && portType != 1
                && portType != 3)
            return false;

        return true;
    }
    
    /**
     * Only these four exact values pass; anything else, including 0, fails.
     */
    public static boolean isValidConnectionTypeProtocol(int protocol) {
        if (protocol != 1
                && protocol != 6
                && protocol != 17
                && protocol != 4358)
            return false;

        return true;
    }

    public static boolean isValidConnectionTypeDirection(int direction) {
        if (direction != 1
                && direction != 2)
            return false;

        return true;
    }

    /**
     * Each value is checked on its own against 0..255, and either one out of range fails the pair.
     * Unlike isValidPacketFilterICMPFlags, -1 is not accepted here.
     */
    public static boolean isValidConnectionTypeICMPFlags(int ICMPFlags1, int ICMPFlags2) {
        if (ICMPFlags1 < 0 || ICMPFlags1 > 255)
            return false;

        if (ICMPFlags2 < 0 || ICMPFlags2 > 255)
            return false;

        return true;
    }

    public static boolean isValidConnectionTypeOverridePortType(int overridePortType) {
        if (overridePortType != 0
                && overridePortType != 1
                && overridePortType != 3)
            return false;

        return true;
    }

    /**
     * Uses the same inclusive 0..4 range as isValidPacketFilterPriority.
     */
    public static boolean isValidPayloadFilter2Priority(int priority) {
        if (priority < 0
                || priority > 4)
            return false;

        return true;
    }

    /**
     * Accepts the run 1..7, so 0 and 8 fail.
     */
    public static boolean isValidPayloadFilter2Type(int type) {
        if (type != 1 &&
                type != 2 &&
                type != 3 &&
                type != 4 &&
                type != 5 &&
                type != 6 &&
                type != 7)
            return false;

        return true;
    }

    /**
     * Accepts 1..4 only, so 0 fails.
     */
    public static boolean isValidPayloadFilter2Severity(int severity) {
        if (severity != 4 &&
                severity != 3 &&
                severity != 2 &&
                severity != 1)
            return false;

        return true;
    }
    
    public static boolean isValidPacketFilterIPType(int IPType) {
        if (IPType != 0 && 
                IPType != 1 &&
                IPType != 2 &&
                IPType != 3 &&
                IPType != 4 &&
                IPType != 5)
            return false;
        
        return true;
    }

    /**
     * 2 is absent from the set, so 0, 1, 3 and 4 pass and 2 fails.
     */
    public static boolean isValidPacketFilterMACType(int MACType) {
        if (MACType != 0 && 
                MACType != 1 &&
                MACType != 3 &&
                MACType != 4)
            return false;
        
        return true;
    }

    public static boolean isValidPacketFilterPortType(int portType) {
        if (portType != 0 && 
                portType != 1 &&
                portType != 3)
            return false;
        
        return true;
    }

    public static boolean isValidPacketFilterICMPFlags(int ICMPType, int ICMPCode) {
        // -1 is accepted in addition to the range 0..255
        if (ICMPType != -1 && (ICMPType < 0 || ICMPType > 255))
            return false;
        
        // Type and code are checked separately, so (-1, 256) fails on the code even though the
        // type passed.
        if (ICMPCode != -1 && (ICMPCode < 0 || ICMPCode > 255))
            return false;

        return true;
    }
}
