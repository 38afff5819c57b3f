/*
 * Builds the list of alert type configurations shown in a sortable, paged and groupable table.
 * processRequest first lets Helpers2 apply the request to the shared sorting, paging and grouping
 * objects, with defaults read from per-administrator settings, and stores any changed choice back
 * into those settings. It then selects every configuration over one connection. Rows whose alert
 * type is unregistered or not visible are dropped, summary fields are filled in, and rows still
 * lacking a name are dropped. Only after this filtering does Helpers2.postSelect receive the list.
 * The getters expose the list and the table state to the page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertConfigurationBean extends ScreenBean 
    {
    //screen data fields
    private List <AlertTypeConfiguration> list = null;

    //sorting stuff
    private Sorting2<AlertTypeConfiguration> sorting = new Sorting2<AlertTypeConfiguration>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    //screen description
    public static final String SCREEN_SETTING_KEY = "alertConfiguration.";
    public static final int DIALOG_DEFAULT_WIDTH = 620;
    public static final int DIALOG_DEFAULT_HEIGHT = 800;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRequest () throws ModelException
	{
	  //sorting stuff
	SortingDefinitions.setSortingForAlertTypeConfigurations(sorting);
	grouping.setLocale(locale);
	// When nothing is stored, the table sorts by "summaryName" ascending, takes its page size from
	// the platform setting and is not grouped (empty column name).
	Helpers2.processRequest(request, sorting, paging, null, grouping, 
				"mainTable", 
				getAdministratorSettingAsString(
						    new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
						    "summaryName"),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
								 true),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
				getAdministratorSettingAsString(
						    new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"),
						    ""),
				"");
	// Settings are written only on change, so the next visit starts from the last sort the
	// administrator chose.
	if (sorting.isChanged()) 
	    {
	    //store the new sorting
	    setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
					    sorting.getColumnName());
	    setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
					     sorting.isAsc());
	    }
	// An empty string is stored for "no grouping", matching the "" default read above.
	if (grouping.isChanged()) 
	    {
	    //store the new grouping
	    setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"),
					    grouping.getColumnNameWithEmptyForNull());
	    }
	try
	    {
	    try (TNConnection connection = context.beginConnection()) 
		{
		//retreive the list
		Criteria crit = new Criteria();
		// Rows are removed in memory after the select, so paging has to run in Java over the
		// filtered list rather than in the database query.
		paging.setForceJavaPaging(true);
		Helpers2.preSelect(crit, sorting, paging, null, grouping);
		list = AlertTypeConfigurationPeer.doSelect(crit, connection);
		//filter out non-visible modules
		List<AlertTypeConfiguration> toRemove = new ArrayList<AlertTypeConfiguration>();
		boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();
		for(AlertTypeConfiguration a : list)
		    {
		    AbstractAlertType alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(a);
		    if(alertType==null)
			{
			log.warn("There is configuration information in the database for an unregistered alert type: "+a.getResourceKey());
			toRemove.add(a);
			}
		    else if(!alertType.isVisible(hideUnlicensedModules,context))
			{
			toRemove.add(a);
			}
		    }
		list.removeAll(toRemove);
		//populate summary fields
		AlertTypeConfigurationPeer.populateSummaryFields(list, context);
		//get rid of alert types we don't know about (missing names)
		for(Iterator <AlertTypeConfiguration> it = list.iterator(); it.hasNext();) 
		    {
		    AlertTypeConfiguration alert = it.next();
		    // An empty summary name after populateSummaryFields means no display name was found
		    // for the resource key.
		    if (StringUtils.isEmpty(alert.getSummaryName())) 
			{
			log.debug("No alert name found for " + alert.getResourceKey() + ", skipping it.");
			// Iterator.remove is used so the list can shrink during the walk.
			it.remove();
			}
		    }
		// The total is the filtered count, so page counts match the rows that remain rather than
		// the raw select.
		crit.setTotal(list.size());
		Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);
		}
	    }
	catch (Exception ex)
	    {
	    // Any failure in the select, the filtering or the paging is reported as one
	    // ModelException.
	    throw new ModelException("Error loading data", ex);
	    }

	return true;
	}

    //
    // accessor methods
    //
    public List <AlertTypeConfiguration> getList () {
    return list;
    }

    public Sorting2<AlertTypeConfiguration> getSorting () {
	return sorting;
	}

    public Paging2 getPaging ()
	{
	return paging;
	}
    public Grouping2 getGrouping ()
	{
	return grouping;
	}
    /**
     * Prefix that the table's settings keys share, e.g. "alertConfiguration.sortAsc".
     */
    public String getSettingKey()
	{
	return SCREEN_SETTING_KEY;
	}
    }
