/*
 * Runs a three-step web wizard that builds a diagnostic ZIP package, either for the manager itself
 * or for one agent host, and then offers it for download. On the first load processRequest picks a
 * temporary ZIP path and stores it under the wizard GUID in the bean cache and in the security
 * cache. Each postback rebuilds the option list from the request and moves the wizard one step.
 * Step 0 hands the options, path and password to a daemon GenerateThread. That thread fills the
 * ZIP through a manager or agent package builder, reports progress through the ProgressPool entry
 * keyed by the GUID, records a system event and telemetry, and finally caches an error message and
 * the agent-loaded flag. Step 1 reads those two values back and returns to step 0 on error, and
 * step 2 closes the window.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.diagnostic.AgentDiagnosticPackageBuilder;
import com.dranotix.manager.core.diagnostic.EncryptedDiagnosticPackage;
import com.dranotix.manager.core.diagnostic.ManagerDiagnosticPackageBuilder;
import com.dranotix.manager.core.dstelemetry.telemetryevents.DiagnosticPackageTelemetryEvent;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiagnosticWizardBean extends WizardModelBean {
    protected final static Log log = LogFactory.getLog(DiagnosticWizardBean.class);

    /**
     * Prefix of the resource keys for labels, summaries and messages; the generator thread also
     * builds keys starting with "diagnosticWizard." directly.
     */
    public static final String SCREEN_SETTING_KEY = "diagnosticWizard.";

    /**
     * Cache keys: FILENAME is stored on the first load and read on every postback; ERRORMESSAGE
     * and AGENTPACKAGELOADED are written by GenerateThread when it ends and read back in step 1.
     */
    public static final String FILENAME = "FileName";
    public static final String ERRORMESSAGE = "ErrorMessage";
    public static final String AGENTPACKAGELOADED = "AgentPackageLoaded";

    public static final int BUFFER_SIZE = 4096;

    /**
     * Row limit shown in the MANAGER_DATABASE_5000 label and progress message. It starts at the
     * setting's default and is reloaded from system settings on each first load of the screen;
     * being static, the value is shared by every bean and read by the generator thread.
     */
    private static int maxRows = ((SettingInfo.SettingInfoInteger) SystemSettingHidden.diagnosticTableRowLimit).getDefaultValue();

    public enum PackageFor {
        NONE,
        MANAGER,
        AGENT
    }

    /**
     * Which package this bean builds; processRequest sets it from the packageFor parameter before
     * anything else reads it.
     */
    private PackageFor packageFor = PackageFor.NONE;
    /**
     * Set only for agent packages. host stays null when the record cannot be loaded, which makes
     * getDSMCommsPossible report true and leaves the host name out of the title.
     */
    private Integer hostID = null;
    private Host host = null;

    /**
     * Client script for the Next button; empty until step 1 succeeds, then set to close the
     * window.
     */
    private String customNextOnclick = "";
    private String summary = "";

    /**
     * Whether the agent's own diagnostic made it into the ZIP; it picks the summary text. Read
     * from an admin setting on each agent request, then replaced by the generator's result in step
     * 1.
     */
    private boolean agentPackageLoaded = false;

    /**
     * Checkbox options ticked in the last postback, in enum order; cleared and refilled on each
     * postback and handed to the generator thread.
     */
    private List<Option> selectedOptionsList = new ArrayList<>();
    /**
     * Chosen by the database radio group: true when "ALL" is picked and false for "5000". It keeps
     * its last value when MANAGER_DATABASE is not ticked.
     */
    private boolean verbose = false;


    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    public static final int TICKET_OPTION_NEW = 1;
    public static final int TICKET_OPTION_EXISTING = 2;

    /**
     * Values of Option.type. processRequest uses them to decide whether an option is collected as
     * a ticked checkbox, read as a radio group or read as a password.
     */
    public static final int OPTION_TYPE_CHECKBOX = 1;
    public static final int OPTION_TYPE_RADIO = 2;
    public static final int OPTION_TYPE_PASSWORD = 3;

    public static final String OPTION_NAME_MANAGER_DATABASE_SETTING = "MANAGER_DATABASE_SETTING";
    public static final String OPTION_VALUE_MANAGER_DATABASE_5000 = "5000";
    public static final String OPTION_VALUE_MANAGER_DATABASE_ALL = "ALL";
    public static final String OPTION_NAME_MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD = "MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD";

    // Sub-options that depend on their parent option
    static {
        // Runs when the outer class initializes, so the dependency lists are filled then, not by
        // Option's constructors. MANAGER_DATABASE ends up with the list string
        // "MANAGER_DATABASE_5000|MANAGER_DATABASE_ALL".
        Option.MANAGER_DATABASE.addDependency(Option.MANAGER_DATABASE_5000.toString());
        Option.MANAGER_DATABASE.addDependency(Option.MANAGER_DATABASE_ALL.toString());
        Option.MANAGER_LOGS_AES256_ENCRYPTION.addDependency(Option.MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD.toString());
    }

    /**
     * Each constant is one control on the options panel. The shorter constructors keep the field
     * defaults: checked, enabled, not IDF-only, no indent, checkbox, empty group and empty value.
     * The radio constants share a group name, which is also the request parameter they are read
     * from, and their value is what the form submits for them.
     */
    public enum Option {
        MANAGER_LOGS(PackageFor.MANAGER),
        MANAGER_SYSTEMINFORMATION(PackageFor.MANAGER),
        MANAGER_DATABASE(PackageFor.MANAGER),
        /**
         * Radio pair indented under MANAGER_DATABASE, with "5000" checked by default. Their choice
         * only sets verbose; they never enter the selected list, because only checkboxes are
         * collected on postback.
         */
        MANAGER_DATABASE_5000(PackageFor.MANAGER, true, false, false, 1, OPTION_TYPE_RADIO, OPTION_NAME_MANAGER_DATABASE_SETTING, OPTION_VALUE_MANAGER_DATABASE_5000),
        MANAGER_DATABASE_ALL(PackageFor.MANAGER, false, false, false, 1, OPTION_TYPE_RADIO, OPTION_NAME_MANAGER_DATABASE_SETTING, OPTION_VALUE_MANAGER_DATABASE_ALL),
        MANAGER_FILELIST(PackageFor.MANAGER),
        MANAGER_PROPERTIESFILES(PackageFor.MANAGER),
        MANAGER_LOGS_AES256_ENCRYPTION(PackageFor.MANAGER, true),
        MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD(PackageFor.MANAGER, true, false, false, 1, OPTION_TYPE_PASSWORD, OPTION_NAME_MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD, ""),
        /**
         * Checked and disabled, so isChecked returns the default true for it whenever it is
         * visible, whatever the form sends.
         */
        AGENT_CONFIGURATION(PackageFor.AGENT, true, true),
        /**
         * Shown only while the "diagnostic.forIDF" feature is enabled.
         */
        AGENT_IDFINSTALL(PackageFor.AGENT, true, false, true),
        /**
         * Unchecked by default; isChecked turns it on for DSVA hosts when isDisabled allows it.
         */
        AGENT_SYSTEMINFORMATION(PackageFor.AGENT, false),
        AGENT_RUNNINGPROCESSES(PackageFor.AGENT),
        AGENT_DRIVERSETUPLOGS(PackageFor.AGENT),
        AGENT_LATESTEVENTS(PackageFor.AGENT),
        AGENT_LATESTMANAGEREVENTS(PackageFor.AGENT),
        AGENT_DRIVERSTATISTICS(PackageFor.AGENT),
        AGENT_LATESTDUMP(PackageFor.AGENT, false);

        protected PackageFor p;
        protected boolean checkedByDefault = true;
        protected boolean disabled = false;
        protected boolean idfOnly = false;
        protected int indent = 0;
        protected int type = OPTION_TYPE_CHECKBOX;
        protected String group = "";
        protected String value = "";
        protected List<String> dependency = new ArrayList<>();

        Option(PackageFor p) {
            this.p = p;
        }
        Option(PackageFor p, boolean checkedByDefault) {
            this.p = p;
            this.checkedByDefault = checkedByDefault;
        }
        Option(PackageFor p, boolean checkedByDefault, boolean disabled) {
            this.p = p;
            this.checkedByDefault = checkedByDefault;
            this.disabled = disabled;
        }
        Option(PackageFor p, boolean checkedByDefault, boolean disabled, boolean idfOnly) {
            this.p = p;
            this.checkedByDefault = checkedByDefault;
            this.disabled = disabled;
            this.idfOnly = idfOnly;
        }
        Option(PackageFor p, boolean checkedByDefault, boolean disabled, boolean idfOnly, int indent) {
            this.p = p;
            this.checkedByDefault = checkedByDefault;
            this.disabled = disabled;
            this.idfOnly = idfOnly;
            this.indent = indent;
        }
        Option(PackageFor p, boolean checkedByDefault, boolean disabled, boolean idfOnly, int indent, int type, String group, String value) {
            this.p = p;
            this.checkedByDefault = checkedByDefault;
            this.disabled = disabled;
            this.idfOnly = idfOnly;
            this.indent = indent;
            this.type = type;
            this.group = group;
            this.value = value;
        }

        public PackageFor getPackageFor() {
            return this.p;
        }
        public boolean isCheckedByDefault() {
            return this.checkedByDefault;
        }
        public boolean isDisabled() {
            return this.disabled;
        }
        public boolean isIdfOnly() { return this.idfOnly; }
        public int getIndent() {
            return this.indent;
        }

        public int getType() {
            return this.type;
        }
        public String getGroup() {
            return this.group;
        }
        public String getValue() {
            return this.value;
        }

        public List<String> getDependency() {
            return this.dependency;
        }
        /**
         * Called only from the outer class's static block; the entries are option names, not
         * Option values.
         */
        public void addDependency(String d) {
            this.dependency.add(d);
        }
        /**
         * Returns null, not an empty string, when nothing depends on the option; otherwise the
         * names are joined by "|".
         */
        public String getDependencyListString() {
            if (this.dependency.isEmpty()) {
                return null;
            }

            return String.join("|", this.dependency);
        }
    }

    /**
     * Process this request. Determine if this is a screen load, or a postback. If it is a postback determine which
     * action the user wished to perform and process it accordingly.
     *
     * @return True once the request was processed.
     * @throws ModelException Thrown if the package type is unknown or the GUID cannot be generated.
     * @throws AuthenticationException Thrown if the user is not allowed to view the screen.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // Can the user see the Diagnostic Wizard
        if (!can(Rights.Right.DIAGNOSTIC_CREATE)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // valueOf needs an exact constant name, so the parameter is upper-cased first and "agent"
        // becomes AGENT. NONE passes valueOf and is rejected by the final else below.
        packageFor = PackageFor.valueOf(getParameterAsString("packageFor").toUpperCase());

        if (packageFor.equals(PackageFor.AGENT)) {
            // The host ID comes from the request, so its visibility is checked before the record
            // is read.
            hostID = getParameterAsInteger("hostID");

            // Check that the user can see this host
            if (!canViewHost(hostID)) {
                throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
            }

            TNConnection connection = null;
            try {
                // A failed lookup is only logged: host stays null and the wizard carries on
                // without the host name.
                connection = context.beginConnection();
                host = HostPeer.retrieveByPK(hostID, connection);
            } catch (Exception ex) {
                log.error("Unable to load the host record", ex);
            } finally {
                context.close(connection);
            }

            // Starting value on every agent request, postbacks included, until step 1 replaces it
            // with the generator's result.
            agentPackageLoaded = getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "agentPackageLoaded"));
        } else if (packageFor.equals(PackageFor.MANAGER)) {
            // Manager packages also need the system information right and the primary tenant
            // context.
            if (!can(Rights.Right.SYSTEM_INFORMATION_VIEW) || !context.isT0()) {
                throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
            }
        } else {
            throw new ModelException("invalid/unknown package for");
        }

        if (isPostback()) {
            parseParameters();

            String password = null;

            // Cleared first so the list holds exactly the checkboxes ticked in this request, in
            // enum order.
            selectedOptionsList.clear();
            for (Option option : Option.values()) {
                if (option.type == OPTION_TYPE_CHECKBOX) {
                    if (isChecked(option)) {
                        selectedOptionsList.add(option);
                    }
                } else if (option.type == OPTION_TYPE_RADIO) {

                    // Radio options only count while MANAGER_DATABASE is ticked; then "ALL" turns
                    // verbose on and "5000" turns it off.
                    if (isManagerDatabaseSettingEnable(option)) {
                        if (isAllHosts(option)) {
                            log.debug("Enable verbose.");
                            verbose = true;
                        } else {
                            verbose = false;
                        }
                    }
                } else if(option.type == OPTION_TYPE_PASSWORD) {
                    if(option == Option.MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD) {
                        // Read without trimming, so leading or trailing spaces typed by the user
                        // stay part of the password.
                        password = getParameterAsStringNoTrim(option.toString());
                    }
                }

            }

            // Path chosen on the first load. When the cache has no entry under FILENAME the wizard
            // stops with an error instead of building a package.
            String filename = (String) this.load(FILENAME);

            // There should be a cached filename.
            if (filename == null) {
                // Message
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                setButtonState(0, 0, 1);
                return true;
            }

            File temporaryDiagnosticPackage = new File(filename);

            // Each NEXTORFINISH press advances one step: step 0 starts generation, step 1 checks
            // its outcome, step 2 closes.
            if (isCommand("NEXTORFINISH")) {
                if (getStep() == 0) {
                    // The thread runs on its own; next() moves to the progress panel at once while
                    // the ZIP is still being built.
                    startGenerateThread(temporaryDiagnosticPackage, password);
                    next();
                } else if (getStep() == 1) {
                    // clean up the progress bar
                    ProgressPool.deregister(getGuid());

                    // if there is an error then show the error
                    String errorMessage = (String) load(ERRORMESSAGE);
                    // A non-null message comes from the generator thread's catch blocks; going
                    // back to step 0 lets the user change the options and retry.
                    if (errorMessage != null) {
                        setMessage(ScreenBean.Severity.ERROR, errorMessage);
                        setStep(0);
                        return true;
                    }

                    // persist value checked only if no errors occurred
                    agentPackageLoaded = (Boolean) load(AGENTPACKAGELOADED);

                    next();
                    // From here the Next button closes the window in the browser rather than
                    // posting another step.
                    customNextOnclick = "window.close()";
                } else if (getStep() == 2) {
                    // Close
                    onloadPostOpener();
                    onloadClose();
                    // no need to bother with the session data
                    return true;
                }
            }
        } else {
            // First load: back to the options panel and a new GUID, which keys the cache, the
            // progress entry and the ZIP name.
            setStep(0);

            // generate guid
            try {
                setGuid(new GUIDGenerator().toString());
            } catch (Exception ex) {
                throw new ModelException("Unable to generate GUID", ex);
            }

            // Create the temporary file for the ZIP
            DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // The name is "diagnostic-", a 14-digit yyyyMMddHHmmss timestamp, "-", the first four
            // GUID characters and ".zip", placed in the temp folder.
            String filename = FolderUtilities.getTempFolder(true) + "diagnostic-" + formatter.format(new Date()) + "-" + getGuid().substring(0, 4) + ".zip";

            log.debug("Adding to cache: " + getGuid() + "=" + filename);
            this.cache(FILENAME, filename);

            // Put the fileName into the security cache also, for the download part
            Security.setCachedObject(context, getZipName(), filename);

            // get system settings
            maxRows = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticTableRowLimit, context);
        }

        // Set the summary, which is displayed on the 3rd panel.
        if (packageFor.equals(PackageFor.AGENT) && (!agentPackageLoaded)) {
            // Agent packages that came without the agent part get a summary that depends on
            // whether the manager can reach the agent.
            if (getDSMCommsPossible()) {
                summary = rm.getString(SCREEN_SETTING_KEY + "summary.completeNoAgent.dsmcomm");
            } else {
                summary = rm.getString(SCREEN_SETTING_KEY + "summary.completeNoAgent.nodsmcomm");
            }
        } else {
            summary = rm.getString(SCREEN_SETTING_KEY + "summary.complete");
        }

        // Button state follows the step after any move above, so a step changed by next() or
        // setStep(0) shows its own buttons in this same response.
        if (getStep() == 0) {
            setButtonState(0, 1, 1);
        } else if (getStep() == 1) {
            setButtonState(0, 0, 1);
        } else if (getStep() == 2) {
            setButtonStateClose();
        }

        return true;
    }

    public String getCustomNextOnclick() {
        return customNextOnclick;
    }

    public PackageFor getPackageFor() {
        return packageFor;
    }

    public Integer getHostID() {
        return hostID;
    }

    /**
     * True when there is no host (manager packages or a failed lookup), or when the host reports
     * it can talk to its agent for the current tenant's ID.
     */
    private boolean getDSMCommsPossible() {
        return (host == null || host.canCommunicateWithAgent(context.getTenantInfo().getID()));
    }

    /**
     * IDF-only options are hidden while the "diagnostic.forIDF" feature is disabled; every option
     * shows only in the wizard for its own package type.
     */
    public boolean isVisible(Option option) {
        if (option.isIdfOnly() && disabled("diagnostic.forIDF")) {
            return false;
        }

        return option.getPackageFor().equals(packageFor);
    }

    /**
     * On postback an enabled option takes its value from the request parameter named after the
     * constant. Disabled options and first loads use the default, so the form cannot change a
     * disabled option.
     */
    public boolean isChecked(Option option) {
        if (!isVisible(option)) {
            return false;
        }

        if (isPostback() && !option.isDisabled()) {
            return getParameterAsBoolean(option.toString());
        } else {
            if (option == Option.AGENT_SYSTEMINFORMATION) {
                // Checked by default for DSVAs
                if (!isDisabled(option) && host != null && host.isDSVA()) {
                    return true;
                }
            }
            return option.isCheckedByDefault();
        }
    }

    /**
     * True only for the database radio options, and only while MANAGER_DATABASE itself is ticked;
     * processRequest uses it to decide whether the radio choice counts.
     */
    public boolean isManagerDatabaseSettingEnable(Option option) {
        if (isChecked(Option.MANAGER_DATABASE) && option.getGroup().equalsIgnoreCase(OPTION_NAME_MANAGER_DATABASE_SETTING)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the radio group's parameter, not the option's own name, with "ALL", so both radios
     * give the same answer. Outside a postback it is always false.
     */
    public boolean isAllHosts(Option option) {
        if (!isVisible(option)) {
            return false;
        }
        if (isPostback() && !option.isDisabled()) {
            return getParameterAsString(option.getGroup()).equalsIgnoreCase(OPTION_VALUE_MANAGER_DATABASE_ALL);
        } else {
            return false;
        }
    }

    /**
     * Adds rights checks on top of the enum flag: AGENT_SYSTEMINFORMATION is disabled outside the
     * primary tenant or without the system information right. That also stops isChecked turning it
     * on for DSVA hosts.
     */
    public boolean isDisabled(Option option) {
        if (option == Option.AGENT_SYSTEMINFORMATION) {
            // System information needs the primary tenant and the right to view it
            if (!context.isT0()) {
                return true;
            }
            if (!can(Rights.Right.SYSTEM_INFORMATION_VIEW)) {
                return true;
            }
        }
        return option.isDisabled();
    }

    /**
     * The database and encryption labels are formatted with maxRows as argument; every other
     * option uses the plain key "diagnosticWizard.option." plus the constant name.
     */
    public String getLabel(Option option) {
        if (option.equals(Option.MANAGER_DATABASE_5000)) {
            return rm.format(SCREEN_SETTING_KEY+"option.MANAGER_DATABASE_5000", new Object[]{maxRows});
        } else if (option.equals(Option.MANAGER_LOGS_AES256_ENCRYPTION)) {
            return rm.format(SCREEN_SETTING_KEY+"option.MANAGER_LOGS_AES256_ENCRYPTION", new Object[]{maxRows});
        } else if (option.equals(Option.MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD)) {
            return rm.format(SCREEN_SETTING_KEY+"option.MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD", new Object[]{maxRows});
        }

        return rm.getString(SCREEN_SETTING_KEY + "option." + option.toString());
    }

    public List<Option> getSelectedOptions() {
        return selectedOptionsList;
    }

    /**
     * Options that isVisible accepts, in enum order, so the panel lists only those for the current
     * package type.
     */
    public List<Option> getVisibleOptions() {
        List<Option> options = new ArrayList<>();

        for (Option option : Option.values()) {
            if (isVisible(option)) {
                options.add(option);
            }
        }

        return options;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Agent wizards append " - " and the host name; manager wizards, or a host that failed to
     * load, keep the base title.
     */
    @Override
    public String getTitle() {
        String t = super.getTitle();

        if (host != null) {
            t = t + " - " + host.getName();
        }

        return t;
    }

    /**
     * Derived from the GUID's hash, so every call within one wizard gives the same name; the first
     * load stores the ZIP path under this name for the download.
     */
    public String getZipName() {
        return "diagnostic" + String.valueOf(Math.abs(getGuid().hashCode()));
    }

    /**
     * Warns when the configured export locale differs from the screen's locale, since the package
     * text is generated in the export locale. Returns an empty string when they match.
     */
    public String getWarnForLocale() {
        String strLocale = Settings.loadSystemSettingAsString(SystemSettingEditable.exportedDiagnosticPackageLocale, context);
        Locale localeDiag = LocaleUtilities.parseLocale(strLocale);
        if (!localeDiag.equals(locale)) {
            return String.format(rm.getString(SCREEN_SETTING_KEY + "warnForLocale"), rm.getString("locale.language." + strLocale));
        }

        return "";
    }

    /**
     * The download is offered only on the last panel.
     */
    public boolean isDownloadZip() {
        return getStep() == 2;
    }

    public boolean isAgentPackageLoaded() {
        return agentPackageLoaded;
    }

    /**
     * The thread takes the current option list, verbose flag and getDSMCommsPossible result as
     * they are at start. As a daemon thread it does not keep the JVM alive on shutdown.
     */
    public void startGenerateThread(File temporaryDiagnosticPackage, String password) {
        GenerateThread thread = new GenerateThread(selectedOptionsList, packageFor, temporaryDiagnosticPackage, hostID, getGuid(), getDSMCommsPossible(), verbose, rm, context, password);
        thread.setDaemon(true);
        thread.start();

        // Start the first executing thread - when this panel gets shown
        onloadCustom("startGenerateProgressMonitor();");
    }

    /**
     * Builds the ZIP away from the request thread. Besides the file, the system event and
     * telemetry, it reports back only through the progress entry keyed by the GUID and the two
     * values it caches when it ends, which the bean reads in step 1.
     */
    public static class GenerateThread extends WizardThread {
        private List<Option> selectedOptionsList = null;
        private PackageFor packageFor = null;
        private File temporaryDiagnosticPackage = null;
        private Integer hostID = null;
        private boolean agentCommsAllowed = true;
        private boolean verbose = false;
        private String password = null;

        public GenerateThread(List<Option> selectedOptionsList, PackageFor packageFor, File temporaryDiagnosticPackage, Integer hostID, String guid, boolean agentCommsAllowed, boolean verbose, ResourceManager rm, UserContext context, String password) {
            super(guid, rm, context);
            this.selectedOptionsList = selectedOptionsList;
            this.packageFor = packageFor;
            this.temporaryDiagnosticPackage = temporaryDiagnosticPackage;
            this.hostID = hostID;
            this.agentCommsAllowed = agentCommsAllowed;
            this.verbose = verbose;

            // The password is kept only when encryption was ticked; otherwise it stays null, and
            // null is what the manager package builder receives.
            if(selectedOptionsList.contains(Option.MANAGER_LOGS_AES256_ENCRYPTION)) {
                this.password = password;
            }
        }

        /**
         * Failures during generation become a cached message rather than an exception. The finally
         * block always caches both results and completes the progress entry, so the client monitor
         * and step 1 see a finished run.
         */
        public void run() {
            TNConnection connection = null;
            Progress progress = null;
            String _errorMessage = null;
            boolean _agentPackageLoaded = false;
            try {
                // The progress entry is looked up by the same GUID that step 1 later deregisters.
                progress = ProgressPool.getInstance(guid);
                progress.setPercent(0.0f);
                progress.setMessage (rm.getString("diagnosticWizard.generate0"));

                // Extract settings for agent information
                long maxBytesAgent = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaximumFileSize, context) * 1024 * 1024L;
                // These values, like the byte limit computed just before (the megabyte setting
                // times 1024 * 1024, so 50 gives 52,428,800 bytes), feed only the agent builder;
                // the export locale feeds both paths.
                long maxWait = (long) Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaxWaitForAgentDiagnostic, context);
                long sleep = (long) Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticSleepForAgentDiagnositc, context);
                int maxLogs = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaxLogsForAgentDiagnostic, context);
                String strLocale = Settings.loadSystemSettingAsString(SystemSettingEditable.exportedDiagnosticPackageLocale, context);
                Locale localeDiag = LocaleUtilities.parseLocale(strLocale);

                if (packageFor.equals(PackageFor.MANAGER)) {
                    log.debug("verbose=" + verbose);
                    // The password is checked against the administrator minimum length before the
                    // builder is opened. If the check fails with a ValidationException, its
                    // localized message becomes the error shown to the user.
                    if(selectedOptionsList.contains(Option.MANAGER_LOGS_AES256_ENCRYPTION)) {
                        int minimumPasswordLength = Settings.loadSystemSettingAsInt(SystemSettingEditable.administratorPasswordMinimumLength, context);
                        EncryptedDiagnosticPackage.validatePassword(password, minimumPasswordLength);
                    }
                    generateManagerDiagnosticPackage(progress, selectedOptionsList, localeDiag);
                } else if (packageFor.equals(PackageFor.AGENT)) {
                    log.debug("maxBytesAgent=" + maxBytesAgent);
                    _agentPackageLoaded = generateAgentDiagnosticPackage(progress, selectedOptionsList, maxBytesAgent, maxWait, maxLogs, sleep, localeDiag);
                }

                // Create a SystemEvent
                try {
                    // The audit runs only after a build without exceptions; the size in its text
                    // is read from the file on disk.
                    connection = context.beginConnection();

                    if (packageFor.equals(PackageFor.MANAGER)) {
                        SystemEventPeer.saveEvent(
                                SystemEvent.Type.DIAGNOSTIC_PACKAGE_GENERATED,
                                new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.diagnosticPackageGeneratedSystem", new Object[]{packageSize()}),
                                connection);
                    } else if (packageFor.equals(PackageFor.AGENT)) {
                        // The host is read again with this connection rather than taken from the
                        // bean.
                        Host h = HostPeer.retrieveByPK(hostID, connection);
                        SystemEventPeer.saveEvent(
                                SystemEvent.Type.DIAGNOSTIC_PACKAGE_GENERATED,
                                Host.class, h.getHostID(), h.getName(),
                                new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.diagnosticPackageGeneratedHost", new Object[]{packageSize()}),
                                connection);
                    }
                    // Ignore errors entering the system Event
                } catch (Throwable t) {
                    log.warn ("Could not audit diagnostic package generation", t);
                }
            } catch (ValidationException ex) {
                log.error("Exception generating a diagnostic package. Password validation failed. We are trying to write the package to: " + temporaryDiagnosticPackage.getAbsolutePath(), ex);
                // Validation messages are shown as given, in the resource manager's locale; unlike
                // the general handler below, this one leaves any file on disk in place.
                _errorMessage = ex.getMessage(this.rm.getLocale());
            } catch (Exception ex) {
                log.error("Exception generating a diagnostic package. This is rare and only caused if we can't access the filesystem. We are trying to write the package to: " + temporaryDiagnosticPackage.getAbsolutePath(), ex);
                _errorMessage = rm.getString(SCREEN_SETTING_KEY + "unableToGeneratePackage");
                // Remove any partially written package so that the next attempt builds it again
                if (temporaryDiagnosticPackage.exists() && !temporaryDiagnosticPackage.delete()) {
                    log.warn("Unable to delete partial diagnostic package: " + temporaryDiagnosticPackage.getAbsolutePath());
                }
            } finally {
                // Close the DB connection
                context.close(connection);

                // Cached on success too: a null message is what step 1 takes as success.
                cache(ERRORMESSAGE, _errorMessage);
                cache(AGENTPACKAGELOADED, _agentPackageLoaded);
                // Finish up the monitoring bar
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }

        /**
         * Formats the file length for the audit text; a missing file reports zero bytes.
         */
        private String packageSize() {
            long filesize = 0;

            if (temporaryDiagnosticPackage.exists()) {
                filesize = temporaryDiagnosticPackage.length();
            }

            return FileUtilities.bytesToString(filesize, locale);
        }

        /**
         * Does nothing when the file already exists, so a second run over the same path keeps the
         * earlier ZIP; failed runs delete the file in run so the next attempt rebuilds it.
         * Try-with-resources closes the builder before the finally block runs, so the reported
         * size is that of the closed file.
         */
        private void generateManagerDiagnosticPackage(Progress progress, List<Option> options, Locale localeDiag) throws IOException {
            int total = options.size();
            String stepMessage;

            if (!temporaryDiagnosticPackage.exists()) {

                // new context with the Locale for diagnostic
                UserContext contextDiag = context.cloneAndChangeLocale(localeDiag);

                DiagnosticPackageTelemetryEvent.Builder telemetryEvent = new DiagnosticPackageTelemetryEvent.Builder();
                Date requestTime = new Date();
                // Now calculating the details for telemetry events
                try (ManagerDiagnosticPackageBuilder pb = new ManagerDiagnosticPackageBuilder(context, temporaryDiagnosticPackage, this.password)) {
                    telemetryEvent
                            .withTenantGuid(context.getTenantInfo().getTenantGUID())
                            .withPackageType(DiagnosticPackageTelemetryEvent.PackageType.MANAGER)
                            .withRequestSource(DiagnosticPackageTelemetryEvent.RequestSource.GUI)
                            .withOptions(options.stream().map(Enum::name).collect(Collectors.toList()))
                            .withRequestTime(requestTime);

                    // System properties go into every manager package, whatever options were
                    // chosen.
                    pb.addSystemProperties();
                    // Add logs and various information to the ZIP file
                    int substep = 1;
                    // Progress for option n of total is n/total, set before that option's work:
                    // with three options the bar reads 0.33, 0.67 and 1.0, so it is full while the
                    // last option is still running. Each step also pauses for one second.
                    for (Option g : options) {
                        if(g != Option.MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD) {
                            stepMessage = rm.getString("diagnosticWizard.generate.option." + g.toString());
                            if (g.equals(Option.MANAGER_DATABASE_5000)) {
                                stepMessage = rm.format("diagnosticWizard.generate.option.MANAGER_DATABASE_5000", new Object[]{maxRows});
                            }
                            progress.setMessage(rm.format("diagnosticWizard.generateStep", new Object[]{substep, total, stepMessage}));
                            progress.setPercent(((float) substep) / total);
                            try {
                                Thread.sleep(1000l);
                            } catch (InterruptedException ex) {
                            }
                        }

                        // Options without a case here, such as MANAGER_LOGS_AES256_ENCRYPTION, add
                        // nothing to the ZIP but still count toward total and advance substep.
                        switch (g) {
                            case MANAGER_LOGS:
                                pb.addRootLogs();
                                pb.addInstall4JLogs();
                                pb.addSchemaUpdateLogs();
                                pb.addBigIntUpdateLogs();
                                pb.addLoggingProperties();
                                pb.addIDFLogs();
                                pb.addPluginLogs();
                                pb.addTelemetryEvent(contextDiag);
                                break;
                            case MANAGER_SYSTEMINFORMATION:
                                pb.addSystemInformation(contextDiag);
                                pb.addTableList(contextDiag);
                                pb.addEventStoreInformation(contextDiag);
                                pb.addBuildProperties();
                                pb.addFIPSJavaSecurity();
                                break;
                            case MANAGER_DATABASE:
                            case MANAGER_DATABASE_5000:
                            case MANAGER_DATABASE_ALL:
                                // verbose, set from the radio choice, is passed on to the database
                                // dump.
                                pb.addDatabaseDebugDump(contextDiag, verbose);
                                pb.addEventStoreDump(contextDiag);
                                break;
                            case MANAGER_FILELIST:
                                pb.addFileList();
                                break;
                            case MANAGER_PROPERTIESFILES:
                                pb.addPropertiesFiles();
                                break;
                        }
                        substep++;
                    }
                    telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.SUCCESS);
                } catch (Exception ex) {
                    telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.UNKNOWN_FAILURE);
                    // Rethrown so run reports the failure and removes the partial file.
                    throw ex;
                } finally {
                    // Publish telemetry event
                    DSTelemetry
                            .getInstance()
                            .publishTelemetryEvent(
                                    telemetryEvent
                                            .withSize(temporaryDiagnosticPackage.exists() ? Long.valueOf(temporaryDiagnosticPackage.length()) : null)
                                            .withDurationMs(new Date().getTime() - requestTime.getTime())
                            );
                }
            }
        }

        /**
         * Returns whether the agent's own package was added; when the file already exists nothing
         * is rebuilt and true is returned. The builder is closed and telemetry published in the
         * finally block whether or not the request succeeded.
         */
        private boolean generateAgentDiagnosticPackage(Progress progress, List<Option> options, long maxBytes, long maxWait, int maxLogs, long sleep, Locale localeDiag) throws IOException, SQLException {
            if (!temporaryDiagnosticPackage.exists()) {
                UserContext contextDiag = context.cloneAndChangeLocale(localeDiag);

                AgentDiagnosticPackageBuilder packageBuilder = new AgentDiagnosticPackageBuilder(temporaryDiagnosticPackage, maxBytes, hostID, maxWait, maxLogs, sleep, contextDiag);

                Date requestTime = new Date();
                DiagnosticPackageTelemetryEvent.Builder telemetryEvent = new DiagnosticPackageTelemetryEvent.Builder()
                        .withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withPackageType(DiagnosticPackageTelemetryEvent.PackageType.AGENT)
                        .withRequestSource(DiagnosticPackageTelemetryEvent.RequestSource.GUI)
                        .withOptions(options.stream().map(Enum::name).collect(Collectors.toList()))
                        .withRequestTime(requestTime)
                        .withHostId(hostID);
                // Telemetry result: SUCCESS only when the agent package was requested and loaded,
                // AGENT_RETRIEVAL_FAILURE when requested but not loaded, AGENT_REQUEST_FAILURE
                // when the request failed, and UNKNOWN_FAILURE on any exception.
                boolean packageAvailable = false;

                try {
                    // Add some configuration data (host, logs, manager info, etc)
                    progress.setPercent(-1.0f);
                    progress.setMessage(rm.getString("diagnosticWizard.generate.agent.configuration"));

                    packageBuilder.addHostConfiguration();

                    // Manager information goes in only for users who could also build a manager
                    // package: primary tenant plus the system information right.
                    if (Security.can(context, Rights.Right.SYSTEM_INFORMATION_VIEW) && context.isT0()) {
                        packageBuilder.addManagerInformation();
                    }

                    packageBuilder.addReports();

                    // send the manager events if the user has asked for them
                    for (Option g : options) {
                        // Manager events are gathered by the manager-side builder, so this option
                        // gets no type code in the agent request below.
                        if (g.equals(Option.AGENT_LATESTMANAGEREVENTS)) {
                            progress.setMessage(rm.getString("diagnosticWizard.generate.agent.managerevents"));
                            packageBuilder.addEvents();
                        }
                    }

                    // Pause briefly before requesting the agent package
                    try {
                        Thread.sleep(1000l);
                    } catch (InterruptedException ex) {
                    }

                    // Set the status message explaining this could take a while
                    progress.setMessage(rm.getString("diagnosticWizard.generate.agent.requesting"));

                    // Provide more information about why this could take so long
                    if (!agentCommsAllowed) {
                        progress.setDescription (rm.getString("diagnosticWizard.generate.agent.requesting.nodsmcomm"));
                    }

                    // Add the type codes
                    List<String> strings = new ArrayList<>();
                    // Maps the chosen options to the codes sent to the agent. AGENT_CONFIGURATION
                    // and AGENT_LATESTMANAGEREVENTS get no code; their data comes from the builder
                    // calls above.
                    for (Option g : options) {
                        switch (g) {
                            case AGENT_IDFINSTALL:
                                strings.add("IDFL");
                                break;
                            case AGENT_SYSTEMINFORMATION:
                                strings.add("SYSI");
                                break;
                            case AGENT_RUNNINGPROCESSES:
                                strings.add("PROC");
                                break;
                            case AGENT_DRIVERSETUPLOGS:
                                strings.add("SAPI");
                                break;
                            case AGENT_LATESTEVENTS:
                                strings.add("LOGS");
                                break;
                            case AGENT_LATESTDUMP:
                                strings.add("DUMP");
                                break;
                            case AGENT_DRIVERSTATISTICS:
                                strings.add("DRVR");
                                break;
                        }
                    }

                    // Connect to the agent and ask for a diagnostic package
                    packageAvailable = packageBuilder.requestAgentDiagnostic(strings);

                    progress.setDescription("");

                    // When the agent request fails, the wait and retrieval are skipped; the ZIP
                    // still keeps what the manager already added.
                    if (packageAvailable) {
                        progress.setMessage(rm.getString("diagnosticWizard.generate.agent.waiting"));

                        // Wait for, then retrieve the agent diagnostic package
                        packageBuilder.addAgentDiagnostic();
                        if (packageBuilder.isAgentDiagnosticPackageLoaded()) {
                            telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.SUCCESS);
                        } else {
                            telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.AGENT_RETRIEVAL_FAILURE);
                        }
                    } else {
                        telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.AGENT_REQUEST_FAILURE);
                    }
                } catch (Exception ex) {
                    telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.UNKNOWN_FAILURE);
                    throw ex;
                } finally {
                    // Runs even after a failure so the package still gets the system properties;
                    // errors here are only logged, so any exception from the try block is the one
                    // that propagates.
                    try {
                        // Add the Manager System Properties
                        if (Security.can(context, Rights.Right.SYSTEM_INFORMATION_VIEW) && context.isT0()) {
                            packageBuilder.addSystemProperties();
                        }
                    } catch (Exception ex) {
                        log.warn("Unable to add System Properties to diagnostic package.", ex);
                    }

                    // Close the diagnostic package
                    packageBuilder.close();
                    progress.setDescription("");

                    // Publish telemetry events
                    DSTelemetry
                            .getInstance()
                            .publishTelemetryEvent(
                                    telemetryEvent
                                            .withSize(temporaryDiagnosticPackage.exists() ? Long.valueOf(temporaryDiagnosticPackage.length()) : null)
                                            .withDurationMs(new Date().getTime() - requestTime.getTime())
                            );
                }

                // Read after close; run passes it back to the bean as the agent-loaded flag.
                return packageBuilder.isAgentDiagnosticPackageLoaded();
            } else {
                // An existing file is taken as already holding the agent package.
                return true;
            }
        }
    }
}
