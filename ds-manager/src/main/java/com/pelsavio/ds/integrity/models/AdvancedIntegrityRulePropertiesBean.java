/*
 * Backs the editor-mode properties screen for one integrity rule, where an ID of 0 means a rule
 * not yet saved. processRequest loads the rule on first display, handles check-out and
 * cancel-check-out commands, and on postback copies the submitted form into the bean. For SAVE or
 * CHECKIN with the right permission, it then validates metadata names and GDL, saves the rule,
 * reconciles its metadata rows and flags hosts for update in one transaction. The metadata
 * accessors read request parameters on postback and the loaded metadata list otherwise, so one
 * slot index serves both rendering and saving.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHostPeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdvancedIntegrityRulePropertiesBean extends ScreenBean {

	private boolean editable = false;
	/**
	 * Zero marks an unsaved rule; isNew() compares against it, and a successful save replaces it
	 * with the stored rule's ID.
	 */
	private Integer integrityRuleID= 0;
	private String name = "";
	private String description = "";
	private int severity = 2;
	private String ruleXML = "<!--Private    -->";
	private int type = 2;
	/**
	 * Filled lazily by loadIntegrityRuleMetadatas and null until then; the accessors fall back to
	 * defaults while it is null.
	 */
	private List<IntegrityRuleMetadata> integrityRuleMetadatas = null;
	private String gDL = "";
	private boolean confidential = false;
	private boolean alertByDefault = false;
	private String source = "Trend Micro";
	private String minimumAgentVersion = "6.0.0.0";
	private String minimumManagerVersion = "6.0.0";
	private boolean requiresConfiguration = false;
	private String tags = "";

	private IntegrityRule currentIntegrityRule = null;
	/**
	 * Number of metadata slots on the form; slot indices 0 to 49 are appended to the metadata_*
	 * parameter names.
	 */
	public static final int METADATA = 50;
	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;
	public static final int RAISE_ALERT_NEVER = 0;
	public static final int RAISE_ALERT_ANY_HOST = 1;
	public static final int RAISE_ALERT_SPECIFIC_HOST = 2;

	/**
	 * Always returns true; load failures surface as ModelException, while command and save
	 * failures become page messages so the screen still renders.
	 */
	public boolean processRequest() throws ModelException {
		TNConnection connection = null;
		
		if (!isEditorMode()) {
			throw new ModelException("Editors only");
		}

		integrityRuleID = getParameterAsInteger("integrityRuleID");
		// Needs the create right for a new rule and the update right for an existing one; without
		// it a save only produces a rights error.
		editable = can(isNew() ?
				IntegrityPluginConstants.INTEGRITY_RULE_CREATE :
				IntegrityPluginConstants.INTEGRITY_RULE_UPDATE);

		try {
			connection = context.beginConnection();
			integrityRuleID = getParameterAsInteger("integrityRuleID");
			// Kept for both new and existing rules; the summary-field step at the end and
			// isEditable() use it.
			currentIntegrityRule = IntegrityRulePeer.createOrRetrieveIntegrityRule(this, connection);

			// On first display the fields come from the stored rule, or a unique default name for
			// a new one; on postback they are overwritten from the form further down.
			if (!isPostback()) {
				if (isNew()) {
					name = IntegrityRulePeer.getUniqueName(rm.getString("integrityRuleProperties.new.name"), connection);
				} else {
					IntegrityRule integrityRule = IntegrityRulePeer.retrieveByPK(integrityRuleID, connection);
					name = integrityRule.getName();
					description = integrityRule.getDescription();
					severity = integrityRule.getSeverity();
					type = integrityRule.getType();
					ruleXML = integrityRule.getRuleXML(connection);
					gDL = integrityRule.getGDL();
					confidential = integrityRule.getConfidential();
					alertByDefault = integrityRule.getAlertByDefault();
					source = integrityRule.getSource();
					minimumAgentVersion = integrityRule.getMinimumAgentVersion();
					minimumManagerVersion = integrityRule.getMinimumManagerVersion();
					requiresConfiguration = integrityRule.getRequiresConfiguration();
					tags = integrityRule.getTags();
				}
			}
		} catch (Exception e) {
			throw new ModelException("Error loading data", e);
		} finally {
			context.close(connection);
		}

		// The command may arrive either as the form command or as the editorModeCommand parameter;
		// a failure is logged and shown as a message instead of being thrown.
		if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT")) {
			TNTransaction transaction = null;
			try {
				transaction = context.beginTransaction();
				List<IntegrityRule> checkedInIntegrityRules = new ArrayList<IntegrityRule>();
				checkedInIntegrityRules.add(IntegrityRulePeer.retrieveByPK(integrityRuleID, transaction));
				SourceControlUtilities.checkOutOne(checkedInIntegrityRules, transaction);
				onloadPostOpener();
				context.commit(transaction);
			} catch (Exception e) {
				log.error("Error unable to check out: ", e);
				setMessage(Severity.ERROR, e.getMessage());
			} finally {
				context.rollback(transaction);
			}
		} else if ((isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT")) && isEditorMode()) {
			TNTransaction transaction = null;
			try {
				transaction = context.beginTransaction();
				List<IntegrityRule> checkedOutIntegrityRules = new ArrayList<IntegrityRule>();
				checkedOutIntegrityRules.add(IntegrityRulePeer.retrieveByPK(integrityRuleID, transaction));
				SourceControlUtilities.cancelCheckOutOne(checkedOutIntegrityRules, transaction);
				onloadPostOpener();
				context.commit(transaction);
			} catch (Exception e) {
				log.error("Error unable to check out: ", e);
				setMessage(Severity.ERROR, e.getMessage());
			} finally {
				context.rollback(transaction);
			}
		}

		// Form values replace the bean fields on every postback, even without a save command, so
		// the re-rendered page shows what was submitted.
		if (isPostback()) {
			name = getParameterAsString("name");
			description = getParameterAsString("description");
			severity = getParameterAsInt("severity");
			type = getParameterAsInt("type");
			ruleXML = getParameterAsString("ruleXML");
			gDL = getParameterAsString("gDL");
			confidential = getParameterAsBoolean("confidential");
			alertByDefault = getParameterAsBoolean("alertByDefault");
			source = getParameterAsString("source");
			minimumAgentVersion = getParameterAsString("minimumAgentVersion");
			minimumManagerVersion = getParameterAsString("minimumManagerVersion");
			requiresConfiguration = getParameterAsBoolean("requiresConfiguration");
			tags = getParameterAsString("tags");

			if (isCommand("SAVE") || isCommand("CHECKIN")) {
				if (editable) {
					try (TNTransaction transaction = context.beginTransaction()) {
						// check for unique metadata names here
						HashSet<String> names = new HashSet<String>();
						// Blank slots are skipped; for example, names "a" in slot 0 and "a" in
						// slot 3 fail as duplicates, and a name that is not a valid variable name
						// fails as well. The collected names are later passed to the GDL check.
						for (int i = 0; i < METADATA; i++) {
							if (getMetadataName(i).length() > 0) {
								if (names.contains(getMetadataName(i))) {
									throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_UNIQUE);
								} else if (!ValidationUtilities.isValidVariableName(getMetadataName(i))) {
									throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
								} else {
									names.add(getMetadataName(i));
								}
							}
						}

						IntegrityRule integrityRule;
						if (isNew()) {
							integrityRule = new IntegrityRule();
						} else {
							integrityRule = IntegrityRulePeer.retrieveByPK(integrityRuleID, transaction);
						}

						if (isEditorMode()) {
							// A rule without an identifier gets a fresh GUID, and one without a
							// version starts at "0".
							if (integrityRule.getTBUID().length() == 0) {
								integrityRule.setTBUID(new GUIDGenerator().toString());
							}

							if (integrityRule.getVersion().length() == 0) {
								integrityRule.setVersion("0");
							}
						}

						integrityRule.setName(name);
						integrityRule.setDescription(description);
						integrityRule.setSeverity(severity);
						integrityRule.setType(type);
						integrityRule.setType(type);
						integrityRule.setRuleXML(ruleXML, transaction);
						integrityRule.setGDL(gDL);
						integrityRule.setConfidential(confidential);
						integrityRule.setAlertByDefault(alertByDefault);
						integrityRule.setSource(source);
						integrityRule.setMinimumAgentVersion(minimumAgentVersion);
						integrityRule.setMinimumManagerVersion(minimumManagerVersion);
						integrityRule.setRequiresConfiguration(requiresConfiguration);
						integrityRule.setTags(tags);
						// The tags are read back so the page shows the value the rule holds after
						// setTags.
						tags = integrityRule.getTags();
						integrityRule.setUserEdited(true);

						// Both checks run before the rule or any metadata row is saved, so a
						// ValidationException here only yields an error message.
						integrityRule.validate(transaction);
						GDLUtilities.validateGDL(gDL, names);

						integrityRule.save(transaction);

						if (isNew()) {
							integrityRule.auditCreated(transaction);
						} else {
							integrityRule.auditUpdated(transaction);
						}
						// After this assignment isNew() reports false for the rest of the request,
						// including for a rule just created.
						integrityRuleID = integrityRule.getIntegrityRuleID();
						loadIntegrityRuleMetadatas(transaction);
						HashSet<String> existingNamesUpdated = new HashSet<String>();
						// Each stored row whose name matches a form slot is updated, and any row
						// with no match is deleted. For example, stored {a, b} and form {a, c}
						// updates a and deletes b; c is added by the next loop.
						for (IntegrityRuleMetadata meta : integrityRuleMetadatas) {
							boolean found = false;
							for (int i = 0; i < METADATA; i++) {
								if (getMetadataName(i).equals(meta.getName())) {
									found = true;
									if (meta.getTBUID().length() == 0) {
										meta.setTBUID(new GUIDGenerator().toString());
									}

									meta.setUserEditable(isMetadataUserEditable(i));
									meta.setValue(getMetadataValue(i));

									meta.save(transaction);
									existingNamesUpdated.add(meta.getName());
								}
							}

							if (!found) {
								meta.delete(transaction);
							}
						}

						// add the ones that were not there before (by name)
						for (int i = 0; i < METADATA; i++) {
							if (getMetadataName(i).length() > 0) {
								if (!existingNamesUpdated.contains(getMetadataName(i))) {
									IntegrityRuleMetadata meta = new IntegrityRuleMetadata();
									meta.setTBUID(new GUIDGenerator().toString());
									meta.setIntegrityRuleID(integrityRule.getIntegrityRuleID());
									meta.setName(getMetadataName(i));
									meta.setUserEditable(isMetadataUserEditable(i));
									meta.setValue(getMetadataValue(i));
									meta.save(transaction);
								}
							}
						}

						if (!isNew()) {
							// Hosts using the rule are flagged within the same transaction, and
							// the host scheduler is poked only after the commit.
							IntegrityHostPeer.requireUpdateOnAllHostsUsingIntegrityRule(integrityRule.getIntegrityRuleID(), transaction);
						}

						context.commit(transaction);
						currentIntegrityRule = integrityRule;

						if (!isNew()) {
							pokeScheduler(JobScheduler.Type.HOST);
						}

						// The rule group cache is cleared and the opener is refreshed so other
						// screens pick up the saved rule.
						RuleGroupPeer.clearCache(context);
						onloadRefreshOpenerMenu();
						onloadPostOpener();

						// A "CLOSE" argument closes the dialog; otherwise the page stays open and
						// is marked unchanged.
						if ("CLOSE".equals(getArgumentsAsString())) {
							onloadClose();
						} else {
							setChanged(false);
						}

						// CHECKIN saves exactly like SAVE and then asks the page to open the
						// check-in dialog.
						if (isCommand("CHECKIN")) {
							onloadCustom("openCheckInDialog();");
						}
					} catch (ValidationException e) {
						setMessage(Severity.ERROR, e.getMessage(locale));
					} catch (Exception e) {
						// A constraint violation is reported as a name-in-use warning; other
						// errors are logged and get a create or save fallback message.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
							setMessage(Severity.WARNING, rm.getString("error.integrityRuleNameInUse"));
						} else {
							log.error("Unable to save: ", e);
							if (isNew()) {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							} else {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
							}
						}
					}
				} else {
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
			}
		}

		// Runs on every request after any command, loading metadata for display and filling
		// summary fields from the checked-out-object records selected with an empty Criteria.
		TNConnection con = null;
		try {
			con = context.beginConnection();

			loadIntegrityRuleMetadatas(con);
			currentIntegrityRule.populateSummaryFields(CheckedOutObjectPeer.doSelect(new Criteria(), con), null, context);

		} catch (Exception e) {
			throw new ModelException("Error loading data", e);
		} finally {
			context.close(con);
		}

		return true;
	}

	public Integer getIntegrityRuleID() {
		return integrityRuleID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getTitle() {
		return rm.format("advancedIntegrityRuleProperties.title", new Object[]{name});
	}

	/**
	 * True only while the rule ID equals 0.
	 */
	public boolean isNew() {
		if (integrityRuleID.equals(0)) {
			return true;
		} else {
			return false;
		}
	}

	public String getRuleXML() {
		return ruleXML;
	}

	public int getSeverity() {
		return severity;
	}

	/**
	 * Queries only while the list is still null, so the first call in a request decides the list
	 * and later calls reuse it whatever session they pass.
	 */
	private void loadIntegrityRuleMetadatas(TNSession con) throws Exception {
		if (integrityRuleMetadatas == null) {
			integrityRuleMetadatas = new ArrayList<IntegrityRuleMetadata>();
			integrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(integrityRuleID, con);
		}
	}

	public int getType() {
		return type;
	}

	public String getGDL() {
		return gDL;
	}

	public boolean isConfidential() {
		return confidential;
	}

	/**
	 * With 2 stored rows and no postback, slot 1 returns that row's flag and slot 5 returns true;
	 * on postback the slot's checkbox parameter decides.
	 */
	public boolean isMetadataUserEditable(int i) {
		if (isPostback()) {
			return getParameterAsBoolean("metadata_userEditable_" + i);
		} else if (integrityRuleMetadatas != null && integrityRuleMetadatas.size() > i) {
			IntegrityRuleMetadata meta = integrityRuleMetadatas.get(i);

			return meta.getUserEditable();
		}

		return true;
	}

	/**
	 * Unused slots yield an empty string, which the save loops treat as no metadata.
	 */
	public String getMetadataName(int i) {
		if (isPostback()) {
			return getParameterAsString("metadata_name_" + i);
		} else if (integrityRuleMetadatas != null && integrityRuleMetadatas.size() > i) {
			IntegrityRuleMetadata meta = integrityRuleMetadatas.get(i);

			return meta.getName();
		}

		return "";
	}

	public String getMetadataValue(int i) {
		if (isPostback()) {
			return getParameterAsString("metadata_value_" + i);
		} else if (integrityRuleMetadatas != null && integrityRuleMetadatas.size() > i) {
			IntegrityRuleMetadata meta = integrityRuleMetadatas.get(i);

			return meta.getValue();
		}

		return "";
	}

	public IntegrityRule getCurrentIntegrityRule() {
		return currentIntegrityRule;
	}

	public boolean isAlertByDefault() {
		return alertByDefault;
	}

	/**
	 * Empty when the rule has no issued date; otherwise the date is formatted for the current
	 * context.
	 */
	public String getCurrentIntegrityRuleIssuedString() {
		if (getCurrentIntegrityRule().getIssued() == null) {
			return "";
		} else {
			return DateUtilities.getDate(context, getCurrentIntegrityRule().getIssued());
		}
	}

	public String getSource() {
		return source;
	}

	public String getMinimumAgentVersion() {
		return minimumAgentVersion;
	}

	public String getMinimumManagerVersion() {
		return minimumManagerVersion;
	}

	public boolean getRequiresConfiguration() {
		return requiresConfiguration;
	}

	/**
	 * Editing also needs the current rule to be not checked in under version control, on top of
	 * the create or update right.
	 */
	public boolean isEditable() {
		if (!editable) {
			return false;
		} else if (currentIntegrityRule != null && currentIntegrityRule.isSummaryVersionControlCheckedIn()) {
			return false;
		}

		return true;
	}

	public String getTags() {
		return tags;
	}

}
