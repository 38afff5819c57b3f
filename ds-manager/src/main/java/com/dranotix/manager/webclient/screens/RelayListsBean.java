/*
 * Serves the relay list administration screen. On each request it checks whether the relay-group
 * migration task has run for the tenant and, if it has, redirects to the relay group page. It then
 * applies sorting, paging and grouping from the request, reading the defaults from administrator
 * settings and saving changes back to them. A DELETE command audits and then removes the selected
 * relay lists in one transaction. Unless redirected, it loads the lists and proxies, puts the
 * unassigned entry first, fills summary fields and exposes the page state through getters for
 * rendering.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.upgradetasks.MigrateRelayGroupUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;

public class RelayListsBean extends ScreenBean {

    //updated in processRequest.
    private List<RelayList> list = null;
    /**
     * Sorting, paging and grouping state live for the bean instance, are set up again in every
     * processRequest call and are handed out by the getters below.
     */
    private Sorting2<RelayList> sorting = new Sorting2<RelayList>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Prefix joined with sortColumnName, sortAsc and groupByColumnName to form the administrator
     * setting keys, for example relayLists.sortAsc.
     */
    public static final String SCREEN_SETTING_KEY = "relayLists.";
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    @Override
    public boolean processRequest() throws ModelException {
    	
        // Declared outside the try so both the redirect and the later early return read the same
        // result.
        boolean upgradeRelayDataDone;
        try {
            // Once the relay-group migration has run for this tenant, this screen forwards to the
            // newer relay group page. The screen's delete command still runs after the redirect
            // call; the list is then neither loaded nor rendered.
            upgradeRelayDataDone = UpgradeTaskRunner.hasTaskRun(
                    UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(),
                    context,
                    context.getTenantInfo().getID(),
                    MigrateRelayGroupUpgradeTask.class);
            if (upgradeRelayDataDone) {
                    response.sendRedirect("frontend/scenes/relay-groups/index.html?setHash=administration_relayLists");
            }
        }
        catch (Exception ex) {
            // A failure from the task check or from sendRedirect ends processing here, so no
            // sorting, delete or load step runs.
            throw new ModelException("Error redirecting URL", ex);
        }
        
        // Set up on every request, before the request's sort and group parameters are applied
        // below.
        SortingDefinitions.setSortingForRelayLists(sorting);
        grouping.setLocale(locale);

        //set sorting information
        Helpers2.processRequest(request, sorting, paging, null, grouping, "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName")),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc")),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), "");

        // Only changes made in this request are written, under the same keys read above, so they
        // become the defaults on the next request.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
                    sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
                    sorting.isAsc());
        }

        if (grouping.isChanged()) {
            // An absent grouping is stored as an empty string, which matches the "" default used
            // when the setting is read.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"),
                    grouping.getColumnNameWithEmptyForNull());
        }

        // Every outcome, including missing rights, is reported through setMessage, and the list
        // load below still runs and shows the result.
        if (isCommand("DELETE")) {
            if (can(Rights.Right.RELAY_LIST_DELETE)) {
                try (TNTransaction transaction = context.beginTransaction()) {
                    // The whole batch is rejected if any id is the unassigned one, before anything
                    // is read or deleted.
                    Integer[] ids = getArgumentsAsIntegers();
                    
                    //Check whether ids contain the unassigned relay group id (Integer.MAX_VALUE). If so, throw ValidationException - deletion not allowed
                    for (Integer id : ids) {
                        if (id == Integer.MAX_VALUE) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.iau.deleteUnassignRelayGroup"));
                        }
                    }

                    // Ids with no matching row are simply absent from targetList, so they are
                    // skipped without error.
                    List<RelayList> targetList = RelayListPeer.doSelect(new Criteria()
                            .where("RelayListID", Where.IN, Types.INTEGER, ids), transaction);

                    //audit the deletion of each relay list being deleted.
                    for (RelayList relayList : targetList) {
                        // Every list is audited before any is deleted, and commit is reached only
                        // if all audits and deletes succeed.
                        relayList.auditDeleted(transaction);
                    }

                    //delete each selected relay list.
                    for (RelayList relayList : targetList) {
                        relayList.delete(transaction);
                    }

                    context.commit(transaction);

                } catch (ValidationException e) {
                    setMessage(Severity.WARNING, e.getMessage(locale));
                } catch (Exception e) {
                    // A constraint violation is shown with the in-use message as a warning, while
                    // other failures are logged and shown as the generic delete error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.RelayListInUse"));
                    } else {
                        log.error("Error unable to delete: ", e);
                        setMessage(Severity.ERROR,
                                PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    }
                }
            } else {
                setMessage(Severity.ERROR,
                        PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        if (upgradeRelayDataDone) {
            return false;
        }

        // Declared outside the try so the finally block can close it. If beginConnection fails, it
        // is still null when passed to close.
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            Criteria crit = new Criteria();
            // Shapes the query criteria from the current sorting, paging and grouping, and
            // postSelect below finishes the same state against the loaded rows.
            Helpers2.preSelect(crit, sorting, paging, null, grouping);
            list = RelayListPeer.doSelect(crit, connection);
            // All proxies are loaded without a filter and passed to populateSummaryFields together
            // with the lists.
            List<Proxy> proxyList = ProxyPeer.doSelect(new Criteria(), connection);

            //Add "Unassign Relay Group" as the first item
            RelayList unassignRelayList = RelayList.UnassignRelayList.getInstance(context);
            // Inserted before summary fields are filled and before postSelect, so the unassigned
            // entry goes through both steps with the queried rows.
            list.add(0, unassignRelayList);

            RelayListPeer.populateSummaryFields(list, proxyList, connection);
            Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);

        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }

        return true;
    }

    public List<RelayList> getList() {
        return list;
    }

    public Sorting2<RelayList> getSorting() {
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
    
    public String getUnassignRelayListID() {
	    // Builds the unassigned instance from the context on each call and returns its id as text.
	    return RelayList.UnassignRelayList.getInstance(context).getRelayListID().toString();
    }
}
