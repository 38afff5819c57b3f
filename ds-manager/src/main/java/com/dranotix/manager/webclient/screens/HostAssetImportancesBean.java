/*
 * Drives a paged, sortable and groupable list screen of host asset importance records. Each
 * request first restores sort, page and grouping state from the request, falling back to
 * per-administrator saved defaults, and writes any changed sort or grouping back to those
 * settings. A DELETE command then removes the selected records in one transaction. After that the
 * current page is loaded, so the list always reflects any delete just made. The getters expose the
 * loaded list and the view state, and only hold values after processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

public class HostAssetImportancesBean extends ScreenBean {

    /**
     * Stays null until processRequest loads a page; after a failed load it keeps its earlier
     * value.
     */
    private List<HostAssetImportance> list = null;

    //sorting
    private Sorting2<HostAssetImportance> sorting = new Sorting2<>();

    //paging
    private Paging2 paging = new Paging2();

    //grouping
    private Grouping2 grouping = new Grouping2();


    /**
     * Prefix for this screen's administrator setting keys; a suffix is appended, giving for
     * example "hostAssetImportances.sortColumnName".
     */
    public static final String SCREEN_SETTING_KEY = "hostAssetImportances.";

    public boolean processRequest() throws ModelException {
    	// Column definitions are installed on the sorting helper before the request is parsed
    	// below.
    	SortingDefinitions.setSortingForHostAssetImportances(sorting);
    	grouping.setLocale(locale);
		// Defaults apply when the request carries no state: sort by "rank", descending, the
		// platform page size, and the stored group-by column, whose default is the empty string.
		Helpers2.processRequest(request,
            sorting,
            paging,
            null,
            grouping,
            "mainTable", // tableId
            getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), "rank"),
            getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), false), // ascending
            getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
            getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
            "" //groupByColumnAlias
            );

		// Saved only when this request changed the sort, so the administrator's choice is restored
		// on the next visit.
		if (sorting.isChanged()){
			setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		// The null-safe getter stores an empty string rather than null when grouping is cleared.
		if (grouping.isChanged()){
			setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

        if (isCommand("DELETE")) {
            if (can(Rights.Right.HOST_ASSET_IMPORTANCE_DELETE)) {
                TNTransaction connection = null;
                try {
                    connection = context.beginTransaction();
                    // The selected record IDs arrive as the command's arguments and feed one IN
                    // query.
                    Integer[] ids = getArgumentsAsIntegers();
                    List<HostAssetImportance> assetImportances = HostAssetImportancePeer.doSelect(new Criteria()
                        .where("HostAssetImportanceID", Where.IN, Types.INTEGER, ids), connection);
                    // Every record is audited before any is deleted, inside the same transaction,
                    // so a failed delete also discards these audit entries.
                    for (HostAssetImportance assetImportance : assetImportances) {
                        assetImportance.auditDeleted(connection);
                    }
                    for (HostAssetImportance assetImportance : assetImportances) {
                        assetImportance.delete(connection);
                    }
                    // Commit is reached only if every audit and delete succeeded.
                    context.commit(connection);
                } catch (Exception e) {
                    // A constraint violation means another record still refers to one being
                    // deleted, so a warning is shown instead of a logged error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, this.rm.getString("error.hostAssetImportanceInUse"));
                    } else {
                        log.error("Error unable to delete: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(this.locale));
                    }
                } finally {
                    // Runs on every path, including after a successful commit.
                    context.rollback(connection);
                }
            } else {
                // Without the delete right nothing is touched and the list still loads below.
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
            }
        }

        // The load runs after any delete so deleted rows no longer show.
        TNConnection con = null;
        try {
            con = context.beginConnection();
            Criteria crit = new Criteria();

            // do not change this line
            Helpers2.preSelect(crit, sorting, paging, null, grouping);

            list = HostAssetImportancePeer.doSelect(crit, con);

            // do not change following line
            Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);

        } catch (Exception ex) {
            // Any load failure is wrapped, so the caller sees only ModelException.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }
        return true;
    }

    public List<HostAssetImportance> getList() {
        return this.list;
    }

    public Sorting2<HostAssetImportance> getSorting() {
        return this.sorting;
    }
    public Paging2 getPaging() {
        return this.paging;
    }
    public Grouping2 getGrouping() {
        return this.grouping;
    }

    /**
     * Returns the key prefix, not a full setting key.
     */
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    //Dialog Information
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    /**
     * Default size of the dialog this screen uses, with the width declared just above.
     */
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

}
