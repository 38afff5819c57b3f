/*
 * Converts a search on a log inspection event summary column into a database search on the
 * loginspectionevents table. PROPERTY_MAPPINGS names the table column that each supported summary
 * column searches. getTranslationMatrix builds a lowercase text-to-value table for each search
 * from the host list, the rule list and the fixed localized labels in VALUES_TO_DB_VALUES. The
 * hosts, rules and ResourceManager passed to the constructor feed that table, so a host or rule
 * left out of those lists cannot be matched by name.
 */
package com.pelsavio.ds.loginspection.events.search;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.EventObject;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.api.eventattributes.LogInspectionEventAttributes;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionEventSearchConverter extends AbstractSearchConverter<LogInspectionJSONEvent> implements SearchConverter {
    protected static final Log log = LogFactory.getLog(LogInspectionEventSearchConverter.class);
    private List<LightHost> hosts = null;
    private List<LightLogInspectionRule> rules = null;
    ResourceManager rm = null;

    public LogInspectionEventSearchConverter (Search2<LogInspectionJSONEvent> search, List<LightHost> hosts, List<LightLogInspectionRule> rules, ResourceManager rm) {
        super (search);
        this.hosts = hosts;
        this.rules = rules;
        this.rm = rm;
    }

    /**
     * Summary column to database column; a column not listed here gets null from get.
     */
    protected static final Map<String, PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, PropertyMapping>();
    static {
        PROPERTY_MAPPINGS.put("summaryHostname", new PropertyMapping("HostID"));
        PROPERTY_MAPPINGS.put("summaryReason", new PropertyMapping("LogInspectionRuleID"));
        PROPERTY_MAPPINGS.put("summaryRank", new PropertyMapping("Rank"));
        PROPERTY_MAPPINGS.put("summarySeverity", new PropertyMapping("OSSEC_Level"));
        PROPERTY_MAPPINGS.put("summaryOrigin", new PropertyMapping("Origin"));
    }

    /**
     * Fixed labels per summary column, keyed by Resource so they can be localized when a search
     * runs; the unknown-host and unknown-rule labels map to null rather than to an ID.
     */
    protected static final Map<String, Map<Resource, String>> VALUES_TO_DB_VALUES = new HashMap<String, Map<Resource, String>>();
    static {
        {
            Map<Resource, String> map = new HashMap<Resource, String>();
            map.put(PlatformResources.UNKNOWN_HOSTNAME, null);
            VALUES_TO_DB_VALUES.put("summaryHostname", map);
        }
        {
            Map<Resource, String> map = new HashMap<Resource, String>();
            map.put(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.unknownLogInspectionRule"), null);
            VALUES_TO_DB_VALUES.put("summaryReason", map);
        }
        {
            // severity levels 0 to 15
            Map<Resource, String> map = new HashMap<Resource, String>();
            // Sixteen entries, one per severity level, each mapping to its own number, e.g. the
            // resource ending in "severity.7" maps to "7".
            for (int i = 0; i <= 15; i++) {
                map.put(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.logInspection.severity." + i), String.valueOf(i));
            }
            VALUES_TO_DB_VALUES.put("summarySeverity", map);
        }
        {
            // rank (None)
            Map<Resource, String> map = new HashMap<Resource, String>();
            // The N/A label is the only fixed value for rank.
            map.put(PlatformResources.NA, String.valueOf(""));
            VALUES_TO_DB_VALUES.put("summaryRank", map);
        }
        {
            // origin
            Map<Resource, String> map = new HashMap<Resource, String>();
            // One entry per code in EventObject.ALL_ORIGINS, mapping the localized origin label to
            // the numeric code as text.
            for (int origin : EventObject.ALL_ORIGINS) {
                map.put(PlatformResources.getOriginResource(origin), String.valueOf(origin));
            }
            VALUES_TO_DB_VALUES.put("summaryOrigin", map);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void convertSearchToDatabaseSearch(Search2<LogInspectionJSONEvent> _search, IContext context) {
        if (log.isDebugEnabled()) log.debug("Attempting to convert a search:  " + _search.getColumn() + " " + _search.getType() + " " + "\"" + _search.getQuery() + "\"");
        // Column types come from LogInspectionEventAttributes, so each conversion can type the
        // value it builds.
        Function<String,Types.Type> typeProvider = (prop -> LogInspectionEventAttributes.getType(prop));

        // Host name, reason and origin go through generalConvert, keyed on LogInspectionEventID.
        // Severity and rank use the integer conversions. Any other column is left unconverted
        // here.
        if (_search.getColumn().equals("summaryHostname")
                || _search.getColumn().equals("summaryReason")
                || _search.getColumn().equals("summaryOrigin")) {
            generalConvert(_search, "loginspectionevents", "LogInspectionEventID", typeProvider, PROPERTY_MAPPINGS.get(_search.getColumn()));
        } else if (_search.getColumn().equals("summarySeverity")) {
            convertPredefinedAndDatabaseIntegerProperty(_search,
                    "", true, PROPERTY_MAPPINGS.get(_search.getColumn()), 
                    "loginspectionevents", "LogInspectionEventID", typeProvider); 
        } else if (_search.getColumn().equals("summaryRank")) {
            // Rank uses the variant that also handles null values and is called without the type
            // provider.
            convertPredefinedIsNullAndDatabaseIntegerProperty(
                    _search, 
                    "",
                    false, 
                    PROPERTY_MAPPINGS.get(_search.getColumn()),
                    "loginspectionevents",
                    "LogInspectionEventID"
            );
        }
        // Only logs whether the conversion produced a custom where clause.
        if (_search.getCustomWhere() != null) {
            log.debug("New CustomWhere added to search: " + whereToSQL(_search.getCustomWhere(), context));
        } else {
            log.debug("CustomWhere NOT added to search.");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected TranslationMatrix getTranslationMatrix(Search2<LogInspectionJSONEvent> _search) {
        TranslationMatrix tMatrix = new TranslationMatrix();
        
        if (_search.getColumn().equals("summaryHostname")) {
            for (LightHost h : hosts) {
                // Host names are lowercased and mapped to the host ID as text, e.g. "Web01"
                // becomes key "web01" with value "42".
                tMatrix.put( h.getName().toLowerCase(), String.valueOf(h.getHostID()));
            }
        }
        if (_search.getColumn().equals("summaryReason")) {
            for (LightLogInspectionRule r : rules) {
                // The key is the same reason text that getSummaryReasonForRule builds for display,
                // lowercased, and it maps to the rule ID.
                tMatrix.put(getSummaryReasonForRule(r.getFullName(), rm).toLowerCase(), String.valueOf(r.getLogInspectionRuleID()));
            }
        }
        // Generate translation matrix for resources.
        Map<Resource, String> map = VALUES_TO_DB_VALUES.get(_search.getColumn());
        // Labels are rendered in the ResourceManager's locale and lowercased, so they match the
        // display text whatever its case.
        Locale locale = rm.getLocale();
        for (Map.Entry<Resource, String> entry : map.entrySet()) {
            tMatrix.put(entry.getKey().getString(locale).toLowerCase(), entry.getValue());
        }
        return tMatrix;
    }
    
    /**
     * Reason text is the localized rule prefix, a space, then the rule's full name.
     */
    protected static String getSummaryReasonForRule(String full, ResourceManager rm) {
        return rm.getString("all.logInspectionEvent.logInspectionRule") + " " + full;
    }

}
