/*
 * Builds a tree map image of payload log counts per application type. Each type is a gray box
 * split into colored children, one for each severity with a nonzero count. onLoad queries counts
 * once for each severity from 1 to 4 and merges them by application type ID through addToMap into
 * ApplicationTypeSeverityValue entries. It then sets each entry's percent of total and folds
 * entries below a configurable threshold into one unlinked "all other" entry. The rest become
 * TreeMapItems that link to a PayloadLogs search for that type. The preventionMode flag, chosen by
 * the subclasses, picks prevented or detected counts and link criteria.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.commoncore.images.TreeMapGraph;
import com.dranotix.commoncore.images.TreeMapItem;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.Counter;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.network.util.CounterApplicationType;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ApplicationTypeTreeMap extends BaseSingleImageWidget
{
    /**
     * Fixed at construction; selects both the counting query and the payload log link criteria in
     * onLoad.
     */
    private final boolean preventionMode;

    /**
     * Passed to renderImage; subclasses overwrite it in their constructors after calling super.
     */
    protected String imageMapName = "applicationTypeTreeMap";    
    
    public ApplicationTypeTreeMap(boolean preventionMode)
    {
        this.preventionMode = preventionMode;
    }


	/**
	 * Severities that are queried, summed and drawn as children; they also serve as indexes into
	 * colors.
	 */
	public static final int[] severities = new int[]{1,2,3,4};
	
	/**
	 * Indexed by severity, so entries 1 to 4 are used; addChild never reaches index 0 because
	 * severities start at 1.
	 */
	public static final Color[] colors = new Color[]{Color.GRAY,
		NetworkPluginConstants.COLOR_PAYLOAD_FILTER_SEVERITY_LOW,
		NetworkPluginConstants.COLOR_PAYLOAD_FILTER_SEVERITY_MEDIUM,
		NetworkPluginConstants.COLOR_PAYLOAD_FILTER_SEVERITY_HIGH,
		NetworkPluginConstants.COLOR_PAYLOAD_FILTER_SEVERITY_CRITICAL};
		     
    protected void onLoad() throws Exception 
    {
    	ArrayList<TreeMapItem> applicationTypeTreeItems = new ArrayList<TreeMapItem>();

    	HashMap<Integer,ApplicationTypeSeverityValue> sv = new HashMap<Integer, ApplicationTypeSeverityValue>();
    	// One query per severity, and each result fills only that severity's slot, so an
    	// application type seen at several severities ends up as a single entry.
    	for (int s:severities)
    	{
	    	List<CounterApplicationType> applicationTypes = null;
	    	if (preventionMode)
	    	{
	    		applicationTypes = NetworkCounterUtilities.getApplicationTypesPrevented( 
	    			getTimeFilter(false), getHostFilter(), getTagFilter(), new LimitFilter(), new PayloadOptionsFilter(-1,s), rm.getLocale(), getConnection());
	    	}
	    	else
	    	{
	    	    applicationTypes = NetworkCounterUtilities.getApplicationTypesDetected( 
	    	    	getTimeFilter(false), getHostFilter(), getTagFilter(), new LimitFilter(), new PayloadOptionsFilter(-1,s), rm.getLocale(), getConnection());
	    	}
		        
	        addToMap(sv,applicationTypes,s);
    	}
    	
    	// Starts with & so the criteria can be appended directly to the search query string built
    	// for each linked item.
    	String postLink = "&";
    	if (preventionMode)
    	    postLink += WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 1);
    	else
    	    postLink += WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1);
    	    	
	    // Percentages must be set before the threshold test below, which reads getPercentOfTotal.
	    CounterUtilities.setPercentOfTotal(sv.values());
	    List<ApplicationTypeSeverityValue> values = new ArrayList<ApplicationTypeSeverityValue>();
	    values.addAll(sv.values());
	    
	    // Default threshold, kept when the setting cannot be loaded or parsed, since the catch
	    // swallows any Throwable.
	    float f = 0.01f;
        try
        {
        	String s = Settings.loadSystemSetting(NetworkSettingHidden.applicationTypeTreeMapOther, getConnection()).getValueAsString();
        	// An empty setting yields 0, so only entries with a negative percent would be grouped.
        	if (s.length()==0)
        		f = 0;
        	else
        	{
	        	// Parsed values are clamped to 0.005..0.1; for example "0.5" becomes 0.1 and
	        	// "0.001" becomes 0.005.
	        	f = Float.parseFloat(s);
	        	if (f<0.005f)
	        		f = 0.005f;
	        	if (f>0.1f)
	        		f = 0.1f;
        	}
        }
        catch (Throwable e)
        {
        	// keep the default threshold
        }
 	    
	    Collection<ApplicationTypeSeverityValue> toRemove = new ArrayList<ApplicationTypeSeverityValue>();
	    // Accumulates the per-severity sums and the percentages of every entry under the
	    // threshold; link is false, so it renders without a search link.
	    ApplicationTypeSeverityValue otherATSV = new ApplicationTypeSeverityValue(rm.getLocale(), rm);
	    otherATSV.name = rm.getString("all.other");
	    otherATSV.link = false;
	    otherATSV.setPercentOfTotal(0);
	    for (ApplicationTypeSeverityValue v:values)
	    {
	    	// With the default 0.01, an entry at 0.004 is merged into the other entry, while one
	    	// at exactly 0.01 stays because the test is strict.
	    	if (v.getPercentOfTotal()<f)
	    	{
	    		toRemove.add(v);
	    		for (int s:severities)
	    			otherATSV.setValue(s,otherATSV.getValue(s)+v.getValue(s));
	    		otherATSV.setPercentOfTotal(otherATSV.getPercentOfTotal()+v.getPercentOfTotal());
	    	}
	    }
	    // The other entry is added only when at least one entry was folded into it, so no empty
	    // box appears.
	    if (toRemove.size()>0)
	    {
	    	values.removeAll(toRemove);
	    	values.add(otherATSV);
	    }
	    
		for (ApplicationTypeSeverityValue ats : values)
	    {
		    String name = ats.name;
		    // The parent box is gray and sized by the total over all severities, and its children
		    // supply the severity colors. Its link matches summaryConnectionTypeName against the
		    // name with a leading space, URL-encoded as UTF-8.
		    TreeMapItem tmi = new TreeMapItem(name, 
		            name+" "+NumberFormat.getInstance(rm.getLocale()).format(ats.getValue())+" ("+ats.getPercentOfTotalString()+" "+PlatformResources.PERCENT_OF_TOTAL.getString(rm.getLocale())+")",
		            (ats.link ?
		            queryForHostFilter("PayloadLogs",
		                    "from="+from.getTime()+"&to="+to.getTime()+
		                    "&searchOpen=true&"+
		                    "searchActive_0=true"+
		                    "&searchColumn_0=summaryConnectionTypeName&"+
		                    "searchType_0=EQUAL&"+
		                    "searchQuery_0="+URLEncoder.encode(" "+ats.name, "UTF-8")+
		                    postLink) : null), Color.GRAY, ats.getValue());
	        for (int s:severities)
	        	addChild(tmi,ats,s);
		    
	        applicationTypeTreeItems.add(tmi);
	    }

	    // The no-information text is handed to the graph, and the size follows the space available
	    // to the widget.
	    TreeMapGraph treeGraph = new TreeMapGraph(applicationTypeTreeItems, PlatformResources.WIDGET_NO_INFORMATION.getString(getLocale()), rm.getLocale());
        treeGraph.setWidth(getAvailableWidth());
        treeGraph.setHeight(getAvailableHeight());
        renderImage(treeGraph,imageMapName);
    }
    
    public String getImageMapName()
    {
        return imageMapName;
    }
    
    /**
     * Merges one severity's query result into sv, keyed by application type ID. The id and name
     * are set only while still null, so the name comes from the first severity that reported the
     * type. setValue overwrites, so if one list held the same ID twice, the later value would
     * replace the earlier one for that severity.
     */
    private void addToMap(HashMap<Integer, ApplicationTypeSeverityValue> sv, List<CounterApplicationType> l, int severity) 
    {
    	for (CounterApplicationType a:l)
    	{
    		Integer id = a.getApplicationTypeID();
    		ApplicationTypeSeverityValue av = null;
    		if (sv.containsKey(id))
    		{
    			av = sv.get(id);
    		}
    		else
    		{
    			av = new ApplicationTypeSeverityValue(rm.getLocale(), rm);
    		}
    		if (av.id==null)
    			av.id = id;
    		if (av.name==null)
    			av.name = a.getText();
    		av.setValue(severity, a.getValue());
    		sv.put(id, av);
    	}
	}
    
    /**
     * Adds a colored child only for a positive count. Its label gives the severity name, the count
     * and its share of this type's own total rather than of all types.
     */
    private void addChild(TreeMapItem tmi, ApplicationTypeSeverityValue ats, int severity)
    {
    	long val = ats.getValue(severity);
		String pot = ats.gePercentOfTotalString(severity);
		if (val>0)
		{
	        tmi.addChild(new TreeMapItem("", rm.getString("all.severityColon")+" "+
	        		rm.getString("all.payloadFilter2s.severity."+severity)+
	        		" "+NumberFormat.getInstance(rm.getLocale()).format(val)+
	        		" ("+pot+" "+rm.getString("all.percentOf")+" "+ats.name+")",
	        		null, colors[severity],val));
		}
    }
    
    /**
     * Counter entry for one application type, holding a count per severity; the inherited single
     * value is replaced by the sum over severities.
     */
    protected class ApplicationTypeSeverityValue extends Counter {
        Integer id = null;
        String name = null;
        HashMap<Integer,Long> severityValues = new HashMap<Integer,Long>();
        /**
         * False only for the grouped other entry, which gets no search link.
         */
        boolean link = true;
        ResourceManager rm = null;

        public ApplicationTypeSeverityValue(Locale locale, ResourceManager rm)
        {
        	super(locale);
        	this.rm = rm;
        }

        /**
         * Sums severities 1 to 4 only, so values stored under other keys would not count toward
         * the total.
         */
        @Override
        public long getValue() 
        {
        	long total = 0;
        	for (int i:severities)
        		total+=getValue(i);
        	return total;
        }
        
        /**
         * A missing severity reads as 0, so callers never get null.
         */
        public long getValue(int severity) 
        {
        	Integer s = severity;
        	if (severityValues.containsKey(s))
        		return severityValues.get(s);
        	else
        		return 0;
        }
        public void setValue(int severity, long value) {
            severityValues.put(severity, value);
        }
        
        /**
         * Share of one severity within this entry's total, not within all types; for example 3 of
         * 8 gives 0.375, formatted with at most one fraction digit. A zero total returns an empty
         * string instead of dividing by zero.
         */
        public String gePercentOfTotalString(int severity) {
            long total = getValue();
            if (total == 0)
                return "";
            // The percent format is created on first use with the resource manager's locale and
            // reused afterwards.
            if (pnf == null) {
                pnf = NumberFormat.getPercentInstance(rm.getLocale());
                pnf.setMaximumFractionDigits(1);
            }
            return pnf.format(((float) getValue(severity)) / total);
        }        
    }    
}
