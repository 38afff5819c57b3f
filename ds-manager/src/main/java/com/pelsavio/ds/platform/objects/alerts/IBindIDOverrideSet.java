package com.pelsavio.ds.platform.objects.alerts;

import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * How an alert type binds its alerts to objects (one alert per rule, for example): where the bind
 * ID is kept, which bind IDs exist, and how the alert screens show the bound object.
 *
 * @param <T> the bind ID type
 */
public interface IBindIDOverrideSet<T> {

    /**
     * @return the bind ID of the stored alert, or null when it has none
     */
    T getBindID(IDatabaseAlert databaseAlert, TNSession session) throws SQLException;

    void setBindID(IDatabaseAlert databaseAlert, T bindID, TNSession session) throws SQLException;

    /**
     * @return the bind IDs the alert run checks
     */
    Set<T> getBindIDs(IAlertDataShared sharedData, IAlertData moduleData);

    /**
     * @return the name of the object the alert is bound to, "" when there is none
     */
    String getBindIDTargetName(IDatabaseAlert databaseAlert, TNSession session);

    String getAlertViewerBindIDJavaScript(IWidth width, IHeight height, Locale locale);

    String getAlertViewerBindIDHtml(IDatabaseAlert databaseAlert, TNSession session) throws SQLException;

    String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth width, IHeight height,
                    List<IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException;
}
