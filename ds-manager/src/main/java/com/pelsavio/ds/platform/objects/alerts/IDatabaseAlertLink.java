package com.pelsavio.ds.platform.objects.alerts;

/**
 * A row that links a stored alert to the object it is about (a rule, for example), kept by a
 * module in its own table.
 */
public interface IDatabaseAlertLink {
    Integer getAlert2ID();

    /**
     * @return the ID of the object the alert is linked to
     */
    Integer getLinkedToID();
}
