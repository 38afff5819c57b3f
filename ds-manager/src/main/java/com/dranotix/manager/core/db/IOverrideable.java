package com.dranotix.manager.core.db;

/**
 * A security element whose settings policies and computers may override: its lists show whether
 * the element shown is overridden.
 */
public interface IOverrideable
{
    boolean isSummaryAnyOverride();

    String getSummaryAnyOverrideTooltip();

    void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip);
}
