/*
 * Turns a payload-log search, given as a column name, a match type and a query text, into database
 * conditions on the payloadlogs table keyed by PayloadLogID. convertSearchToDatabaseSearch picks a
 * strategy per column. Most columns go to inherited converters along with their database column
 * from PROPERTY_MAPPINGS, while the reason column is built here by convertReason.
 * getTranslationMatrix maps lowercased, localized display text to stored values. It draws on the
 * host, connection-type and payload-filter lists given to the constructor, the static
 * VALUES_TO_DB_VALUES tables, or ResourceManager strings. The static tables and the known status
 * set are built once at class load and shared by every instance.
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
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.protocol.objects.AbstractAgentLogConverter;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayloadLogSearchConverter extends AbstractSearchConverter<PayloadLogJSONEvent> implements SearchConverter {

    protected static final Log log = LogFactory.getLog(PayloadLogSearchConverter.class);

    /**
     * Payload filters whose full names become the filter half of the reason matrix; only read when
     * the column is summaryReason.
     */
    private List<LightPayloadFilter2> filters = null;
    /**
     * Connection types matched by name when the column is summaryConnectionTypeName.
     */
    private List<LightConnectionType> connectionTypes = null;
    /**
     * Hosts matched by name when the column is summaryHostname.
     */
    private List<LightHost> hosts = null;
    /**
     * Supplies the localized labels and the locale used for matrix keys in the reason, action,
     * frame, protocol and fallback lookups, so it must be set before any conversion runs.
     */
    ResourceManager rm = null;

   
    /**
     * Column names as they arrive on the search; convertSearchToDatabaseSearch and
     * getTranslationMatrix branch by comparing against these with equals.
     */
    private static final String SUMMARY_HOSTNAME = "summaryHostname";
    private static final String SUMMARY_DIRECTION = "summaryDirection";
    private static final String SUMMARY_FLOW = "summaryFlow";
    private static final String SUMMARY_FRAME = "summaryFrame";
    private static final String SUMMARY_CONNECTIONTYPENAME = "summaryConnectionTypeName";
    private static final String SUMMARY_SEVERITY = "summarySeverity";
    private static final String SUMMARY_PROTOCOL = "summaryProtocol";
    private static final String SUMMARY_ACTION = "summaryAction";
    private static final String SUMMARY_RANK = "summaryRank";
    private static final String SUMMARY_ORIGIN = "summaryOrigin";
    private static final String SUMMARY_REASON = "summaryReason";
    private static final String INTERFACETYPE = "interfaceType";

    /**
     * Maps a search column to the database column it filters. summaryReason has no entry because
     * convertReason writes its own conditions on the PayloadFilterID and Status columns.
     */
    protected static final Map<String, PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, PropertyMapping>();

    static {
        // Host searches hit the HostID column, so getTranslationMatrix has to turn typed host
        // names into IDs first.
        PROPERTY_MAPPINGS.put(SUMMARY_HOSTNAME, new PropertyMapping("HostID"));
        // summaryDirection is stored in Direction2 while summaryFlow reads the Direction column.
        PROPERTY_MAPPINGS.put(SUMMARY_DIRECTION, new PropertyMapping("Direction2"));
        PROPERTY_MAPPINGS.put(SUMMARY_FLOW, new PropertyMapping("Direction"));
        PROPERTY_MAPPINGS.put(SUMMARY_FRAME, new PropertyMapping("Frame"));
        // Connection type names are searched through the ConnectionTypeID column, translated by
        // name in getTranslationMatrix.
        PROPERTY_MAPPINGS.put(SUMMARY_CONNECTIONTYPENAME, new PropertyMapping("ConnectionTypeID"));
        PROPERTY_MAPPINGS.put(SUMMARY_SEVERITY, new PropertyMapping("Severity"));
        PROPERTY_MAPPINGS.put(SUMMARY_PROTOCOL, new PropertyMapping("Protocol"));
        PROPERTY_MAPPINGS.put(SUMMARY_ACTION, new PropertyMapping("Action"));
        PROPERTY_MAPPINGS.put(SUMMARY_RANK, new PropertyMapping("Rank"));
        PROPERTY_MAPPINGS.put(SUMMARY_ORIGIN, new PropertyMapping("Origin"));
        PROPERTY_MAPPINGS.put(INTERFACETYPE, new PropertyMapping("InterfaceType"));
     
    }

    /************************
     * Custom Status Codes *
     ************************/
    public static final int STATUS_DEBUG_TRACE = -101;
    public static final int STATUS_DEBUG_PDU = -102;
    public static final int STATUS_DEBUG_DUMP = -103;

    /** Region and Resource errors -200 series */
    public static final int STATUS_REGION_TOO_BIG = -200;
    public static final int STATUS_OUT_OF_MEMORY = -201;
    public static final int STATUS_MAXIMUM_EDITS_EXCEEDED = -202;
    public static final int STATUS_EDIT_TOO_LARGE = -203;
    public static final int STATUS_MAX_MATCHES = -204;
    public static final int STATUS_STACK_DEPTH = -205;
    public static final int STATUS_RUNTIME_ERROR = -206;
    public static final int STATUS_PACKET_READ_ERROR = -207;
    /**
     * Within each series the _MIN constant is the code nearest zero and _MAX the one farthest from
     * it, so -200 and -207 bound this series.
     */
    public static final int STATUS_200_MIN = -200;
    public static final int STATUS_200_MAX = -207;

    /** SSL series -300 series */
    public static final int STATUS_UNKNOWN_CIPHER = -300;
    public static final int STATUS_SSLKEY_ERROR = -301;
    public static final int STATUS_RECORD_LAYER = -302;
    public static final int STATUS_HANDSHAKE_LAYER = -303;
    public static final int STATUS_OUT_OF_ORDER = -304;
    public static final int STATUS_MALLOC_ERROR = -305;
    public static final int STATUS_VERSION_ERROR = -306;
    public static final int STATUS_PREMASTER_ERROR = -307;
    public static final int STATUS_ROLLBACK_ERROR = -308;
    public static final int STATUS_RENEWAL_ERROR = -309;
    public static final int STATUS_KEY_EXCHANGE_ERROR = -310;
    public static final int STATUS_ERROR_GENERATING_PM = -311;
    public static final int STATUS_KEY_TOO_LARGE = -312;
    public static final int STATUS_INVALID_PARAMETERS = -313;
    public static final int STATUS_NO_SESSIONS = -314;
    public static final int STATUS_COMPRESSION_ERROR = -315;
    public static final int STATUS_UNKNOWN_PROTOCOL = -316;
    public static final int STATUS_300_MIN = -300;
    public static final int STATUS_300_MAX = -316;

    /** URI errors -500 series */
    public static final int STATUS_URI_PATH_DEPTH_EXCEEDED = -500;
    public static final int STATUS_INVALID_TRAVERSAL = -501;
    public static final int STATUS_ILLEGAL_CHARACTER_IN_URI = -502;
    public static final int STATUS_INCOMPLETE_UTF8_SEQUENCE = -503;
    public static final int STATUS_INVALID_UTF8_ENCODING = -504;
    public static final int STATUS_INVALID_HEX_ENCODING = -505;
    public static final int STATUS_URI_PATH_LENGTH_TOO_LONG = -506;
    public static final int STATUS_INVALID_USE_OF_CHARACTER = -507;
    public static final int STATUS_DOUBLE_DECODING_EXPLOIT = -508;
    public static final int STATUS_500_MIN = -500;
    public static final int STATUS_500_MAX = -508;

    /** Base64 Errors -700 series */
    public static final int STATUS_BASE64_DECODING_ERROR = -700;
    /**
     * The Base64 series holds a single code, so both bounds are -700.
     */
    public static final int STATUS_700_MIN = -700;
    public static final int STATUS_700_MAX = -700;

    /** Gzip Errors -710 series */
    public static final int STATUS_CORRUPTED_GZIP_CONTENT = -710;
    public static final int STATUS_INCOMPLETE_GZIP_CONTENT = -711;
    public static final int STATUS_GZIP_CHECKSUM_ERROR = -712;
    public static final int STATUS_UNSUPPORTED_GZIP_DICTIONARY = -713;
    public static final int STATUS_UNSUPPORTED_GZIP_HEADER = -714;
    public static final int STATUS_710_MIN = -710;
    public static final int STATUS_710_MAX = -714;

    /** Lex Errors -800 series */
    public static final int STATUS_LEX_SEARCH_LIMIT = -801;
    public static final int STATUS_LEX_CONSTRAINT = -802;
    public static final int STATUS_LEX_INTERNAL_ERR = -803;
    public static final int STATUS_LEX_STACK_LIMIT = -804;
    public static final int STATUS_LEX_STACK_EMPTY = -805;
    public static final int STATUS_NULL_DATA_LOOP = -806;
    /**
     * This series starts at -801; no constant here uses -800.
     */
    public static final int STATUS_800_MIN = -801;
    public static final int STATUS_800_MAX = -806;

    /**
     * Every named status code above except the _MIN and _MAX bounds, 49 codes in all. It is
     * read-only once class loading finishes and feeds containStatus, getKnownStatuses and the
     * reason value table.
     */
    private static final Set<Integer> knownStatusCodes;

    /**
     * Per search column, maps each display value to the string stored in the database. Keys are
     * Resource objects to be localized, except for frame and protocol, where they are literal
     * strings. getTranslationMatrix relies on that split when it casts the keys.
     */
    protected static final Map<String, Map<Object, String>> VALUES_TO_DB_VALUES =
    //@formatter:off    
    new HashMap<String, Map<Object, String>>();
    //@formatter:on

    static {
    	HashSet<Integer> statusSet = new HashSet<Integer>();
        statusSet.add(STATUS_DEBUG_TRACE);
        statusSet.add(STATUS_DEBUG_PDU);
        statusSet.add(STATUS_DEBUG_DUMP);
        statusSet.add(STATUS_REGION_TOO_BIG);
        statusSet.add(STATUS_OUT_OF_MEMORY);
        statusSet.add(STATUS_MAXIMUM_EDITS_EXCEEDED);
        statusSet.add(STATUS_EDIT_TOO_LARGE);
        statusSet.add(STATUS_MAX_MATCHES);
        statusSet.add(STATUS_STACK_DEPTH);
        statusSet.add(STATUS_RUNTIME_ERROR);
        statusSet.add(STATUS_PACKET_READ_ERROR);
        statusSet.add(STATUS_UNKNOWN_CIPHER);
        statusSet.add(STATUS_SSLKEY_ERROR);
        statusSet.add(STATUS_RECORD_LAYER);
        statusSet.add(STATUS_HANDSHAKE_LAYER);
        statusSet.add(STATUS_OUT_OF_ORDER);
        statusSet.add(STATUS_MALLOC_ERROR);
        statusSet.add(STATUS_VERSION_ERROR);
        statusSet.add(STATUS_PREMASTER_ERROR);
        statusSet.add(STATUS_ROLLBACK_ERROR);
        statusSet.add(STATUS_RENEWAL_ERROR);
        statusSet.add(STATUS_KEY_EXCHANGE_ERROR);
        statusSet.add(STATUS_ERROR_GENERATING_PM);
        statusSet.add(STATUS_KEY_TOO_LARGE);
        statusSet.add(STATUS_INVALID_PARAMETERS);
        statusSet.add(STATUS_NO_SESSIONS);
        statusSet.add(STATUS_COMPRESSION_ERROR);
        statusSet.add(STATUS_URI_PATH_DEPTH_EXCEEDED);
        statusSet.add(STATUS_INVALID_TRAVERSAL);
        statusSet.add(STATUS_ILLEGAL_CHARACTER_IN_URI);
        statusSet.add(STATUS_INCOMPLETE_UTF8_SEQUENCE);
        statusSet.add(STATUS_INVALID_UTF8_ENCODING);
        statusSet.add(STATUS_INVALID_HEX_ENCODING);
        statusSet.add(STATUS_URI_PATH_LENGTH_TOO_LONG);
        statusSet.add(STATUS_INVALID_USE_OF_CHARACTER);
        statusSet.add(STATUS_DOUBLE_DECODING_EXPLOIT);
        statusSet.add(STATUS_BASE64_DECODING_ERROR);
        statusSet.add(STATUS_CORRUPTED_GZIP_CONTENT);
        statusSet.add(STATUS_INCOMPLETE_GZIP_CONTENT);
        statusSet.add(STATUS_GZIP_CHECKSUM_ERROR);
        statusSet.add(STATUS_UNSUPPORTED_GZIP_DICTIONARY);
        statusSet.add(STATUS_UNSUPPORTED_GZIP_HEADER);
        statusSet.add(STATUS_LEX_SEARCH_LIMIT);
        statusSet.add(STATUS_LEX_CONSTRAINT);
        statusSet.add(STATUS_LEX_INTERNAL_ERR);
        statusSet.add(STATUS_LEX_STACK_LIMIT);
        statusSet.add(STATUS_LEX_STACK_EMPTY);
        statusSet.add(STATUS_NULL_DATA_LOOP);
        statusSet.add(STATUS_UNKNOWN_PROTOCOL);
        // Only the read-only view is kept, so the shared set cannot be changed after the static
        // block ends.
        knownStatusCodes = Collections.unmodifiableSet(statusSet);
        
        
        // Direction and flow labels come from Resources, so the searchable text follows the active
        // locale while the stored value stays 0 or 1.
        Map<Object, String> map = new HashMap<Object, String>();
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.direction.0"),
                String.valueOf(0));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.direction.1"),
                String.valueOf(1));

        VALUES_TO_DB_VALUES.put(SUMMARY_DIRECTION, map);

        map = new HashMap<Object, String>();
        // Frame and protocol keys are fixed names rather than Resources; for example the matrix
        // key ip ends up carrying the stored value 2048.
        map.put("IP", String.valueOf(2048));
        map.put("IPv6", String.valueOf(34525));
        VALUES_TO_DB_VALUES.put(SUMMARY_FRAME, map);

        map = new HashMap<Object, String>();
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.flow.0"),String.valueOf(0));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.flow.1"),String.valueOf(1));
        VALUES_TO_DB_VALUES.put(SUMMARY_FLOW, map);
        
        map = new HashMap<Object, String>();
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
        // The not-available label maps to an empty stored value. For rank and severity it reaches
        // the translation matrix through the Resource loop at the end of getTranslationMatrix.
        map.put(PlatformResources.NA, String.valueOf(""));

        VALUES_TO_DB_VALUES.put(SUMMARY_CONNECTIONTYPENAME, map);
        
        map = new HashMap<Object, String>();
        map.put(PlatformResources.NA, String.valueOf(""));
        
        VALUES_TO_DB_VALUES.put(SUMMARY_RANK, map);
        
        map = new HashMap<Object, String>();
        map.put(PlatformResources.NA, String.valueOf(""));
        
        // Severity levels 1 through 4 use the keys all.payloadLogs.severity.1 to .4 and store the
        // same number; level 3, for example, stores "3".
        for (int i = 1; i <= 4; i++)
        {
        	   map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLogs.severity." + i), String.valueOf(i));
        }

        VALUES_TO_DB_VALUES.put(SUMMARY_SEVERITY, map);
        
        map = new HashMap<Object, String>();
        
        // Built from the finished status set, so each known code gets exactly one reason entry.
        for (Integer status:knownStatusCodes)
        {
        	// For -204 the resource key ends in 204 while the stored value keeps the sign, "-204",
        	// which is what convertReason later parses and matches against Status.
        	int statusCode = status.intValue();
        	// Status codes are negative; their resource keys use the absolute value
        	map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.status." + Math.abs(statusCode)),
        			String.valueOf(status));
            
        }
        VALUES_TO_DB_VALUES.put(SUMMARY_REASON, map);
        
        map = new HashMap<Object, String>();
        // One entry per origin constant, labelled with the platform's origin resource and storing
        // the origin number as text.
        for (int origin : EventObject.ALL_ORIGINS) {
        	map.put(PlatformResources.getOriginResource(origin),
                    String.valueOf(origin));
        }
        VALUES_TO_DB_VALUES.put(SUMMARY_ORIGIN, map);
        
        map = new HashMap<Object, String>();
        // Only interface types 0, 1 and 7 have labels; each stores the matching
        // AbstractAgentLogConverter constant.
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.interfaceType.0"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_HOST));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.interfaceType.1"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_VIRTUAL));
        map.put(new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadLog.interfaceType.7"), String.valueOf(AbstractAgentLogConverter.INTERFACETYPE_UNRECOGNIZED));
        VALUES_TO_DB_VALUES.put(INTERFACETYPE, map);
      
    }
   
    /**
     * The base class receives the search; the remaining arguments are stored by reference. A list
     * may be null only if its column is never searched, because getTranslationMatrix iterates it
     * directly.
     */
    public PayloadLogSearchConverter(Search2<PayloadLogJSONEvent> search,
    		List<LightPayloadFilter2> filters, List<LightConnectionType> connectionTypes, List<LightHost> hosts,
            ResourceManager rm) {
        super(search);
        this.filters = filters;
        this.connectionTypes = connectionTypes;
        this.hosts = hosts;
        this.rm = rm;
    }

    /**
     * True only for codes in knownStatusCodes; a null argument gives false since the backing
     * HashSet accepts the lookup.
     */
    public static boolean containStatus(Integer status)
    {
        return knownStatusCodes.contains(status);
    }
    
    /**
     * Returns a new array of Integer values on each call; the order follows the HashSet and is not
     * fixed.
     */
    public static Object[] getKnownStatuses()
    {
        return knownStatusCodes.toArray();
    }


    /**
     * Dispatches on the column name, which must not be null. A column that matches no branch
     * leaves the search untouched, and only the debug lines run.
     */
    @Override
    protected void convertSearchToDatabaseSearch(Search2<PayloadLogJSONEvent> search, IContext context) {
        if (log.isDebugEnabled()) {
            log.debug("Attempting to convert a search:  " + search.getColumn() + " " + search.getType() + " \"" + search.getQuery() + "\"");
        }
        
        // Resolves a payload-log attribute name to its column type for the inherited converters.
        Function<String, Types.Type> typeProvider = PayloadLogAttributes::getType;
        if (search.getColumn().equals(SUMMARY_HOSTNAME) || 
        		search.getColumn().equals(SUMMARY_DIRECTION)||
        		search.getColumn().equals(SUMMARY_FLOW)||
          		search.getColumn().equals(SUMMARY_ACTION)||
          		search.getColumn().equals(SUMMARY_ORIGIN)||
                search.getColumn().equals(INTERFACETYPE)) {
        	// Hostname, direction, flow, action, origin and interface type share one generic path,
        	// each with its database column from PROPERTY_MAPPINGS.
        	generalConvert(search,"payloadlogs","PayloadLogID",
                    typeProvider, PROPERTY_MAPPINGS.get(search.getColumn()));
        } else if (search.getColumn().equals(SUMMARY_SEVERITY)) {
        	convertPredefinedAndDatabaseIntegerProperty(search,"",true,PROPERTY_MAPPINGS.get(search.getColumn()),"payloadlogs","PayloadLogID",
                    typeProvider);

        } else if (search.getColumn().equals(SUMMARY_CONNECTIONTYPENAME)) {
        	// Connection type takes the same generic path as the group above, through its own
        	// branch.
        	generalConvert(search, "payloadlogs", "PayloadLogID", typeProvider, PROPERTY_MAPPINGS.get(search.getColumn()));
        } else if (search.getColumn().equals(SUMMARY_REASON)) {
        	convertReason(search);
        } else if (search.getColumn().equals(SUMMARY_RANK)) {
            // Rank is the only column sent to the IS NULL variant, and the only predefined-value
            // column called without the type provider.
            convertPredefinedIsNullAndDatabaseIntegerProperty(search,"",false,PROPERTY_MAPPINGS.get(search.getColumn()),"payloadlogs","PayloadLogID");
        } else if (search.getColumn().equals(SUMMARY_FRAME)) {
          	// Severity passes an empty other-label with true; frame passes the localized
          	// all.payloadLog.other label with true, and protocol the same label with false.
          	convertPredefinedAndDatabaseIntegerProperty(search,rm.getString("all.payloadLog.other"),true,PROPERTY_MAPPINGS.get(search.getColumn()),"payloadlogs","PayloadLogID",
                    typeProvider);
        } else if (search.getColumn().equals(SUMMARY_PROTOCOL)) {
          	convertPredefinedAndDatabaseIntegerProperty(search,rm.getString("all.payloadLog.other"),false,PROPERTY_MAPPINGS.get(search.getColumn()),"payloadlogs","PayloadLogID",
                    typeProvider);
        }


        // Logs the custom where left on the search after the branch above, rendered as SQL for the
        // given context.
        if (search.getCustomWhere() != null) {
        	log.debug("New CustomWhere added to search: " + whereToSQL(search.getCustomWhere(), context)); 
        } else {
            log.debug("CustomWhere NOT added to search.");
        }
    }

    /**
     * Converts a reason search into a custom where clause that matches either
     * payload filter IDs or status codes.
     * 
     * @param search the search to convert
     */
    private void convertReason(Search2<PayloadLogJSONEvent> search) {

        // For the reason column the matrix holds both payload-filter labels and status labels; see
        // getTranslationMatrix.
        TranslationMatrix tMatrix = getTranslationMatrix(search);

        // When filterValuesMap returns true nothing more is done here; when it returns false the
        // clause is built from the matrix entries below.
        if (!filterValuesMap(search, tMatrix, "payloadlogs", "PayloadLogID", true, true)) {
            List<Integer> payloadFilterIDs = new ArrayList<Integer>();
            List<Integer> statuses = new ArrayList<Integer>();
            
            // Filter keys were built as the payload-filter label, a space and the filter name, all
            // lowercased. Lowercasing the label here lets a prefix test tell them apart from
            // status keys: with a label of Filter, the key "filter web" is a filter.
            String filterPrefix = rm.getString("all.payloadLog.payloadFilter").toLowerCase();
            for (Map.Entry<String, List<String>> entry : tMatrix.entrySet()) {
            	if(entry.getKey().startsWith(filterPrefix)) {
            		
            		// Each key carries a list of values. Under the filter prefix they are filter
            		// IDs; every other entry is treated as a signed status code, and all are
            		// parsed back to integers.
            		for(String v: entry.getValue()) 
            	  		payloadFilterIDs.add(Integer.valueOf(v));
            	} else {
            		for(String v: entry.getValue())
            			statuses.add(Integer.valueOf(v));
            	}
            }
            Where payloadFilterWhere = null, statusWhere = null;
            // One value gives an EQUAL test and several give IN; an empty list leaves that half
            // null.
            if (payloadFilterIDs.size() == 1) {
            	payloadFilterWhere = new Where("payloadlogs", "PayloadFilterID", Where.EQUAL, Types.INTEGER, payloadFilterIDs.get(0));
            } else if (payloadFilterIDs.size() > 1) {
            	payloadFilterWhere = new Where("payloadlogs", "PayloadFilterID", Where.IN, Types.INTEGER, payloadFilterIDs.toArray());
            }
            if (statuses.size() == 1) {
            	statusWhere = new Where("payloadlogs", "Status", Where.EQUAL,Types.INTEGER, statuses.get(0));
            } else if (statuses.size() > 1) {
            	statusWhere = new Where("payloadlogs", "Status", Where.IN,Types.INTEGER, statuses.toArray());
            }
            // Either half may be absent. With filter 7 and statuses -204 and -300 the result is
            // PayloadFilterID = 7 OR Status IN (-204, -300); with neither half, the custom where
            // is set to null.
            Where customWhere = payloadFilterWhere;
            if (statusWhere != null) {
            	if (customWhere == null) {
            		customWhere = statusWhere;
            	} else {
                    customWhere = new Where(customWhere, Where.OR, statusWhere);
            	}
            }
            search.setCustomWhere(customWhere);
        }
    }

    /**
     * The reason label for a filter is the localized payload-filter label, one space, then the
     * name. convertReason's prefix test depends on this exact shape.
     */
    protected static String getSummaryReasonForFilter(String filterName, ResourceManager rm) {
        return rm.getString("all.payloadLog.payloadFilter") + " " + filterName;
    }

    /**
     * Builds the lowercased text-to-stored-value lookup for the current column. Hostname,
     * connection type, frame, protocol and action return early; reason and every other column
     * reach the Resource loop at the end.
     */
    @Override
    protected TranslationMatrix getTranslationMatrix(Search2<PayloadLogJSONEvent> search) {
        TranslationMatrix tMatrix = new TranslationMatrix();

        // No return in this branch: once the filter labels are added, control falls through so the
        // status labels from VALUES_TO_DB_VALUES join the same matrix.
        if (search.getColumn().equals(SUMMARY_REASON)) {
            for (LightPayloadFilter2 payloadFilter : filters) {
                String payloadFilterName = payloadFilter.getFullName();
                tMatrix.put(getSummaryReasonForFilter(payloadFilterName, rm).toLowerCase(), String.valueOf(payloadFilter.getPayloadFilter2ID()));
            }
        } 
        else if (search.getColumn().equals(SUMMARY_HOSTNAME)) {
            for (LightHost host : hosts) {
                // Keys are lowercased host names and values are host IDs as text, matching the
                // HostID column.
                tMatrix.put(host.getName().toLowerCase(), String.valueOf(host.getHostID()));
            }
            return tMatrix;
        } else if (search.getColumn().equals(SUMMARY_CONNECTIONTYPENAME)) {
            for (LightConnectionType c : connectionTypes) {
                tMatrix.put(c.getName().toLowerCase(), String.valueOf(c.getConnectionTypeID()));
            }
            return tMatrix;
        }
        else if (search.getColumn().equals(SUMMARY_FRAME) 
        		|| search.getColumn().equals(SUMMARY_PROTOCOL)) {

            // These keys are plain strings, so they are cast and lowercased directly with no
            // locale lookup.
            for (Map.Entry<Object, String> entry : VALUES_TO_DB_VALUES.get(search.getColumn()).entrySet()) {
                tMatrix.put(((String)entry.getKey()).toLowerCase(), entry.getValue());
            }
            // Only protocol gets a not-available label, which stores -1.
            if (search.getColumn().equals(SUMMARY_PROTOCOL))
            	tMatrix.put(PlatformResources.NA.getString(rm.getLocale()).toLowerCase(), String.valueOf(-1));
            return tMatrix;
        } else if (search.getColumn().equals(SUMMARY_ACTION)) {
        	// Plain actions store 1 to 6; each suppressed form below adds 128 to its plain value,
        	// so suppressed reset is 2 + 128 = 130.
        	tMatrix.put(rm.getString("all.payloadLog.action.block").toLowerCase(), String.valueOf(1));
        	tMatrix.put(rm.getString("all.payloadLog.action.delete").toLowerCase(), String.valueOf(4));
        	tMatrix.put(rm.getString("all.payloadLog.action.insert").toLowerCase(), String.valueOf(3));
        	tMatrix.put(rm.getString("all.payloadLog.action.log").toLowerCase(), String.valueOf(6));
        	tMatrix.put(rm.getString("all.payloadLog.action.replace").toLowerCase(), String.valueOf(5));
        	tMatrix.put(rm.getString("all.payloadLog.action.reset").toLowerCase(), String.valueOf(2));
        	// The trailing space separates the suppressed label from the action label in each
        	// combined key.
        	String suppressedString = (rm.getString("all.payloadLog.action.suppressed")+" ").toLowerCase();
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.block").toLowerCase(), 
        			                   String.valueOf(129));
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.delete").toLowerCase(), 
                                       String.valueOf(132));
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.insert").toLowerCase(), 
                                       String.valueOf(131));
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.log").toLowerCase(), 
                                       String.valueOf(134));
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.replace").toLowerCase(), 
                                       String.valueOf(133));
        	tMatrix.put(suppressedString+rm.getString("all.payloadLog.action.reset").toLowerCase(), 
                                       String.valueOf(130));
        	return tMatrix;
        } 
       
        
        // Every column reaching this point must have a VALUES_TO_DB_VALUES entry whose keys are
        // Resources. Each key is localized with the resource manager's locale and lowercased;
        // severity level 2, for example, becomes its localized label mapped to "2".
        Map<Object, String> map = VALUES_TO_DB_VALUES.get(search.getColumn());
        Locale locale = rm.getLocale();
        for (Map.Entry<Object, String> entry : map.entrySet()) {
            tMatrix.put(((Resource)entry.getKey()).getString(locale).toLowerCase(), entry.getValue());
        }

        return tMatrix;
    }
}
