package com.dranotix.manager.core.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One row of a "top N" count (a rule, a computer, a port ...): its label, its count for the
 * window, an optional second count (extra value), the count of the previous window for trends
 * (-1 when there is none), and its share of the total of all rows.
 */
public class Counter {

    protected String text = "";
    protected String description = "";
    protected String linkText = null;
    protected long value = 0;
    protected long extraValue = -1;
    protected long previousValue = -1;
    /** Share of the total of all rows, 0 to 1. */
    protected float percentOfTotal = 0f;
    /** extraValue as a share of value, 0 to 1; negative when not computed. */
    protected float percentOfValue = -1f;
    protected Locale locale;
    protected NumberFormat pnf = null;
    private NumberFormat nf = null;

    public Counter(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The text a link to the row's details searches for; the row's text unless set.
     */
    public String getLinkText() {
        return linkText == null ? getText() : linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(long extraValue) {
        this.extraValue = extraValue;
    }

    public long getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(long previousValue) {
        this.previousValue = previousValue;
    }

    public float getPercentOfTotal() {
        return percentOfTotal;
    }

    public void setPercentOfTotal(float percentOfTotal) {
        this.percentOfTotal = percentOfTotal;
    }

    public float getPercentOfValue() {
        return percentOfValue;
    }

    /**
     * Sets the extra value's share of the value (0 when the value is 0).
     */
    public void calculatePercentOfValue() {
        percentOfValue = value == 0 ? 0f : ((float) extraValue) / value;
    }

    /**
     * The icon reports show for the row, or null for none.
     */
    public String getIconPath() {
        return null;
    }

    /**
     * Whether the counter's column needs extra room (an icon next to the value).
     */
    public boolean extraWidth() {
        return getIconPath() != null;
    }

    protected NumberFormat getPercentFormat() {
        if (pnf == null) {
            pnf = NumberFormat.getPercentInstance(locale);
            pnf.setMaximumFractionDigits(1);
        }
        return pnf;
    }

    private NumberFormat getNumberFormat() {
        if (nf == null) {
            nf = NumberFormat.getIntegerInstance(locale);
        }
        return nf;
    }

    public String getValueString() {
        return getNumberFormat().format(getValue());
    }

    public String getExtraValueString() {
        return extraValue < 0 ? "" : getNumberFormat().format(extraValue);
    }

    public String getPercentOfTotalString() {
        return getPercentFormat().format(percentOfTotal);
    }

    public String getPercentOfValueString() {
        return percentOfValue < 0 ? "" : getPercentFormat().format(percentOfValue);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + text + "=" + value + "]";
    }
}
