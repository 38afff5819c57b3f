/*
 * Runs a multi-page web wizard that takes activation codes typed into seven-part fields, validates
 * them on a background thread, shows the outcome, and saves the accepted codes. On each postback,
 * loadData rebuilds the entered parts from request parameters and reads the validation Result for
 * this wizard's GUID from a static synchronized map. Leaving the Introduction page, next()
 * launches ActivationCodeValidationThread; moving to Results, it saves the accepted codes and
 * refreshes licensing state. The thread stores its Result through setResult and then marks the
 * Progress complete. The entry is removed once the codes are saved. Whether errors occurred
 * selects between two page flows, the longer one adding an error summary page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.WidgetUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A bean implementing business logic supporting the New License wizard.
 * 
 */
public class NewActivationCodeWizardBean extends FlowWizardModelBean implements IActivationCodeInput
{
    /**
     * Base dialog height; getWizardHeight raises it when there are more license codes.
     */
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    /**
     * Values of the ACType request parameter. In single mode, one code is entered and stored under
     * module number -1, and every displayed protection module looks it up there. In multi mode,
     * each protection module has its own code.
     */
    public static final int SINGLE_AC = 0;
    public static final int MULTI_AC = 1;

    /**
     * Page names; they must match the strings in the Flow arrays below, because isPage and equals
     * checks compare against them.
     */
    public static final String PAGE_INTRODUCTION = "Introduction";
    public static final String PAGE_PROGRESS = "Progress";
    public static final String PAGE_SUMMARY = "Summary";
    public static final String PAGE_SUMMARY_ERROR = "SummaryError";    // Optional page
    public static final String PAGE_RESULTS = "Results";

    /**
     * Normal flow. The integer arrays point at the same pages in both flows: here index 1 is
     * Progress, 2 is Summary and 3 is Results.
     */
    static public Flow FLOW = new Flow(new String[] { PAGE_INTRODUCTION, PAGE_PROGRESS, PAGE_SUMMARY, PAGE_RESULTS,
            "Close" }, new int[] { 2 }, new int[] { 1 }, new int[] { 3 });

    /**
     * Flow used when validation reported errors. Inserting SummaryError at index 2 moves Summary
     * to 3 and Results to 4, so the second and fourth arrays are one higher than in FLOW. Progress
     * stays at 1.
     */
    static public Flow FLOW_ERRORS_CAN_CONTINUE = new Flow(new String[] { PAGE_INTRODUCTION, PAGE_PROGRESS,
            PAGE_SUMMARY_ERROR, PAGE_SUMMARY, PAGE_RESULTS, "Close" }, new int[] { 3 }, new int[] { 1 },
            new int[] { 4 });

    /**
     * Splits the displayed license codes into the two entry sections: PROTECTIONMODULES takes
     * every code that is not an additional feature, and ADDITIONALFEATURES takes the rest.
     */
    public static enum UISection
    {
        PROTECTIONMODULES, ADDITIONALFEATURES
    }

    // separate User input for single AC or multiple AC codes
    //
    private int acType;

    // the entered activation code parts, keyed by input field name
    //
    private HashMap<String, String> acMap = new HashMap<String, String>();

    /**
     * Built from the Result on the Progress postback; on the other pages it is read back from the
     * summaryErrorMessage request parameter.
     */
    private String summaryErrorMessage;

    /**
     * True when the validation Result holds failed codes or required-module errors; getFlow uses
     * it to pick FLOW_ERRORS_CAN_CONTINUE.
     */
    private boolean errors;

    // if there is an error, this determines whether the user is allowed to continue past the error page
    //
    private boolean canContinueFromError = false;

    // a list of all of the modules that were submitted on the previous page
    //
    private List<ModuleStatus> moduleStatuses = new ArrayList<ModuleStatus>();

    /**
     * Shared by all wizard instances and validation threads, keyed by wizard GUID. The thread
     * writes through setResult, page requests read, and next() removes the entry after a
     * successful save. It is synchronized because the writes come from a background thread.
     */
    private static Map<String, Result> results = Collections.synchronizedMap(new HashMap<String, Result>());

    /**
     * Column widths for the summary table, resolved per locale by the getters near the end of the
     * class.
     */
    private static final WidthKey NEW_AC_WIZARD_EXPIRES_COLUMN = new WidthKey(CoreNamespace.CNS,
            "dimensions.newACWizardExpiresColumn.width", 120);

    private static final WidthKey NEW_AC_WIZARD_TYPE_COLUMN = new WidthKey(CoreNamespace.CNS,
            "dimensions.newACWizardTypeColumn.width", 100);

    private static final WidthKey NEW_AC_WIZARD_MODULE_NAME_COLUMN = new WidthKey(CoreNamespace.CNS,
            "dimensions.newAcWizardModuleNameColumn.width", 250);

    /**
     * Entry guard: the user needs the license view right, and outside T0 the tenant must have
     * per-tenant licensing. Either failure throws instead of returning false, so callers only ever
     * receive true.
     */
    public boolean canBegin() throws AuthenticationException
    {
        if (!can(Rights.Right.LICENSE_VIEW))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        if (!context.isT0() && !ManagerGlobals.isPerTenantLicensing(context))
        {
            throw new AuthenticationException("Invalid access, tenant is not controlling licenses.");
        }

        return true;
    }

    /**
     * Read on each request; the errors flag set in loadData decides whether the SummaryError page
     * is part of the flow.
     */
    public Flow getFlow()
    {
        if (errors)
        {
            return FLOW_ERRORS_CAN_CONTINUE;
        }
        else
        {
            return FLOW;
        }
    }

    /**
     * Returns the licenses codes that should be displayed on this screen. It excludes ALL_MODULES
     * 
     * @return the displayed license codes
     */
    public Set<LicenseCode> getDisplayedLicenseCodes()
    {
        // T0 gets every license code, while other tenants get only the set ModuleCode reports as
        // protection codes. Both sets exclude ALL_MODULES.
        if (context.isT0())
        {
            return getAllLicenseCodes();
        }
        return getAllProtectionLicenseCodes();
    }

    private Set<LicenseCode> getAllProtectionLicenseCodes()
    {
        Set<LicenseCode> codes = ModuleCode.getAllProtectionLicenseCodes();
        // ALL_MODULES is dropped by comparing integer codes, so it never gets its own input row or
        // summary entry.
        codes.removeIf(c -> c.getCode() == LicenseCode.ALL_MODULES.intValue());
        return codes;
    }

    /**
     * Static because the static height methods below also count these codes.
     */
    private static Set<LicenseCode> getAllLicenseCodes()
    {
        Set<LicenseCode> codes = ModuleCode.getAllLicenseCodes();
        codes.removeIf(c -> c.getCode() == LicenseCode.ALL_MODULES.intValue());
        return codes;
    }

    /**
     * Returns the displayed modules that belong to the given section
     * 
     * @return the license codes of the section
     */
    public LicenseCode[] getLicenseCodesBySection(UISection uiSection)
    {
        // A LinkedHashSet keeps the order in which getDisplayedLicenseCodes yields the codes, so
        // the rows in each section follow that order.
        LinkedHashSet<LicenseCode> LicenseCodesInSection = new LinkedHashSet<LicenseCode>();

        Set<LicenseCode> licenseCodes = getDisplayedLicenseCodes();

        for (LicenseCode lc : licenseCodes)
        {
            if (uiSection == UISection.ADDITIONALFEATURES)
            {
                if (lc.isAdditionalFeature())
                {
                    LicenseCodesInSection.add(lc);
                }
            }
            else
            {
                if (!lc.isAdditionalFeature())
                {
                    LicenseCodesInSection.add(lc);
                }
            }
        }

        return LicenseCodesInSection.toArray(new LicenseCode[0]);

    }

    /**
     * On a postback, rebuilds the mode, the entered parts and the error state from the posted
     * form. On the first request, it only resets to single-code mode with no errors.
     */
    public void loadData() throws ModelException
    {
        if (isPostback())
        {
            // ACType decides which fields are read; in single mode the per-module protection
            // fields are skipped, so acMap holds only the parts the current mode submitted.
            acType = getParameterAsInt("ACType");

            if (acType == SINGLE_AC)
            {
                // Each code has seven parts, stored under single_ac1 to single_ac7 in single mode,
                // or under lc_<code>_ac1 to lc_<code>_ac7 per module.
                // startActivationCodeValidationThread later joins these same keys.
                for (int x = 1; x <= 7; x++)
                {
                    acMap.put("single_ac" + x, getParameterAsString("single_ac" + x));
                }
            }
            else
            {
                for (LicenseCode lc : getLicenseCodesBySection(UISection.PROTECTIONMODULES))
                {
                    for (int x = 1; x <= 7; x++)
                    {
                        acMap.put("lc_" + lc.getCode() + "_ac" + x, getParameterAsString("lc_" + lc.getCode() + "_ac"
                                + x));
                    }
                }
            }

            // Additional features always have their own fields, in both modes.
            for (LicenseCode lc : getLicenseCodesBySection(UISection.ADDITIONALFEATURES))
            {
                for (int x = 1; x <= 7; x++)
                {
                    acMap.put("lc_" + lc.getCode() + "_ac" + x, getParameterAsString("lc_" + lc.getCode() + "_ac" + x));
                }
            }

            // Once the thread has published, the Result decides the error flags. Before that, or
            // after next() has removed it, the flag falls back to the errors parameter posted by
            // the page.
            Result result = results.get(getGuid());
            if (result != null)
            {
                errors = result.isErrors();
                canContinueFromError = result.canContinue();
            }
            else
            {
                errors = getParameterAsBoolean("errors");
            }

            // The message is built only on the Progress postback, where the Result has just been
            // read; later pages reuse the text posted back in summaryErrorMessage.
            if (isPage(PAGE_PROGRESS))
            {
                if (errors)
                {
                    buildErrorMessage(result);
                }
            }
            else
            {
                summaryErrorMessage = getParameterAsString("summaryErrorMessage");
            }
        }
        else
        {
            acType = SINGLE_AC;
            errors = false;
        }
    }

    /**
     * For the Summary page, turns each accepted code into a ModuleStatus row. In single mode,
     * protection modules look up the shared code under -1; in multi mode, and for additional
     * features, each looks up its own module number. A row is added only when a code exists and
     * forModule accepts the license code. For example, in single mode with protection modules A
     * and B and an accepted -1 code, A and B each get a row if forModule holds for them. A Result
     * must be present for this GUID.
     */
    public void activate(String thePage) throws ModelException
    {
        if (thePage.equals(PAGE_SUMMARY))
        {
            HashMap<Integer, ActivationCode> licenseCodeToACMap = results.get(getGuid()).getModuleNumberToACMap();
            for (LicenseCode lc : getDisplayedLicenseCodes())
            {
                Integer licenseCode = new Integer(lc.getCode());
                ActivationCode activationCode = null;
                if (!lc.isAdditionalFeature())
                {
                    activationCode = acType == SINGLE_AC ? licenseCodeToACMap.get(new Integer(-1)) : licenseCodeToACMap
                            .get(licenseCode);
                }
                else
                {
                    activationCode = licenseCodeToACMap.get(licenseCode);
                }

                if ((activationCode != null) && activationCode.forModule(lc))
                {
                    ModuleStatus moduleStatus = new ModuleStatus();
                    moduleStatus.setLicenseCode(licenseCode);
                    // Codes are saved only when moving to Results, so no stored ID exists yet and
                    // 0 is set.
                    moduleStatus.setActivationCodeID(new Integer(0));
                    moduleStatus.setVersionType(activationCode.getVersionType());
                    moduleStatus.setExpirationDate(activationCode.getExpirationDate());

                    // if the activation code has an application name that corresponds to one of the application names
                    // provided to this module we might have to set the application name.
                    List<String> secondaryNames = lc.getSecondaryApplicationNames();
                    // The application name is copied only when it equals one of the module's
                    // secondary names; otherwise it stays unset.
                    if (secondaryNames != null)
                    {
                        for (String secondary : secondaryNames)
                        {
                            if ((activationCode.getApplicationName() != null)
                                    && activationCode.getApplicationName().equals(secondary))
                            {
                                moduleStatus.setApplicationName(activationCode.getApplicationName());
                                break;
                            }
                        }
                    }
                    moduleStatus.populateSummaryFields(true, context);
                    moduleStatuses.add(moduleStatus);
                }
            }
        }
    }

    /**
     * Two transitions do work here: leaving Introduction starts validation, and moving to Results
     * saves. Every other transition does nothing in this method.
     */
    public void next(String fromPage, String toPage) throws ValidationException
    {
        if (fromPage.equals(PAGE_INTRODUCTION))
        {
            try
            {
                // An SQLException is logged and replaced by a generic error. The
                // ValidationException for "no codes entered" passes through to the page unchanged.
                startActivationCodeValidationThread();
            }
            catch (SQLException ex)
            {
                log.error("Error while attempting to start license validation thread: ", ex);
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
            }
        }
        else if (toPage.equals(PAGE_RESULTS))
        {
            boolean hasAC = false;
            boolean recreateDefaultDashboard = false;
            // The Result must still be in the map; it is removed only after the commit below.
            Result result = results.get(getGuid());
            HashMap<Integer, ActivationCode> moduleNumberToACMap = result.getModuleNumberToACMap();

            TNTransaction transaction = null;
            try
            {
                transaction = context.beginTransaction();

                // Counted inside the same transaction before any save, so it tells whether the
                // tenant had no codes at all before this wizard. It is used to set up the default
                // dashboard for a tenant's first license.
                boolean hadNoACsBefore = ActivationCodePeer.doCount(new Criteria(), transaction) == 0;
                for (ActivationCode activationCode : moduleNumberToACMap.values())
                {
                    // One license-changed event is logged per saved code, with the code text in
                    // its description.
                    SystemEventPeer.saveEventLogOnException(SystemEvent.Type.LICENSE_CHANGED, new Resource(CoreNamespace.CNS,
                            "all.systemEvents.descriptions.licenseChanged", new Object[] {activationCode.getActivationCode()}),
                            transaction);

                    activationCode.save(transaction);
                    hasAC = true;
                }
                // The Result is removed only after the commit, so a failed save leaves it in the
                // map.
                context.commit(transaction);
                results.remove(getGuid());
                // Only non-T0 tenants receiving their first codes get the dashboard and
                // administrator settings reset.
                if (hadNoACsBefore && hasAC && !context.isT0())
                {
                    recreateDefaultDashboard = true;
                }
            }
            catch (SQLException e)
            {
                log.error("Error saving Activation Codes: ", e);
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
            }
            finally
            {
                context.rollback(transaction);
            }
            try
            {
                // Failures here are logged and swallowed, so the host update below still runs.
                ManagerGlobals.recalculateLicenseStatus(context);
            }
            catch (Exception e)
            {
                log.error("Error recalculating module status: ", e);
            }

            TNConnection con = null;
            try
            {
                con = context.beginConnection();

                if (hasAC)
                {
                    // now that the new activation code has been saved we should update the hosts.
                    HostPeer.requireUpdateOnAllHosts(con);
                }
            }
            catch (SQLException e)
            {
                log.error("Error while updating all hosts: ", e);
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
            }
            finally
            {
                context.close(con);
            }

            // Schedulers and alerts are woken only when at least one code was saved.
            if (hasAC)
            {
                // poke the schedulers
                pokeScheduler(JobScheduler.Type.HOST);

                // poke the alert scheduler
                Alerts.poke(context);
            }

            // Failures while setting up the dashboard are logged but do not stop the wizard from
            // reaching Results.
            if (recreateDefaultDashboard)
            {
                TNConnection connection = null;
                try
                {
                    connection = context.beginConnection();
                    WidgetUtilities.createInitialLayout(connection);
                    Security.resetAdministratorSettingsFor(connection);
                }
                catch (Exception e)
                {
                    log.error("Could not set default dashboard widget layout", e);
                }
                finally
                {
                    context.close(connection);
                }
            }
            onloadRefreshOpenerMenu();
            onloadReloadOpenerOpenerParent();
            onloadReloadOpenerParent();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        // Any back move that would land on Progress goes to index 0, the Introduction page in both
        // flows. The user re-enters codes there, and validation restarts from next().
        if (toPage.equals(PAGE_PROGRESS))
        {
            return 0; // the home page
        }

        return currentIndex - 1;
    }

    /**
     * Tests whether to allow the user to press the Next button; called when the Next button is pressed.
     */
    public boolean canContinue()
    {
        // The license change right is checked on every page, before any page-specific rule.
        boolean canContinue = true;

        if (!can(Rights.Right.LICENSE_CHANGE))
        {
            setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("error.noRightToAddLicense"));
            return false;
        }
        // On SummaryError, continuing is allowed only when at least one code was accepted
        // (Result.canContinue).
        if (isPage(PAGE_SUMMARY_ERROR))
        {
            canContinue = canContinueFromError;
        }
        return canContinue;
    }

    /**
     * Returns the starting page of the flow for a fresh instance, before processing any pending events.
     */
    public String getStartingPage()
    {
        return PAGE_INTRODUCTION;
    }

    /**
     * Tests whether to allow the user to go back from an activated Progress page.
     */
    public boolean canGoBackAfterProgress()
    {
        return true;
    }

    /**
     * Assembles the entered activation codes and starts the thread that validates them.
     * 
     * @throws ValidationException if no activation code was entered
     */
    private void startActivationCodeValidationThread() throws SQLException, ValidationException
    {
        // Keys are module numbers, with -1 for the single code; values are the joined code text.
        HashMap<Integer, String> moduleNumberToActivationCodeMap = new HashMap<Integer, String>();

        // Reads ACType straight from the request, but the parts come from acMap, so loadData must
        // already have run for this postback.
        if (getParameterAsInt("ACType") == SINGLE_AC)
        {
            StringBuffer activationCode = new StringBuffer();
            // Seven parts, each followed by a dash, give at least 7 characters, so a length above
            // 7 means some part was non-empty. For example, "AB" followed by six empty parts gives
            // "AB-------" (9 characters), which is trimmed to "AB------". All-empty input gives
            // "-------" and is skipped, so blank codes never reach validation.
            for (int x = 1; x <= 7; x++)
            {
                activationCode.append(getACPart("single_ac" + x));
                activationCode.append("-");
            }
            // remove the last "-"
            if (activationCode.length() > 7)
            {
                activationCode.setLength(activationCode.length() - 1);
                moduleNumberToActivationCodeMap.put(new Integer(-1), activationCode.toString());
            }
        }
        else
        {
            // Same rule per protection module, keyed by its module number.
            for (LicenseCode lc : getLicenseCodesBySection(UISection.PROTECTIONMODULES))
            {
                StringBuffer activationCode = new StringBuffer();
                for (int x = 1; x <= 7; x++)
                {
                    activationCode.append(getACPart("lc_" + lc.getCode() + "_ac" + x));
                    activationCode.append("-");
                }
                // remove the last "-"
                if (activationCode.length() > 7)
                {
                    activationCode.setLength(activationCode.length() - 1);
                    moduleNumberToActivationCodeMap.put(new Integer(lc.getCode()), activationCode.toString());
                }
            }
        }

        // Additional features are collected in both modes, using the same blank-code rule.
        for (LicenseCode lc : getLicenseCodesBySection(UISection.ADDITIONALFEATURES))
        {
            StringBuffer activationCode = new StringBuffer();
            for (int x = 1; x <= 7; x++)
            {
                activationCode.append(getACPart("lc_" + lc.getCode() + "_ac" + x));
                activationCode.append("-");
            }
            // remove the last "-"
            if (activationCode.length() > 7)
            {
                activationCode.setLength(activationCode.length() - 1);
                moduleNumberToActivationCodeMap.put(new Integer(lc.getCode()), activationCode.toString());
            }
        }

        // If nothing was entered anywhere, the wizard stays on Introduction with a validation
        // error.
        if (moduleNumberToActivationCodeMap.isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "newActivationCodeWizard.error.noValidACs"));
        }

        // The Progress is taken from the pool for this wizard's GUID. The thread publishes its
        // Result under that Progress's GUID, which loadData and next() read back with getGuid().
        Progress progress = ProgressPool.getInstance(getGuid());
        ActivationCodeValidationThread activationCodeValidationThread = new ActivationCodeValidationThread(
                moduleNumberToActivationCodeMap, progress, context);

        // As a daemon thread, a running validation does not keep the JVM alive.
        activationCodeValidationThread.setDaemon(true);
        activationCodeValidationThread.start();

        // start the client-side progress monitor
        onloadCustom("startProgressMonitor();");
    }


    /**
     * Build error message to summaryErrorMessage by result
     * @param result
     */
    private void buildErrorMessage(Result result)
    {
        // The message has three blocks: required-module errors, failed codes grouped by error
        // code, and the codes that can still proceed. HashMap iteration order is not fixed, so the
        // order of items within each block can vary.
        HashMap<Integer, Set<String>> errorCodeToACMap = result.getErrorCodeToACMap();
        HashMap<Integer, ActivationCode> moduleNumberToACMap = result.getModuleNumberToACMap();
        HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap = result
                .getModuleNumberToRequiredModuleErrorsMap();

        StringBuilder errorMessage = new StringBuilder();

        // build errors if there is some modules cannot be proceeded.
        if (moduleNumberToRequiredModuleErrorsMap.size() > 0)
        {
            // One line per required-module error, naming the additional feature and the module it
            // needs. An unknown module number gives an empty name.
            for (Integer moduleNumber : moduleNumberToRequiredModuleErrorsMap.keySet())
            {
                String moduleName = "";
                LicenseCode lc = ModuleCode.getLicenseCode(moduleNumber.intValue());
                if (lc != null)
                {
                    moduleName = lc.getResource().getString(locale);
                }

                Set<RequiredModuleError> requiredModuleErrors = moduleNumberToRequiredModuleErrorsMap
                        .get(moduleNumber);
                for (RequiredModuleError requiredModuleError : requiredModuleErrors)
                {
                    String requiredModuleName = "";
                    LicenseCode requiredLc = ModuleCode.getLicenseCode(requiredModuleError.getRequiredModuleNumber()
                            .intValue());
                    if (requiredLc != null)
                    {
                        requiredModuleName = requiredLc.getResource().getString(locale);
                    }

                    errorMessage.append(PlatformResources.getLicenseErrorResource(requiredModuleError.getErrorCode(),
                            moduleName, requiredModuleName).getString(locale));
                    errorMessage.append("\n");
                }
            }

            // add a new line for error message readability
            errorMessage.append("\n");
        }

        errorMessage.append("\n");

        // loop through error map to get the detailed error message
        for (Integer errorCode : errorCodeToACMap.keySet())
        {
            Set<String> acs = errorCodeToACMap.get(errorCode);
            // When several codes share an error code, they get one heading plus one tab-indented
            // line per code; a single failing code is named inside its message.
            if (acs.size() > 1)
            {
                // multiple Activation Codes have the same error condition
                errorMessage.append(PlatformResources.getLicenseErrorMultipleResource(errorCode.intValue())
                        .getString(locale));
                errorMessage.append("\n\n");
                for (String ac : acs)
                {
                    errorMessage.append("\t" + ac);
                    errorMessage.append("\n");
                }
            }
            else
            {
                // only one activation code has message errors.
                errorMessage.append(PlatformResources.getLicenseErrorResource(errorCode.intValue(),
                        acs.toArray(new String[0])[0]).getString(locale));
                errorMessage.append("\n");
            }

            // add a new line for error message readability
            errorMessage.append("\n");
        }

        // Lists the accepted codes, which are the ones saved if the user continues past the error
        // page.
        if (moduleNumberToACMap.size() > 0)
        {
            errorMessage.append(PlatformResources.ERROR_LICENSE_PROCEED.getString(locale));
            errorMessage.append("\n\n");
            for (ActivationCode ac : moduleNumberToACMap.values())
            {
                errorMessage.append("\t" + ac.getActivationCode());
                errorMessage.append("\n");
            }
        }

        summaryErrorMessage = errorMessage.toString();
    }

    public LicenseCode[] getLicenseCodes()
    {
        return getDisplayedLicenseCodes().toArray(new LicenseCode[0]);
    }

    public int getACType()
    {
        return acType;
    }

    /**
     * A missing part reads as empty, so joining the parts never inserts "null".
     */
    public String getACPart(String partName)
    {
        String acPart = acMap.get(partName);
        return acPart == null ? "" : acPart;
    }

    public boolean getErrors()
    {
        return errors;
    }

    public String getSummaryErrorMessage()
    {
        return summaryErrorMessage;
    }

    public List<ModuleStatus> getModuleStatuses()
    {
        return moduleStatuses;
    }

    /**
     * Called from the validation thread; a later call for the same GUID replaces the earlier
     * Result.
     */
    public static void setResult(String guid, Result result)
    {
        results.put(guid, result);
    }

    public static int getWidth(ResourceManager rm)
    {
        return new CommonBean.Width(rm.getLocale()).wizardWidthWide(CoreNamespace.CNS, "newActivationCodeWizard");
    }

    /**
     * Validates a module-number-to-code map away from the request thread and publishes the outcome
     * as a Result. It works in two passes. The first covers every entry except additional features
     * that require other modules. The second covers those features, so codes for their required
     * modules are already in the success map when they are checked.
     */
    public static class ActivationCodeValidationThread extends DSMLogThread
    {
        transient protected final static Log log = LogFactory.getLog(ActivationCodeValidationThread.class);

        HashMap<Integer, String> moduleNumberToActivationCodeMap = new HashMap<Integer, String>();
        Progress progress = null;
        UserContext context = null;

        public ActivationCodeValidationThread(HashMap<Integer, String> moduleNumberToActivationCodeMap,
                Progress progress, UserContext context)
        {
            super(context);
            this.moduleNumberToActivationCodeMap = moduleNumberToActivationCodeMap;
            this.progress = progress;
            this.context = context;
        }

        public void run()
        {
            // Starts as an empty Result, so if validation throws an unchecked exception, the
            // finally block still publishes something. With all three maps empty, isFatalError is
            // true.
            Result result = new Result();

            try
            {
                HashMap<Integer, ActivationCode> successResultsMap = new HashMap<Integer, ActivationCode>();
                HashMap<Integer, Set<String>> errorResultsMap = new HashMap<Integer, Set<String>>();
                HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap = new HashMap<Integer, Set<RequiredModuleError>>();

                // firstly, validate the main modules
                for (Integer moduleNumber : moduleNumberToActivationCodeMap.keySet())
                {
                    LicenseCode lc = ModuleCode.getLicenseCode(moduleNumber.intValue());
                    // Entries without a known license code, including the -1 single code, are
                    // handled in this first pass.
                    if (lc != null && lc.isAdditionalFeature())
                    {
                        if (lc.getRequires() != null)
                        {
                            continue;
                        }
                    }

                    validateActivationCodeForModule(moduleNumber, successResultsMap, errorResultsMap,
                            moduleNumberToRequiredModuleErrorsMap);
                }

                // secondly, validate the additional features
                for (Integer moduleNumber : moduleNumberToActivationCodeMap.keySet())
                {
                    LicenseCode lc = ModuleCode.getLicenseCode(moduleNumber.intValue());
                    if (lc != null && lc.isAdditionalFeature())
                    {
                        if (lc.getRequires() != null)
                        {
                            validateActivationCodeForModule(moduleNumber, successResultsMap, errorResultsMap,
                                    moduleNumberToRequiredModuleErrorsMap);
                        }
                    }
                }

                result = new Result(successResultsMap, errorResultsMap, moduleNumberToRequiredModuleErrorsMap);
            }
            finally
            {
                // The Result is stored before setComplete, so anything that sees completion also
                // finds the Result in the map.
                setResult(progress.getGuid(), result);
                progress.setComplete();
            }
        }

        /**
         * @param moduleNumber
         * @param successResultsMap
         * @param errorResultsMap
         * @param moduleNumberToRequiredModuleErrorsMap
         */
        public void validateActivationCodeForModule(Integer moduleNumber,
                HashMap<Integer, ActivationCode> successResultsMap, HashMap<Integer, Set<String>> errorResultsMap,
                HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap)
        {
            // Validates one entry by building an unsaved ActivationCode and passing it to
            // LicenseUtilities.activate. On success, the code goes into successResultsMap under
            // its module number; an additional feature with requirements is added only when every
            // required module is covered. On LicenseException, the code text joins the set for
            // that error code. For example, two codes failing with the same error code form one
            // set of two, shown later as a grouped message.
            LicenseCode lc = ModuleCode.getLicenseCode(moduleNumber.intValue());

            Set<String> validApplicationNames = new HashSet<String>();
            ActivationCode activationCode = new ActivationCode();
            activationCode.setActivationCode(moduleNumberToActivationCodeMap.get(moduleNumber));

            // The single code gets a fixed set of application names and module mask 1.
            if (moduleNumber.intValue() == -1)
            {
                // the single AC code case
                //
                validApplicationNames.add("3A");
                activationCode.setModuleMask(new Integer(1));
            }
            else if (lc != null)
            {
                // Names and mask come from the license code; an unknown module number leaves both
                // unset.
                for (String applicationName : lc.getApplicationNames())
                {
                    validApplicationNames.add(applicationName);
                }
                activationCode.setModuleMask(new Integer(lc.getMask()));
            }

            try
            {
                TNConnection connection = null;
                try
                {
                    boolean requiredModulesAllExists = false;
                    connection = context.beginConnection();

                    // For additional features, the required-module check runs before activation.
                    // Its outcome only decides, further down, whether a successful activation is
                    // recorded.
                    if (lc != null && lc.isAdditionalFeature())
                    {
                        if (lc.getRequires() != null)
                        {
                            // this additional feature requires other modules, validate these first.
                            requiredModulesAllExists = checkValidRequiredLicenses(lc, successResultsMap,
                                    moduleNumberToRequiredModuleErrorsMap);
                        }

                        boolean licensed = ManagerGlobals.isLicensedLicenseCode(lc, context);
                        Date expireDate = ManagerGlobals.getExpireDate(lc, context);
                        // An expiry date equal to the epoch counts as no recorded expiry. If the
                        // feature is licensed or has a recorded expiry, the last activate flag is
                        // true; otherwise it is false.
                        if (licensed || expireDate.compareTo(new Date(0)) != 0)
                        {
                            // the additional feature is already licensed or has an expiry date recorded.
                            LicenseUtilities.activate(activationCode, validApplicationNames, true, true, connection);
                        }
                        else
                        {
                            LicenseUtilities.activate(activationCode, validApplicationNames, true, false, connection);
                        }

                    }
                    else
                    {
                        // validates for main modules and the single AC ALL-MODULES
                        LicenseUtilities.activate(activationCode, validApplicationNames, true, true, connection);
                    }

                    if (lc != null && lc.isAdditionalFeature() && lc.getRequires() != null)
                    {
                        if (requiredModulesAllExists)
                        {
                            // if there are invalid/no activation codes for required modules,
                            // the entry for the additional feature are not added in hash.
                            // otherwise, we add the additional feature and activation code
                            // entry in hash.
                            successResultsMap.put(moduleNumber, activationCode);
                        }
                    }
                    else
                    {
                        successResultsMap.put(moduleNumber, activationCode);
                    }
                }
                catch (SQLException ex)
                {
                    // Database errors become a LicenseException so they are reported in
                    // errorResultsMap like a rejected code; the connection is closed in the
                    // finally block before the outer catch runs.
                    log.error("Database error validating license.", ex);
                    throw new LicenseException();
                }
                finally
                {
                    context.close(connection);
                }

            }
            catch (LicenseException e)
            {
                // Failed code texts are grouped by error code; the set collapses duplicate texts.
                Integer errorCode = new Integer(e.getErrorCode());
                Set<String> acs = errorResultsMap.get(errorCode);
                if (acs == null)
                {
                    acs = new HashSet<String>();
                    errorResultsMap.put(errorCode, acs);
                }
                acs.add(activationCode.getActivationCode());
            }
        }

        /**
         * Check whether required modules of a additional feature have valid ac
         * 
         * @param licenseCode A license code
         * @return exists only if all required modules have valid ac
         */
        public boolean checkValidRequiredLicenses(LicenseCode licenseCode,
                HashMap<Integer, ActivationCode> successResultsMap,
                HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap)
        {
            // Returns true only if every required module is covered; an empty requirement set
            // returns true. A module counts as covered if this run accepted a single code (-1), if
            // this run accepted that module's own code, or if ManagerGlobals reports it as already
            // licensed. Each uncovered module adds a RequiredModuleError under the additional
            // feature's number.
            boolean allExists = true;
            Set<LicenseCode> requiredLicenseCodes = licenseCode.getRequires();
            for (LicenseCode requiredLicenseCode : requiredLicenseCodes)
            {
                boolean licensed = false;
                // Looked up in the entered map, not the success map, to tell missing input apart
                // from input that failed.
                String singleAcCodeForALL = moduleNumberToActivationCodeMap.get(new Integer(-1));
                String acCode = moduleNumberToActivationCodeMap.get(new Integer(requiredLicenseCode.getCode()));

                // a validated single AC covers the required module
                if (successResultsMap.containsKey(new Integer(-1)))
                {
                    licensed = true;
                }
                // or the required module's own activation code was validated
                else if (successResultsMap.containsKey(new Integer(requiredLicenseCode.getCode())))
                {
                    licensed = true;
                }
                else
                {
                    licensed = ManagerGlobals.isLicensedLicenseCode(requiredLicenseCode, context);

                    try
                    {
                        // The LicenseException is thrown and caught at once, only to carry the
                        // chosen error code into the catch block below. Code 9 means nothing was
                        // entered and no expiry is recorded, code 10 means nothing was entered and
                        // the recorded expiry has passed, and code 11 covers every other case.
                        if (!licensed)
                        {
                            Date now = new Date();
                            Date expireDate = ManagerGlobals.getExpireDate(requiredLicenseCode, context);
                            if (singleAcCodeForALL == null && acCode == null && expireDate.compareTo(new Date(0)) == 0)
                            {
                                // it means there is no ac input for required module, and there
                                // is also no licensing in DB. Prompt user to input valid ac for required module.
                                log.warn("There is no ac input for required module, and there is also no licensing in DB. The required module: "
                                        + requiredLicenseCode.getResource().getString(context.getLocale()));
                                throw new LicenseException(9);
                            }
                            else if (singleAcCodeForALL == null && acCode == null && now.compareTo(expireDate) > 0)
                            {
                                // it means there is no ac input for required module, and there
                                // is a trial and expired licensing in DB. Prompt user to input valid ac for required
                                // module.
                                log.warn("There is no ac input for required module, and there is a trial and expired licensing in DB. The required module: "
                                        + requiredLicenseCode.getResource().getString(context.getLocale()));
                                throw new LicenseException(10);
                            }
                            else
                            {
                                // it means there is invalid ac input for required module.
                                log.warn("There is a invalid ac input for required module. The required module: "
                                        + requiredLicenseCode.getResource().getString(context.getLocale()));
                                throw new LicenseException(11);
                            }
                        }
                    }
                    catch (LicenseException e)
                    {
                        RequiredModuleError requiredModuleErr = new RequiredModuleError(
                                new Integer(requiredLicenseCode.getCode()), e.getErrorCode());

                        Set<RequiredModuleError> requiredModuleErrors = null;
                        // Errors for one feature accumulate in one set. Because
                        // RequiredModuleError equality uses only the required module number, a
                        // second error for the same required module is not added.
                        if (moduleNumberToRequiredModuleErrorsMap.containsKey(new Integer(licenseCode.getCode())))
                        {
                            requiredModuleErrors = moduleNumberToRequiredModuleErrorsMap.get(new Integer(licenseCode
                                    .getCode()));
                        }
                        else
                        {
                            requiredModuleErrors = new HashSet<RequiredModuleError>();
                        }

                        requiredModuleErrors.add(requiredModuleErr);
                        moduleNumberToRequiredModuleErrorsMap
                                .put(new Integer(licenseCode.getCode()), requiredModuleErrors);
                    }
                }

                if (!licensed)
                {
                    allExists = false;
                }
            }

            return allExists;
        }
    }

    /**
     * Pairs a required module number with the error code found for it. Equality and hash use only
     * the module number, so a set holds at most one error per required module.
     */
    public static class RequiredModuleError
    {
        private Integer requiredModuleNumber;
        private int errorCode;

        public RequiredModuleError(Integer requiredModuleNumber, int errorCode)
        {
            this.requiredModuleNumber = requiredModuleNumber;
            this.errorCode = errorCode;
        }

        public Integer getRequiredModuleNumber()
        {
            return requiredModuleNumber;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public int hashCode()
        {
            return requiredModuleNumber.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }

            if (obj instanceof RequiredModuleError)
            {
                return Objects.equals(((RequiredModuleError) obj).requiredModuleNumber, this.requiredModuleNumber);
            }

            return false;
        }
    }

    /**
     * Outcome of one validation run: accepted codes by module number, failed code texts by error
     * code, and required-module errors by additional-feature number. The getters return the maps
     * themselves, not copies.
     */
    public static class Result
    {
        private HashMap<Integer, ActivationCode> moduleNumberToACMap;
        private HashMap<Integer, Set<String>> errorCodeToACMap;
        private HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap;

        public Result()
        {
            moduleNumberToACMap = new HashMap<Integer, ActivationCode>();
            errorCodeToACMap = new HashMap<Integer, Set<String>>();
            moduleNumberToRequiredModuleErrorsMap = new HashMap<Integer, Set<RequiredModuleError>>();
        }

        public Result(HashMap<Integer, ActivationCode> moduleNumberToActivationCodeMap,
                HashMap<Integer, Set<String>> errorCodeToActivationCodeMap)
        {
            moduleNumberToACMap = moduleNumberToActivationCodeMap;
            errorCodeToACMap = errorCodeToActivationCodeMap;
            moduleNumberToRequiredModuleErrorsMap = new HashMap<Integer, Set<RequiredModuleError>>();
        }

        public Result(HashMap<Integer, ActivationCode> moduleNumberToACMap,
                HashMap<Integer, Set<String>> errorCodeToACMap,
                HashMap<Integer, Set<RequiredModuleError>> moduleNumberToRequiredModuleErrorsMap)
        {
            this.moduleNumberToACMap = moduleNumberToACMap;
            this.errorCodeToACMap = errorCodeToACMap;
            this.moduleNumberToRequiredModuleErrorsMap = moduleNumberToRequiredModuleErrorsMap;
        }

        /**
         * True when all three maps are empty, as with the default constructor when the run threw
         * before building its maps.
         */
        public boolean isFatalError()
        {
            return moduleNumberToACMap.isEmpty() && errorCodeToACMap.isEmpty()
                    && moduleNumberToRequiredModuleErrorsMap.isEmpty();
        }

        /**
         * Accepted codes alone are not errors; any failed code or required-module error is.
         */
        public boolean isErrors()
        {
            boolean isErrorsFlag = false;
            if (errorCodeToACMap.size() > 0 || moduleNumberToRequiredModuleErrorsMap.size() > 0)
            {
                isErrorsFlag = true;
            }

            return isErrorsFlag;
        }

        /**
         * True when at least one code was accepted, so there is something to save from the error
         * page.
         */
        public boolean canContinue()
        {
            return moduleNumberToACMap.size() > 0;
        }

        public HashMap<Integer, ActivationCode> getModuleNumberToACMap()
        {
            return moduleNumberToACMap;
        }

        public HashMap<Integer, Set<String>> getErrorCodeToACMap()
        {
            return errorCodeToACMap;
        }

        public HashMap<Integer, Set<RequiredModuleError>> getModuleNumberToRequiredModuleErrorsMap()
        {
            return moduleNumberToRequiredModuleErrorsMap;
        }
    }

    /**
     * @return Column width
     */
    public int getExpiresColumnWidth()
    {
        return NEW_AC_WIZARD_EXPIRES_COLUMN.getWidth(locale);
    }

    /**
     * @return Column width
     */
    public int getTypeColumnWidth()
    {
        return NEW_AC_WIZARD_TYPE_COLUMN.getWidth(locale);
    }

    /**
     * @return Column width
     */
    public int getModuleNameColumnWidth()
    {
        return NEW_AC_WIZARD_MODULE_NAME_COLUMN.getWidth(locale);
    }

    /**
     * @return width of the status column
     */
    public int getLicenseStatusColumnWidth()
    {
        return LicensesBean.LICENSES_STATUS_COLUMN.getWidth(locale);
    }

    /**
     * Height grows with the number of license codes, counted over all codes except ALL_MODULES
     * regardless of tenant. Six or more codes give 605, exactly five give 585, and four or fewer
     * keep 485.
     */
    public static int getWizardHeight()
    {
        int wizardHeight = DIALOG_DEFAULT_HEIGHT;
        int licenseCodesSize = getAllLicenseCodes().size();

        if (licenseCodesSize > 5)
        {
            wizardHeight = 605;
        }
        else if (licenseCodesSize > 4)
        {
            wizardHeight = 585;
        }

        return wizardHeight;
    }

    /**
     * Uses the same thresholds as getWizardHeight: 540, 520 or 420, each 65 below the matching
     * dialog height.
     */
    public static int getWizardContentHeight()
    {
        int wizardContentHeight = 420;
        int licenseCodesSize = getAllLicenseCodes().size();
        if (licenseCodesSize > 5)
        {
            wizardContentHeight = 540;
        }
        else if (licenseCodesSize > 4)
        {
            wizardContentHeight = 520;
        }

        return wizardContentHeight;
    }
}
