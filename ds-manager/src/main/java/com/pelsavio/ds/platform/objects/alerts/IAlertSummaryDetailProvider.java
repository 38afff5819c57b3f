package com.pelsavio.ds.platform.objects.alerts;

import com.dranotix.commoncore.resources.ResourceManager;

import java.util.List;

/**
 * An object that alerts can be about (a rule, for example): it tells whether a stored alert is
 * linked to it, and how the alert summary names it.
 */
public interface IAlertSummaryDetailProvider {

    /**
     * @return the path of the object's icon
     */
    String getIcon();

    /**
     * @param links the links of stored alerts to objects of this kind
     */
    AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, List<? extends IDatabaseAlertLink> links, ResourceManager rm);

    /**
     * Whether the alert is about the object, and the text that names it in the summary.
     */
    public static class AlertSummaryData {
        public boolean isMatch = false;
        public String summaryDetailString = "";
    }
}
