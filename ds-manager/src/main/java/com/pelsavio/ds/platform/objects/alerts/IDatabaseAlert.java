package com.pelsavio.ds.platform.objects.alerts;

/**
 * An alert as it is stored (the Alert2 row).
 */
public interface IDatabaseAlert {
    Integer getAlert2ID();

    /**
     * @return the ID of the alert's type configuration, or null
     */
    Integer getAlertTypeID();

    /**
     * @return the text that sums up what the alert is about (the bound object's name, for example)
     */
    String getSummaryDetail();
}
