/*
 * Backs an editor-only screen that creates or edits one detection rule, whose settings are kept as
 * rule XML on a DetectionRule record. A static registry of DetectionRuleProvider plug-ins, grouped
 * by namespace and keyed by element type, supplies the assignment actions a rule can carry and the
 * lists the screen offers for them. processRequest runs in a fixed order: check-out or
 * cancel-check-out commands, loading the record and selection lists, reading posted fields, then
 * on SAVE or CHECKIN building a Rule with buildRule, checking minimum manager versions and saving
 * in a transaction. On first display, or on a postback for a checked-in rule, it parses the stored
 * XML back into the fields. The static id helpers at the end build the form field names that
 * processRequest reads back on postback.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.detectionengine.DetectionEngineDigester;
import com.dranotix.commoncore.detectionengine.ExpectedResult;
import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.VersionFactoryConcrete;
import com.dranotix.commoncore.detectionengine.scriptinterface.Version;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.DetectionExpressionPeer;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.DetectionRulePeer;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetectionRulePropertiesBean extends ScreenBean {
    /**
     * Prefix for the screen's resource keys; for example SCREEN_SETTING_KEY +
     * "expectedResult.null" gives the key "detectionRuleProperties.expectedResult.null".
     */
    public static final String SCREEN_SETTING_KEY = "detectionRuleProperties.";


    /**
     * Plug-in for one element type that an assignment action can target. It loads the selectable
     * objects, gives the actionType form value that selects it, supplies labels and prompts, and
     * checks an entered TBUID. The screen stores the loaded objects untyped, so T matters only
     * inside the provider.
     */
    public static abstract class DetectionRuleProvider<T> {
        public abstract SecurityConfigurationElementAssignmentAction.ElementType getElementType();
        public abstract List<T> loadAllRules(TNConnection con) throws SQLException;
        public abstract String getActionTypeParameterValue();
        public abstract String getAssignmentLabel(Locale locale);
        public abstract String getSelectLabel(Locale locale);
        public abstract String getSelectPrompt(Locale locale);
        public abstract String getTBUIDPrompt(Locale locale);
        /**
         * Returns false by default; a provider overrides this to report true.
         */
        public boolean supportsExplicitUnassign() {
            return false;
        }
        /**
         * buildRule passes in the posted TBUID for this provider and stores the returned string as
         * the action's TBUID. An implementation can rewrite the value or reject it by throwing
         * ValidationException, which the save reports as a message.
         */
        public abstract String validateObjectWithTBUIDExists(String tbuid, TNSession con) throws ValidationException, SQLException;
    }
    /**
     * Providers grouped by the namespace that registered them, so that a namespace can remove all
     * of its own at once. The iteration order of getAll decides the default action type in
     * processRequest.
     */
    private static ThingsByNamespace<DetectionRuleProvider> registeredRuleProviders = new ThingsByNamespace<DetectionRuleProvider>();
    /**
     * Maps each element type to the provider registered last for it, and is used to map a stored
     * action back to its provider. A second registration for the same type replaces the entry
     * here, while both providers stay in registeredRuleProviders.
     */
    private static Map<SecurityConfigurationElementAssignmentAction.ElementType, DetectionRuleProvider> providersMap = Collections.synchronizedMap(new HashMap<SecurityConfigurationElementAssignmentAction.ElementType, DetectionRuleProvider>());
    /**
     * Both collections are updated while holding the providersMap lock, so a concurrent
     * deregistration cannot run between the two updates.
     */
    public static void registerRuleProvider(Namespace namespace, DetectionRuleProvider provider) {
        synchronized (providersMap) {
            providersMap.put(provider.getElementType(), provider);
            registeredRuleProviders.addTo(namespace, provider);
        }
    }
    public static void deregisterAllRuleProviders(Namespace namespace) {
        synchronized (providersMap) {
            // For each of the namespace's providers, removes every map entry whose value is that
            // same instance (identity compare). The loop uses an explicit Iterator so that
            // it.remove() can delete entries during iteration.
            for (DetectionRuleProvider provider : registeredRuleProviders.getAllFrom(namespace)) {
                for (Iterator<Map.Entry<SecurityConfigurationElementAssignmentAction.ElementType, DetectionRuleProvider>> it = providersMap.entrySet().iterator();
                     it.hasNext(); ) {
                    Map.Entry<SecurityConfigurationElementAssignmentAction.ElementType, DetectionRuleProvider> mapEntry = it.next();
                    if (mapEntry.getValue() == provider) {
                        it.remove();
                    }
                }
            }
            // The namespace group is cleared only after the map purge, because the loop above
            // needs getAllFrom to still return the providers.
            registeredRuleProviders.removeAllFrom(namespace);
        }
    }
    public static Collection<DetectionRuleProvider> getAllProviders() {
        return registeredRuleProviders.getAll();
    }



    /**
     * 0 marks a new, unsaved rule (see isNew). processRequest overwrites it from the
     * detectionRuleID parameter before doing anything else.
     */
    private Integer detectionRuleID= 0;
    private String name = "";
    private String description = "";
    private String minimumManagerVersion = "";
    /**
     * Stays null until processRequest loads the ID and Name of every detection expression, sorted
     * by Name, for the selection list.
     */
    private List<DetectionExpression> detectionExpressions = null;
    private Integer detectionExpressionID = null;
    private String causalInfo = "";
    private String expectedResult = "";
    private String expressionParameters = "";
    private boolean ruleDisabled = false;
    private String actionType = "";
    /**
     * Per element type, holds the same resource strings that are shown for actionType.assign and
     * actionType.unassign; buildRule compares against these strings. tbuidByElementType holds the
     * entered TBUID for each type.
     */
    private Map<SecurityConfigurationElementAssignmentAction.ElementType,String> assignOrUnassignByElementType = new HashMap<SecurityConfigurationElementAssignmentAction.ElementType, String>();
    private Map<SecurityConfigurationElementAssignmentAction.ElementType,String> tbuidByElementType = new HashMap<SecurityConfigurationElementAssignmentAction.ElementType, String>();
    /**
     * Refilled from every provider's loadAllRules on each request, keyed by element type.
     */
    private Map<SecurityConfigurationElementAssignmentAction.ElementType,List<?>> allLoadedRules  = new HashMap<SecurityConfigurationElementAssignmentAction.ElementType,List<?>>();
    /**
     * Loaded at the start of processRequest, or left blank for a new rule. isLocked reads its
     * checked-in flag, so isLocked returns false until this has been set.
     */
    private DetectionRule currentDetectionRule = null;
    
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Throws ModelException for non-editors and for data-loading failures, but save failures
     * become screen messages instead of exceptions. Returns true whenever it returns normally.
     */
    public boolean processRequest() throws ModelException {
        if (!isEditorMode()) {
            throw new ModelException("Editors only");
        }
        // Read first because isNew, the check-out commands and every load below depend on it.
        this.detectionRuleID = this.getParameterAsInteger("detectionRuleID");

        // default expected result and action type (first registered provider)
        expectedResult = rm.getString(SCREEN_SETTING_KEY + "expectedResult.null");
        actionType = "";
        // Takes only the first provider from getAll and then breaks; with no providers registered,
        // actionType stays "".
        for (Iterator<DetectionRuleProvider> it = registeredRuleProviders.getAll().iterator(); it.hasNext();) {
            DetectionRuleProvider provider = it.next();
            actionType = provider.getActionTypeParameterValue();
            break;
        }

        String assignString = rm.getString(SCREEN_SETTING_KEY + "actionType.assign");
        // Every provider starts as "assign" until posted values or a stored action replace the
        // entry.
        for (DetectionRuleProvider provider : registeredRuleProviders.getAll()) {
            assignOrUnassignByElementType.put(provider.getElementType(), assignString);
        }

        // The command can arrive either as a command or as the editorModeCommand parameter. It
        // runs before the record load below, so the summary fields reflect the new check-out
        // state.
        if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT")) {
            TNTransaction t = null;

            try {
                t = context.beginTransaction();

                final List<DetectionRule> checkedInDetectionRules = new ArrayList<DetectionRule>();
                checkedInDetectionRules.add(DetectionRulePeer.retrieveByPK(this.detectionRuleID, t));
                // The single rule is wrapped in a list because the source-control helper takes a
                // list.
                SourceControlUtilities.checkOutOne(checkedInDetectionRules, t);
                context.commit(t);
            }
            catch (final Exception e) {
                this.log.error("Error unable to check out: ", e);
                setMessage(Severity.ERROR, e.getMessage());
            }
            finally {
                // Reached on every path; when retrieval or check-out throws before the commit, the
                // transaction is undone, and the error is shown as a message instead of being
                // thrown.
                context.rollback(t);
            }
        } else if (isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT")) {
            if (isEditorMode()) {
                TNTransaction t = null;
                try {
                    t = context.beginTransaction();

                    final List<DetectionRule> checkedOutDetectionRules = new ArrayList<DetectionRule>();
                    checkedOutDetectionRules.add(DetectionRulePeer.retrieveByPK(this.detectionRuleID, t));
                    // Same pattern as check-out: one-element list, commit, then an error message
                    // and rollback if anything fails.
                    SourceControlUtilities.cancelCheckOutOne(checkedOutDetectionRules, t);
                    context.commit(t);
                }
                catch (final Exception e) {
                    this.log.error("Error unable to cancel check out: ", e);
                    setMessage(Severity.ERROR, e.getMessage());
                }
                finally {
                    context.rollback(t);
                }
            }

        }


        TNConnection con = null;
        try {
            con = context.beginConnection();

            // A new rule gets a blank DetectionRule so that populateSummaryFields and isLocked
            // still have an object to work on.
            currentDetectionRule = new DetectionRule();
            if (!isNew()) {
                currentDetectionRule = DetectionRulePeer.retrieveByPK(this.detectionRuleID, con);
            }
            // Summary fields are filled using the CheckedOutObject rows selected with an empty
            // Criteria; isLocked depends on currentDetectionRule being loaded here.
            currentDetectionRule.populateSummaryFields(locale, CheckedOutObjectPeer.doSelect(new Criteria(), con));

            // load each provider's rules
            for (DetectionRuleProvider<?> provider : registeredRuleProviders.getAll()) {
                // Each provider's list is stored under its element type for getAllLoadedRules. A
                // failure in any provider aborts the whole request with ModelException.
                List<?> loadedRules = provider.loadAllRules(con);
                allLoadedRules.put(provider.getElementType(), loadedRules);
            }

            Criteria crit = new Criteria();
            // Only DetectionExpressionID and Name are populated, because the list only feeds the
            // expression picker.
            crit.orderBy(DetectionExpression.getSchemaTableStatic().get("Name"), true);
            crit.addPropertyToPopulate("DetectionExpressionID");
            crit.addPropertyToPopulate("Name");
            detectionExpressions = DetectionExpressionPeer.doSelect(crit, con);
        }
        catch (final Exception ex) {
            // Any load failure is rethrown as ModelException; the connection is closed in finally
            // either way.
            throw new ModelException("Error loading data", ex);
        }
        finally {
            context.close(con);
        }

        // Posted values replace the defaults before any save, so a failed save redisplays what the
        // user entered.
        if (this.isPostback()) {

            this.name = this.getParameterAsString("name");
            this.description = this.getParameterAsString("description");
            this.causalInfo = this.getParameterAsString("causalInfo");
            this.ruleDisabled = this.getParameterAsBoolean("ruleDisabled");
            this.minimumManagerVersion = this.getParameterAsString("minimumManagerVersion");
            this.detectionExpressionID = this.getParameterAsInteger("detectionExpressionID");
            this.expectedResult = this.getParameterAsString("expectedResult");
            this.expressionParameters = this.getParameterAsString("expressionParameters");
            this.actionType = this.getParameterAsString("actionType");
            // Field names come from the static helpers; for an element type whose toString() is E,
            // the values are read from assignOrUnassignE and ETBUID.
            for (DetectionRuleProvider<?> provider : registeredRuleProviders.getAll()) {
                String assignOrUnassign = this.getParameterAsString(getAssignOrUnassignParameter(provider.getElementType()));
                assignOrUnassignByElementType.put(provider.getElementType(), assignOrUnassign);
                String tbuid = this.getParameterAsString(getTBUIDParameter(provider.getElementType()));
                tbuidByElementType.put(provider.getElementType(), tbuid);
            }

            // SAVE and CHECKIN both save; CHECKIN then also asks the page to open the check-in
            // dialog after the commit.
            if (this.isCommand("SAVE") || this.isCommand("CHECKIN")) {
                TNTransaction transaction = null;

                try {
                    transaction = context.beginTransaction();
                    DetectionRule detectionRule;
                    // The record is fetched again inside the transaction instead of reusing
                    // currentDetectionRule, which came from the connection that has already been
                    // closed.
                    if (isNew()) {
                        detectionRule = new DetectionRule();
                    } else {
                        detectionRule = DetectionRulePeer.retrieveByPK(this.detectionRuleID, transaction);
                    }

                    // When the rule is checked in, only the disabled flag is written. The XML and
                    // other fields keep their stored values, and the version checks and validate
                    // are skipped.
                    if (isLocked()) {
                        // only the disabled flag can change if locked
                        detectionRule.setDisabled(this.ruleDisabled);
                    } else {
                        // Blank or whitespace-only causal info is rejected before buildRule does
                        // any lookups.
                        if (this.causalInfo == null || this.causalInfo.trim().length() == 0) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleCausalInfoCanNotBeBlank"));
                        }

                        // buildRule resolves the expression name, expected result, parameters and
                        // action, checks the provider's TBUID and calls Rule.validate. Any
                        // ValidationException reaches the catch below as a message.
                        final Rule r = buildRule(transaction);

                        XMLWriter xmlWriter = new XMLWriter();
                        r.toXML(xmlWriter);
                        String ruleXML = xmlWriter.toString();

                        // A new record gets a fresh GUID as TBUID and version "0"; existing values
                        // are left unchanged.
                        if (detectionRule.getTBUID().length() == 0) {
                            detectionRule.setTBUID(new GUIDGenerator().toString());
                        }
                        if (detectionRule.getVersion().length() == 0) {
                            detectionRule.setVersion("0");
                        }
                        detectionRule.setName(this.name);
                        detectionRule.setDescription(this.description);
                        detectionRule.setDetectionRuleXML(ruleXML);
                        detectionRule.setDetectionExpressionID(this.detectionExpressionID);
                        detectionRule.setModifiedDate(new Date());
                        detectionRule.setDisabled(this.ruleDisabled);
                        // The posted minimum version is set first because the checks below read it
                        // back from the record.
                        detectionRule.setMinimumManagerVersion(minimumManagerVersion);

                        // If the built rule declares a required version, the entered minimum must
                        // be non-empty, and the save fails when the required version compares
                        // greater than the entered one (compareTo > 0). An equal or higher entered
                        // version passes.
                        Version requiredRuleMinimumManagerVersion = r.getRequiredMinimumManagerVersion();
                        if (requiredRuleMinimumManagerVersion != null) {
                            if (detectionRule.getMinimumManagerVersion() == null || detectionRule.getMinimumManagerVersion().length() == 0) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleRequiredMinManagerVersion", new Object[]{requiredRuleMinimumManagerVersion}));
                            }

                            Version currentMinimumManagerVersion = new VersionFactoryConcrete().parse(detectionRule.getMinimumManagerVersion());
                            if (requiredRuleMinimumManagerVersion.compareTo(currentMinimumManagerVersion) > 0) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleRequiredMinManagerVersion", new Object[]{requiredRuleMinimumManagerVersion}));
                            }
                        }

                        // Same check for the chosen detection expression's minimum version,
                        // applied only when the expression declares a non-empty one.
                        DetectionExpression de = DetectionExpressionPeer.retrieveByPK(detectionRule.getDetectionExpressionID(), transaction);
                        if (de.getMinimumManagerVersion() != null && de.getMinimumManagerVersion().length() > 0) {
                            Version requiredExpressionMinimumManagerVersion = new VersionFactoryConcrete().parse(de.getMinimumManagerVersion());
                            if (detectionRule.getMinimumManagerVersion() == null || detectionRule.getMinimumManagerVersion().length() == 0) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleDetectionExpressionRequiredMinManagerVersion", new Object[]{requiredExpressionMinimumManagerVersion}));
                            }

                            Version currentMinimumManagerVersion = new VersionFactoryConcrete().parse(detectionRule.getMinimumManagerVersion());
                            if (requiredExpressionMinimumManagerVersion.compareTo(currentMinimumManagerVersion) > 0) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleDetectionExpressionRequiredMinManagerVersion", new Object[]{requiredExpressionMinimumManagerVersion}));
                            }
                        }

                        // call validate
                        detectionRule.validate();
                    }
                    // Runs for both locked and unlocked rules, after validation in the unlocked
                    // case.
                    detectionRule.save(transaction);

                    // Let the detection engine factory refresh itself.
                    DetectionEngineFactory.refresh(true, VSUVersion.getCurrentVSUVersion(transaction), transaction);

                    // The commit comes before the scheduler poke and the opener notification, so
                    // these happen only after the data is stored.
                    context.commit(transaction);
                    pokeScheduler(JobScheduler.Type.HOST);
                    // Passes the rule's ID to the opener; after save this is also the ID of a
                    // newly created rule.
                    onloadPostOpener("DETECTION_EXPRESSION_CREATED", String.valueOf(detectionRule.getDetectionRuleID()));

                    // With the CLOSE argument the window closes; otherwise the changed flag is
                    // cleared so the screen no longer shows unsaved edits.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                    if (this.isCommand("CHECKIN")) {
                        onloadCustom("openCheckInDialog();");
                    }
                    
                } catch (final ValidationException ex) {
                    // The validation message is shown in the request locale; the finally rollback
                    // discards anything written in this transaction.
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (final Exception e) {
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        // any integrity constraint violation is reported as a duplicate name
                        this.setMessage(Severity.WARNING, rm.getString("error.detectionRuleNameInUse"));
                    } else {
                        this.log.error("Unable to save: ", e);

                        // The fallback message depends on isNew: a create failure for new rules, a
                        // save failure otherwise.
                        if (this.isNew()) {
                            this.setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            this.setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                } finally {
                    // Undoes the transaction whenever an exception stopped it before the commit.
                    context.rollback(transaction);
                }
            }


        }
        // Reloads from the database on first display, and on a postback for a locked rule, so the
        // fields that the locked save ignored show stored values instead of posted ones. Unlocked
        // postbacks keep the posted values.
        if (!isPostback() || isPostback() && isLocked()) {
            TNConnection con1 = null;

            try {
                con1 = context.beginConnection();

                this.detectionRuleID= this.getParameterAsInteger("detectionRuleID");

                if (this.isNew()) {
                    // A new rule gets a unique default name derived from the
                    // detectionRuleProperties.new.name resource.
                    this.name = DetectionRulePeer.getUniqueName(rm.getString("detectionRuleProperties.new.name"), con1);
                }
                else {
                    DetectionRule detectionRule = DetectionRulePeer.retrieveByPK(this.detectionRuleID, con1);

                    this.name = detectionRule.getName();
                    this.description = detectionRule.getDescription();
                    this.ruleDisabled = detectionRule.isDisabled();
                    this.minimumManagerVersion = detectionRule.getMinimumManagerVersion();

                    // Expression, causal info, expected result, parameters and action are not
                    // separate columns; they are recovered by parsing the stored rule XML.
                    DetectionEngineDigester d = new DetectionEngineDigester(null, false);
                    Rule r = d.parseRule(new StringReader(detectionRule.getDetectionRuleXML()));
                    String expressionName = r.getConditionEvaluateExpressionName();
                    // The expression is matched by name and the first match is used. With no
                    // match, detectionExpressionID keeps its earlier value (null on a first
                    // display).
                    List<DetectionExpression> des = DetectionExpressionPeer.doSelect(new Criteria(new Where("Name", expressionName)), con1);
                    if (des != null && des.size() > 0) {
                        this.detectionExpressionID = des.get(0).getDetectionExpressionID();
                    }
                    this.causalInfo = r.getCausalInfo();
                    // expectNull is checked before expectBoolean, and expectNull false maps to the
                    // notnull string. If neither is set, the expectedResult.null default from the
                    // start of processRequest remains.
                    if (r.getConditionExpectedResult() != null) {
                        ExpectedResult er = r.getConditionExpectedResult();
                        if (er.getExpectNull() != null) {
                            if (er.getExpectNull().booleanValue()) {
                                this.expectedResult = this.rm.getString(SCREEN_SETTING_KEY + "expectedResult.null");
                            }
                            else {
                                this.expectedResult = this.rm.getString(SCREEN_SETTING_KEY + "expectedResult.notnull");
                            }
                        }
                        else if (er.getExpectBoolean() != null) {
                            if (er.getExpectBoolean().booleanValue()) {
                                this.expectedResult = this.rm.getString(SCREEN_SETTING_KEY + "expectedResult.true");
                            }
                            else {
                                this.expectedResult = this.rm.getString(SCREEN_SETTING_KEY + "expectedResult.false");
                            }
                        }
                    }
                    // Rebuilds a comma-separated list with each non-null value quoted and nulls
                    // written as bare null; for values [x, null] this gives quoted x, a comma,
                    // then null. parseExpressionParameters splits this text on unquoted commas.
                    this.expressionParameters = "";
                    if (r.getConditionEvaluateExpressionParameters() != null) {
                        boolean firstIteration = true;
                        for (Object parm : r.getConditionEvaluateExpressionParameters()) {
                            if (!firstIteration) {
                                this.expressionParameters += ",";
                            }
                            firstIteration = false;
                            this.expressionParameters += parm == null ? "null" : StringUtilities.quote(parm.toString());
                        }
                    }
                    // The stored assign flag is applied to every provider and all TBUIDs are
                    // cleared. Only the provider for the stored element type then gets the
                    // actionType and its TBUID. An unknown element type leaves the default
                    // actionType.
                    if (r.getAction() != null && r.getAction() instanceof SecurityConfigurationElementAssignmentAction) {
                        SecurityConfigurationElementAssignmentAction sceaa = (SecurityConfigurationElementAssignmentAction)r.getAction();
                        String assignOrUnassignString;

                        if (sceaa.isAssign()) {
                            assignOrUnassignString = rm.getString(SCREEN_SETTING_KEY + "actionType.assign");
                        }
                        else {
                            assignOrUnassignString = rm.getString(SCREEN_SETTING_KEY + "actionType.unassign");
                        }
                        for (DetectionRuleProvider provider : registeredRuleProviders.getAll()) {
                            assignOrUnassignByElementType.put(provider.getElementType(), assignOrUnassignString);
                            tbuidByElementType.put(provider.getElementType(), null);
                        }
                        DetectionRuleProvider provider = providersMap.get(sceaa.getElementType());
                        if (provider != null) {
                            actionType = provider.getActionTypeParameterValue();
                            tbuidByElementType.put(sceaa.getElementType(), sceaa.getTBUID());
                        }
                    }
                }
            }
            catch (final Exception ex) {
                // Load failures are rethrown as ModelException, and the connection is closed in
                // finally.
                throw new ModelException("Error loading data", ex);
            }
            finally {
                context.close(con1);
            }

        }
        return (true);
    }


    public Integer getDetectionRuleID() {
        return detectionRuleID;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }

    /**
     * Formats the title resource with the current name as its single argument.
     */
    public String getTitle() {
        return rm.format(SCREEN_SETTING_KEY + "title", new Object[]{name});
    }

    /**
     * A rule is treated as new only when its ID is 0.
     */
    public boolean isNew() {
        if (detectionRuleID.equals(0))
            return true;
        else
            return false;
    }

    public DetectionRule getCurrentDetectionRule() {
        return currentDetectionRule;
    }

    public String getActionType() {
        return actionType;
    }
    /**
     * Returns "" instead of null for element types that have no entry.
     */
    public String getAssignOrUnassign(SecurityConfigurationElementAssignmentAction.ElementType elementType) {
        String retval = assignOrUnassignByElementType.get(elementType);
        if (retval == null) {
            retval = "";
        }
        return retval;
    }
    /**
     * Can return null for types that were never posted and for every type cleared while loading a
     * stored action.
     */
    public String getTBUID(SecurityConfigurationElementAssignmentAction.ElementType elementType) {
        return tbuidByElementType.get(elementType);
    }

    public String getCausalInfo() {
        return causalInfo;
    }


    public String getExpectedResult() {
        return expectedResult;
    }


    public Integer getDetectionExpressionID() {
        return detectionExpressionID;
    }

    /**
     * Returns null for element types that had no registered provider when processRequest loaded
     * the lists.
     */
    public List<?> getAllLoadedRules(SecurityConfigurationElementAssignmentAction.ElementType elementType) {
        return allLoadedRules.get(elementType);
    }

    public List<DetectionExpression> getDetectionExpressions() {
        return detectionExpressions;
    }


    public String getExpressionParameters() {
        return expressionParameters;
    }


    public boolean isRuleDisabled() {
        return ruleDisabled;
    }


    public String getMinimumManagerVersion() {
        return minimumManagerVersion;
    }


    /**
     * Locked means the loaded record is checked in; returns false before processRequest has loaded
     * currentDetectionRule.
     */
    public boolean isLocked() {
        if (currentDetectionRule!= null && currentDetectionRule.isSummaryVersionControlCheckedIn()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a Rule from the bean's fields, using the session for the expression lookup and the
     * provider's TBUID check. It ends with Rule.validate, so an invalid rule throws before
     * anything is saved.
     */
    private Rule buildRule(TNSession connection) throws Exception {
        Rule r = new Rule();
        r.setName(this.name);
        r.setDescription(this.description);

        r.setCausalInfo(this.causalInfo);

        // A null ID, or an ID with no matching record, leaves the expression name unset.
        if (this.detectionExpressionID != null) {
            DetectionExpression de = DetectionExpressionPeer.retrieveByPK(this.detectionExpressionID, connection);
            if (de!=null) {
                r.setConditionEvaluateExpressionName(de.getName());
            }
        }

        // Maps the posted display string back to an ExpectedResult by comparing it with the same
        // resource strings that processRequest shows. An unmatched string only logs a warning and
        // sets no expected result.
        if (this.expectedResult != null) {
            ExpectedResult er = new ExpectedResult();
            if (this.expectedResult.equals(rm.getString(SCREEN_SETTING_KEY + "expectedResult.null"))) {
                er.setExpectNull();
                r.setConditionExpectedResult(er);
            }
            else if (this.expectedResult.equals(rm.getString(SCREEN_SETTING_KEY + "expectedResult.notnull"))) {
                er.setExpectNotNull();
                r.setConditionExpectedResult(er);
            }
            else if (this.expectedResult.equals(rm.getString(SCREEN_SETTING_KEY + "expectedResult.true"))) {
                er.setExpectBoolean(Boolean.TRUE);
                r.setConditionExpectedResult(er);
            }
            else if (this.expectedResult.equals(rm.getString(SCREEN_SETTING_KEY + "expectedResult.false"))) {
                er.setExpectBoolean(Boolean.FALSE);
                r.setConditionExpectedResult(er);
            }
            else {
                this.log.warn("Unknown expected result received: " + StringUtilities.sanitizeUserInputForLog(this.expectedResult));
            }
        }
        if (this.expressionParameters != null) {
            parseExpressionParameters(r, this.expressionParameters);
        }
        // The first provider whose actionType value matches wins. setAssign(false) is called only
        // when the posted value equals the unassign string; otherwise the action's default is
        // kept.
        if (this.actionType != null) {
            boolean processed = false;
            for (DetectionRuleProvider<?> provider : registeredRuleProviders.getAll()) {
                if (this.actionType.equals(provider.getActionTypeParameterValue())) {
                    processed = true;
                    SecurityConfigurationElementAssignmentAction sceaa = new SecurityConfigurationElementAssignmentAction();
                    sceaa.setElementType(provider.getElementType());
                    String assignOrUnassign = assignOrUnassignByElementType.get(provider.getElementType());
                    if (assignOrUnassign != null && assignOrUnassign.equals(rm.getString(SCREEN_SETTING_KEY + "actionType.unassign"))) {
                        sceaa.setAssign(false);
                    }
                    // Checks the TBUID posted for this provider; the provider may throw
                    // ValidationException to reject it.
                    String tbuid = provider.validateObjectWithTBUIDExists(tbuidByElementType.get(provider.getElementType()), connection);
                    sceaa.setTBUID(tbuid);
                    r.setAction(sceaa);
                    break;
                }
            }
            // An actionType that matches no provider only logs a warning, and the rule gets no
            // action.
            if (!processed) {
                log.warn("Unknown action type received: " + StringUtilities.sanitizeUserInputForLog(this.actionType));
            }
        }
        r.validate();
        return r;
    }

    /**
     * Splits the text on commas that are outside quotes and escapes, trimming and unquoting each
     * piece and adding the pieces with indexes 0, 1, 2 and so on. For "a,b", c the comma inside
     * the quotes is skipped, so two parameters are added: the unquoted first piece and c. Null or
     * blank input adds nothing; otherwise the text after the last comma is always added.
     */
    private static void parseExpressionParameters(Rule r, String expressionParametersStr) {
        if (expressionParametersStr == null) {
            return;
        }
        expressionParametersStr = expressionParametersStr.trim();
        if (expressionParametersStr.length() == 0) {
            return;
        }
        int ind = 0;
        int parmIndex = 0;
        while ((ind = StringUtilities.indexOfUnquotedUnescaped(expressionParametersStr, ',')) != -1) {
            String expressionParameterStr = StringUtilities.unquote(expressionParametersStr.substring(0, ind).trim());
            r.addConditionEvaluateExpressionParameter(parmIndex++, expressionParameterStr);
            expressionParametersStr = expressionParametersStr.substring(ind + 1).trim();
        }
        r.addConditionEvaluateExpressionParameter(parmIndex, StringUtilities.unquote(expressionParametersStr.trim()));
    }

    /**
     * These helpers build the HTML ids and parameter names from the element type's toString(); for
     * type E this gives "actionTypeEAssignment". processRequest reads back the names from
     * getAssignOrUnassignParameter and getTBUIDParameter, so the form must use the same names.
     */
    public static String getActionTypeAssignmentId(SecurityConfigurationElementAssignmentAction.ElementType elementType){
        return "actionType" + elementType.toString() + "Assignment";
    }

    public static String getAssignId(SecurityConfigurationElementAssignmentAction.ElementType elementType ){
        return elementType.toString() + "Assign";
    }

    public static String getUnassignId(SecurityConfigurationElementAssignmentAction.ElementType elementType ){
        return elementType.toString() + "Unassign";
    }

    /**
     * For element type E this gives "assignOrUnassignE", the parameter that processRequest reads
     * on postback.
     */
    public static String getAssignOrUnassignParameter(SecurityConfigurationElementAssignmentAction.ElementType elementType) {
        return "assignOrUnassign" + elementType.toString();
    }

    /**
     * For element type E this gives "ETBUID", the parameter that processRequest reads into
     * tbuidByElementType.
     */
    public static String getTBUIDParameter(SecurityConfigurationElementAssignmentAction.ElementType elementType){
        return elementType.toString() + "TBUID";
    }

    public static String getTBUIDLabelId(SecurityConfigurationElementAssignmentAction.ElementType elementType) {
        return elementType.toString() + "TBUIDLabel";
    }
}
