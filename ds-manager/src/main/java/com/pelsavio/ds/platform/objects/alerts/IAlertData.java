package com.pelsavio.ds.platform.objects.alerts;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data a module loads once per alert run for its alert types (its rules, assignments,
 * counter matches ...), made by the module's {@link IAlertDataFactory}.
 */
public interface IAlertData {

    void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException;

    /**
     * @param reloadLinks whether the alert links are read again from the database
     * @return the module's objects that alerts can be about, with the links from alerts to them
     */
    List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection);

    /**
     * Objects that alerts can be about, with the links that tie stored alerts to them; the alert
     * summary names, for each alert, the objects its links point at.
     */
    public static class SummaryDetailSet {
        private final List<? extends IAlertSummaryDetailProvider> providers;
        private final List<? extends IDatabaseAlertLink> links;

        public SummaryDetailSet(List<? extends IAlertSummaryDetailProvider> providers, List<? extends IDatabaseAlertLink> links) {
            this.providers = providers == null ? Collections.<IAlertSummaryDetailProvider>emptyList() : providers;
            this.links = links == null ? Collections.<IDatabaseAlertLink>emptyList() : links;
        }

        public List<? extends IAlertSummaryDetailProvider> getProviders() {
            return providers;
        }

        public List<? extends IDatabaseAlertLink> getLinks() {
            return links;
        }

        /**
         * @return the links of one stored alert
         */
        public List<IDatabaseAlertLink> getLinksFor(IDatabaseAlert alert) {
            List<IDatabaseAlertLink> l = new ArrayList<>();
            for (IDatabaseAlertLink link : links) {
                if (alert.getAlert2ID() != null && alert.getAlert2ID().equals(link.getAlert2ID())) {
                    l.add(link);
                }
            }
            return l;
        }
    }
}
