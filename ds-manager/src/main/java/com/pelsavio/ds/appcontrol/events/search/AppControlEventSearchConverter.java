/*
 * Turns a single column search on app control events into a database filter on the
 * appcontrolevents table. convertSearchToDatabaseSearch sends hostname, ruleset, origin, operation
 * and block reason searches to the inherited generalConvert. Event title searches go to
 * convertEventTitleSearch, which matches the query against localized titles from the
 * ResourceManager. A matching title is turned into a custom Where on the Operation and BlockReason
 * columns; a search that matches no title falls back to generalConvert. getTranslationMatrix
 * supplies the lowercase display text to database value table, built from the host list, the
 * ruleset list and the event's own value map.
 */
package com.pelsavio.ds.appcontrol.events.search;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.events.api.eventattributes.AppControlEventAttributes;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lifetime is one search: it holds the host and ruleset lists and the resource manager that the
 * conversion reads.
 */
public class AppControlEventSearchConverter extends AbstractSearchConverter<AppControlJSONEvent>
    implements SearchConverter {
    protected static final Log log = LogFactory.getLog(AppControlEventSearchConverter.class);

    /**
     * Maps a UI column name to its database column for generalConvert; both summaryEvent and
     * summaryBlockReason resolve to BlockReason.
     */
    protected static final Map<String, PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, PropertyMapping>();

    static {
		PROPERTY_MAPPINGS.put("summaryHostname", new PropertyMapping("HostID"));
        // Only used when an event title search matches no known title and falls back to a plain
        // column search.
        PROPERTY_MAPPINGS.put("summaryEvent", new PropertyMapping("BlockReason")); 
        PROPERTY_MAPPINGS.put("summaryRuleset", new PropertyMapping("ACRulesetID"));
        PROPERTY_MAPPINGS.put("summaryOperation", new PropertyMapping("Operation"));
        PROPERTY_MAPPINGS.put("summaryOrigin", new PropertyMapping("Origin"));
        PROPERTY_MAPPINGS.put("summaryBlockReason", new PropertyMapping("BlockReason"));
    }

	/**
	 * Read only by getTranslationMatrix, to turn host names into host IDs for hostname searches.
	 */
	private List<LightHost> hosts = null;
    /**
     * Read only by getTranslationMatrix, to turn ruleset names into ruleset IDs for ruleset
     * searches.
     */
    private List<AppControlRuleset> ruleSets = null;

	/**
	 * Supplies both the localized event titles that queries are compared against and the locale
	 * used when translating resource values.
	 */
	ResourceManager rm = null;

	public AppControlEventSearchConverter(Search2<AppControlJSONEvent> search, List<LightHost> hosts, List<AppControlRuleset> ruleSets, ResourceManager rm) {
		super(search);
		this.hosts = hosts;
        this.ruleSets = ruleSets;
		this.rm = rm;
	}
	
	/**
	 * Any column not named in either branch falls through with no custom where set, so the search
	 * is left as it was.
	 */
	protected void convertSearchToDatabaseSearch(Search2<AppControlJSONEvent> _search, IContext context){

	    if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Attempting to convert a search:  ").append(_search.getColumn())
                    .append(" ").append(_search.getType()).append(" \"").append(_search.getQuery()).append("\"");
            log.debug(sb.toString());
        }

        // Lets generalConvert resolve each database column's type through the event attribute
        // definitions.
        Function<String, Types.Type> typeLookup = (p) -> AppControlEventAttributes.getType(p);

		// Each of these columns has an entry in PROPERTY_MAPPINGS, so the mapping passed on is
		// never null here.
		if (_search.getColumn().equals("summaryHostname")
				|| _search.getColumn().equals("summaryRuleset")
				|| _search.getColumn().equals("summaryOrigin")
				|| _search.getColumn().equals("summaryOperation")
				|| _search.getColumn().equals("summaryBlockReason")){
		    generalConvert(_search, "appcontrolevents",
                    "AppControlEventID", typeLookup, PROPERTY_MAPPINGS.get(_search.getColumn()));
		} else if(_search.getColumn().equals("summaryEvent")){
		    convertEventTitleSearch(_search);
        }
		
		//Log the entire CustomWhere output.
        if(_search.getCustomWhere() != null){
            log.debug("New CustomWhere added to search: " + whereToSQL(_search.getCustomWhere(),context));
        }else{
            log.debug("CustomWhere NOT added to search.");
        }

	}

	/**
	 * Only custom where conditions are built here; the query text itself is never sent to the
	 * database for a matched title. Full titles are tried first, in order: known blocked, unknown
	 * blocked, unknown executed. Only if none matches are single words matched. Search types
	 * outside the six listed leave a matched title with no filter at all.
	 */
	private void convertEventTitleSearch(Search2<AppControlJSONEvent> _search){

		String searchType = _search.getType();

		Where customWhere = null;
		Where operationWhere = null;
		Where blockWhere = null;

		// Matching ignores case, so a query must equal the whole localized title, not part of it.
		if(_search.getQuery().equalsIgnoreCase(rm.getString("appControlEvents.event.knownBlocked"))){
			// EQUAL, LIKE and IN all count as an exact match on the title, so all three build the
			// same filter.
			if(searchType.equals("EQUAL") || searchType.equals("LIKE") || searchType.equals("IN")){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asInteger()));

				// Both conditions must hold: the operation is blocked and the reason is
				// blacklisted.
				customWhere = operationWhere.and(blockWhere);

				_search.setCustomWhere(customWhere);

			} else if(searchType.equals("NOT EQUAL") || searchType.equals("NOT LIKE") || searchType.equals("NOT IN") ){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asInteger()));

				// By De Morgan, not (Operation = BLOCKED and BlockReason = BLACKLISTED) is
				// Operation != BLOCKED or BlockReason != BLACKLISTED, so OR is needed here, not
				// AND.
				Where knownBlocked = operationWhere.or(blockWhere);

				_search.setCustomWhere(knownBlocked);
			}
		} else if(_search.getQuery().equalsIgnoreCase(rm.getString("appControlEvents.event.unknownBlocked"))){
			if(searchType.equals("EQUAL") || searchType.equals("LIKE") || searchType.equals("IN")){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asInteger()));

				customWhere = operationWhere.and(blockWhere);

				_search.setCustomWhere(customWhere);

			} else if(searchType.equals("NOT EQUAL") || searchType.equals("NOT LIKE") || searchType.equals("NOT IN") ){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asInteger()));

				// De Morgan again: a row is excluded only when it is both blocked and of unknown
				// reason.
				Where unknownBlocked = operationWhere.or(blockWhere); 

				_search.setCustomWhere(unknownBlocked);
			}
		} else if(_search.getQuery().equalsIgnoreCase(rm.getString("appControlEvents.event.unknownExecuted"))){
			if(searchType.equals("EQUAL") || searchType.equals("LIKE") || searchType.equals("IN")){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_DETECT_ONLY.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_NOT_IN_WHITELIST.asInteger()));

				customWhere = operationWhere.and(blockWhere);

				_search.setCustomWhere(customWhere);

			} else if(searchType.equals("NOT EQUAL") || searchType.equals("NOT LIKE") || searchType.equals("NOT IN") ){
				operationWhere = new Where("appcontrolevents",
                        "Operation",
						Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                        (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

				blockWhere = new Where("appcontrolevents",
						"BlockReason",
						Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("BlockReason"),
                        (AppControlEventConstants.BlockReason.BLOCK_REASON_NOT_IN_WHITELIST.asInteger()));

				Where unknownExecuted = operationWhere.and(blockWhere); 

				_search.setCustomWhere(unknownExecuted);
			}
		} else{
			// Splitting on a single space means consecutive or leading spaces produce empty
			// tokens. An empty token is contained in every title, so empty tokens are skipped.
			String searchQuery = _search.getQuery();
			// For example, the query "a  b" splits into "a", "", "b"; the empty middle token is
			// skipped below.
			String [] searchTokens = searchQuery.split(" ");
			//set when a token partially matches one of the known event titles
			boolean partialMatchFound = false;
			
			// Each token is tested against the three partial titles in a fixed order, and the
			// first token that matches any title decides the filter. The loop then stops, so later
			// tokens are never looked at.
			for (String token : searchTokens) {
				if (token.isEmpty()) {
					continue;
				}
				// This is a substring test on the title, so a token such as one letter found
				// anywhere in the detect only title counts as a match.
				if (rm.getString("operationType.detectOnly").toLowerCase().contains(token.toLowerCase())) {
					if(searchType.equals("EQUAL") 
							|| searchType.equals("LIKE") 
							|| searchType.equals("IN")) {
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_DETECT_ONLY.asInteger()));
						// Detect only needs no BlockReason condition, so the Operation filter is
						// used alone.
						_search.setCustomWhere(operationWhere);
					} else if (searchType.equals("NOT EQUAL") 
							|| searchType.equals("NOT LIKE") 
							|| searchType.equals("NOT IN")) {
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));
						_search.setCustomWhere(operationWhere);
					}
					// Marked as matched even when the search type built no filter, so such a
					// search does not fall back to generalConvert.
					partialMatchFound=true;
					break;
				} else if (rm.getString("blockReason.blacklisted").toLowerCase().contains(token.toLowerCase())) {
					if(searchType.equals("EQUAL") 
							|| searchType.equals("LIKE") 
							|| searchType.equals("IN")){
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

						blockWhere = new Where("appcontrolevents",
								"BlockReason",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("BlockReason"),
                                (AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asInteger()));

						// Same filter as a full known blocked match.
						customWhere = operationWhere.and(blockWhere);

						_search.setCustomWhere(customWhere);

					} else if(searchType.equals("NOT EQUAL") || searchType.equals("NOT LIKE") || searchType.equals("NOT IN") ){
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

						blockWhere = new Where("appcontrolevents",
								"BlockReason",
								Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("BlockReason"),
                                (AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asInteger()));

						// Negated with OR, by the same De Morgan rule as for the full title.
						Where blackListed = operationWhere.or(blockWhere); 

						_search.setCustomWhere(blackListed);
					}
					partialMatchFound=true;
					break;
				} else if (rm.getString("operationType.blocked").toLowerCase().contains(token.toLowerCase())) {
					if(searchType.equals("EQUAL") 
							|| searchType.equals("LIKE") 
							|| searchType.equals("IN")){
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

						blockWhere = new Where("appcontrolevents",
								"BlockReason",
								Where.Operator.EQUAL, AppControlEventAttributes.getType("BlockReason"),
                                (AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asInteger()));

						customWhere = operationWhere.and(blockWhere);

						_search.setCustomWhere(customWhere);

					} else if(searchType.equals("NOT EQUAL") || searchType.equals("NOT LIKE") || searchType.equals("NOT IN") ){
						operationWhere = new Where("appcontrolevents",
                                "Operation",
								Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("Operation"),
                                (AppControlEventConstants.OperationType.OPERATION_BLOCKED.asInteger()));

						blockWhere = new Where("appcontrolevents",
								"BlockReason",
								Where.Operator.NOT_EQUAL, AppControlEventAttributes.getType("BlockReason"),
                                (AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asInteger()));

						// Excludes only rows that are both blocked and of unknown reason.
						Where blocked = operationWhere.or(blockWhere); 

						_search.setCustomWhere(blocked);
					}
					partialMatchFound=true;
					break;
				}
			}
			Function<String, Types.Type> typeLookup = (p) -> AppControlEventAttributes.getType(p);
			// When no token matches any title, the query is handled as a plain search on the
			// column mapped for summaryEvent.
			if (partialMatchFound == false) {
                generalConvert(_search, "appcontrolevents",
                        "AppControlEventID", typeLookup, PROPERTY_MAPPINGS.get(_search.getColumn()));
			}
		}
	}

	/**
	 * Builds the table that turns user text into stored values. Keys are lowercased so that
	 * matching ignores case, and values are database values in string form. Host and ruleset
	 * entries are added only for their own column, and then the event's per column value map is
	 * added for every column.
	 */
	protected TranslationMatrix getTranslationMatrix(Search2<AppControlJSONEvent> _search){
		TranslationMatrix tMatrix = new TranslationMatrix();

		if(_search.getColumn().equals("summaryHostname")) {
			for (LightHost h :hosts) {
				// Host IDs are stored as strings, so they sit in the same table as the other
				// database values.
				tMatrix.put(h.getName().toLowerCase(), String.valueOf(h.getHostID()) );
			}
		}

		if(_search.getColumn().equals("summaryRuleset")) {
			for (AppControlRuleset ruleSet : ruleSets) {
				tMatrix.put(ruleSet.getName().toLowerCase(), String.valueOf(ruleSet.getRulesetID()) );
			}
		}

		// The map is looked up by the search column name, so each column sees only the values
		// defined for it.
		Map<Resource, String> map = AppControlJSONEvent.getValuesToDbValues().get(_search.getColumn());
		// Resource text is rendered in the manager's locale so that keys match what the user sees
		// in the UI.
		Locale l = rm.getLocale();
		for (Map.Entry<Resource, String> entry : map.entrySet()) {
			tMatrix.put(entry.getKey().getString(l).toLowerCase(), entry.getValue());
		}

		return tMatrix;
	}
}
