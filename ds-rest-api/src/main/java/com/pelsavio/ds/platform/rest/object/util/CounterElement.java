package com.pelsavio.ds.platform.rest.object.util;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * CounterElement, class would contains name-value pair, mostly used in DashBoards/Reports and Pie
 * Chart.
 */

@XmlRootElement(name = "counter")
public abstract class CounterElement {

    /**
     * value - value of the counter.
     * Example:
     * 1210 active threat detected
     */
    protected long value = 0;  // long value

    /**
     * previousValue - previous value of the counter.
     * Example:
     * 1210 active threat detected vs 90 last day
     */
    protected long previousValue = -1; // optional field - previous long value - used for comparison or trending

    /**
     * percentOfTotal - percentage of current value compared to the total.
     * Example:
     *        	a pie chart legend - 55.21% Hostname X
     */
    protected float percentOfTotal = -1; // optional percentage value

    /**
     * text - default text. It is translated name of counter.
     * example:
     *        1210 active threat detected (1210 is value.)
     */
    protected String text = ""; // counter description

    /**
     * Null means use text, and setting it back to null restores that fallback.
     */
    protected String linkText = null; //optional field - linktext to be used instead of text

    /**
     * description - more detail description of counter.
     * Example:
     * System Disconnected
     */
    protected String description = ""; //optional field

    /**
     * extraValue - could be additional parameters.
     * Example:
     *   1. count for the system in an analysis
     *   2. Host id used for a host link
     */
    protected long extraValue = -1; //additional data which used for different purpose.
                                    //Example 1. Count number, 2 host id used by host link.
                                    //3. policy id used for a link

    /**
     * percentOfValue - percentage of another value. The base value is not current value.
     * Example:
     * there are 635 incidents, in which 7 (0.86%) are active
     */
    protected float percentOfValue = -1;

    /**
     * value starts at 0, while the optional numeric fields start at -1 until set.
     */
    public long getValue() {
        return value;
    }

    /**
     * Set value.
     * @param value the value.
     */
    public void setValue(long value) {
        this.value = value;
    }

    /**
     * Falls back to text whenever linkText is null, so the link label follows text until one is
     * set. An empty string is not null and is returned as is.
     */
    public String getLinkText() {
        if (linkText == null) {
            return text;
        }
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public String getText() {
        return text;
    }

    /**
     * Set text.
     * @param text the text.
     */
    public void setText(String text) {
        // This also changes what getLinkText returns while linkText is null.
        this.text = text;
    }

    public long getPreviousValue() {
        return previousValue;
    }

    /**
     * Set previousValue.
     * @param previousValue the previousValue.
     */
    public void setPreviousValue(long previousValue) {
        this.previousValue = previousValue;
    }

    public float getPercentOfTotal() {
        return percentOfTotal;
    }

    /**
     * Set percentOfTotal.
     * @param percentOfTotal the percentOfTotal.
     */
    public void setPercentOfTotal(float percentOfTotal) {
        this.percentOfTotal = percentOfTotal;
    }

    /**
     * Set description.
     * @param description the description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Set extraValue.
     * @param extraValue the extraValue.
     */
    public void setExtraValue(long extraValue) {
        // What extraValue means depends on the caller (a count, a host id or a policy id), so
        // readers must know which one a given counter carries.
        this.extraValue = extraValue;
    }

    public long getExtraValue() {
        return extraValue;
    }

    public float getPercentOfValue() {
        return percentOfValue;
    }

    /**
     * Set percentOfValue.
     * @param percentOfValue the percentOfValue.
     */
    public void setPercentOfValue(float percentOfValue) {
        // Stored without a range check. Its base is some other total, not value.
        this.percentOfValue = percentOfValue;
    }

}
