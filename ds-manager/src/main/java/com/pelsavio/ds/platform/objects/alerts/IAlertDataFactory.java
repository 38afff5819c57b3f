package com.pelsavio.ds.platform.objects.alerts;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Makes a module's alert data; a module registers one (AlertManager).
 */
public interface IAlertDataFactory {

    /**
     * @return new, not yet loaded data of the module
     */
    IAlertData getData();

    /**
     * @return the module's objects and links that the stored alerts are about
     */
    List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession session) throws SQLException;
}
