/*
 * Shows one metered billing record, chosen by the meteredBillingDataID request parameter, together
 * with its billed hosts. processRequest registers comparators for host display name (the default)
 * and instance type, then lets Helpers2 read the sort state from the request. loadData then
 * fetches the record, fills its summary fields, loads its host details and sorts them in place.
 * Paging, search and grouping are not used on this screen.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData.BilledHostDetails;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingDataPeer;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.Comparator;
import java.util.List;

public class BillingDetailsBean extends ScreenBean {

    public static final String SCREEN_SETTING_KEY = "meteredbillingdetails.";

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    private Long meteredBillingDataID;
    private MeteredBillingData meteredBillingData;
    private List<BilledHostDetails> billedHostDetails;

    private Sorting2<BilledHostDetails> sorting = new Sorting2<BilledHostDetails>();

    @Override
    public boolean processRequest() throws ModelException {
        // Read on every request; loadData looks the record up by this ID.
        meteredBillingDataID = getParameterAsLong("meteredBillingDataID");

        // Comparators must be registered before Helpers2.processRequest so the requested sort
        // column can be matched to one of them.
        sorting.addDefaultSortColumnMap("hostDisplayName", new Comparator<BilledHostDetails>() {
            @Override
            public int compare(BilledHostDetails o1, BilledHostDetails o2) {
                return o1.getHostDisplayName().compareTo(o2.getHostDisplayName());
            }
        });
        sorting.addSortColumnMap("hostInstanceType", new Comparator<BilledHostDetails>() {
            @Override
            public int compare(BilledHostDetails o1, BilledHostDetails o2) {
                return o1.getHostInstanceType().compareTo(o2.getHostInstanceType());
            }
        });

        // Paging, search and grouping are passed as null, and the default sort is hostDisplayName
        // ascending.
        Helpers2.processRequest(request,
                sorting, null, null, null,
                "mainTable", "hostDisplayName", true,
                0, /* default page size - not needed */
                "", /* group by - not needed */
                "");

        loadData();

        return true;
    }

    /**
     * The record and its summary come from the T0 connection, while host details need both
     * connections; both are closed in finally even if the second never opened, and any failure is
     * rethrown as a ModelException.
     */
    private void loadData() throws ModelException {
        TNConnection tnConnection = null;
        T0Connection t0Connection = null;
        try {
            tnConnection = context.beginConnection();
            t0Connection = context.beginT0Connection();
            meteredBillingData = MeteredBillingDataPeer.retrieveByPK(meteredBillingDataID, t0Connection);
            meteredBillingData.populateSummaryFields(rm, t0Connection);
            billedHostDetails = MeteredBillingDataPeer.getBilledHostDetailsFor(meteredBillingData, tnConnection, t0Connection);
            // Sorts the host list in place by whichever column Helpers2 selected.
            sorting.processList(billedHostDetails);
        } catch(Exception e) {
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(tnConnection);
            context.close(t0Connection);
        }
    }

    public Long getMeteredBillingDataID() {
        return meteredBillingDataID;
    }

    public MeteredBillingData getMeteredBillingData() {
        return meteredBillingData;
    }

    public List<BilledHostDetails> getBilledHostDetails() {
        return billedHostDetails;
    }

    public Sorting2<BilledHostDetails> getSorting() {
        return sorting;
    }
}
