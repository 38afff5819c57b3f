/*
 * A Counter entry that also carries an integrity rule ID, with its text, value and description set
 * directly on the inherited fields. It reports a null icon path.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.util.Counter;

import java.util.Locale;

public class CounterIntegrityRule extends Counter {
    private Integer integrityRuleID = null;

    public CounterIntegrityRule(String text, long value, Integer IntegrityRuleID, String description, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
        this.integrityRuleID = IntegrityRuleID;
        this.description = description;
    }

    /**
     * Delegates to the full constructor with an empty description, so description is never null
     * through this path.
     */
    public CounterIntegrityRule(String text, long value, Integer IntegrityRuleID, Locale locale) {
        this(text, value, IntegrityRuleID, "", locale);
    }

    /**
     * Returns null if null was passed to a constructor or to the setter.
     */
    public Integer getIntegrityRuleID() {
        return integrityRuleID;
    }

    public void setIntegrityRuleID(Integer IntegrityRuleID) {
        this.integrityRuleID = IntegrityRuleID;
    }

    @Override
    public String getIconPath() {
        return null;
    }

}
