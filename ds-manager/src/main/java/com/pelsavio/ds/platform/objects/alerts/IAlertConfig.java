package com.pelsavio.ds.platform.objects.alerts;

/**
 * The stored configuration of an alert type (the administrator's choices for it): which alert
 * type it configures (its namespace and resource key), whether the alert is raised, its severity
 * and whom it notifies.
 */
public interface IAlertConfig {

    Integer getAlertTypeConfigurationID();

    /** The namespace name of the alert type ("" for the core). */
    String getNamespace();

    /** The alert type's key within its namespace. */
    String getResourceKey();

    /** Whether the alert is raised. */
    boolean getAlertOn();

    /** {@link AbstractAlertType.Severity} code: 0 warning, 1 critical. */
    int getSeverity();

    boolean getNotifyStart();

    boolean getNotifyEnd();

    boolean getNotifyChange();

    /** The stored AlertAlways flag of the configuration. */
    boolean getAlertAlways();
}
