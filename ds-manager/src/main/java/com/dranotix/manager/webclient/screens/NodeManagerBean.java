/*
 * Backs the manager-node list screen. It restricts access, registers one comparator per sortable
 * column, and lets Helpers2 read sort and paging input, using defaults from the administrator's
 * saved settings; a changed sort choice is saved back. It then loads the manager nodes over a
 * primary-tenant connection, replaces each version with its display form and fills the summary
 * fields before passing the list to Helpers2.postSelect.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NodeManagerBean extends ScreenBean {

    public NodeManagerBean() {
        super();
    }

    private List<ManagerNode> list = new ArrayList<>(0);

    private Sorting2<ManagerNode> sorting = new Sorting2<>();

    // <editor-fold defaultstate="collapsed" desc="processRequest">
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // Users without SYSTEM_INFORMATION_VIEW, or outside the primary tenant, get an
        // AuthenticationException instead of the page.
        if (!can(Rights.Right.SYSTEM_INFORMATION_VIEW) || !context.isT0()) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // The comparators are registered again on every request. All of them compare text ignoring
        // case, except the one for version.
        sorting.addSortColumnMap("icon", (Comparator<ManagerNode>) (o1, o2) -> o1.getIcon().compareToIgnoreCase(o2.getIcon()));
        sorting.addSortColumnMap("managerHostname", (Comparator<ManagerNode>) (o1, o2) -> o1.getManagerHostname().compareToIgnoreCase(o2.getManagerHostname()));
        sorting.addSortColumnMap("summaryStatus", (Comparator<ManagerNode>) (o1, o2) -> o1.getSummaryStatus().compareToIgnoreCase(o2.getSummaryStatus()));
        // Compares parsed Version objects rather than text. After loading, the values it sees are
        // the display versions set in the loop below.
        sorting.addSortColumnMap("version", (Comparator<ManagerNode>) (o1, o2) -> new Version(o1.getVersion()).compareTo(new Version(o2.getVersion())));

        Helpers2.processRequest(
                request,
                sorting,
                null,
                null,
                null,
                "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "description"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
                "");

        // Sort column and direction are stored only when the user changed them, under keys
        // prefixed with SCREEN_SETTING_KEY.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }

        T0Connection t0Connection = null;
        try {
            t0Connection = context.beginT0Connection();
            Criteria crit = new Criteria();
            Helpers2.preSelect(crit, sorting, null, null, null);
            list = ManagerNodePeer.doSelect(new Criteria(), t0Connection);
            // Overwrites each loaded node's version with the form returned by
            // getManagerNodeDisplayVersion before the summary fields are filled.
            for (ManagerNode n : list) {
                n.setVersion(ProductInfo.getInstance().getManagerNodeDisplayVersion(n.getVersion()));
            }
            ManagerNodePeer.populateSummaryFields(list, context);
            Helpers2.postSelect(list, crit, sorting, null, null, null, context);
        } catch (Exception ex) {
            // Any load failure is wrapped in a ModelException, and the finally closes the
            // connection on every path.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(t0Connection);
        }
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Setters / Getters">
    public boolean canEdit() {
        // Editing nodes needs MANAGE_NODES, a separate right from the view right checked in
        // processRequest.
        return can(Rights.Right.MANAGE_NODES);
    }

    public List<ManagerNode> getList() {
        return list;
    }

    public Sorting2<ManagerNode> getSorting() {
        return sorting;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constants and Functions">
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 530;

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }
    /**
     * Prefix for this screen's administrator settings, which gives keys such as
     * nodeManager.sortAsc.
     */
    public static final String SCREEN_SETTING_KEY = "nodeManager.";
    
    // </editor-fold>
}
