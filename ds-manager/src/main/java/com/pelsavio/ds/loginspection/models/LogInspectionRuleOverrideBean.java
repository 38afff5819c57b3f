/*
 * Backs the screen that edits one log inspection rule's override for a single host or security
 * profile. processRequest loads the rule and works out the override scope. It then builds two
 * views of the rule's metadata: an inherited view with only the ancestor profiles' overrides
 * applied, and an effective view that also includes the scope being edited. Each view is rendered
 * through its own GDL document and value provider. On a postback the form choices are read and,
 * for SAVE, the override row and its metadata override rows are written or deleted in one
 * transaction; otherwise the form is seeded from the stored override.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.util.LogInspectionGDLUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class LogInspectionRuleOverrideBean extends ScreenBean {
    public static final String SCREEN_SETTING_KEY = "logInspectionRuleOverride.";

    private Integer logInspectionRuleID = null;
    private Integer hostID = null;
    private Integer securityProfileID = null;
    /**
     * Scope of the override (host or profile), which supplies the title, status message, audit
     * target and whether rows are keyed by HostID or SecurityProfileID.
     */
    private OverrideUtilities.OverrideDetails overrideDetails = null;
    private LogInspectionRule currentLogInspectionRule = null;
    /**
     * Null means the alert setting is inherited; true and false map to ALERT_ON and ALERT_OFF in
     * getAlert.
     */
    private Boolean alert = null;
    private Integer alertMinSeverity = null;
    private boolean overrideMetadata = false;
    /**
     * Null means inherited; a posted 0 is stored as null and getRecommendationsMode reports null
     * as 0.
     */
    private Integer recommendationsMode = null;
    /**
     * Filled only for non-authoritative rules, so getFiles returns an empty array for
     * authoritative ones.
     */
    private List<LogInspectionRule.LocalFile> files = new ArrayList<LogInspectionRule.LocalFile>();
    private Document currentGDLDocument = null;
    private Document details = null;
    /**
     * Label shown for inherited values; processRequest switches it to the default resource when a
     * profile has no ancestors to inherit from.
     */
    private Resource inheritedString = PlatformResources.INHERITED;
    /**
     * Rule metadata with only the inherited overrides applied, read by
     * CurrentMetadataValueProvider for the read-only current GDL view.
     */
    private List<LogInspectionRuleMetadata> currentLogInspectionRuleMetadatas = new ArrayList<LogInspectionRuleMetadata>();

    /**
     * Request IDs arrive as nullable parameters; host access is checked before anything is loaded.
     */
    @SuppressWarnings("unchecked")
    public boolean processRequest() throws ModelException {
        logInspectionRuleID = getParameterAsInteger("logInspectionRuleID");
        hostID = getParameterAsInteger("hostID");
        securityProfileID = getParameterAsInteger("securityProfileID");

        if (hostID != null && !canViewHost(hostID)) {
            throw new ModelException("Security Violation");
        }
        
        TNConnection con = null;
        try {
            con = context.beginConnection();
            try {
                currentLogInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, con);
            } catch (SQLException ex) {
                throw new ModelException("Error loading data", ex);
            }

            // The override scope is derived from the rule's full name plus whichever of hostID or
            // securityProfileID was supplied.
            overrideDetails = OverrideUtilities.getOverrideForString(currentLogInspectionRule.getFullName(), "logInspectionRuleOverride", rm, hostID, securityProfileID, con);

            // Chain used for the inherited view; the host ID is never passed with it, so a host's
            // own overrides stay out of that view.
            LinkedList<Integer> profileChainIDsLessLeaf = null;
            if (overrideDetails.isForHost()) {
                // For a host, the whole chain of the host's security profile counts as inherited.
                profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getSecurityProfile(), con);
            } else {
                profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, con);
                // For a profile, the first chain entry is dropped so the inherited view leaves out
                // that entry's overrides; an empty remainder means the rule's defaults are what is
                // inherited.
                if (profileChainIDsLessLeaf.size() > 0) {
                    profileChainIDsLessLeaf.removeFirst();
                }
                if (profileChainIDsLessLeaf.isEmpty()) {
                    inheritedString = PlatformResources.DEFAULT;
                }
            }

            
            {//populate current override fields
                List<LogInspectionRuleOverride> overrides;
                // With an empty chain there is nothing to inherit, so the rule keeps its stored
                // values.
                if (profileChainIDsLessLeaf.size() > 0) {
                    overrides = LogInspectionRuleOverridePeer.getLogInspectionRuleOverridesFor(null, profileChainIDsLessLeaf, logInspectionRuleID, con);
                    LogInspectionRuleOverridePeer.apply(currentLogInspectionRule, overrides, true, profileChainIDsLessLeaf);
                }
                currentLogInspectionRule.populateSummaryFields(null, null, context);
            }

            if (!currentLogInspectionRule.isAuthoritative()) {
                files = currentLogInspectionRule.getFiles(con);
            }
           
            List<LogInspectionRuleMetadataOverride> overrides;
            // This list is loaded separately from logInspectionRuleMetadatas so that applying the
            // inherited overrides here does not alter the effective list built below.
            currentLogInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(currentLogInspectionRule.getLogInspectionRuleID(), con);
            if (profileChainIDsLessLeaf.size() > 0) {
                overrides = LogInspectionRuleMetadataOverridePeer.getLogInspectionRuleMetadataOverridesFor(null, profileChainIDsLessLeaf, logInspectionRuleID, con);
                LogInspectionRuleMetadataOverridePeer.apply(currentLogInspectionRuleMetadatas, overrides, profileChainIDsLessLeaf);
            }

            // Reloaded from the database rather than copied, so the effective list starts from the
            // rule's base values and not from the inherited result above.
            logInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(currentLogInspectionRule.getLogInspectionRuleID(), con);
            //apply all metadata overrides
            LinkedList<Integer> profileChain = null;
            // For a host, both the host ID and its profile's full chain are passed, so the host's
            // own metadata overrides land on top of the profile ones; for a profile, its full
            // chain is used, including itself.
            if (overrideDetails.isForHost()) {
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getHost().getSecurityProfileID(), con);
                overrides = LogInspectionRuleMetadataOverridePeer.getLogInspectionRuleMetadataOverridesFor(hostID, profileChain, logInspectionRuleID, con);
                LogInspectionRuleMetadataOverridePeer.apply(logInspectionRuleMetadatas, overrides, profileChain);
            } else {
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, con);
                overrides = LogInspectionRuleMetadataOverridePeer.getLogInspectionRuleMetadataOverridesFor(null, profileChain, logInspectionRuleID, con);
                LogInspectionRuleMetadataOverridePeer.apply(logInspectionRuleMetadatas, overrides, profileChain);
            }

            // GDL forms exist only for authoritative rules whose GDL text is non-empty; otherwise
            // both GDL documents and details stay null.
            if (currentLogInspectionRule.isAuthoritative() && currentLogInspectionRule.getGDL().length() > 0) {
                // The read-only copy is prepared with throwaway lists because only the editable
                // copy's control and radio-group lists are exposed to the view.
                CurrentMetadataValueProvider currentVP = new CurrentMetadataValueProvider(this);
                currentGDLDocument = StringUtilities.parseXmlFile(
                        "<GDL>" + currentLogInspectionRule.getGDL() + "</GDL>", false);
                LogInspectionGDLUtilities.expandCustomControls(currentGDLDocument, rm);
                GDLUtilities.prepairGDL(currentGDLDocument, currentVP,
                        new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(), "current");
                GDLUtilities.parseDetails(currentGDLDocument);

                // overrideMetadata must be set before the editable document is prepared, because
                // getMetadataValue reads posted "metadata_" values only when overrideMetadata is
                // true on a postback.
                if (isPostback()) {
                    overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");
                }
                MetadataValueProvider vp = new MetadataValueProvider(this);
                gDLDocument = StringUtilities.parseXmlFile(
                        "<GDL>" + currentLogInspectionRule.getGDL() + "</GDL>", false);
                LogInspectionGDLUtilities.expandCustomControls(gDLDocument, rm);
                // Fills gDLNamedControls, gDLRadioGroups and gDLRadioGroupLengths, which the view
                // reads through their getters.
                GDLUtilities.prepairGDL(gDLDocument, vp,
                        gDLNamedControls, gDLRadioGroups, gDLRadioGroupLengths, "");
                details = GDLUtilities.parseDetails(gDLDocument);
            }
            
            setMessage(Severity.INFO, overrideDetails.getMessage());
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }

        // Every override field is reset to null or false and then rebuilt from the request, so a
        // missing or unrecognised value means inherited.
        if (isPostback()) {
            alert = null;
            // Example: alert=2 gives true, alert=1 gives false, and alert=0 leaves null.
            if (getParameterAsInt("alert") == ALERT_ON) {
                alert = true;
            } else if (getParameterAsInt("alert") == ALERT_OFF) {
                alert = false;
            }

            // Recomputed here, so a rule that is not authoritative or has no options can never
            // save a metadata override, whatever was set above.
            overrideMetadata = false;
            if (currentLogInspectionRule.isAuthoritative() && currentLogInspectionRule.hasOptions()) {
                overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");
            }

            recommendationsMode = null;
            if (!isParameterNull("recommendationsMode")) {
                recommendationsMode = getParameterAsInteger("recommendationsMode");
                if (recommendationsMode == 0) {
                    recommendationsMode = null;
                }
            }

            alertMinSeverity = null;
            if (!isParameterNull("alertMinSeverity")) {
                alertMinSeverity = getParameterAsInteger("alertMinSeverity");
                // A posted -1 is the inherited marker and becomes null.
                if (alertMinSeverity == MINSEVERITY_INHERITED) {
                    alertMinSeverity = null;
                }
            }
            
            if (isCommand("SAVE")) {
                TNTransaction t = null;
                TNConnection c = null;
                try {
                    // Edit rights are checked before any database work, so a refused save reaches
                    // the generic error branch and writes nothing.
                    if (!canEdit()) {
                        throw new Exception("Invalid request");
                    }

                    c = context.beginConnection();
                    // The existing override is read on a short connection that is closed before
                    // the transaction opens; c is still checked in finally in case an exception
                    // hits between these steps.
                    LogInspectionRuleOverride override = LogInspectionOverrideUtilities.getLogInspectionRuleOverride(logInspectionRuleID, securityProfileID, hostID, c);
                    context.close(c);

                    t = context.beginTransaction();

                    // One override row is kept only while at least one of the four fields is
                    // non-inherited; with all four inherited, the row is deleted so the rule falls
                    // back fully.
                    boolean overridesExist = false;
                    if (alert != null) {
                        overridesExist = true;
                    }
                    if (overrideMetadata) {
                        overridesExist = true;
                    }
                    if (recommendationsMode != null) {
                        overridesExist = true;
                    }
                    if (alertMinSeverity != null) {
                        overridesExist = true;
                    }

                    if (overridesExist) {
                        // A new row gets the rule, host and profile IDs as supplied, either of the
                        // last two possibly null.
                        if (override == null) {
                            override = new LogInspectionRuleOverride();
                            override.setLogInspectionRuleID(logInspectionRuleID);
                            override.setHostID(hostID);
                            override.setSecurityProfileID(securityProfileID);
                        }
                        override.setAlert(alert);
                        override.setOverrideMetadata(overrideMetadata);
                        override.setRecommendationsMode(recommendationsMode);
                        override.setAlertMinSeverity(alertMinSeverity);
                        // validate may throw ValidationException, which is caught below and shown
                        // to the user as an error message.
                        override.validate();                     
                        override.save(t);
                    } else {
                        if (override != null) {
                            override.delete(t);
                        }
                    }

                    
                    // IDs of every metadata entry of this rule, used to clear this scope's
                    // metadata overrides across the whole rule.
                    List<Integer> metadataIDs = new ArrayList<Integer>();
                    for (LogInspectionRuleMetadata m : logInspectionRuleMetadatas) {
                        metadataIDs.add(m.getLogInspectionRuleMetadataID());
                    }

                    
                    if (overrideMetadata && gDLDocument != null) {
                        List<LogInspectionRuleMetadata> toSaveMetadatas = new ArrayList<LogInspectionRuleMetadata>();
                        // A fresh base document is parsed so validation and the in-use checks run
                        // against the rule's raw GDL, not the prepared form copy.
                        Document baseGdlDocument = StringUtilities.parseXmlFile(
                                "<GDL>" + currentLogInspectionRule.getGDL() + "</GDL>", false);

                        if (logInspectionRuleMetadatas != null) {
                            // The provider reads posted values here, since overrideMetadata is
                            // true on this postback; the values are validated and written into the
                            // effective metadata list.
                            GDLUtilities.validateAndTranscribeMetadata(baseGdlDocument, new MetadataValueProvider(this), logInspectionRuleMetadatas);
                            for (LogInspectionRuleMetadata m : logInspectionRuleMetadatas) {
                                // Only entries whose value changed from the effective value and
                                // that the GDL actually uses become override rows; unchanged
                                // entries go on inheriting.
                                if (m.isModified() && GDLUtilities.inUseInGDL(baseGdlDocument, m.getName())) {
                                    toSaveMetadatas.add(m);
                                }
                            }
                        }
                        // Existing rows for this scope are deleted before the new ones are saved,
                        // so rows for entries no longer modified do not survive.
                        if (overrideDetails.isForHost()) {
                            LogInspectionRuleMetadataOverridePeer.doDelete(new Where(new Where("HostID", hostID), Where.AND, new Where("LogInspectionRuleMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t);
                        } else {
                            LogInspectionRuleMetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", securityProfileID), Where.AND, new Where("LogInspectionRuleMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t);
                        }

                        for (LogInspectionRuleMetadata m : toSaveMetadatas) {
                            LogInspectionRuleMetadataOverride mo = new LogInspectionRuleMetadataOverride();
                            if (overrideDetails.isForHost()) {
                                mo.setHostID(hostID);
                            } else {
                                mo.setSecurityProfileID(securityProfileID);
                            }
                            mo.setLogInspectionRuleMetadataID(m.getLogInspectionRuleMetadataID());
                            mo.setValue(m.getValue());
                            mo.validate();
                            mo.save(t);
                        }
                    } else {
                        // Without a metadata override, every metadata override row for this scope
                        // and rule is removed.
                        if (overrideDetails.isForHost()) {
                            LogInspectionRuleMetadataOverridePeer.doDelete(new Where(new Where("HostID", hostID), Where.AND, new Where("LogInspectionRuleMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t);
                        } else {
                            LogInspectionRuleMetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", securityProfileID), Where.AND, new Where("LogInspectionRuleMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t);
                        }
                    }
                    
                    
                    // Notification and audit are written inside the same transaction, so they are
                    // committed or rolled back together with the override rows.
                    OverrideUtilities.notifyAndAuditOverride(overrideDetails, t);

                    onloadPostOpenerOpener();
                    onloadPostOpener();
                    // A "CLOSE" argument closes the dialog after saving; otherwise the form stays
                    // open and its changed flag is cleared.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                    
                    context.commit(t);

                    // The host scheduler is poked and the scope cleaned up only after the commit
                    // succeeded.
                    pokeScheduler(JobScheduler.Type.HOST);
                    OverrideUtilities.cleanup(overrideDetails, context);
                    return true;
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                    return true;
                } catch (GDLValidationException ex) {
                    // An empty validator message falls back to the generic GDL validation error
                    // text.
                    if (ex.getGDLValidatorMessage().length() > 0) {
                        setMessage(Severity.ERROR, ex.getGDLValidatorMessage());
                    } else {
                        setMessage(Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
                    }
                    return true;
                } catch (Exception e) {
                    log.error("Unable to save: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    return true;
                } finally {
                    // The rollback runs on every path, so a failure at any point after the
                    // transaction began undoes the writes made so far.
                    context.rollback(t);

                    if (c != null && !c.isConnectionClear()) {
                        context.close(c);
                    }
                }
            }
        } else {
            //apply overrides as defaults for the form
            TNConnection con1 = null;
            try {
                con1 = context.beginConnection();
                alert = null;
                overrideMetadata = false;
                recommendationsMode = null;
                alertMinSeverity = null;

                LogInspectionRuleOverride override = LogInspectionOverrideUtilities.getLogInspectionRuleOverride(logInspectionRuleID, securityProfileID, hostID, con1);
                if (override != null) {
                    alert = override.getAlert();
                    overrideMetadata = override.getOverrideMetadata();
                    recommendationsMode = override.getRecommendationsMode();
                    alertMinSeverity = override.getAlertMinSeverity();
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(con1);
            }
        }

        return true;
    }

    public Integer getHostID() {
        return hostID;
    }

    public Integer getLogInspectionRuleID() {
        return logInspectionRuleID;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    /*
     * What does the Save button on the form say.
     */
    public boolean isNew() {
        return false;
    }

    public LogInspectionRule getCurrentLogInspectionRule() {
        return currentLogInspectionRule;
    }

    public String getTitle() {
        return overrideDetails.getTitle();
    }

    /**
     * Host rights take precedence when both IDs are present; either case also needs a log
     * inspection license, and a request with neither ID can never edit.
     */
    public boolean canEdit() {
        if (hostID != null) {
            return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID) && ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);
        } else if (securityProfileID != null) {
            return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID) && ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);
        }
        return false;
    }
    
    public static final int ALERT_INHERITED = 0;
    public static final int ALERT_OFF = 1;
    public static final int ALERT_ON = 2;
    /**
     * Converts the nullable alert into the tri-state code the form posts back, so the values read
     * in processRequest round-trip.
     */
    public int getAlert() {
        if (alert == null) {
            return ALERT_INHERITED;
        } else if (alert) {
            return ALERT_ON;
        } else {
            return ALERT_OFF;
        }
    }

    public List<LogInspectionRuleMetadata> getLogInspectionRuleMetadatas() {
        return logInspectionRuleMetadatas;
    }

    /**
     * After a postback that overrides metadata, the values shown are the posted "metadata_"
     * parameters, so rejected input is redisplayed; otherwise the effective value is used, or an
     * empty string when the name is not found.
     */
    public String getMetadataValue(String name) {
        if (isPostback() && overrideMetadata) {
            return getParameterAsString("metadata_" + name);
        } else {
            if (logInspectionRuleMetadatas != null) {
                for (LogInspectionRuleMetadata meta : logInspectionRuleMetadatas) {
                    if (meta.getName().equals(name)) {
                        return meta.getValue();
                    }
                }
            }
            return "";
        }
    }

    /**
     * A name not found among the effective metadata is treated as editable.
     */
    public boolean isMetadataEditable(String name) {
        if (logInspectionRuleMetadatas != null) {
            for (LogInspectionRuleMetadata meta : logInspectionRuleMetadatas) {
                if (meta.getName().equals(name)) {
                    return meta.getUserEditable();
                }
            }
        }
        return true;
    }

    /**
     * Feeds the editable GDL document and the save-time validation from the effective, or posted,
     * metadata values.
     */
    public class MetadataValueProvider implements IMetadataValueProvider {
        LogInspectionRuleOverrideBean bean = null;

        public MetadataValueProvider(LogInspectionRuleOverrideBean bean) {
            this.bean = bean;
        }
        public String getMetadataValue(String metadataName) {
            return bean.getMetadataValue(metadataName);
        }
        public boolean isUserEditable(String metadataName) {
            return bean.isMetadataEditable(metadataName);
        }
    }
    
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
    private List<LogInspectionRuleMetadata> logInspectionRuleMetadatas = new ArrayList<LogInspectionRuleMetadata>();
    private Document gDLDocument = null;

    public Document getGDLDocument() {
        return gDLDocument;
    }

    public List<String> getGDLNamedControls() {
        return gDLNamedControls;
    }

    public List<Integer> getGDLRadioGroupLengths() {
        return gDLRadioGroupLengths;
    }

    public List<String> getGDLRadioGroups() {
        return gDLRadioGroups;
    }

    /**
     * Same lookup as getMetadataValue but always against the inherited list and never against the
     * request.
     */
    public String getCurrentMetadataValue(String name) {
        if (currentLogInspectionRuleMetadatas != null) {
            for (LogInspectionRuleMetadata meta : currentLogInspectionRuleMetadatas) {
                if (meta.getName().equals(name)) {
                    return meta.getValue();
                }
            }
        }
        return "";
    }

    public boolean isCurrentMetadataEditable(String name) {
        if (currentLogInspectionRuleMetadatas != null) {
            for (LogInspectionRuleMetadata meta : currentLogInspectionRuleMetadatas) {
                if (meta.getName().equals(name)) {
                    return meta.getUserEditable();
                }
            }
        }
        return true;
    }

    /**
     * Feeds the read-only current GDL document from the inherited metadata values.
     */
    public class CurrentMetadataValueProvider implements IMetadataValueProvider {
        LogInspectionRuleOverrideBean bean = null;

        public CurrentMetadataValueProvider(LogInspectionRuleOverrideBean bean) {
            this.bean = bean;
        }
        public String getMetadataValue(String metadataName) {
            return bean.getCurrentMetadataValue(metadataName);
        }
        public boolean isUserEditable(String metadataName) {
            return bean.isCurrentMetadataEditable(metadataName);
        }
    }
    
    public Document getCurrentGDLDocument() {
        return currentGDLDocument;
    }

    
    public boolean isOverrideMetadata() {
        return overrideMetadata;
    }

    /**
     * Null maps to 0, the same value that processRequest turns back into null on postback.
     */
    public int getRecommendationsMode() {
        if (recommendationsMode == null) {
            return 0;
        } else {
            return recommendationsMode;
        }
    }

    /**
     * Null maps to MINSEVERITY_INHERITED, the same -1 that processRequest turns back into null on
     * postback.
     */
    public int getAlertMinSeverity() {
        if (alertMinSeverity == null) {
            return MINSEVERITY_INHERITED;
        } else {
            return alertMinSeverity;
        }
    }

    public static final int MINSEVERITY_INHERITED = -1;

    public LogInspectionRule.LocalFile[] getFiles() {
        return files.toArray(new LogInspectionRule.LocalFile[0]);
    }

    /**
     * Depends on processRequest having loaded the rule; before that the rule is null.
     */
    public boolean isRecommendationsIgnorable() {
        return currentLogInspectionRule.isRecommendationsIgnorable();
    }

    public Document getDetails() {
        return details;
    }

    /**
     * Resolves to the default label when a profile has no ancestors, otherwise to the inherited
     * label, in the request's locale.
     */
    public String getInheritedString() {
        return inheritedString.getString(locale);
    }

    public static final int DIALOG_DEFAULT_WIDTH = 650;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
}
