package com.dranotix.manager.core.reports;

/**
 * A report visibility tester could not be registered (none names a report, or the report has a
 * tester of that namespace already).
 */
public class ReportVisibilityRegistrationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReportVisibilityRegistrationException(String message)
    {
        super(message);
    }
}
