/*
 * Abstract base for data-link widgets that hold a list of counter log inspection rules; subclasses
 * fill the list and callers read it through the getter.
 */
package com.pelsavio.ds.loginspection.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.loginspection.util.CounterLogInspectionRule;

import java.util.List;

public abstract class BaseCounterLogInspectionRuleWidget extends BaseDataLinkWidget
{
    /**
     * Stays null until a subclass assigns it, so the getter returns null before loading.
     */
    protected List<CounterLogInspectionRule> counterLogInspectionRules = null;

    /**
     * @return the counterLogInspectionRules
     */
    public List<CounterLogInspectionRule> getCounterLogInspectionRules()
    {
        return counterLogInspectionRules;
    }
}
