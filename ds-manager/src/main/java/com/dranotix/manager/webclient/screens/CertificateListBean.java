/*
 * Backs the SSL certificate list screen. processRequest applies sorting, paging and grouping from
 * the request, saving changes as administrator settings, and handles a DELETE command when the
 * administrator holds SSL_CERTIFICATE_DELETE. It then loads certificates whose Purpose is not 3,
 * fills in their summary fields and lets Helpers2.postSelect sort, group and page them. The
 * getters expose that state to the view, so processRequest must run first.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.CertificateDeleteCommand;
import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.SSLCertificatePeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.List;

public class CertificateListBean extends ScreenBean {
    //create the model data
    private List<SSLCertificate> list = null;
    /**
     * The list is null until processRequest loads data, then holds the current page.
     */
    private Sorting2<SSLCertificate> sorting = new Sorting2<SSLCertificate>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    public static final String SCREEN_SETTING_KEY = "certificateList.";
    public static final int DIALOG_DEFAULT_WIDTH = 1020;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;
    
    @Override
    public boolean processRequest() throws ModelException {
        // Process the request
        SortingDefinitions.setSortingForSSLCertificates(sorting);
        grouping.setLocale(locale);
        // Falls back to the administrator's saved settings: sort column "dn", descending
        // direction, the platform page size and no grouping.
        Helpers2.processRequest(request, sorting, paging, null, grouping, "mainTable",
            getAdministratorSettingAsString(new AdminSettingKey(namespace, "certificateList.sortColumnName"), "dn"),
            getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "certificateList.sortAsc"), false),
            getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
            getAdministratorSettingAsString(new AdminSettingKey(namespace, "certificateList.groupByColumnName"), ""),
            "");
        // Saved only when the request changed them, so the next visit restores the same view.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, "certificateList.sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "certificateList.sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, "certificateList.groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }

        // Process the delete command
        if (isCommand("DELETE")) {
            // Rights are checked before any command is built. After a successful delete, the
            // tenant's trust manager cache is cleared and a manager message asks for the trust
            // manager certificates to be reloaded. A failure at any of these steps is logged and
            // reported as a delete error, and the list is still reloaded.
            if (can(Rights.Right.SSL_CERTIFICATE_DELETE)) {
                try {
                    Integer [] ids = getArgumentsAsIntegers();
                    CertificateDeleteCommand deleteCommand = new CertificateDeleteCommand(ids, context);
                    deleteCommand.execute();
                    // Clear the trust manager cache.
                    DSMTrustManager.clearCache(context.getTenantInfo());
                    ManagerMessages.createManagerMessage(ManagerMessages.Type.RELOAD_TRUST_MANAGER_CERTIFICATES, null, null, context);
                } catch (Exception e) {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        // Load the data
        try {
            Criteria crit = new Criteria();
            Helpers2.preSelect(crit, sorting, paging, null, grouping);
            // Exclude certificates with purpose 3
            crit.where(Where.Connector.AND, new Where("Purpose", Where.NOT_EQUAL, Types.INTEGER, new Object[]{Integer.valueOf(3)}));
            TNConnection con = null;
            // The connection is closed in this inner finally, before postSelect runs on the loaded
            // list, even if the select or the summary step throws.
            try {
                con = context.beginConnection();
                list = SSLCertificatePeer.doSelect(crit, con);
                SSLCertificatePeer.populateSummaryFields(list, con);
            } finally {
                context.close(con);
            }
            Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);
        } catch (Exception ex) {
            // Any failure during loading, including from postSelect, surfaces as a ModelException.
            throw new ModelException("Error loading data", ex);
        }
        return true;
    }

    @Override
    public String getTitle() {
        return rm.getString("certificateList.title");
    }

    /**
     * Return the list of SSL certificates returned by the query.
     * @return the list
     */
    public List<SSLCertificate> getList() {
        return list;
    }

    public Sorting2<SSLCertificate> getSorting() {
        return sorting;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }
    
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

}
