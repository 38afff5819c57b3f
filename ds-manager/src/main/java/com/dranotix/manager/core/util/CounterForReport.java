/*
 * Copies a counter row's values into a fixed snapshot for report templates, along with the icon
 * path to show. The share of the total is copied already formatted as text. Later changes to the
 * Counter do not reach this object.
 */
package com.dranotix.manager.core.util;

/**
 * A counter row as report templates read it: its values and the path of the icon the module's
 * report mapper chose for it.
 */
public class CounterForReport {

    private final String text;
    private final String description;
    private final long value;
    private final long extraValue;
    private final long previousValue;
    private final float percentOfTotal;
    private final String percentOfTotalString;
    private final String iconPath;

    /**
     * A non-null iconPath wins; otherwise the counter's own getIconPath is used, which the base
     * Counter leaves null.
     */
    public CounterForReport(Counter counter, String iconPath) {
        this.text = counter.getText();
        this.description = counter.getDescription();
        this.value = counter.getValue();
        this.extraValue = counter.getExtraValue();
        this.previousValue = counter.getPreviousValue();
        this.percentOfTotal = counter.getPercentOfTotal();
        // Formatted now with the counter's percent format, at most one fraction digit in its
        // locale, so 0.125 reads 12.5% in English.
        this.percentOfTotalString = counter.getPercentOfTotalString();
        this.iconPath = iconPath != null ? iconPath : counter.getIconPath();
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public long getValue() {
        return value;
    }

    public long getExtraValue() {
        return extraValue;
    }

    public long getPreviousValue() {
        return previousValue;
    }

    public float getPercentOfTotal() {
        return percentOfTotal;
    }

    public String getPercentOfTotalString() {
        return percentOfTotalString;
    }

    public String getIconPath() {
        return iconPath;
    }
}
