/*
 * Backs the list screen for scan cache policy objects. It checks view rights, configures search
 * columns, sorting, paging and grouping, and stores the user's choices as per-screen administrator
 * settings. It then runs the DUPLICATE and DELETE commands. Only after that does it load the
 * current page of objects, so the list shows the effect of those commands. On EXPORT it loads all
 * matching rows, optionally narrowed to the selected IDs, writes the export and records a system
 * event. The helpers are fields that the page reads back through getters after processRequest.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScanCachePolicyObjectDeleteCommand;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ScanCachePolicyObjectsBean is used to JSP support the ScanCachePolicyObjects screen.
 *
 */

public class ScanCachePolicyObjectsBean extends ScreenBean implements IMultiColumnSearch {
    /**
     * The list of ScanCachePolicyObject objects from the database that match the 
     * search, sorting and paging criteria passed from the screen.
     */
    private List<ScanCachePolicyObject> list = null;

    // Helpers
    private AdvancedSearch2<ScanCachePolicyObject> search = new AdvancedSearch2<ScanCachePolicyObject>(this);
    /**
     * Configured on every request by SortingDefinitions before Helpers2 reads the request
     * parameters into it.
     */
    private Sorting2<ScanCachePolicyObject> sorting = new Sorting2<ScanCachePolicyObject>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    /**
     * Prefix for every per-screen administrator setting; the sort column is stored under
     * "scanCachePolicyObjects.sortColumnName".
     */
    public static final String SCREEN_SETTING_KEY = "scanCachePolicyObjects.";

    //The dialog height and width
    public static final int DIALOG_DEFAULT_WIDTH =  850;
    public static final int DIALOG_DEFAULT_HEIGHT = 530;

    
    
    /**
     * Loads the list of ScanCachePolicyObjects from the database 
     * subject to the search, sort order and paging parameters.
     */
    public boolean processRequest() throws ModelException, AuthenticationException {

        // Refuses the screen before touching settings or data if the user lacks view rights or the
        // feature is hidden from them.
        if (!super.can(Rights.Right.SETTINGS_VIEW) || !AdvancedSettingPlugin.isScanCachePolicyVisible(isUserChooseToHideUnlicensedModules(), context)){
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // Maps the search field names "name" and "description" to table columns for the advanced
        // search helper.
        search.addSearchColumnMap("name", "scancachepolicyobject", "Name", Types.VARCHAR);
        search.addSearchColumnMap("description", "scancachepolicyobject", "Description", Types.VARCHAR);
        // One advanced search bar is configured for this screen.
        search.setNumberOfAdvancedSearchBars(1);

        SortingDefinitions.setSortingForScanCachePolicyObject(sorting);
        grouping.setLocale(locale);

        // Retrieve the persisted search string, if applicable.
        String lastSearch = (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "");

        // Process the parameters.
        Helpers2.processRequest(
                request,
                sorting, paging, search, grouping,
                "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
                lastSearch
                );

        // Save per-screen options.
        if (sorting.isChanged()) {
            // Stored only when the user changed the sort, so ordinary requests do not write
            // settings.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            // Stores an empty string when grouping is cleared, matching the empty default read
            // above.
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }

        // Save the search term, if applicable.
        if(getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            // Stores the search only when persistence is on, matching the restore condition above.
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // Process commands.
        if (isCommand("DUPLICATE")) {
  		    // Duplicating needs the manage right; without it only an error message is set and
  		    // nothing is written.
  		    if (can(Rights.Right.MANAGE_SCAN_CACHE)) {
                TNTransaction transaction = null;
                try {
                    // All copies share one transaction, so a failure on any ID commits none of
                    // them.
                    transaction = context.beginTransaction();
                    Integer[] ids = getArgumentsAsIntegers();
                    String selected = "";                
                    for (Integer id : ids) {
                        ScanCachePolicyObject scanCacheObject = ScanCachePolicyObjectPeer.retrieveByPK(id, transaction);
                        // Marking the loaded object as new makes save insert a copy, leaving the
                        // source row unchanged.
                        scanCacheObject.setNew(true);
                        // The copy gets a free name derived from the source name, read in the same
                        // transaction so earlier copies in this loop are counted.
                        scanCacheObject.setName(ScanCachePolicyObjectPeer.getUniqueName(scanCacheObject.getName(), transaction));
                        scanCacheObject.save(transaction);
                        scanCacheObject.auditCreated(transaction);
                        // Builds a comma-separated ID list; copies with IDs 12 and 15 give
                        // "12,15", which selects both rows once the page loads.
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += scanCacheObject.getScanCachePolicyObjectID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");
                    context.commit(transaction);
                } catch (Exception e){
                    log.error("Error unable to create new item: ", e);
                    setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    context.rollback(transaction);
                }
  		    }else {
  		    	setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
  		    }
        }
        
        // No rights check here; an AuthorizationException thrown by the delete command is shown as
        // the rights error.
        if (isCommand("DELETE")) {
            try {
                Integer[] ids = getArgumentsAsIntegers();
                ScanCachePolicyObjectDeleteCommand deleteCommand = new ScanCachePolicyObjectDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (ValidationException ex) {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            } catch (AuthorizationException ae){
            	setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
            	// A constraint violation means the object is still referenced, which is reported
            	// as a warning rather than logged as a failure.
            	if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
            		setMessage(Severity.WARNING, rm.getString("error.scanCachePolicyObjectInUse"));
            	} else {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        }
        
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            // Load list, also do export
            boolean isExport = isCommand("EXPORT");

            Criteria crit = new Criteria();
            // Paging is passed as null for an export, so the export covers every matching row and
            // not just the visible page.
            Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
            list = ScanCachePolicyObjectPeer.doSelect(crit, connection);
            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport) {
                // With IDs as arguments, only those rows are exported; with no arguments, the
                // whole search result is.
                if (getArgumentsAsString().length() > 0) {
                    List<ScanCachePolicyObject> old = list;
                    list = new ArrayList<ScanCachePolicyObject>();
                    for (ScanCachePolicyObject o : old){
                        if (argumentsContainsInteger(o.getScanCachePolicyObjectID())){
                            list.add(o);
                        }
                    }
                }

                // The raw cast is there because export takes an untyped list.
                export(SCREEN_SETTING_KEY, ScanCachePolicyObject.class, (List) list, connection);
                
                String targetName = "";
                Integer targetId = null;
                // The event names its target only when exactly one object was exported; otherwise
                // the ID is null and the name empty.
                if (list.size() == 1){
                	targetName = list.get(0).getName();
                	targetId = list.get(0).getScanCachePolicyObjectID();
                }
                SystemEventPeer.saveEvent(SystemEvent.Type.SCAN_CACHE_EXPORTED, ScanCachePolicyObject.class, targetId, targetName, connection);
            }
        } catch (Exception ex) {
            // Load or export failures abort the request, unlike command failures, which only set a
            // message.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }
        
        return true;
    }
    
    public List<ScanCachePolicyObject> getList() {
        return list;
    }

    public Sorting2<ScanCachePolicyObject> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<ScanCachePolicyObject> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

	/**
	 * Supplies the settings prefix required by the IMultiColumnSearch interface.
	 */
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	/**
	 * Reports to the search framework that this screen has no search converter.
	 */
	public boolean implementsASearchConverter() {
		return false;
	}
    
}
