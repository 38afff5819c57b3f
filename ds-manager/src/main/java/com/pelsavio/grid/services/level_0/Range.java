/*
 * Holds two flags that say whether a key range includes its start bound and its finish bound. By
 * default the start is included and the finish is excluded, giving a half-open range [start,
 * finish).
 */
package com.pelsavio.grid.services.level_0;

import java.io.Serializable;

/**
 * Which end of a key range getMatchingFilesInRange includes.
 */
public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean includeStart = true;
    private boolean includeFinish = false;

    public Range() {
    }

    /**
     * Sets both flags at once; new Range(true, true) makes a closed range.
     */
    public Range(boolean includeStart, boolean includeFinish) {
        this.includeStart = includeStart;
        this.includeFinish = includeFinish;
    }

    public boolean isIncludeStart() {
        return includeStart;
    }

    public void setIncludeStart(boolean includeStart) {
        this.includeStart = includeStart;
    }

    public boolean isIncludeFinish() {
        return includeFinish;
    }

    public void setIncludeFinish(boolean includeFinish) {
        this.includeFinish = includeFinish;
    }
}
