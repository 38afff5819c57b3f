package com.dranotix.commoncore.detectionengine.scriptinterface;

/**
 * A version as detection rules and expressions see it: numbers separated by dots ("6.0.0"),
 * compared part by part (missing parts count as 0).
 */
public interface Version extends Comparable<Version> {

    /** The numbers of the version, most significant first. */
    int[] getParts();

    /** The dotted form, e.g. "6.0.0". */
    @Override
    String toString();
}
