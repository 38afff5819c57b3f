/*
 * Turns a user's search on one integrity event summary column into a database condition on the
 * integrityevents table. Each searchable column is mapped to a table property. Text the user types
 * is matched to stored values through a translation matrix built for each search: host names to
 * host IDs, rule reason text to rule IDs, and fixed localized labels to codes. The host list, rule
 * list and resource manager passed to the constructor feed that matrix, and the column decides
 * which base-class conversion helper runs.
 */
package com.pelsavio.ds.integrity.events.search;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.AbstractSearchConverter;
import com.dranotix.manager.core.db.EventObject;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityEventSearchConverter extends
		AbstractSearchConverter<IntegrityJSONEvent> implements SearchConverter {

	protected static final Log log = LogFactory
			.getLog(IntegrityEventSearchConverter.class);

	private List<LightHost> hosts = null;

	private List<LightIntegrityRule> rules = null;

	com.dranotix.commoncore.resources.ResourceManager rm = null;

	public IntegrityEventSearchConverter(Search2<IntegrityJSONEvent> search,
			List<LightHost> hosts, List<LightIntegrityRule> rules,
			com.dranotix.commoncore.resources.ResourceManager resourceManager) {
		super(search);
		this.hosts = hosts;
		this.rules = rules;
		this.rm = resourceManager;
	}

	/**
	 * Keys are the summary column names; each value names the integrityevents property that the
	 * column filters on.
	 */
	protected static final Map<String, PropertyMapping> PROPERTY_MAPPINGS = new HashMap<String, PropertyMapping>();
	static {
		PROPERTY_MAPPINGS.put("summaryHostname",
				new PropertyMapping("HostID"));
		PROPERTY_MAPPINGS.put("summaryReason",
				new PropertyMapping("IntegrityRuleID"));
		PROPERTY_MAPPINGS.put("summaryRank",
				new PropertyMapping("Rank"));
		PROPERTY_MAPPINGS.put("summaryChange",
				new PropertyMapping("Change"));
		PROPERTY_MAPPINGS.put("summarySeverity",
				new PropertyMapping("Severity"));
		PROPERTY_MAPPINGS.put("summaryOrigin",
				new PropertyMapping("Origin"));
		PROPERTY_MAPPINGS.put("summaryType",
				new PropertyMapping("Type"));
	}

	/**
	 * For each column, lists the fixed labels a user may type, each paired with the value to
	 * search for. The unknown host and unknown rule labels pair with null, and the not-applicable
	 * and unknown-change labels pair with an empty string.
	 */
	protected static final Map<String, Map<Resource, String>> VALUES_TO_DB_VALUES = new HashMap<String, Map<Resource, String>>();
	static {
		Map<Resource, String> values = new HashMap<Resource, String>();
		values.put(PlatformResources.UNKNOWN_HOSTNAME, null);
		VALUES_TO_DB_VALUES.put("summaryHostname", values);

		values = new HashMap<Resource, String>();
		values.put(new Resource(IntegrityPluginConstants.NAMESPACE,
				"all.integrityEvent.unknownIntegrityRule"), null);
		VALUES_TO_DB_VALUES.put("summaryReason", values);

		values = new HashMap<Resource, String>();
		values.put(PlatformResources.NA, String.valueOf(""));
		VALUES_TO_DB_VALUES.put("summaryRank", values);

		values = new HashMap<Resource, String>();
		values.put(new Resource(IntegrityPluginConstants.NAMESPACE,
				"all.integrityEvents.change.unknown"), String.valueOf(""));
		// Change codes 1 to 4 each get a label; for example, resource all.integrityEvents.change.3
		// pairs with the value 3.
		for (int i = 1; i <= 4; i++) {
			values.put(new Resource(IntegrityPluginConstants.NAMESPACE,
					"all.integrityEvents.change." + i), String.valueOf(i));
		}
		VALUES_TO_DB_VALUES.put("summaryChange", values);

		values = new HashMap<Resource, String>();
		values.put(PlatformResources.NA, String.valueOf(""));
		for (int i = 1; i <= 4; i++) {
			values.put(new Resource(IntegrityPluginConstants.NAMESPACE,
					"all.integrityEvents.severity." + i), String.valueOf(i));
		}
		VALUES_TO_DB_VALUES.put("summarySeverity", values);

		values = new HashMap<Resource, String>();
		// Each origin in EventObject.ALL_ORIGINS is paired with its own numeric code as text.
		for (int origin : EventObject.ALL_ORIGINS) {
			values.put(PlatformResources.getOriginResource(origin),
					String.valueOf(origin));
		}
		VALUES_TO_DB_VALUES.put("summaryOrigin", values);

		values = new HashMap<Resource, String>();
		// The resource key uses the type in lower case, while the stored value keeps the type
		// exactly as given.
		for (String type : Entity.KNOWN_TYPES) {
			values.put(new Resource(IntegrityPluginConstants.NAMESPACE,
					"all.integrity.entity.type." + type.toLowerCase()),
					String.valueOf(type));
		}
		VALUES_TO_DB_VALUES.put("summaryType", values);

	}

	@Override
	protected void convertSearchToDatabaseSearch(
			Search2<IntegrityJSONEvent> _search, IContext context) {

		if (log.isDebugEnabled())
			log.debug("Attempting to convert a search:  " + _search.getColumn()
					+ " " + _search.getType() + " \"" + _search.getQuery()
					+ "\"");

		// Gives the conversion helpers the column type of each event attribute.
		Function<String, Types.Type> typeProvider = prop -> IntegrityEventAttributes
				.getType(prop);
		// These four columns share the general conversion. Severity and change use the
		// predefined-and-integer helper, and rank uses the variant that also handles an is-null
		// case.
		if (_search.getColumn().equals("summaryHostname")
				|| _search.getColumn().equals("summaryReason")
				|| _search.getColumn().equals("summaryOrigin")
				|| _search.getColumn().equals("summaryType")) {

			generalConvert(_search, "integrityevents",
					"IntegrityEventID", typeProvider,
					PROPERTY_MAPPINGS.get(_search.getColumn()));
		} else if (_search.getColumn().equals("summarySeverity")) {

			convertPredefinedAndDatabaseIntegerProperty(_search, "", true,
					PROPERTY_MAPPINGS.get(_search.getColumn()),
					"integrityevents",
					"IntegrityEventID", typeProvider);
		} else if (_search.getColumn().equals("summaryChange")) {
			convertPredefinedAndDatabaseIntegerProperty(_search, "", true,
					PROPERTY_MAPPINGS.get(_search.getColumn()),
					"integrityevents",
					"IntegrityEventID", typeProvider);
		} else if (_search.getColumn().equals("summaryRank")) {

			// Rank is the only column passed false for the flag, and it gets no type provider.
			convertPredefinedIsNullAndDatabaseIntegerProperty(_search, "",
					false, PROPERTY_MAPPINGS.get(_search.getColumn()),
					"integrityevents",
					"IntegrityEventID");
		}

		// The converted condition, if there is one, ends up in the search's CustomWhere, which is
		// logged here as SQL.
		if (_search.getCustomWhere() != null) {
			log.debug("New CustomWhere added to search: "
					+ whereToSQL(_search.getCustomWhere(), context));
		} else {
			log.debug("CustomWhere NOT added to search.");
		}
	}

	@Override
	protected TranslationMatrix getTranslationMatrix(
			Search2<IntegrityJSONEvent> _search) {
		// Every key added below is lower-cased display text, mapped to the stored value as text.
		TranslationMatrix tMatrix = new TranslationMatrix();
		// Host names map to host IDs; for example, a host named Web01 with ID 7 adds the entry
		// web01 -> 7.
		if (_search.getColumn().equals("summaryHostname")) {
			for (Iterator<LightHost> it = hosts.iterator(); it.hasNext();) {
				LightHost ih = it.next();
				tMatrix.put(ih.getName().toLowerCase(),
						String.valueOf(ih.getHostID()));
			}
		}
		if (_search.getColumn().equals("summaryReason")) {
			for (Iterator<LightIntegrityRule> it = rules.iterator(); it
					.hasNext();) {
				LightIntegrityRule ir = it.next();

				// The key is built by getSummaryReasonForRule from the rule's full name and
				// lower-cased, and it maps to the rule ID.
				tMatrix.put(
						getSummaryReasonForRule(ir.getFullName(), rm)
								.toLowerCase(),
						String.valueOf(ir.getIntegrityRuleID()));
			}
		}
		// The column's fixed labels are added after the host and rule entries, translated in the
		// resource manager's locale.
		Map<Resource, String> values = VALUES_TO_DB_VALUES.get(_search
				.getColumn());
		Locale locale = rm.getLocale();
		for (Map.Entry<Resource, String> entry : values.entrySet()) {
			tMatrix.put(entry.getKey().getString(locale).toLowerCase(),
					entry.getValue());
		}

		return tMatrix;
	}

	/**
	 * Joins the localized all.integrityEvent.integrityRule text, one space and the rule name; for
	 * example, text "Rule" and the name "Check A" give "Rule Check A".
	 */
	protected static String getSummaryReasonForRule(String ruleName,
			ResourceManager rm) {
		return rm.getString("all.integrityEvent.integrityRule") + " "
				+ ruleName;
	}

}
