package com.dranotix.manager.core.alerts.alerttypes.dataproviders;

import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data of the core alert types: the open active host errors, by error type, on the hosts they show on.
 * Core alerts link to no other objects, so they have no summary detail sets.
 */
public class AlertDataFactoryCore implements IAlertDataFactory {

    public static class AlertDataCore implements IAlertData {

        private final Map<Integer, Set<Integer>> hostIDsByErrorType = new HashMap<Integer, Set<Integer>>();

        public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {
            hostIDsByErrorType.clear();
            List<ActiveHostError> errors = ActiveHostErrorPeer.doSelect(new Criteria(new Where(ActiveHostError.ENDTIME, Where.IS_NULL)), connection);
            ActiveHostErrorPeer.remapHostIDs(errors, connection);
            for (ActiveHostError error : errors) {
                hostIDsByErrorType.computeIfAbsent(error.getErrorType(), k -> new HashSet<Integer>()).add(error.getHostID());
            }
        }

        /**
         * The hosts with an open error of the type; empty when none.
         */
        public Set<Integer> getHostIDsWithError(int errorType) {
            Set<Integer> hostIDs = hostIDsByErrorType.get(Integer.valueOf(errorType));
            return hostIDs == null ? new HashSet<Integer>() : hostIDs;
        }

        public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection) {
            return new ArrayList<SummaryDetailSet>();
        }
    }

    public IAlertData getData() {
        return new AlertDataCore();
    }

    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession session) throws SQLException {
        return new ArrayList<IAlertData.SummaryDetailSet>();
    }
}
