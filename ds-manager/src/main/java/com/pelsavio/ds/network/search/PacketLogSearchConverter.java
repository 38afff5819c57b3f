/*
 * Translates a packet-log search typed against display columns into database conditions on the
 * packetlogs table. Static tables map each summary column to its database property and map
 * displayed values, either resources or plain labels, to stored codes.
 * convertSearchToDatabaseSearch picks a conversion by column. Most columns go to inherited
 * helpers, while the reason column builds its own Where from a translation matrix.
 * getTranslationMatrix turns lowercased, localized display strings, plus the host and packet
 * filter lists given to the constructor, into lookups from text to stored value.
 */
package com.pelsavio.ds.network.search;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.EventObject;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.eventattributes.PacketLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.protocol.objects.AbstractAgentLogConverter;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketLogSearchConverter extends AbstractSearchConverter<PacketLogJSONEvent> implements SearchConverter{
    protected static final Log log = LogFactory.getLog(PacketLogSearchConverter.class);    

    /**
     * Read only when the searched column is summaryReason, to match packet filter names.
     */
    private List<LightPacketFilter> packetFilters=null;
    /**
     * Read only when the searched column is summaryHostname, to map host names to host IDs.
     */
    private List<LightHost> hosts =null;
    /**
     * Supplies the locale and the localized labels used to build the translation matrices and the
     * reason prefix.
     */
    ResourceManager rm = null;

    private static final String SUMMARY_HOSTNAME = "summaryHostname";
    private static final String SUMMARY_DIRECTION = "summaryDirection";
    private static final String SUMMARY_FLOW = "summaryFlow";
    private static final String SUMMARY_FRAME = "summaryFrame";
    private static final String SUMMARY_PROTOCOL = "summaryProtocol";
    private static final String SUMMARY_ACTION = "summaryAction";
    private static final String SUMMARY_RANK="summaryRank";
    private static final String SUMMARY_ORIGIN = "summaryOrigin";
    private static final String INTERFACETYPE = "interfaceType";


    /**
     * Maps a UI column name to the packetlogs property it is searched against.
     */
    protected static final Map<String, PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, PropertyMapping>();
    /**
     * For each column, maps a displayed value to its database value as a string. Keys are Resource
     * objects except in the frame and protocol maps, whose keys are plain labels.
     */
    protected static final Map<String, Map<Object, String>> VALUES_TO_DB_VALUES = new HashMap<String, Map<Object, String>>();
	
    static{

    	PROPERTY_MAPPINGS.put(SUMMARY_HOSTNAME, new PropertyMapping("HostID"));
    	PROPERTY_MAPPINGS.put(SUMMARY_DIRECTION, new PropertyMapping("Direction"));
    	PROPERTY_MAPPINGS.put(SUMMARY_FLOW, new PropertyMapping("Flow"));
    	PROPERTY_MAPPINGS.put(SUMMARY_FRAME, new PropertyMapping("Frame"));
    	PROPERTY_MAPPINGS.put(SUMMARY_PROTOCOL, new PropertyMapping("Protocol"));
    	PROPERTY_MAPPINGS.put(SUMMARY_ACTION, new PropertyMapping("Action"));
    	PROPERTY_MAPPINGS.put(SUMMARY_RANK, new PropertyMapping("Rank"));
    	PROPERTY_MAPPINGS.put(SUMMARY_ORIGIN, new PropertyMapping("Origin"));
    	PROPERTY_MAPPINGS.put(INTERFACETYPE, new PropertyMapping("InterfaceType"));
        
        
        Map<Object, String> map = new HashMap<Object, String>();
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.direction.0"), String.valueOf(0));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.direction.1"), String.valueOf(1));
        VALUES_TO_DB_VALUES.put(SUMMARY_DIRECTION, map);
        
        
        map = new HashMap<Object, String>();
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.flow.-1"), String.valueOf(-1));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.flow.0"), String.valueOf(0));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.flow.1"), String.valueOf(1));
        VALUES_TO_DB_VALUES.put(SUMMARY_FLOW, map);
        
        // The keys here are plain Strings, and getTranslationMatrix casts them to String, so
        // changing them to resources means changing that branch too.
        map = new HashMap<Object, String>();
        map.put("Unknown", String.valueOf(-1));
        map.put("IP", String.valueOf(2048));
        map.put("IPv6", String.valueOf(34525));
        map.put("ARP", String.valueOf(2054));
        map.put("REVARP", String.valueOf(32821));
        map.put("NetBEUI", String.valueOf(33169));
        VALUES_TO_DB_VALUES.put(SUMMARY_FRAME, map);
        
        map = new HashMap<Object, String>();
        map.put("N/A", String.valueOf(-1));
        map.put("TCP", String.valueOf(6));
        map.put("UDP", String.valueOf(17));
        map.put("ICMP", String.valueOf(1));
        map.put("ICMPv6", String.valueOf(58));
        map.put("IGMP", String.valueOf(2));
        map.put("GGP", String.valueOf(3));
        map.put("PUP", String.valueOf(12));
        map.put("IDP", String.valueOf(22));
        map.put("ND", String.valueOf(77));
        map.put("RAW", String.valueOf(255));
        VALUES_TO_DB_VALUES.put(SUMMARY_PROTOCOL, map);

        map = new HashMap<Object, String>();
        // Covers reason codes 100 through 155, 56 entries in all, each keyed by the resource named
        // after its code.
        for (int j=100; j<156; j++)
        {
            Resource res = new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons." + j);
            map.put(res, String.valueOf(j));
        }
        VALUES_TO_DB_VALUES.put("summaryReason", map);        
        
        
     	map = new HashMap<Object, String>();
        // The rank column has only an N/A entry, and it is stored as an empty string.
        map.put(PlatformResources.NA, String.valueOf(""));
        VALUES_TO_DB_VALUES.put(SUMMARY_RANK, map);
        
        
        map = new HashMap<Object, String>();
        // Adds one entry per origin in EventObject.ALL_ORIGINS, keyed by that origin's platform
        // resource.
        for (int origin : EventObject.ALL_ORIGINS) {
            map.put(PlatformResources.getOriginResource(origin), String.valueOf(origin));
        }
        VALUES_TO_DB_VALUES.put(SUMMARY_ORIGIN, map);
        
        
        map = new HashMap<Object, String>();
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.interfaceType.0"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_HOST));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.interfaceType.1"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_VIRTUAL));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.packetLog.interfaceType.7"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_UNRECOGNIZED));
        VALUES_TO_DB_VALUES.put(INTERFACETYPE, map);
        
        
    } 
    
	/**
	 * The filter and host lists are read each time a matrix is built for their own column; no
	 * other column uses them.
	 */
	public PacketLogSearchConverter(Search2<PacketLogJSONEvent> search, List<LightPacketFilter> packetFilters, List<LightHost> hosts, ResourceManager rm) {
		super(search);
        this.packetFilters = packetFilters;
        this.hosts = hosts;
        this.rm = rm;
    }
	
    /**
     * Builds a lookup from lowercased display text to stored values for the searched column. Most
     * columns return from their own branch. The summaryReason branch has no return, so after
     * adding packet filters it falls through, and its matrix holds both filter entries and the
     * static reason resources. Columns with no branch of their own are localized from
     * VALUES_TO_DB_VALUES using rm's locale.
     */
    protected TranslationMatrix getTranslationMatrix(Search2<PacketLogJSONEvent> _search){
    	
    	TranslationMatrix tMatrix = new TranslationMatrix();
        
        if (_search.getColumn().equals("summaryReason"))
        {
            for (LightPacketFilter packetFilter : packetFilters)
            {
                String packetFilterName = packetFilter.getName();
                // The key is the localized packet filter label, a space and the filter name, all
                // lowercased, and the value is the filter ID. convertReason relies on this prefix
                // to tell filter entries apart from reason codes.
                tMatrix.put(getSummaryReasonForPacketFilter(packetFilterName, rm).toLowerCase(), String.valueOf(packetFilter.getPacketFilterID()));
            }
        }
        else if (_search.getColumn().equals(SUMMARY_HOSTNAME))
        {
        	for (LightHost host : hosts){
                tMatrix.put(host.getName().toLowerCase(), String.valueOf(host.getHostID()));
            }
        	return tMatrix;
        }
        else if(_search.getColumn().equals(SUMMARY_FRAME) || _search.getColumn().equals(SUMMARY_PROTOCOL)){
        	
        	// These map keys are String labels, so they are cast and lowercased rather than
        	// localized.
        	for (Map.Entry<Object, String> entry : VALUES_TO_DB_VALUES.get(_search.getColumn()).entrySet()) {
                tMatrix.put(((String) entry.getKey()).toLowerCase(), entry.getValue());
            }
                    
            if (_search.getColumn().equals(SUMMARY_PROTOCOL)){                
                // Adds the localized N/A text so it matches as well as the literal "n/a" label;
                // both map to -1.
                tMatrix.put(PlatformResources.NA.getString(rm.getLocale()).toLowerCase(), String.valueOf(-1));
            }

            return tMatrix;
        	
        }
        else if (_search.getColumn().equals(SUMMARY_ACTION))
        {
            // The action labels are localized when the matrix is built; deny maps to 1, log-only
            // to 6 and unknown to 0.
            tMatrix.put(rm.getString("all.packetLog.action.deny").toLowerCase(), String.valueOf(1));
            tMatrix.put(rm.getString("all.packetLog.action.logOnly").toLowerCase(), String.valueOf(6));
            tMatrix.put(rm.getString("all.packetLog.action.unknown").toLowerCase(), String.valueOf(0));
            
            // Each suppressed variant is the suppressed label, a space and the base label, with a
            // code 128 above its base. Deny 1 becomes 129, log-only 6 becomes 134 and unknown 0
            // becomes 128.
            tMatrix.put((rm.getString("all.packetLog.action.suppressed") + " " + 
                		rm.getString("all.packetLog.action.deny")).toLowerCase(), 
                	String.valueOf(129));
            
            tMatrix.put((rm.getString("all.packetLog.action.suppressed") + " " + 
            			rm.getString("all.packetLog.action.logOnly")).toLowerCase(), 
            		String.valueOf(134));
            
            tMatrix.put((rm.getString("all.packetLog.action.suppressed") + " " + 
            			rm.getString("all.packetLog.action.unknown")).toLowerCase(), 
            		String.valueOf(128));
            
            return tMatrix;
        }        
        
        // Columns without a branch above end here, and the cast below requires every key in that
        // column's map to be a Resource.
        Map<Object, String> map = VALUES_TO_DB_VALUES.get(_search.getColumn());
        Locale locale = rm.getLocale();

        for (Map.Entry<Object, String> entry : map.entrySet())
        {
            Resource resource = (Resource) entry.getKey();
            tMatrix.put(resource.getString(locale).toLowerCase(), entry.getValue());
        }
        
        return tMatrix;
    }
	
	
    /**
     * Converts a reason search. If the inherited filterValuesMap returns false, it splits the
     * matrix entries into packet filter IDs (keys starting with the lowercased packet filter
     * label) and reason type codes. It then builds the condition: Type is packet and
     * PacketFilterID is among the IDs, OR Type is among the codes.
     */
    private void convertReason(Search2<PacketLogJSONEvent> _search)
    {
    	
    	TranslationMatrix tMatrix = getTranslationMatrix(_search);
        
        // The custom Where below is built only when this call returns false.
        if (!filterValuesMap(_search, tMatrix, "packetlogs", "PacketLogID", true, true)){

            List<Integer> packetFilterIDs = new ArrayList<Integer>();
            List<Integer> types = new ArrayList<Integer>();
            // Lowercased to compare against the lowercased matrix keys built from
            // getSummaryReasonForPacketFilter.
            String filterPrefix = rm.getString("all.packetLog.packetFilter").toLowerCase();
            for (Map.Entry<String, List<String>> entry : tMatrix.entrySet())
            {
                if (entry.getKey().startsWith(filterPrefix)){
                	for(String v : entry.getValue()){
                		packetFilterIDs.add(Integer.valueOf(v));
                    }
                } else{
                	for(String v : entry.getValue()){
                		types.add(Integer.valueOf(v));
                    }
                }
            }
            Where packetFilterWhere = null;
            Where typeWhere = null;
            // A single value uses EQUAL and several values use IN, while an empty list leaves the
            // Where null. For example, filter IDs [7] give Type = packet AND PacketFilterID = 7.
            if (packetFilterIDs.size() == 1)
            {
                packetFilterWhere = new Where(
                    new Where("packetlogs", "Type", Where.EQUAL, Types.INTEGER, PacketLogJSONEvent.TYPE_PACKET),
                    Where.AND,
                    new Where("packetlogs", "PacketFilterID", Where.EQUAL, Types.INTEGER, packetFilterIDs.get(0)));
            } 
            else if (packetFilterIDs.size() > 1)
            {
                packetFilterWhere = new Where(
                    new Where("packetlogs", "Type", Where.EQUAL, Types.INTEGER, PacketLogJSONEvent.TYPE_PACKET),
                    Where.AND,
                    new Where("packetlogs", "PacketFilterID", Where.IN, Types.INTEGER, packetFilterIDs.toArray()));
            }
            if (types.size() == 1)
            {
                typeWhere = new Where("packetlogs", "Type", Where.EQUAL, Types.INTEGER, types.get(0));
            }
            else if (types.size() > 1)
            {
                typeWhere = new Where("packetlogs", "Type", Where.IN, Types.INTEGER, types.toArray());
            }
            // Combines the two parts: the filter part alone, the type part alone, or both joined
            // by OR. With neither part present, the search receives a null custom Where.
            Where customWhere = packetFilterWhere;            
            if (typeWhere!=null)
            {
                if (customWhere == null)
                {
                    customWhere = typeWhere;
                }else
                {
                    customWhere = new Where(customWhere, Where.OR, typeWhere);
                }
            }
            _search.setCustomWhere(customWhere);
        }
    }    
    

    /**
     * Find all summary items which match what the user is searching for, then
     * search the corresponding event fields with the IDs represented by _search.
     * 
     * summaryHostname --> HostID
     */
    protected void convertSearchToDatabaseSearch(Search2<PacketLogJSONEvent> _search, IContext context)
    {
        if (log.isDebugEnabled()) 
        	log.debug("Attempting to convert a search:  " + _search.getColumn() + " " + _search.getType() + " \"" + _search.getQuery() + "\"");
        
        // Resolves each packet-log attribute name to its persistence type for the inherited
        // converters.
        Function<String, Types.Type> typeProvider = PacketLogAttributes::getType;
        
        

        // These columns go through the generic converter with their property mapping. A column
        // matching no branch here leaves the search unchanged.
        if (_search.getColumn().equals(SUMMARY_HOSTNAME)|| 
        	_search.getColumn().equals(SUMMARY_DIRECTION)||
        	_search.getColumn().equals(SUMMARY_FLOW)||
        	_search.getColumn().equals(SUMMARY_ACTION)||
        	_search.getColumn().equals(SUMMARY_ORIGIN)||
        	_search.getColumn().equals(INTERFACETYPE)) {
        	
        	generalConvert(_search, "packetlogs", "PacketLogID", typeProvider, PROPERTY_MAPPINGS.get(_search.getColumn()));
        	
        } else if (_search.getColumn().equals("summaryReason")){ 

        	convertReason(_search);
        	
        }  else if (_search.getColumn().equals(SUMMARY_RANK)){
        	
        	// The rank column uses the null-aware helper with an empty predefined string, the same
        	// value the N/A rank entry maps to.
        	convertPredefinedIsNullAndDatabaseIntegerProperty(_search, "", false, PROPERTY_MAPPINGS.get(_search.getColumn()), "packetlogs", "PacketLogID");
        	
        	
        } else if (_search.getColumn().equals(SUMMARY_FRAME)){
        	
        	// Frame and protocol share this helper and the localized "other" label; they differ
        	// only in the boolean argument.
        	convertPredefinedAndDatabaseIntegerProperty(
                    _search, 
                    rm.getString("all.packetLog.other"), 
                    true, 
                    PROPERTY_MAPPINGS.get(_search.getColumn()), 
                    "packetlogs", 
                    "PacketLogID",
                    typeProvider);
        	
        } else if(_search.getColumn().equals(SUMMARY_PROTOCOL)){
        	
        	convertPredefinedAndDatabaseIntegerProperty(
                    _search, 
                    rm.getString("all.packetLog.other"), 
                    false, 
                    PROPERTY_MAPPINGS.get(_search.getColumn()), 
                    "packetlogs", 
                    "PacketLogID",
                    typeProvider);
        	
        }
        
        // Logs the resulting Where as SQL, or notes its absence, whichever branch ran above.
        if (_search.getCustomWhere() != null)
        {
            log.debug("New CustomWhere added to search: " + whereToSQL(_search.getCustomWhere(), context));
        }
        else
        {
            log.debug("CustomWhere NOT added to search.");
        }
        
    }
    
    
    /**
     * Builds the display text for a filter reason: the localized packet filter label, a space,
     * then the filter name.
     */
    private String getSummaryReasonForPacketFilter(String packetFilterName, ResourceManager resourceManager) {
		
		return resourceManager.getString("all.packetLog.packetFilter") + " " + packetFilterName;
	}
}
