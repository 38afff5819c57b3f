/*
 * Carries one feature's summary figures between whoever fills them and whoever shows them. The
 * class holds only fields with plain getters and setters. The six event counts come as three
 * current and three previous values, paired field for field.
 */
package com.dranotix.manager.core;

/**
 * One protection feature's line of the feature summary: how many computers it protects (-1 when
 * it is not licensed or hidden) and its event counts in the time range and in the range before.
 */
public class FeatureSummaryDetail
{
    /**
     * Null until set.
     */
    private String featureName;
    /**
     * The setter stores any value unchecked. The -1 marker has to be set by the caller; an unset
     * field reads 0.
     */
    private long protectedComputerNum;
    private long totalEventNum;
    private long preventedEventNum;
    private long detectedEventNum;
    /**
     * Mirrors totalEventNum for the earlier range. The same pairing holds for the prevented and
     * detected counts.
     */
    private long previousTotalEventNum;
    private long previousPreventedEventNum;
    private long previousDetectedEventNum;

    public String getFeatureName()
    {
        return featureName;
    }

    public void setFeatureName(String featureName)
    {
        this.featureName = featureName;
    }

    public long getProtectedComputerNum()
    {
        return protectedComputerNum;
    }

    public void setProtectedComputerNum(long protectedComputerNum)
    {
        this.protectedComputerNum = protectedComputerNum;
    }

    public long getTotalEventNum()
    {
        return totalEventNum;
    }

    public void setTotalEventNum(long totalEventNum)
    {
        this.totalEventNum = totalEventNum;
    }

    public long getPreventedEventNum()
    {
        return preventedEventNum;
    }

    public void setPreventedEventNum(long preventedEventNum)
    {
        this.preventedEventNum = preventedEventNum;
    }

    public long getDetectedEventNum()
    {
        return detectedEventNum;
    }

    public void setDetectedEventNum(long detectedEventNum)
    {
        this.detectedEventNum = detectedEventNum;
    }

    public long getPreviousTotalEventNum()
    {
        return previousTotalEventNum;
    }

    public void setPreviousTotalEventNum(long previousTotalEventNum)
    {
        this.previousTotalEventNum = previousTotalEventNum;
    }

    public long getPreviousPreventedEventNum()
    {
        return previousPreventedEventNum;
    }

    public void setPreviousPreventedEventNum(long previousPreventedEventNum)
    {
        this.previousPreventedEventNum = previousPreventedEventNum;
    }

    public long getPreviousDetectedEventNum()
    {
        return previousDetectedEventNum;
    }

    public void setPreviousDetectedEventNum(long previousDetectedEventNum)
    {
        this.previousDetectedEventNum = previousDetectedEventNum;
    }
}
