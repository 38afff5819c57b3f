/*
 * Backs the editor screen for a single log inspection rule. processRequest first loads the rule's
 * fields from the database on a first (non-postback) request, or a unique default name for a new
 * rule, then runs any check-out or cancel-check-out command. On postbacks it copies the posted
 * form fields into the bean, and on SAVE or CHECKIN it validates them and writes the rule and its
 * metadata rows in one transaction. Finally it loads metadata and summary fields for the view,
 * which reads everything back through the getters.
 */
package com.pelsavio.ds.loginspection.models;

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
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionHostPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdvancedLogInspectionRulePropertiesBean extends ScreenBean
{
    /**
     * Number of metadata slots scanned on the form, read as parameters metadata_name_0 through
     * metadata_name_199 (and matching _value_ and _userEditable_ names); stored rows beyond index
     * 199 are never shown or matched.
     */
    public static final int METADATA = 200;

    /**
     * Holds only the create or update permission result; isEditable also takes the rule's check-in
     * state into account.
     */
    private boolean          editable                    = false;
    /**
     * Zero marks a rule not yet saved, which is what isNew tests.
     */
    private Integer          logInspectionRuleID           = 0;
    private String           name                        = "";
    private String           description                 = "";

    /**
     * These defaults survive only for a new rule on its first request; an existing rule overwrites
     * them from the database, and postbacks overwrite them from the form.
     */
    private String           ruleXML          = "<!--Private    -->";
    private String           fileXML        = "<!--Private    -->";
    private int              type                        = 2;
    /**
     * Stays null until loadLogInspectionRuleMetadatas runs, and that method loads only while it is
     * null, so the first load in a request is the one every later reader sees.
     */
    private List<LogInspectionRuleMetadata> logInspectionRuleMetadatas  = null;
    private String           gDL                         = "";
    private boolean          confidential                = false;
    private boolean          alertByDefault              = false;
    private String           source       = "Sample Vendor";
    private String           minimumAgentVersion         = "6.0.0.0";
    private String           minimumManagerVersion       = "6.0.0";
    private boolean          requiresConfiguration       = false;
    /**
     * Comma-separated TBUIDs of other rules this rule depends on; each entry is checked against
     * existing rules before saving.
     */
    private String           requiresTBUIDs              = "";
    private boolean          requiresDependentAssignment = false;
    private String           tags                        = "";

    /**
     * Set by createOrRetrieveLogInspectionRule on every request and replaced by the saved rule
     * after a successful save; isEditable and the issued-date getter read it.
     */
    private LogInspectionRule  currentLogInspectionRule     = null;

    public boolean processRequest()
        throws ModelException
    {
        // Every request is rejected outside editor mode, before any parameter or database access.
        if (!isEditorMode())
        {
            throw new ModelException("Editors only");
        }

        // The ID must be read before the permission check, because isNew decides whether the
        // create or the update right is needed.
        logInspectionRuleID = getParameterAsInteger("logInspectionRuleID");
        editable = can(isNew() ? LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE : LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE);

        // load state for non-postbacks
        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();
            logInspectionRuleID = getParameterAsInteger("logInspectionRuleID");
            currentLogInspectionRule = LogInspectionRulePeer.createOrRetrieveLogInspectionRule(this, connection);
            // Fields are loaded from storage only on a first request; on postbacks the posted form
            // values set further down take their place.
            if (!isPostback())
            {
                if (isNew())
                {
                    // A new rule gets a name built from the resource default and made unique by
                    // the peer, so the first save does not clash with an existing name.
                    name = LogInspectionRulePeer.getUniqueName(rm.getString("logInspectionRuleProperties.new.name"), connection);
                }
                else
                {
                    LogInspectionRule logInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection);
                    name = logInspectionRule.getName();
                    description = logInspectionRule.getDescription();
                    type = logInspectionRule.getType();
                    ruleXML = logInspectionRule.getRuleXML(connection);
                    fileXML = logInspectionRule.getFileXML(connection);
                    gDL = logInspectionRule.getGDL();
                    confidential = logInspectionRule.getConfidential();
                    alertByDefault = logInspectionRule.getAlertByDefault();
                    source = logInspectionRule.getSource();
                    minimumAgentVersion = logInspectionRule.getMinimumAgentVersion();
                    minimumManagerVersion = logInspectionRule.getMinimumManagerVersion();
                    requiresConfiguration = logInspectionRule.getRequiresConfiguration();
                    requiresTBUIDs = logInspectionRule.getRequiresTBUIDs();
                    requiresDependentAssignment = logInspectionRule.getFlagRequiresDependentFilterForAssignment();
                    tags = logInspectionRule.getTags();
                }
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            // The connection is closed whether loading succeeded or threw.
            context.close(connection);
        }

        // Handle Check Out Command
        if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT"))
        {
            TNTransaction t = null;
            try
            {
                t = context.beginTransaction();
                List<LogInspectionRule> checkedInLogInspectionRules = new ArrayList<LogInspectionRule>();
                checkedInLogInspectionRules.add(LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, t));
                // The check-out utility takes a list, so the single rule is wrapped in a
                // one-element list.
                SourceControlUtilities.checkOutOne(checkedInLogInspectionRules, t);
                onloadPostOpener();
                context.commit(t);
            }
            catch (Exception e)
            {
                log.error("Error unable to check out: ", e);
                setMessage(Severity.ERROR, e.getMessage());
            }
            finally
            {
                // The rollback in finally undoes the work when an exception skipped the commit;
                // the error is shown as a message rather than thrown, so the page still renders.
                context.rollback(t);
            }
        }
        else if (isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT"))
        {
            if (isEditorMode())
            {
                TNTransaction t = null;
                try
                {
                    t = context.beginTransaction();
                    List<LogInspectionRule> checkedOutLogInspectionRules = new ArrayList<LogInspectionRule>();
                    checkedOutLogInspectionRules.add(LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, t));
                    SourceControlUtilities.cancelCheckOutOne(checkedOutLogInspectionRules, t);
                    onloadPostOpener();
                    context.commit(t);
                }
                catch (Exception e)
                {
                    log.error("Error unable to check out: ", e);
                    setMessage(Severity.ERROR, e.getMessage());
                }
                finally
                {
                    context.rollback(t);
                }
            }
        }

        // keep state for postbacks
        if (isPostback())
        {
            // Posted values replace the loaded state, so the form keeps the user's edits across
            // round trips and the save below writes exactly what was submitted.
            name = getParameterAsString("name");
            description = getParameterAsString("description");
            type = getParameterAsInt("type");
            ruleXML = getParameterAsString("ruleXML");
            fileXML = getParameterAsString("fileXML");
            gDL = getParameterAsString("gDL");
            confidential = getParameterAsBoolean("confidential");
            alertByDefault = getParameterAsBoolean("alertByDefault");
            source = getParameterAsString("source");
            minimumAgentVersion = getParameterAsString("minimumAgentVersion");
            minimumManagerVersion = getParameterAsString("minimumManagerVersion");
            requiresConfiguration = getParameterAsBoolean("requiresConfiguration");
            requiresTBUIDs = getParameterAsString("requiresTBUIDs");
            requiresDependentAssignment = getParameterAsBoolean("requiresDependentAssignment");
            tags = getParameterAsString("tags");

            // handle SAVE, CHECKIN
            if (isCommand("SAVE") || isCommand("CHECKIN"))
            {
                // Only the permission is tested here, not whether the rule is checked in.
                if (editable)
                {
                    try
                    {
                        // The transaction is closed when this block ends, whether it reached the
                        // commit or an exception escaped.
                        try (TNTransaction transaction = context.beginTransaction())
                        {
                            // Each dependency must be non-blank and match an existing rule's
                            // TBUID. Java's split drops trailing empty strings, so "a,,b" gives
                            // "a", "", "b" and fails on the blank entry, while "a,b," gives only
                            // "a" and "b" and passes.
                            if (requiresTBUIDs.length()>0) {
                                String[] st = requiresTBUIDs.split(",");
                                for (String s : st) {
                                    if (s.length() == 0) {
                                        throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_BLANK);
                                    }
                                    if (LogInspectionRulePeer.doCount(new Criteria().where("TBUID", s), transaction)==0) {
                                        throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY.setFormatObjects(new Object[] { s }));
                                    }
                                }
                            }
                            
                            
                            // Collects the non-blank metadata names, rejecting duplicates and
                            // names that are not valid variable names; the same set is later
                            // handed to the GDL check. For example, two slots both named "x" fail
                            // on the second one.
                            HashSet<String> names = new HashSet<String>();
                            for (int i=0; i<METADATA; i++) {
                                if (getMetadataName(i).length()>0) {
                                    if (names.contains(getMetadataName(i)))
                                    {
                                        throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_UNIQUE);
                                    }
                                    if (!ValidationUtilities.isValidVariableName(getMetadataName(i)))
                                    {
                                        throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
                                    }
                                    names.add(getMetadataName(i));
                                }
                            }
                            
                            
                            
                            // perform the database updates
                            LogInspectionRule logInspectionRule;
                            if (isNew())
                            {
                                logInspectionRule = new LogInspectionRule();
                            }
                            else
                            {
                                logInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, transaction);
                            }
                            
                            if (isEditorMode())
                            {
                                // Only an empty TBUID or version is filled in, so an existing rule
                                // keeps its identifiers and a new one gets a fresh GUID and
                                // version "0".
                                if (logInspectionRule.getTBUID().length()==0) {
                                    logInspectionRule.setTBUID(new GUIDGenerator().toString());
                                }
                                if (logInspectionRule.getVersion().length()==0) {
                                    logInspectionRule.setVersion("0");
                                }
                            }
                            logInspectionRule.setName(name);
                            logInspectionRule.setDescription(description);
                            logInspectionRule.setType(type);
                            
                            logInspectionRule.setType(type);
                            logInspectionRule.setRuleXML(ruleXML, transaction);
                            logInspectionRule.setFileXML(fileXML, transaction);
                            logInspectionRule.setGDL(gDL);
                            logInspectionRule.setConfidential(confidential);
                            logInspectionRule.setAlertByDefault(alertByDefault);
                            logInspectionRule.setSource(source);
                            logInspectionRule.setMinimumAgentVersion(minimumAgentVersion);
                            logInspectionRule.setMinimumManagerVersion(minimumManagerVersion);
                            logInspectionRule.setRequiresConfiguration(requiresConfiguration);
                            logInspectionRule.setFlagRequiresDependentFilterForAssignment(requiresDependentAssignment);
                            logInspectionRule.setTags(tags);
                            // Tags are read back after setting, so the view shows the value in the
                            // form the rule object stores it.
                            tags = logInspectionRule.getTags();
                            
                            // The self-dependency check needs the rule's TBUID, so it runs after
                            // that is ensured. An existing rule's own TBUID passes the existence
                            // check above, so only this loop catches it.
                            if (requiresTBUIDs.length()>0) {
                                String[] st = requiresTBUIDs.split(",");
                                for (String s : st) {
                                    if (s.equals(logInspectionRule.getTBUID())) {
                                        throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_SELF);
                                    }
                                }
                            }                            
                            logInspectionRule.setRequiresTBUIDs(requiresTBUIDs);
                            
                            // Marks the rule as edited by a user.
                            logInspectionRule.setUserEdited(true);

                            // validate the GDL against the declared metadata names
                            GDLUtilities.validateGDL(gDL, names);

                            // Any exception thrown before this point, including from the GDL
                            // check, skips the save and the commit, so nothing is written.
                            logInspectionRule.save(transaction);

                            if (isNew())
                            {
                                logInspectionRule.auditCreated(transaction);
                            }
                            else
                            {
                                logInspectionRule.auditUpdated(transaction);
                            }
                            // The ID is read back only after save, and the metadata rows below use
                            // it. Once it is nonzero, isNew() returns false even for a rule just
                            // created, so the later isNew tests in this block are false for both
                            // cases.
                            logInspectionRuleID = logInspectionRule.getLogInspectionRuleID();

                            // At this point on a postback the list has not been loaded yet, so
                            // this fetches the stored rows for the rule's current ID; being
                            // cached, this pre-save list is also what the view-preparation load at
                            // the end keeps.
                            loadLogInspectionRuleMetadatas(transaction);
                            
                            HashSet<String> existingNamesUpdated = new HashSet<String>();
                            
                            // Reconciles stored rows with the posted slots by name. A row whose
                            // name appears in a slot is updated from that slot; a row with no
                            // matching slot is deleted. Example: stored "a" and "b", posted "a"
                            // and "c": "a" is updated, "b" deleted, and "c" inserted by the next
                            // loop.
                            for (LogInspectionRuleMetadata meta : logInspectionRuleMetadatas) {
                                boolean found = false;
                                for (int i=0; i<METADATA; i++) {
                                    if (getMetadataName(i).equals(meta.getName())) {
                                        found = true;
                                        if (meta.getTBUID().length()==0) {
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
                            
                            // Inserts a new row for every non-blank posted name that no stored row
                            // matched, each with its own GUID and the saved rule's ID.
                            for (int i=0; i<METADATA; i++) {
                                if (getMetadataName(i).length()>0) {
                                    
                                    if (!existingNamesUpdated.contains(getMetadataName(i))) {
                                        LogInspectionRuleMetadata meta = new LogInspectionRuleMetadata();
                                        meta.setTBUID((new GUIDGenerator()).toString());
                                        meta.setLogInspectionRuleID(logInspectionRule.getLogInspectionRuleID());
                                        meta.setName(getMetadataName(i));
                                        meta.setUserEditable(isMetadataUserEditable(i));
                                        meta.setValue(getMetadataValue(i));
                                        meta.save(transaction);
                                    }
                                }
                            }

                            // Flags every host using this rule as needing an update, inside the
                            // same transaction as the rule change.
                            if (!isNew())
                            {
                                LogInspectionHostPeer.requireUpdateOnAllHostsUsingLogInspectionRule(logInspectionRule.getLogInspectionRuleID(),
                                                                                            transaction);
                            }

                            // The commit happens before the scheduler, cache and page actions, so
                            // those only run once the data is stored.
                            context.commit(transaction);
                            currentLogInspectionRule = logInspectionRule;
                            if (!isNew()) {
                                // The host scheduler is poked after the commit so it sees the
                                // committed change.
                                pokeScheduler(JobScheduler.Type.HOST);
                            }
                            // The rule group cache is cleared so later reads do not use rule data
                            // cached before this save.
                            RuleGroupPeer.clearCache(context);
                            onloadRefreshOpenerMenu();
                            onloadPostOpener();
                            // A "CLOSE" argument closes the dialog after saving; otherwise the
                            // form is marked unchanged and stays open.
                            if ("CLOSE".equals(getArgumentsAsString()))
                            {
                                onloadClose();
                            }
                            else
                            {
                                setChanged(false);
                            }
                            // CHECKIN performs the same save, then asks the page to open the
                            // check-in dialog.
                            if (isCommand("CHECKIN")) {
                                onloadCustom("openCheckInDialog();");
                            }
                        }
                    }
                    catch (ValidationException ex)
                    {
                        // Validation failures are shown in the user's locale and nothing is
                        // committed.
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    }
                    catch (Exception e)
                    {
                        // A database integrity violation is reported as the rule name being in
                        // use; other failures are logged and shown as a generic create or save
                        // error depending on isNew.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                        {
                            setMessage(Severity.WARNING, rm.getString("error.logInspectionRuleNameInUse"));
                        }
                        else
                        {
                            log.error("Unable to save: ", e);

                            if (isNew())
                            {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                            }
                            else
                            {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                            }
                        }
                    }
                }
                else
                {
                    // Users without the create or update right get a rights error and nothing is
                    // saved.
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }

        // prepare all data for the view
        TNConnection con = null;
        try
        {
            con = context.beginConnection();
            // On a first request this is the initial metadata load that feeds the metadata
            // getters; after a save it keeps the already cached list.
            loadLogInspectionRuleMetadatas(con);
            // Summary fields are computed from all checked-out object rows; isEditable relies on
            // them to report the check-in state.
            currentLogInspectionRule.populateSummaryFields(CheckedOutObjectPeer.doSelect(new Criteria(), con), null, context);
        }
        catch (Exception ex)
        {
            // A failure while preparing the view aborts the request instead of rendering partial
            // data.
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            context.close(con);
        }

        return true;
    }

    public Integer getLogInspectionRuleID()
    {
        return logInspectionRuleID;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String getTitle()
    {
        // The title includes the current name, which after a postback is the posted value even if
        // the save failed.
        return rm.format("advancedLogInspectionRuleProperties.title", new Object[] { name });
    }

    public boolean isNew()
    {
        if (logInspectionRuleID.equals(0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public String getRuleXML() {
        return ruleXML;
    }
    
    public String getFileXML() {
        return fileXML;
    }
 
    public static final int DIALOG_DEFAULT_WIDTH = 700;    
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    public static final int RAISE_ALERT_NEVER = 0;
    public static final int RAISE_ALERT_ANY_HOST = 1;
    public static final int RAISE_ALERT_SPECIFIC_HOST = 2;
    
    /**
     * Loads only while the field is null, so each bean queries at most once and later calls keep
     * the first result; the list returned by the peer replaces the empty list created just before
     * it.
     */
    private void  loadLogInspectionRuleMetadatas(TNSession con)  throws Exception {
        if (logInspectionRuleMetadatas == null) {
            logInspectionRuleMetadatas = new ArrayList<LogInspectionRuleMetadata>();
            logInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(logInspectionRuleID, con);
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
     * On postbacks the checkbox comes from the metadata_userEditable_i parameter; otherwise it
     * comes from row i of the loaded list, and a slot past the list's end defaults to true so
     * empty slots start editable.
     */
    public boolean isMetadataUserEditable(int i) {
        if (isPostback()) {
            return getParameterAsBoolean("metadata_userEditable_" + i );
        }
        if (logInspectionRuleMetadatas!=null && logInspectionRuleMetadatas.size()>i) {
            return logInspectionRuleMetadatas.get(i).getUserEditable();
        }
        return true;
    }
    
    /**
     * Uses the same lookup order as the other metadata accessors; with three rows loaded, slot 5
     * returns "" on a first request, which the save loops treat as an unused slot.
     */
    public String getMetadataName(int i) {
        if (isPostback()) {
            return getParameterAsString("metadata_name_" + i );
        }
        if (logInspectionRuleMetadatas!=null && logInspectionRuleMetadatas.size()>i) {
            return logInspectionRuleMetadatas.get(i).getName();
        }
        return "";
    }
    
    /**
     * Returns the posted metadata_value_i on postbacks, row i's stored value otherwise, and ""
     * past the end of the list.
     */
    public String getMetadataValue(int i) {
        if (isPostback()) {
            return getParameterAsString("metadata_value_" + i );
        }
        if (logInspectionRuleMetadatas!=null && logInspectionRuleMetadatas.size()>i) {
            return logInspectionRuleMetadatas.get(i).getValue();
        }
        return "";
    }
    
    public LogInspectionRule getCurrentLogInspectionRule()
    {
        return currentLogInspectionRule;
    }

    public boolean isAlertByDefault()
    {
        return alertByDefault;
    }

  /**
   * Returns an empty string when the rule has no issued date; otherwise formats the date using the
   * request context.
   */
  public String getCurrentLogInspectionRuleIssuedString()
    {
        if (getCurrentLogInspectionRule().getIssued() == null)
        {
            return "";
        }
        return DateUtilities.getDate(context, getCurrentLogInspectionRule().getIssued());

    }

    public String getSource()
    {
        return source;
    }

    public String getMinimumAgentVersion()
    {
        return minimumAgentVersion;
    }

    public String getMinimumManagerVersion()
    {
        return minimumManagerVersion;
    }

    public boolean getRequiresConfiguration()
    {
        return requiresConfiguration;
    }

    /**
     * Requires both the permission and a rule that is not checked in; a checked-in rule is
     * read-only until it is checked out, and a missing current rule counts as not checked in.
     */
    public boolean isEditable() {
        if (!editable) {
            return false;
        } else if (currentLogInspectionRule != null && currentLogInspectionRule.isSummaryVersionControlCheckedIn()) {
            return false;
        } else {
            return true;
        }    
    }    

    public String getRequiresTBUIDs()
    {
        return requiresTBUIDs;
    }

    public boolean isRequiresDependentAssignment()
    {
        return requiresDependentAssignment;
    }

    public String getTags()
    {
        return tags;
    }
}
