package com.pelsavio.reports.agentversionreport;

/**
 * Holds the display name for one version key and the number of agents counted under it. The count
 * starts at zero and only goes up.
 */
public class VersionBean {
    private final String versionName;
    private int count;

    public VersionBean (String versionName) {
        this.versionName = versionName;
        count = 0;
    }

    /**
     * @return Returns the versionName.
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * @return Returns the count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Increase the version count by 1.
     */
    public void increaseCount() {
        count++;
    }
}
