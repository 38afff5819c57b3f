/*
 * Stages log inspection rules, rule metadata, decoders and decoder metadata for source control, as
 * a plugin for the base class's check-in, check-out and synchronization flows. Objects reach the
 * instance lists through resetAndLoadFromDatabase, loadFromDatabase or loadList. scan then indexes
 * them and records warnings and errors, which appendScanResults prints. updateSourceControlGroup
 * copies the lists into a web-service group for upload, while the checkOut, cancelCheckOut and
 * markAsCheckedIn methods update checkout rows. For synchronization,
 * getUpdateRequestForSynchronization must run before updateUpdateRequests, and saveChanges writes
 * an incoming group back by upserting each row on its TBUID. All of this state lives in instance
 * fields that only reset empties.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.sourcecontrol.CheckOutRequest;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformation;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformationGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControlGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.UpdateRequest;
import com.dranotix.manager.core.webservice.util.SourceControlPlugin;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Every collection below belongs to the instance and grows across calls until reset clears it.
 * loadFromDatabase and loadList append to the lists rather than replace them, so a caller that
 * wants a fresh set calls reset or resetAndLoadFromDatabase first.
 */
public class LogInspectionSourceControl extends SourceControlPlugin {

	/**
	 * Rules chosen for the current operation. resetAndLoadFromDatabase replaces this reference,
	 * and loadFromDatabase and loadList append to it. Most later methods iterate it in list order.
	 */
	private List<LogInspectionRule> logInspectionRuleList = new ArrayList<LogInspectionRule>();
	/**
	 * Metadata rows that belong to the loaded rules. loadFromDatabase adds the rows of each rule
	 * it accepts, and cancelCheckOut rebuilds the list from the database.
	 */
	private List<LogInspectionRuleMetadata> logInspectionRuleMetadataList = new ArrayList<LogInspectionRuleMetadata>();
	/**
	 * Filled by scan and keyed by rule ID, so the metadata pass in scan can reach the owning rule
	 * of each metadata row.
	 */
	private HashMap<Integer, LogInspectionRule> logInspectionRuleMap = new HashMap<Integer, LogInspectionRule>();
	/**
	 * Parsed GDL for each rule ID, also filled by scan. A rule whose GDL fails to parse gets no
	 * entry, and the metadata check then skips that rule's metadata rows.
	 */
	private HashMap<Integer, Document> logInspectionRuleGDLMap = new HashMap<Integer, Document>();
	/**
	 * Scan messages for each rule, already prefixed with WARNING or ERROR. A rule gets a key only
	 * when it has at least one message. Because this is a HashMap, appendScanResults prints rules
	 * in hash order, not in load order.
	 */
	private HashMap<LogInspectionRule, ArrayList<String>> logInspectionRuleMessages = new HashMap<LogInspectionRule, ArrayList<String>>();

	/**
	 * Filled by getUpdateRequestForSynchronization and read by updateUpdateRequests. reset clears
	 * these four lists and the four decoder lists below.
	 */
	private List<LabObjectInformation> newLogInspectionRules = new ArrayList<LabObjectInformation>();;
	/**
	 * Rule metadata entries from the checked-in set that have no local row with the same TBUID.
	 */
	private List<LabObjectInformation> newLogInspectionRuleMetadatas = new ArrayList<LabObjectInformation>();;
	/**
	 * Rules from the checked-in set that are absent locally or whose version string differs. Every
	 * entry of newLogInspectionRules is also added here.
	 */
	private List<LabObjectInformation> differentOrNewLogInspectionRules = new ArrayList<LabObjectInformation>();;
	/**
	 * Rule metadata entries that are absent locally or whose version string differs, a superset of
	 * newLogInspectionRuleMetadatas.
	 */
	private List<LabObjectInformation> differentOrNewLogInspectionRuleMetadatas = new ArrayList<LabObjectInformation>();;

	/**
	 * Decoder counterparts of the rule collections above, with the same filling and lookup rules:
	 * load list, metadata list, ID map, parsed GDL map and message map.
	 */
	private List<LogInspectionDecoder> logInspectionDecoderList = new ArrayList<LogInspectionDecoder>();
	private List<LogInspectionDecoderMetadata> logInspectionDecoderMetadataList = new ArrayList<LogInspectionDecoderMetadata>();
	private HashMap<Integer, LogInspectionDecoder> logInspectionDecoderMap = new HashMap<Integer, LogInspectionDecoder>();
	private HashMap<Integer, Document> logInspectionDecoderGDLMap = new HashMap<Integer, Document>();
	/**
	 * Scan messages for each decoder. The overloads of warning, error and message pick this map or
	 * the rule map by the static type of their first argument.
	 */
	private HashMap<LogInspectionDecoder, ArrayList<String>> logInspectionDecoderMessages = new HashMap<LogInspectionDecoder, ArrayList<String>>();

	/**
	 * Decoder synchronization lists, kept in the same new and different-or-new pairs as the rule
	 * lists.
	 */
	private List<LabObjectInformation> newLogInspectionDecoders = new ArrayList<LabObjectInformation>();;
	private List<LabObjectInformation> newLogInspectionDecoderMetadatas = new ArrayList<LabObjectInformation>();;
	private List<LabObjectInformation> differentOrNewLogInspectionDecoders = new ArrayList<LabObjectInformation>();;
	private List<LabObjectInformation> differentOrNewLogInspectionDecoderMetadatas = new ArrayList<LabObjectInformation>();;


	/**
	 * Registers this instance for all four persistent classes. Metadata classes map here too, but
	 * loadFromDatabase only acts for the rule and decoder classes, and fetches metadata together
	 * with its owner.
	 */
	public Map<Class<? extends TNPersistentObject>, SourceControlPlugin> getClassMap() {
		Map<Class<? extends TNPersistentObject>, SourceControlPlugin> map = new HashMap<Class<? extends TNPersistentObject>, SourceControlPlugin>();
		map.put(LogInspectionRule.class, this);
		map.put(LogInspectionRuleMetadata.class, this);
		map.put(LogInspectionDecoder.class, this);
		map.put(LogInspectionDecoderMetadata.class, this);
		return map;
	}

	/**
	 * Clears the loaded lists, the scan maps and the message maps before delegating state to the
	 * base class. The synchronization lists are cleared too.
	 */
	@Override
	public void reset(ITenantInfoProvider tip) {
		super.reset(tip);
		// The lists are cleared in place, not replaced. Any list passed out earlier through
		// getAllLists is therefore emptied as well.
		logInspectionRuleList.clear();
		logInspectionRuleMetadataList.clear();
		logInspectionRuleMap.clear();
		logInspectionRuleGDLMap.clear();
		logInspectionRuleMessages.clear();
		logInspectionDecoderList.clear();
		logInspectionDecoderMetadataList.clear();
		logInspectionDecoderMap.clear();
		logInspectionDecoderGDLMap.clear();
		logInspectionDecoderMessages.clear();
		newLogInspectionRules.clear();
		newLogInspectionRuleMetadatas.clear();
		differentOrNewLogInspectionRules.clear();
		differentOrNewLogInspectionRuleMetadatas.clear();
		newLogInspectionDecoders.clear();
		newLogInspectionDecoderMetadatas.clear();
		differentOrNewLogInspectionDecoders.clear();
		differentOrNewLogInspectionDecoderMetadatas.clear();
	}

	/**
	 * Loads every row of all four tables, because each Criteria is empty and so applies no filter.
	 * Unlike loadFromDatabase, this assigns new list references and applies no checkout filter.
	 * Lists given out before this call keep their old contents. The scan maps stay empty until
	 * scan runs.
	 */
	public void resetAndLoadFromDatabase(TNSession s) throws SQLException {
		reset(s);
		logInspectionRuleList = LogInspectionRulePeer.doSelect(new Criteria(), s);
		logInspectionRuleMetadataList = LogInspectionRuleMetadataPeer.doSelect(new Criteria(), s);
		logInspectionDecoderList = LogInspectionDecoderPeer.doSelect(new Criteria(), s);
		logInspectionDecoderMetadataList = LogInspectionDecoderMetadataPeer.doSelect(new Criteria(), s);
	}

	/**
	 * Adds the rules or decoders named by ids to the lists, depending on which class c is; any
	 * other class does nothing. An empty ids list with all false also does nothing. With all true,
	 * no ID filter is applied, but only checked-out objects are kept. With all false, objects
	 * flagged as new are kept too. For example, with ids [5, 9] and all false, where rule 5 is
	 * checked out and rule 9 is neither, only rule 5 is added, and totalObjects rises by one.
	 */
	public void loadFromDatabase(Class<? extends TNPersistentObject> c, List<Integer> ids, boolean all, List<CheckedOutObject> checkedOutObjects, Locale locale, Set<String> detectionExpressionNames, TNSession s) throws SQLException {
		if (c.equals(LogInspectionRule.class) && (ids.size() > 0 || all)) {
			Criteria crit = new Criteria();
			if (!all) {
				// The IN filter applies only for a specific selection. With all true the query
				// reads the whole table, sorted by Name.
				crit.where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids.toArray());
			}
			crit.orderBy(LogInspectionRule.getSchemaTableStatic().get("Name"), true);
			List<LogInspectionRule> allLogInspectionRules = LogInspectionRulePeer.doSelect(crit, s);
			// The summary flags tested below are derived here from checkedOutObjects, so this call
			// must come before the filtering loop.
			LogInspectionRulePeer.populateSummaryFields(allLogInspectionRules, checkedOutObjects, null, s.getContext());
			for (LogInspectionRule logInspectionRule : allLogInspectionRules) {
				// The contains check skips a rule already in the list, so repeated calls never add
				// it twice or fetch its metadata twice. New rules count only for a specific
				// selection, never when all is set.
				if ((logInspectionRule.isSummaryVersionControlCheckedOut() || (!all && logInspectionRule.isSummaryVersionControlNew())) && !logInspectionRuleList.contains(logInspectionRule)) {
					logInspectionRuleList.add(logInspectionRule);
					totalObjects++;
					// Metadata is fetched only for a rule that has just been accepted, so the
					// metadata list keeps pace with the rule list.
					logInspectionRuleMetadataList.addAll(LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(logInspectionRule.getLogInspectionRuleID(), s));
					// detectionExpressionNames is an output set owned by the caller. Each accepted
					// rule adds the names it references, so one call can feed related objects into
					// a later load.
					detectionExpressionNames.addAll(logInspectionRule.getReferencedDetectionExpressionNames(s));
				}
			}
		}

		if (c.equals(LogInspectionDecoder.class) && (ids.size() > 0 || all)) {
			Criteria crit = new Criteria();
			if (!all) {
				crit.where("LogInspectionDecoderID", Where.IN, Types.INTEGER, ids.toArray());
			}
			crit.orderBy(LogInspectionDecoder.getSchemaTableStatic().get("Name"), true);
			List<LogInspectionDecoder> allLogInspectionDecoders = LogInspectionDecoderPeer.doSelect(crit, s);
			// The decoder peer's populateSummaryFields takes the session directly, while the rule
			// peer's version takes a context and an extra argument.
			LogInspectionDecoderPeer.populateSummaryFields(allLogInspectionDecoders, checkedOutObjects, s);
			for (LogInspectionDecoder logInspectionDecoder : allLogInspectionDecoders) {
				// Same acceptance rule as for rules: checked out, or new when not loading all, and
				// not already in the list.
				if ((logInspectionDecoder.isSummaryVersionControlCheckedOut() || (!all && logInspectionDecoder.isSummaryVersionControlNew())) && !logInspectionDecoderList.contains(logInspectionDecoder)) {
					logInspectionDecoderList.add(logInspectionDecoder);
					totalObjects++;
					logInspectionDecoderMetadataList.addAll(LogInspectionDecoderMetadataPeer.doSelectWhereLogInspectionDecoderID(logInspectionDecoder.getLogInspectionDecoderID(), s));
					detectionExpressionNames.addAll(logInspectionDecoder.getReferencedDetectionExpressionNames(s));
				}
			}
		}
	}

	/**
	 * Appends the given objects to the list that matches c, casting each one. An element of
	 * another type throws ClassCastException. Unlike loadFromDatabase, this checks neither
	 * duplicates nor checkout state and leaves totalObjects unchanged.
	 */
	public void loadList(Class<? extends TNPersistentObject> c, List<? extends TNPersistentObject> list) {
		if (c.equals(LogInspectionRule.class)) {
			for (TNPersistentObject o : list) {
				logInspectionRuleList.add((LogInspectionRule) o);
			}
		}

		if (c.equals(LogInspectionRuleMetadata.class)) {
			for (TNPersistentObject o : list) {
				logInspectionRuleMetadataList.add((LogInspectionRuleMetadata) o);
			}
		}

		if (c.equals(LogInspectionDecoder.class)) {
			for (TNPersistentObject o : list) {
				logInspectionDecoderList.add((LogInspectionDecoder) o);
			}
		}

		if (c.equals(LogInspectionDecoderMetadata.class)) {
			for (TNPersistentObject o : list) {
				logInspectionDecoderMetadataList.add((LogInspectionDecoderMetadata) o);
			}
		}
	}

	/**
	 * Adds the live list references in a fixed order: rules, rule metadata, decoders, decoder
	 * metadata. getListSummaries reports counts in the same order.
	 */
	public void getAllLists(List<List<? extends TNPersistentObject>> dataList) {
		dataList.add(logInspectionRuleList);
		dataList.add(logInspectionRuleMetadataList);

		dataList.add(logInspectionDecoderList);
		dataList.add(logInspectionDecoderMetadataList);
	}

	/**
	 * Returns one count line per list, each ending in a newline. The label "Metadata" appears
	 * twice, so only its position tells them apart: the second line counts rule metadata and the
	 * fourth counts decoder metadata.
	 */
	public List<String> getListSummaries() {
		List<String> list = new ArrayList<String>();
		list.add(formatString("Log Inspection Rules") + ": " + logInspectionRuleList.size() + "\n");
		list.add(formatString("Metadata") + ": " + logInspectionRuleMetadataList.size() + "\n");

		list.add(formatString("Log Inspection Decoders") + ": " + logInspectionDecoderList.size() + "\n");
		list.add(formatString("Metadata") + ": " + logInspectionDecoderMetadataList.size() + "\n");

		return list;
	}

	/**
	 * Works in two passes for each kind, rules first. The first pass indexes every loaded object
	 * into the ID and GDL maps whether or not enableObjectScan is set. Only authoritative objects
	 * get the field checks, and only when enableObjectScan is set. The second pass checks metadata
	 * against the maps built in the first. Findings go into the message maps and the inherited
	 * warning and error counters.
	 */
	public void scan(StringBuilder builder, boolean enableObjectScan, ITenantInfoProvider contextOrSession) {
		// Validation exception messages are reported in the tenant's locale.
		Locale defaultLocale = contextOrSession.getTenantInfo().getLocale();
		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			logInspectionRuleMap.put(logInspectionRule.getLogInspectionRuleID(), logInspectionRule);
			try {
				// Wrapping the stored GDL in a GDL root element lets a value with several
				// top-level elements, or with none, parse as a single XML document.
				logInspectionRuleGDLMap.put(logInspectionRule.getLogInspectionRuleID(), StringUtilities.parseXmlFile("<GDL>" + logInspectionRule.getGDL() + "</GDL>", false));
			} catch (Exception ex) {
				// On a parse failure the rule gets no GDL entry, and the failure is a warning, not
				// an error.
				warning(logInspectionRule, "Unable to load GDL: " + ex.getMessage());
			}
			// Non-authoritative objects are only indexed, so they never get validation or field
			// checks.
			if (enableObjectScan && logInspectionRule.isAuthoritative()) {
				try {
					logInspectionRule.validate(contextOrSession);
				} catch (ValidationException ex) {
					error(logInspectionRule, "Validation Exception: " + ex.getMessage(defaultLocale));
				}
				// The full name of each checked object goes to the caller's builder. The messages
				// found for it go to the message map instead.
				builder.append("Log Inspection Rule: " + logInspectionRule.getFullName());

				// A missing description is only a warning. A missing identifier or source below
				// counts as an error.
				if (logInspectionRule.getDescription().length() == 0) {
					warning(logInspectionRule, "Missing Description (A description is recommended)");
				}
				if (logInspectionRule.getDescription().toLowerCase().contains("todo")) {
					warning(logInspectionRule, "Description contains a todo");
				}

				// An identifier is required only when the version is not exactly the string "0".
				// The comparison is textual, so a version of "0.0" still requires one.
				if (!"0".equals(logInspectionRule.getVersion())) {
					if (logInspectionRule.getIdentifier() == null || logInspectionRule.getIdentifier().length() == 0) {
						error(logInspectionRule, "The identifier is missing");
					}
				}
				if (logInspectionRule.getSource() == null || logInspectionRule.getSource().length() == 0) {
					error(logInspectionRule, "The source is missing");
				}

				// Smart quotes in the name or description are errors, each reported on its own.
				if (StringUtilities.containsSmartQuotes(logInspectionRule.getName())) {
					error(logInspectionRule, "Contains Smart Quotes in the Name");
				}
				if (StringUtilities.containsSmartQuotes(logInspectionRule.getDescription())) {
					error(logInspectionRule, "Contains Smart Quotes in the Description");
				}
			}
		}

		// Runs after every rule is indexed, so lookups by rule ID succeed whatever the list order.
		// A warning needs four things: parsed GDL, a user-editable row, rule XML that contains
		// "metadata." plus the row's name, and a GDL with no control using that name. The test is
		// a substring match, so a row named "port" also matches rule text "metadata.portRange".
		for (LogInspectionRuleMetadata logInspectionRuleMetadata : logInspectionRuleMetadataList) {
			Document document = logInspectionRuleGDLMap.get(logInspectionRuleMetadata.getLogInspectionRuleID());
			String rule = logInspectionRuleMap.get(logInspectionRuleMetadata.getLogInspectionRuleID()).getRuleXML(contextOrSession);
			if (document != null && logInspectionRuleMetadata.getUserEditable() && rule.contains("metadata." + logInspectionRuleMetadata.getName())
					&& !GDLUtilities.inUseInGDL(document, logInspectionRuleMetadata.getName())) {
				// The warning is attached to the owning rule, not to the metadata row, so
				// appendScanResults prints it under that rule.
				warning(logInspectionRuleMap.get(logInspectionRuleMetadata.getLogInspectionRuleID()), "User editable metadata present without a control in the GDL and used in the rule code for: " + logInspectionRuleMetadata.getName() +
						" this may cause issues when saving since this will be saved as a blank value.");
			}
		}
		
		// Decoder pass, which mirrors the rule pass: index by ID, parse GDL, then run field checks
		// only for authoritative decoders when enableObjectScan is set.
		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			logInspectionDecoderMap.put(logInspectionDecoder.getLogInspectionDecoderID(), logInspectionDecoder);
			try {
				// Parsed with the same GDL root wrapper as rules, and a parse failure likewise
				// leaves the map without an entry.
				logInspectionDecoderGDLMap.put(logInspectionDecoder.getLogInspectionDecoderID(), StringUtilities.parseXmlFile("<GDL>" + logInspectionDecoder.getGDL() + "</GDL>", false));
			} catch (Exception ex) {
				warning(logInspectionDecoder, "Unable to load GDL: " + ex.getMessage());
			}
			if (enableObjectScan && logInspectionDecoder.isAuthoritative()) {
				try {
					logInspectionDecoder.validate(contextOrSession);
				} catch (ValidationException ex) {
					error(logInspectionDecoder, "Validation Exception: " + ex.getMessage(defaultLocale));
				}
				builder.append("Log Inspection Decoder: " + logInspectionDecoder.getFullName());

				if (logInspectionDecoder.getDescription().length() == 0) {
					warning(logInspectionDecoder, "Missing Description (A description is recommended)");
				}
				if (logInspectionDecoder.getDescription().toLowerCase().contains("todo")) {
					warning(logInspectionDecoder, "Description contains a todo");
				}

				// Same version rule as for rules: only the exact string "0" exempts a decoder from
				// needing an identifier.
				if (!"0".equals(logInspectionDecoder.getVersion())) {
					if (logInspectionDecoder.getIdentifier() == null || logInspectionDecoder.getIdentifier().length() == 0) {
						error(logInspectionDecoder, "The identifier is missing");
					}
				}
				if (logInspectionDecoder.getSource() == null || logInspectionDecoder.getSource().length() == 0) {
					error(logInspectionDecoder, "The source is missing");
				}

				if (StringUtilities.containsSmartQuotes(logInspectionDecoder.getName())) {
					error(logInspectionDecoder, "Contains Smart Quotes in the Name");
				}
				if (StringUtilities.containsSmartQuotes(logInspectionDecoder.getDescription())) {
					error(logInspectionDecoder, "Contains Smart Quotes in the Description");
				}
			}
		}

		// Decoder metadata is checked against the decoder XML, with the same four conditions and
		// the same substring match as the rule metadata pass.
		for (LogInspectionDecoderMetadata logInspectionDecoderMetadata : logInspectionDecoderMetadataList) {
			Document document = logInspectionDecoderGDLMap.get(logInspectionDecoderMetadata.getLogInspectionDecoderID());
			String decoder = logInspectionDecoderMap.get(logInspectionDecoderMetadata.getLogInspectionDecoderID()).getDecoderXML(contextOrSession);
			if (document != null && logInspectionDecoderMetadata.getUserEditable() && decoder.contains("metadata." + logInspectionDecoderMetadata.getName())
					&& !GDLUtilities.inUseInGDL(document, logInspectionDecoderMetadata.getName())) {
				warning(logInspectionDecoderMap.get(logInspectionDecoderMetadata.getLogInspectionDecoderID()), "User editable metadata present without a control in the GDL and used in the rule code for: " + logInspectionDecoderMetadata.getName() +
						" this may cause issues when saving since this will be saved as a blank value.");
			}
		}
	}

	/**
	 * For each object that has messages, writes a header with its full name, one line per message,
	 * then two blank lines. Objects without messages never got a map key, so they are left out.
	 * All rules come before all decoders, but within each kind the order follows HashMap
	 * iteration.
	 */
	public void appendScanResults(StringBuilder builder) {
		for (LogInspectionRule o : this.logInspectionRuleMessages.keySet()) {
			ArrayList<String> messages = this.logInspectionRuleMessages.get(o);
			builder.append("Log Inspection Rule: " + o.getFullName());
			builder.append("\n");
			for (String s : messages) {
				builder.append(s);
				builder.append("\n");
			}
			builder.append("\n");
			builder.append("\n");
		}
		for (LogInspectionDecoder o : this.logInspectionDecoderMessages.keySet()) {
			ArrayList<String> messages = this.logInspectionDecoderMessages.get(o);
			builder.append("Log Inspection Decoder: " + o.getFullName());
			builder.append("\n");
			for (String s : messages) {
				builder.append(s);
				builder.append("\n");
			}
			builder.append("\n");
			builder.append("\n");
		}
	}

	/**
	 * The type headers come from the plugin's resource bundle in lp's locale, and each header is
	 * written only when its list is not empty. Names follow one per line, with a blank line after
	 * each group. Metadata is not listed.
	 */
	public void appendObjectNames(StringBuilder builder, ITimeZoneAndLocaleProvider lp) {
		ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), LogInspectionPluginConstants.NAMESPACE);
		if (logInspectionRuleList.size() > 0) {
			builder.append(rm.getString("checkInWizard.objectType.LogInspectionRule") + "\n");
		}
		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			builder.append(logInspectionRule.getName() + "\n");
		}
		if (logInspectionRuleList.size() > 0) {
			builder.append("\n");
		}

		if (logInspectionDecoderList.size() > 0) {
			builder.append(rm.getString("checkInWizard.objectType.LogInspectionDecoder") + "\n");
		}
		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			builder.append(logInspectionDecoder.getName() + "\n");
		}
		if (logInspectionDecoderList.size() > 0) {
			builder.append("\n");
		}
	}

	/**
	 * Metadata rows point to their owner by database ID, but the group points by TBUID. The two
	 * maps translate between them and are built from every row in the tables, not only the loaded
	 * ones. Rows with an empty TBUID are left out of the maps. Each array is set on the group only
	 * when its list has entries, so an empty kind leaves that field of the group as it was.
	 */
	public void updateSourceControlGroup(SourceControlGroup sourceControlGroup, TNSession s) throws SQLException {
		Map<Integer, String> logInspectionRuleIDtoTBUID = new HashMap<Integer, String>();
		for (LogInspectionRule logInspectionRule : LogInspectionRulePeer.doSelect(new Criteria(), s)) {
			if (logInspectionRule.getTBUID().length() > 0) {
				logInspectionRuleIDtoTBUID.put(logInspectionRule.getLogInspectionRuleID(), logInspectionRule.getTBUID());
			}
		}
		Map<Integer, String> logInspectionDecoderIDtoTBUID = new HashMap<Integer, String>();
		for (LogInspectionDecoder logInspectionDecoder : LogInspectionDecoderPeer.doSelect(new Criteria(), s)) {
			if (logInspectionDecoder.getTBUID().length() > 0) {
				logInspectionDecoderIDtoTBUID.put(logInspectionDecoder.getLogInspectionDecoderID(), logInspectionDecoder.getTBUID());
			}
		}

		if (logInspectionRuleList.size() > 0) {
			// The array is sized to the list, and i advances once per element, so every slot is
			// filled in list order.
			com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule[] scLogInspectionRules = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule[logInspectionRuleList.size()];
			int i = 0;
			for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
				com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule scLogInspectionRule = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule();
				scLogInspectionRule.setAlertByDefault(logInspectionRule.getAlertByDefault());
				scLogInspectionRule.setConfidential(logInspectionRule.getConfidential());
				scLogInspectionRule.setDescription(logInspectionRule.getDescription());
				scLogInspectionRule.setGDL(logInspectionRule.getGDL());
				scLogInspectionRule.setMinimumAgentVersion(logInspectionRule.getMinimumAgentVersion());
				scLogInspectionRule.setMinimumManagerVersion(logInspectionRule.getMinimumManagerVersion());
				scLogInspectionRule.setRequiresTBUIDs(logInspectionRule.getRequiresTBUIDs());
				scLogInspectionRule.setName(logInspectionRule.getName());
				scLogInspectionRule.setRequiresConfiguration(logInspectionRule.getRequiresConfiguration());
				// The rule and file XML are read through getters that take the session, unlike the
				// plain field getters around them.
				scLogInspectionRule.setRuleXML(logInspectionRule.getRuleXML(s));
				scLogInspectionRule.setFileXML(logInspectionRule.getFileXML(s));
				scLogInspectionRule.setSource(logInspectionRule.getSource());
				scLogInspectionRule.setTags(logInspectionRule.getTags());
				scLogInspectionRule.setFlags(logInspectionRule.getFlags());
				scLogInspectionRule.setTBUID(logInspectionRule.getTBUID());
				scLogInspectionRule.setType(logInspectionRule.getType());
				scLogInspectionRule.setVersion(logInspectionRule.getVersion());
				scLogInspectionRules[i++] = scLogInspectionRule;
			}
			sourceControlGroup.setLogInspectionRules(scLogInspectionRules);
		}
		if (logInspectionRuleMetadataList.size() > 0) {
			com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata[] scLogInspectionRuleMetadatas = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata[logInspectionRuleMetadataList.size()];
			int i = 0;
			for (LogInspectionRuleMetadata logInspectionMetadata : logInspectionRuleMetadataList) {
				com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata scLogInspectionMetadata = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata();
				// Looks up the owner TBUID by rule ID. If the owner has no TBUID or is missing
				// from the table, map.get returns null, and that null is what gets set here.
				scLogInspectionMetadata.setLogInspectionRuleTBUID(logInspectionRuleIDtoTBUID.get(logInspectionMetadata.getLogInspectionRuleID()));
				scLogInspectionMetadata.setName(logInspectionMetadata.getName());
				scLogInspectionMetadata.setTBUID(logInspectionMetadata.getTBUID());
				scLogInspectionMetadata.setUserEditable(logInspectionMetadata.getUserEditable());
				scLogInspectionMetadata.setValue(logInspectionMetadata.getValue());
				scLogInspectionMetadata.setVersion(logInspectionMetadata.getVersion());
				scLogInspectionRuleMetadatas[i++] = scLogInspectionMetadata;
			}
			sourceControlGroup.setLogInspectionRuleMetadatas(scLogInspectionRuleMetadatas);
		}

		if (logInspectionDecoderList.size() > 0) {
			com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder[] scLogInspectionDecoders = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder[logInspectionDecoderList.size()];
			int i = 0;
			for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
				// The decoder mapping sets no alert-by-default, flags or requires-TBUIDs value,
				// unlike the rule mapping, and it sets tags last.
				com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder scLogInspectionDecoder = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder();
				scLogInspectionDecoder.setConfidential(logInspectionDecoder.getConfidential());
				scLogInspectionDecoder.setDescription(logInspectionDecoder.getDescription());
				scLogInspectionDecoder.setGDL(logInspectionDecoder.getGDL());
				scLogInspectionDecoder.setMinimumAgentVersion(logInspectionDecoder.getMinimumAgentVersion());
				scLogInspectionDecoder.setMinimumManagerVersion(logInspectionDecoder.getMinimumManagerVersion());
				scLogInspectionDecoder.setName(logInspectionDecoder.getName());
				scLogInspectionDecoder.setRequiresConfiguration(logInspectionDecoder.getRequiresConfiguration());
				scLogInspectionDecoder.setDecoderXML(logInspectionDecoder.getDecoderXML(s));
				scLogInspectionDecoder.setSource(logInspectionDecoder.getSource());
				scLogInspectionDecoder.setTBUID(logInspectionDecoder.getTBUID());
				scLogInspectionDecoder.setType(logInspectionDecoder.getType());
				scLogInspectionDecoder.setVersion(logInspectionDecoder.getVersion());
				scLogInspectionDecoder.setTags(logInspectionDecoder.getTags());
				scLogInspectionDecoders[i++] = scLogInspectionDecoder;
			}
			sourceControlGroup.setLogInspectionDecoders(scLogInspectionDecoders);
		}
		if (logInspectionDecoderMetadataList.size() > 0) {
			com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata[] scLogInspectionDecoderMetadatas = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata[logInspectionDecoderMetadataList.size()];
			int i = 0;
			for (LogInspectionDecoderMetadata logInspectionDecoderMetadata : logInspectionDecoderMetadataList) {
				com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata scLogInspectionDecoderMetadata = new com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata();
				// Same ID-to-TBUID translation as for rule metadata, using the decoder map built
				// at the top of this method.
				scLogInspectionDecoderMetadata.setLogInspectionDecoderTBUID(logInspectionDecoderIDtoTBUID.get(logInspectionDecoderMetadata.getLogInspectionDecoderID()));
				scLogInspectionDecoderMetadata.setName(logInspectionDecoderMetadata.getName());
				scLogInspectionDecoderMetadata.setTBUID(logInspectionDecoderMetadata.getTBUID());
				scLogInspectionDecoderMetadata.setUserEditable(logInspectionDecoderMetadata.getUserEditable());
				scLogInspectionDecoderMetadata.setValue(logInspectionDecoderMetadata.getValue());
				scLogInspectionDecoderMetadata.setVersion(logInspectionDecoderMetadata.getVersion());
				scLogInspectionDecoderMetadatas[i++] = scLogInspectionDecoderMetadata;
			}
			sourceControlGroup.setLogInspectionDecoderMetadatas(scLogInspectionDecoderMetadatas);
		}
	}

	/**
	 * Marks only rules and decoders as checked in, each by class name and TBUID. Metadata rows get
	 * no entry of their own here.
	 */
	public void markAsCheckedIn(TNSession s) throws SQLException {
		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			CheckedOutObjectPeer.markObjectCheckedIn("LogInspectionRule", logInspectionRule.getTBUID(), s);
		}
		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			CheckedOutObjectPeer.markObjectCheckedIn("LogInspectionDecoder", logInspectionDecoder.getTBUID(), s);
		}
	}

	/**
	 * Reuses one CheckOutRequest, overwriting its class name and TBUID for each object. The group
	 * returned by the remote checkOut is applied locally before the object is marked as checked
	 * out. If a remote call throws, the exception leaves the loop, so that object and every one
	 * after it stay unmarked.
	 */
	public void checkOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException, RemoteException {

		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			checkOutRequest.setClassName("LogInspectionRule");
			checkOutRequest.setTBUID(logInspectionRule.getTBUID());
			SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
			CheckedOutObjectPeer.markObjectCheckedOut("LogInspectionRule", logInspectionRule.getTBUID(), s);
		}

		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			checkOutRequest.setClassName("LogInspectionDecoder");
			checkOutRequest.setTBUID(logInspectionDecoder.getTBUID());
			SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
			CheckedOutObjectPeer.markObjectCheckedOut("LogInspectionDecoder", logInspectionDecoder.getTBUID(), s);
		}
	}

	/**
	 * Undoes each remote checkout and marks the object as checked in locally. Afterwards each
	 * metadata list is replaced with rows read from the database for the loaded owners, so the
	 * lists show the state after the undo instead of what was loaded earlier.
	 */
	public void cancelCheckOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession s) throws SQLException, RemoteException {

		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			checkOutRequest.setClassName("LogInspectionRule");
			checkOutRequest.setTBUID(logInspectionRule.getTBUID());
			sourceControl.undoCheckOut(checkOutRequest);
			CheckedOutObjectPeer.markObjectCheckedIn("LogInspectionRule", logInspectionRule.getTBUID(), s);
		}
		// A new list is assigned rather than clearing the old one. A list passed out earlier
		// through getAllLists keeps its previous rows.
		logInspectionRuleMetadataList = new ArrayList<LogInspectionRuleMetadata>();
		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			logInspectionRuleMetadataList.addAll(LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(logInspectionRule.getLogInspectionRuleID(), s));
		}

		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			checkOutRequest.setClassName("LogInspectionDecoder");
			checkOutRequest.setTBUID(logInspectionDecoder.getTBUID());
			sourceControl.undoCheckOut(checkOutRequest);
			CheckedOutObjectPeer.markObjectCheckedIn("LogInspectionDecoder", logInspectionDecoder.getTBUID(), s);
		}
		logInspectionDecoderMetadataList = new ArrayList<LogInspectionDecoderMetadata>();
		for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
			logInspectionDecoderMetadataList.addAll(LogInspectionDecoderMetadataPeer.doSelectWhereLogInspectionDecoderID(logInspectionDecoder.getLogInspectionDecoderID(), s));
		}
	}

	/**
	 * Runs the inherited deleteVersionZero over both metadata lists, rule metadata first.
	 */
	public void deleteVersionZeroMetadata(TNSession s) throws Exception {
		deleteVersionZero(logInspectionRuleMetadataList, s);
		deleteVersionZero(logInspectionDecoderMetadataList, s);
	}

	/**
	 * Lists each loaded object by class name and TBUID with the version fixed at "0", one array
	 * per kind. An empty list leaves that array of the request unset. updateUpdateRequests differs
	 * here: it always sets an array, which may be empty.
	 */
	public void getCheckedInFor(UpdateRequest updateRequest) {
		if (logInspectionRuleList.size() > 0) {
			LabObjectInformation[] scLogInspectionRules = new LabObjectInformation[logInspectionRuleList.size()];
			int i = 0;
			for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
				LabObjectInformation labObjectInformation = new LabObjectInformation();
				labObjectInformation.setClassName("LogInspectionRule");
				labObjectInformation.setTBUID(logInspectionRule.getTBUID());
				labObjectInformation.setVersion("0");
				scLogInspectionRules[i++] = labObjectInformation;
			}
			updateRequest.setLogInspectionRules(scLogInspectionRules);
		}
		if (logInspectionRuleMetadataList.size() > 0) {
			LabObjectInformation[] scLogInspectionRuleMetadatas = new LabObjectInformation[logInspectionRuleMetadataList.size()];
			int i = 0;
			for (LogInspectionRuleMetadata logInspectionRuleMetadata : logInspectionRuleMetadataList) {
				LabObjectInformation labObjectInformation = new LabObjectInformation();
				labObjectInformation.setClassName("LogInspectionRuleMetadata");
				labObjectInformation.setTBUID(logInspectionRuleMetadata.getTBUID());
				labObjectInformation.setVersion("0");
				scLogInspectionRuleMetadatas[i++] = labObjectInformation;
			}
			updateRequest.setLogInspectionRuleMetadatas(scLogInspectionRuleMetadatas);
		}

		if (logInspectionDecoderList.size() > 0) {
			LabObjectInformation[] scLogInspectionDecoders = new LabObjectInformation[logInspectionDecoderList.size()];
			int i = 0;
			for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
				LabObjectInformation labObjectInformation = new LabObjectInformation();
				labObjectInformation.setClassName("LogInspectionDecoder");
				labObjectInformation.setTBUID(logInspectionDecoder.getTBUID());
				labObjectInformation.setVersion("0");
				scLogInspectionDecoders[i++] = labObjectInformation;
			}
			updateRequest.setLogInspectionDecoders(scLogInspectionDecoders);
		}
		if (logInspectionDecoderMetadataList.size() > 0) {
			LabObjectInformation[] scLogInspectionDecoderMetadatas = new LabObjectInformation[logInspectionDecoderMetadataList.size()];
			int i = 0;
			for (LogInspectionDecoderMetadata logInspectionDecoderMetadata : logInspectionDecoderMetadataList) {
				LabObjectInformation labObjectInformation = new LabObjectInformation();
				labObjectInformation.setClassName("LogInspectionDecoderMetadata");
				labObjectInformation.setTBUID(logInspectionDecoderMetadata.getTBUID());
				labObjectInformation.setVersion("0");
				scLogInspectionDecoderMetadatas[i++] = labObjectInformation;
			}
			updateRequest.setLogInspectionDecoderMetadatas(scLogInspectionDecoderMetadatas);
		}
	}

	/**
	 * Compares the checked-in set against the loaded lists by TBUID, one kind at a time. Entries
	 * that are checked out locally are skipped. Entries are appended to the synchronization lists,
	 * so reset must run between two synchronizations or entries repeat. For example, if the server
	 * has rule A at version 3 and rule B at version 1, and A is loaded locally at version 2, then
	 * A is logged as updated from 2 to 3 and goes to differentOrNew, while B goes to both new and
	 * differentOrNew.
	 */
	public void getUpdateRequestForSynchronization(List<CheckedOutObject> checkedOutObjects, LabObjectInformationGroup checkedIn, LabObjectInformationGroup deleteSet, StringBuilder newSummary, StringBuilder updatedSummary, StringBuilder deletedSummary, boolean commitDeleteSet, TNSession s) {
		for (LabObjectInformation labObjectInformation : checkedIn.getLogInspectionRules()) {
			if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionRule", labObjectInformation.getTBUID(), checkedOutObjects)) {
				boolean found = false;
				boolean different = false;
				for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
					if (logInspectionRule.getTBUID().equals(labObjectInformation.getTBUID())) {
						found = true;
						// Versions are compared as strings, so "1.0" and "1" count as different.
						if (!logInspectionRule.getVersion().equals(labObjectInformation.getVersion())) {
							different = true;
							updatedSummary.append("Updated Log Inspection Rule: " + logInspectionRule.getName() + " (Version: " + logInspectionRule.getVersion() + " -> " + labObjectInformation.getVersion() + ")\n");
						}
					}
				}
				if (!found) {
					newLogInspectionRules.add(labObjectInformation);
				}
				if (!found || different) {
					differentOrNewLogInspectionRules.add(labObjectInformation);
				}
			}
		}
		// Delete-set entries act only on objects in the loaded list. Objects that were never
		// loaded are neither summarized nor deleted.
		for (LabObjectInformation labObjectInformation : deleteSet.getLogInspectionRules()) {
			for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
				if (logInspectionRule.getTBUID().equals(labObjectInformation.getTBUID())) {
					deletedSummary.append("Deleted Log Inspection Rule: " + logInspectionRule.getName() + " (Version: " + logInspectionRule.getVersion() + ")\n");
					// A summary line is written in every case, but the delete itself runs only
					// when commitDeleteSet is true.
					if (commitDeleteSet) {
						try {
							// Exceptions from the delete are caught and dropped, so the remaining
							// delete-set entries are still processed. The object stays in the
							// in-memory list.
							logInspectionRule.deleteObjectAndAllReferences(logInspectionRule.getTBUID(), s);
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
		// Metadata uses the same new and different classification as rules, but writes no
		// updated-summary lines.
		for (LabObjectInformation labObjectInformation : checkedIn.getLogInspectionRuleMetadatas()) {
			if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionRuleMetadata", labObjectInformation.getTBUID(), checkedOutObjects)) {
				boolean found = false;
				boolean different = false;
				for (LogInspectionRuleMetadata logInspectionRuleMetadata : logInspectionRuleMetadataList) {
					if (logInspectionRuleMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
						found = true;
						if (!logInspectionRuleMetadata.getVersion().equals(labObjectInformation.getVersion())) {
							different = true;
						}
					}
				}
				if (!found) {
					newLogInspectionRuleMetadatas.add(labObjectInformation);
				}
				if (!found || different) {
					differentOrNewLogInspectionRuleMetadatas.add(labObjectInformation);
				}
			}
		}
		// Metadata deletions write no summary line. When committing, the row is removed by TBUID
		// through the peer.
		for (LabObjectInformation labObjectInformation : deleteSet.getLogInspectionRuleMetadatas()) {
			for (LogInspectionRuleMetadata logInspectionRuleMetadata : logInspectionRuleMetadataList) {
				if (logInspectionRuleMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
					if (commitDeleteSet) {
						try {
							LogInspectionRuleMetadataPeer.doDelete(new Where("TBUID", logInspectionRuleMetadata.getTBUID()), s);
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
		// Decoder comparison, the same as for rules: skip entries checked out locally, match by
		// TBUID, and compare version strings.
		for (LabObjectInformation labObjectInformation : checkedIn.getLogInspectionDecoders()) {
			if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionDecoder", labObjectInformation.getTBUID(), checkedOutObjects)) {
				boolean found = false;
				boolean different = false;
				for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
					if (logInspectionDecoder.getTBUID().equals(labObjectInformation.getTBUID())) {
						found = true;
						if (!logInspectionDecoder.getVersion().equals(labObjectInformation.getVersion())) {
							different = true;
							updatedSummary.append("Updated Log Inspection Decoder: " + logInspectionDecoder.getName() + " (Version: " + logInspectionDecoder.getVersion() + " -> " + labObjectInformation.getVersion() + ")\n");
						}
					}
				}
				if (!found) {
					newLogInspectionDecoders.add(labObjectInformation);
				}
				if (!found || different) {
					differentOrNewLogInspectionDecoders.add(labObjectInformation);
				}
			}
		}
		// As with rules, a deleted decoder is summarized in every case and removed only when
		// commitDeleteSet is true, and exceptions are dropped.
		for (LabObjectInformation labObjectInformation : deleteSet.getLogInspectionDecoders()) {
			for (LogInspectionDecoder logInspectionDecoder : logInspectionDecoderList) {
				if (logInspectionDecoder.getTBUID().equals(labObjectInformation.getTBUID())) {
					deletedSummary.append("Deleted Log Inspection Decoder: " + logInspectionDecoder.getName() + " (Version: " + logInspectionDecoder.getVersion() + ")\n");
					if (commitDeleteSet) {
						try {
							logInspectionDecoder.deleteObjectAndAllReferences(logInspectionDecoder.getTBUID(), s);
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
		// Decoder metadata classification, with no summary lines, as for rule metadata.
		for (LabObjectInformation labObjectInformation : checkedIn.getLogInspectionDecoderMetadatas()) {
			if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionDecoderMetadata", labObjectInformation.getTBUID(), checkedOutObjects)) {
				boolean found = false;
				boolean different = false;
				for (LogInspectionDecoderMetadata logInspectionDecoderMetadata : logInspectionDecoderMetadataList) {
					if (logInspectionDecoderMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
						found = true;
						if (!logInspectionDecoderMetadata.getVersion().equals(labObjectInformation.getVersion())) {
							different = true;
						}
					}
				}
				if (!found) {
					newLogInspectionDecoderMetadatas.add(labObjectInformation);
				}
				if (!found || different) {
					differentOrNewLogInspectionDecoderMetadatas.add(labObjectInformation);
				}
			}
		}
		// Decoder metadata deletes follow the same rule as rule metadata deletes: no summary line,
		// and removal by TBUID only when committing.
		for (LabObjectInformation labObjectInformation : deleteSet.getLogInspectionDecoderMetadatas()) {
			for (LogInspectionDecoderMetadata logInspectionDecoderMetadata : logInspectionDecoderMetadataList) {
				if (logInspectionDecoderMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
					if (commitDeleteSet) {
						try {
							LogInspectionDecoderMetadataPeer.doDelete(new Where("TBUID", logInspectionDecoderMetadata.getTBUID()), s);
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the eight synchronization lists into the two requests. updateRequest gets the
	 * new-or-different entries and newUpdateRequest gets only the new ones. Every array is set,
	 * and an empty list gives a zero-length array. Call this only after
	 * getUpdateRequestForSynchronization has filled the lists.
	 */
	public void updateUpdateRequests(UpdateRequest updateRequest, UpdateRequest newUpdateRequest) {
		updateRequest.setLogInspectionRules(differentOrNewLogInspectionRules.toArray(new LabObjectInformation[0]));
		updateRequest.setLogInspectionRuleMetadatas(differentOrNewLogInspectionRuleMetadatas.toArray(new LabObjectInformation[0]));
		updateRequest.setLogInspectionDecoders(differentOrNewLogInspectionDecoders.toArray(new LabObjectInformation[0]));
		updateRequest.setLogInspectionDecoderMetadatas(differentOrNewLogInspectionDecoderMetadatas.toArray(new LabObjectInformation[0]));

		newUpdateRequest.setLogInspectionRules(newLogInspectionRules.toArray(new LabObjectInformation[0]));
		newUpdateRequest.setLogInspectionRuleMetadatas(newLogInspectionRuleMetadatas.toArray(new LabObjectInformation[0]));
		newUpdateRequest.setLogInspectionDecoders(newLogInspectionDecoders.toArray(new LabObjectInformation[0]));
		newUpdateRequest.setLogInspectionDecoderMetadatas(newLogInspectionDecoderMetadatas.toArray(new LabObjectInformation[0]));
	}

	/**
	 * Writes one line per rule and per decoder in the group, with name and version. Metadata is
	 * not summarized.
	 */
	public void updateNewSummary(SourceControlGroup sourceControlGroup, StringBuilder newSummary) {
		for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule o : sourceControlGroup.getLogInspectionRules()) {
			newSummary.append("New Log Inspection Rule: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
		}
		for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder o : sourceControlGroup.getLogInspectionDecoders()) {
			newSummary.append("New Log Inspection Decoder: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
		}
	}

	/**
	 * Order matters here. Rules are saved before rule metadata so that the TBUID-to-ID map already
	 * holds the IDs of rules created in this call, and decoders likewise come before decoder
	 * metadata. For example, a new incoming rule with TBUID X is saved, receives ID 40, and is
	 * mapped X to 40, so its metadata rows are then stored with rule ID 40. Objects checked out
	 * locally are skipped, which keeps local edits from being overwritten.
	 */
	public void saveChanges(SourceControlGroup sourceControlGroup, List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException {
		// The map is seeded from every existing rule with a non-empty TBUID, so metadata for rules
		// that are not in this group still resolves.
		Map<String, Integer> logInspectionRuleTBUIDtoID = new HashMap<String, Integer>();
		for (LogInspectionRule logInspectionRule : LogInspectionRulePeer.doSelect(new Criteria(), s)) {
			if (logInspectionRule.getTBUID().length() > 0) {
				logInspectionRuleTBUIDtoID.put(logInspectionRule.getTBUID(), logInspectionRule.getLogInspectionRuleID());
			}
		}
		if (sourceControlGroup.getLogInspectionRules() != null && sourceControlGroup.getLogInspectionRules().length > 0) {
			for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule ir : sourceControlGroup.getLogInspectionRules()) {
				if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionRule", ir.getTBUID(), checkedOutObjects)) {
					LogInspectionRule logInspectionRule = saveLogInspectionRule(ir, s);
					// The rule is put into the map after save, because save is the step that gives
					// a new rule its ID.
					logInspectionRuleTBUIDtoID.put(logInspectionRule.getTBUID(), logInspectionRule.getLogInspectionRuleID());
				}
			}
		}
		if (sourceControlGroup.getLogInspectionRuleMetadatas() != null && sourceControlGroup.getLogInspectionRuleMetadatas().length > 0) {
			for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata irm : sourceControlGroup.getLogInspectionRuleMetadatas()) {
				if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionRuleMetadata", irm.getTBUID(), checkedOutObjects)) {
					saveLogInspectionRuleMetadata(irm, logInspectionRuleTBUIDtoID, s);
				}
			}
		}
		// The decoder map is built only after the rules and their metadata are saved. It is seeded
		// the same way, from every existing decoder with a non-empty TBUID.
		Map<String, Integer> logInspectionDecoderTBUIDtoID = new HashMap<String, Integer>();
		for (LogInspectionDecoder logInspectionDecoder : LogInspectionDecoderPeer.doSelect(new Criteria(), s)) {
			if (logInspectionDecoder.getTBUID().length() > 0) {
				logInspectionDecoderTBUIDtoID.put(logInspectionDecoder.getTBUID(), logInspectionDecoder.getLogInspectionDecoderID());
			}
		}
		if (sourceControlGroup.getLogInspectionDecoders() != null && sourceControlGroup.getLogInspectionDecoders().length > 0) {
			for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder ir : sourceControlGroup.getLogInspectionDecoders()) {
				if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionDecoder", ir.getTBUID(), checkedOutObjects)) {
					LogInspectionDecoder logInspectionDecoder = saveLogInspectionDecoder(ir, s);
					logInspectionDecoderTBUIDtoID.put(logInspectionDecoder.getTBUID(), logInspectionDecoder.getLogInspectionDecoderID());
				}
			}
		}
		if (sourceControlGroup.getLogInspectionDecoderMetadatas() != null && sourceControlGroup.getLogInspectionDecoderMetadatas().length > 0) {
			for (com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata irm : sourceControlGroup.getLogInspectionDecoderMetadatas()) {
				if (!CheckedOutObjectPeer.isObjectCheckedOut("LogInspectionDecoderMetadata", irm.getTBUID(), checkedOutObjects)) {
					saveLogInspectionDecoderMetadata(irm, logInspectionDecoderTBUIDtoID, s);
				}
			}
		}
	}

	/**
	 * Upserts by TBUID. The first matching row is updated if there is one; otherwise a new rule is
	 * created. Every field in the group entry overwrites the stored one, and then the rule is
	 * saved and returned so that the caller can read its ID.
	 */
	private static LogInspectionRule saveLogInspectionRule(com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRule ir, TNSession s) throws SQLException {
		List<LogInspectionRule> matchingLogInspectionRules = LogInspectionRulePeer.doSelect(new Criteria().where("TBUID", ir.getTBUID()), s);
		LogInspectionRule logInspectionRule = null;
		if (matchingLogInspectionRules.size() > 0) {
			logInspectionRule = matchingLogInspectionRules.get(0);
		} else {
			logInspectionRule = new LogInspectionRule();
		}
		logInspectionRule.setAlertByDefault(ir.isAlertByDefault());
		logInspectionRule.setConfidential(ir.isConfidential());
		logInspectionRule.setRequiresConfiguration(ir.isRequiresConfiguration());
		logInspectionRule.setDescription(ir.getDescription());
		logInspectionRule.setGDL(ir.getGDL());
		logInspectionRule.setIdentifier(ir.getIdentifier());
		// An issued value above zero becomes a Date built from that number. Zero or a negative
		// value clears the date to null.
		if (ir.getIssued() > 0) {
			logInspectionRule.setIssued(new Date(ir.getIssued()));
		} else {
			logInspectionRule.setIssued(null);
		}
		logInspectionRule.setMinimumAgentVersion(ir.getMinimumAgentVersion());
		logInspectionRule.setMinimumManagerVersion(ir.getMinimumManagerVersion());
		logInspectionRule.setName(ir.getName());
		// The rule and file XML setters take the session, unlike the plain field setters.
		logInspectionRule.setRuleXML(ir.getRuleXML(), s);
		logInspectionRule.setFileXML(ir.getFileXML(), s);
		logInspectionRule.setSource(ir.getSource());
		logInspectionRule.setTags(ir.getTags());
		logInspectionRule.setFlags(ir.getFlags());
		logInspectionRule.setRequiresTBUIDs(ir.getRequiresTBUIDs());
		logInspectionRule.setTBUID(ir.getTBUID());
		logInspectionRule.setType(ir.getType());
		logInspectionRule.setVersion(ir.getVersion());
		logInspectionRule.save(s);
		return logInspectionRule;
	}

	/**
	 * Upserts rule metadata by TBUID. The owner ID is resolved from the incoming owner TBUID
	 * through the caller's map, so the owning rule must be in that map before this runs.
	 */
	private static LogInspectionRuleMetadata saveLogInspectionRuleMetadata(com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionRuleMetadata irm, Map<String, Integer> logInspectionRuleTBUIDtoID, TNSession s) throws SQLException {
		List<LogInspectionRuleMetadata> matchingLogInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelect(new Criteria().where("TBUID", irm.getTBUID()), s);
		LogInspectionRuleMetadata logInspectionRuleMetadata = null;
		if (matchingLogInspectionRuleMetadatas.size() > 0) {
			logInspectionRuleMetadata = matchingLogInspectionRuleMetadatas.get(0);
		} else {
			logInspectionRuleMetadata = new LogInspectionRuleMetadata();
		}
		logInspectionRuleMetadata.setUserEditable(irm.isUserEditable());
		logInspectionRuleMetadata.setLogInspectionRuleID(logInspectionRuleTBUIDtoID.get(irm.getLogInspectionRuleTBUID()));
		logInspectionRuleMetadata.setName(irm.getName());
		logInspectionRuleMetadata.setTBUID(irm.getTBUID());
		logInspectionRuleMetadata.setValue(irm.getValue());
		logInspectionRuleMetadata.setVersion(irm.getVersion());
		logInspectionRuleMetadata.save(s);
		return logInspectionRuleMetadata;
	}

	/**
	 * Upserts a decoder by TBUID, in the same way as saveLogInspectionRule. The same issued-date
	 * rule applies: zero or below becomes null.
	 */
	private static LogInspectionDecoder saveLogInspectionDecoder(com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoder ir, TNSession s) throws SQLException {
		List<LogInspectionDecoder> matchingLogInspectionDecoders = LogInspectionDecoderPeer.doSelect(new Criteria().where("TBUID", ir.getTBUID()), s);
		LogInspectionDecoder logInspectionDecoder = null;
		if (matchingLogInspectionDecoders.size() > 0) {
			logInspectionDecoder = matchingLogInspectionDecoders.get(0);
		} else {
			logInspectionDecoder = new LogInspectionDecoder();
		}
		logInspectionDecoder.setConfidential(ir.isConfidential());
		logInspectionDecoder.setRequiresConfiguration(ir.isRequiresConfiguration());
		logInspectionDecoder.setDescription(ir.getDescription());
		logInspectionDecoder.setGDL(ir.getGDL());
		logInspectionDecoder.setIdentifier(ir.getIdentifier());
		if (ir.getIssued() > 0) {
			logInspectionDecoder.setIssued(new Date(ir.getIssued()));
		} else {
			logInspectionDecoder.setIssued(null);
		}
		logInspectionDecoder.setMinimumAgentVersion(ir.getMinimumAgentVersion());
		logInspectionDecoder.setMinimumManagerVersion(ir.getMinimumManagerVersion());
		logInspectionDecoder.setName(ir.getName());
		logInspectionDecoder.setDecoderXML(ir.getDecoderXML(), s);
		logInspectionDecoder.setSource(ir.getSource());
		logInspectionDecoder.setTBUID(ir.getTBUID());
		logInspectionDecoder.setType(ir.getType());
		logInspectionDecoder.setVersion(ir.getVersion());
		logInspectionDecoder.setTags(ir.getTags());
		logInspectionDecoder.save(s);
		return logInspectionDecoder;
	}

	/**
	 * Upserts decoder metadata by TBUID and resolves the owning decoder ID through the caller's
	 * map.
	 */
	private static LogInspectionDecoderMetadata saveLogInspectionDecoderMetadata(com.dranotix.manager.core.webservice.sourcecontrol.LogInspectionDecoderMetadata irm, Map<String, Integer> logInspectionDecoderTBUIDtoID, TNSession s) throws SQLException {
		List<LogInspectionDecoderMetadata> matchingLogInspectionDecoderMetadatas = LogInspectionDecoderMetadataPeer.doSelect(new Criteria().where("TBUID", irm.getTBUID()), s);
		LogInspectionDecoderMetadata logInspectionDecoderMetadata = null;
		if (matchingLogInspectionDecoderMetadatas.size() > 0) {
			logInspectionDecoderMetadata = matchingLogInspectionDecoderMetadatas.get(0);
		} else {
			logInspectionDecoderMetadata = new LogInspectionDecoderMetadata();
		}
		logInspectionDecoderMetadata.setUserEditable(irm.isUserEditable());
		logInspectionDecoderMetadata.setLogInspectionDecoderID(logInspectionDecoderTBUIDtoID.get(irm.getLogInspectionDecoderTBUID()));
		logInspectionDecoderMetadata.setName(irm.getName());
		logInspectionDecoderMetadata.setTBUID(irm.getTBUID());
		logInspectionDecoderMetadata.setValue(irm.getValue());
		logInspectionDecoderMetadata.setVersion(irm.getVersion());
		logInspectionDecoderMetadata.save(s);
		return logInspectionDecoderMetadata;
	}

	/**
	 * Both prefixes are ten characters long, "WARNING : " and "ERROR   : ", so message text lines
	 * up in appendScanResults. Each helper also increments the inherited counter for its kind.
	 */
	private void warning(LogInspectionRule o, String message) {
		message(o, "WARNING : " + message);
		warnings++;
	}

	private void error(LogInspectionRule o, String message) {
		message(o, "ERROR   : " + message);
		errors++;
	}

	/**
	 * Creates the object's message list on its first message, then appends to it, keeping messages
	 * in the order they were raised.
	 */
	private void message(LogInspectionRule o, String message) {
		if (!this.logInspectionRuleMessages.containsKey(o)) {
			this.logInspectionRuleMessages.put(o, new ArrayList<String>());
		}
		ArrayList<String> s = this.logInspectionRuleMessages.get(o);
		s.add(message);
		this.logInspectionRuleMessages.put(o, s);
	}

	/**
	 * Decoder overloads that feed the decoder message map and the same inherited warning and error
	 * counters.
	 */
	private void warning(LogInspectionDecoder o, String message) {
		message(o, "WARNING : " + message);
		warnings++;
	}

	private void error(LogInspectionDecoder o, String message) {
		message(o, "ERROR   : " + message);
		errors++;
	}

	private void message(LogInspectionDecoder o, String message) {
		if (!this.logInspectionDecoderMessages.containsKey(o)) {
			this.logInspectionDecoderMessages.put(o, new ArrayList<String>());
		}
		ArrayList<String> s = this.logInspectionDecoderMessages.get(o);
		s.add(message);
		this.logInspectionDecoderMessages.put(o, s);
	}
}
