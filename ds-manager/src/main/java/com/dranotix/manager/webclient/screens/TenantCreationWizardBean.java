/*
 * Drives a multi-page web wizard that lets a user in the T0 context create a tenant and its first
 * administrator. On each request, loadData reads the form fields, the password policy settings and
 * the database servers the user can pick, and next validates the page being left. Leaving the
 * Confirm page starts a daemon TenantCreationThread, which calls TenantAPI.addTenant, writes a
 * Result into the static results map under the wizard's guid, and then marks the shared Progress
 * complete. The Results page and close read that map back by guid, and canContinue and
 * canGoBackAfterProgress use its tenant-exists flag to let the user go back and choose another
 * name.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.PasswordUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.TenantTemplate;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.EmailUtilities;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.ObjectExistsException;
import com.pelsavio.ds.platform.rest.impl.TenantAPI;
import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.manager.mt.TenantSchemaCreationLocker;
import com.pelsavio.manager.mt.TenantTemplateService;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantCreationWizardBean extends FlowWizardModelBean
{

    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    /**
     * Column width key, read for the current locale by getModuleNameColumnWidth.
     */
    private static final WidthKey TENANT_CREATION_WIZARD_COLUMN =
            new WidthKey(CoreNamespace.CNS, "dimensions.tenantCreationWizardColumn.width", 190);

    /**
     * These page names are also the keys that next and back compare against, so renaming one
     * changes which validation branch runs.
     */
    public static final String PAGE_CREATION_TENANT  = "Introduction";
    public static final String PAGE_CREATION_ADMIN   = "Create Administrator of Tenant";
    public static final String PAGE_CREATION_CONFIRM  = "Confirm";
    public static final String PAGE_CREATION_PROGRESS = "Progress Tenant Creation";
    public static final String PAGE_ERROR  = "Error";
    public static final String PAGE_RESULTS  = "Results";

    /**
     * Pages run in array order, at indices 0 to 5. The three int arrays hold indices 2, 3 and 4,
     * which are Confirm, Progress and Results, and Flow decides what they mean. back relies on the
     * Progress page name to reset to index 0.
     */
    public static Flow FLOWECREATION = new Flow(
            new String[]{PAGE_CREATION_TENANT, PAGE_CREATION_ADMIN, PAGE_CREATION_CONFIRM, PAGE_CREATION_PROGRESS, PAGE_RESULTS, "Close"},
            new int[]{2},
            new int[]{3},
            new int[]{4}
            );

    /**
     * Allowed values of passwordConfigType. PASSWORD and CONFIRM both validate the typed password,
     * and CONFIRM also needs SMTP and passes true and the base URL to addTenant. EMAIL skips the
     * password checks, needs SMTP, and has the worker generate a password and mail it.
     */
    public static final String PASSWORD       = "password";
    public static final String EMAIL          = "email";
    public static final String CONFIRM        = "confirm";

    /**
     * Password policy, reloaded from system settings on every loadData; these defaults apply only
     * before the first load.
     */
    private int passwordMinimumLength = 0;
    private boolean  passwordRequireMix = false;
    private boolean  passwordRequireCase = false;
    private boolean  passwordRequireSpecial = false;
    private boolean  passwordRequireNotSameAsUser = false;
    /**
     * An empty value makes next reject the EMAIL and CONFIRM modes.
     */
    private String fromEmailAddress = ""; // smtpFromEmail

    // default Values of parameters of creation
    private String tenantName = "";
    private String localeString = "";
    private String timeZoneID = "";

    // for user select database server
    private List<TenantDatabaseServer> databaseServerList = null;
    /**
     * The selected server ID. It stays null until a postback supplies one, and until then
     * getDatabaseServer finds no match.
     */
    private Integer databaseServerID = null;

    // admin account
    private String passwordConfigType = PASSWORD;
    /**
     * The admin fields are re-read from request parameters on every loadData, whether or not the
     * request is a postback.
     */
    private String adminAcct = "";
    private String adminPass = "";
    private String adminPass2 = "";
    private String adminEmail = "";

    private String summaryErrorMessage;

    private boolean errors;

    /**
     * Shared by every wizard instance and by the worker threads, keyed by wizard guid. The
     * synchronized wrapper serializes the worker's put with the gets made on request threads.
     */
    private static Map<String, Result> results = Collections.synchronizedMap(new HashMap<String, Result>());

    /**
     * UNDEFINED is the status of a fresh Result, and it stays so if the worker returns on an
     * unsupported create type.
     */
    public static enum OPERATION_STATUS { UNDEFINED, SUCCESS, FAILURE }

    @Override
    public boolean canBegin() throws ModelException, AuthenticationException
    {
        // Throws instead of returning false, so a user outside the T0 context or without
        // CREATE_TENANTS never sees the wizard.
        if (isT0Context() && super.can(Rights.Right.CREATE_TENANTS))
        {
            return true;
        }

        throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
    }

    @Override
    public Flow getFlow()
    {
        return FLOWECREATION;
    }

    @Override
    public void loadData() throws ModelException
    {
        // Only a T0 context with multi-tenant support ready may load the wizard; anything else
        // stops with a ModelException.
        if (isT0Context() && isMultiTenantReady())
        {
        }
        else
        {
            throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
        }

        // recovery the parameter from post area
        if (isPostback())
        {
            // On postback the tenant fields come from the submitted form. On first display the
            // name and server start blank, and locale and time zone default to the user's context.
            tenantName = getParameterAsString("tenantName");
            databaseServerID = getParameterAsInteger("databaseServerID");
            localeString = getParameterAsString("locale");
            timeZoneID = getParameterAsString("timezone");
        }
        else
        {
            tenantName = "";
            databaseServerID = null;

            localeString = context.getLocale().toString();

            // The context's zone ID is passed through DateUtilities.getTimeZone and the ID of the
            // returned zone is kept, so the default is whatever that helper resolves the context
            // zone to.
            timeZoneID = DateUtilities.getTimeZone(context.getTimeZone().getID()).getID();
        }

        passwordConfigType = getParameterAsString("passwordConfigType");
        adminAcct = getParameterAsString("adminAcct");
        // Passwords are read without trimming so that next can reject surrounding whitespace
        // instead of silently removing it.
        adminPass = getParameterAsStringNoTrim("adminPass");
        adminPass2 = getParameterAsStringNoTrim("adminPass2");
        adminEmail = getParameterAsString("adminEmail");

        // Get basic settings
        try (TNConnection c = context.beginConnection())
        {
        	// Any exception while loading these settings becomes a ModelException, so the wizard
        	// does not run with the field defaults as its policy.
        	passwordMinimumLength = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength, c).getValueAsInt();
        	passwordRequireMix = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix, c).getValueAsBoolean();
        	passwordRequireCase = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase, c).getValueAsBoolean();
        	passwordRequireSpecial = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial, c).getValueAsBoolean();
        	passwordRequireNotSameAsUser = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser, c).getValueAsBoolean();
        	fromEmailAddress = Settings.loadSystemSetting(SystemSettingEditable.smtpFromEmail, c).getValueAsString();
        }
        catch (Exception e)
        {
        	throw new ModelException("Unable to load: ", e);
        }

        // load the database servers that can be selected
        try (
        		 T0Connection c = context.beginT0Connection();
        ) {

        	// Lists servers in ACTIVE state; when the incubatingDbs feature is on, servers that no
        	// longer accept tenants are offered as well.
        	Where stateWhere = new Where("State", Integer.valueOf(TenantDatabaseState.ACTIVE.getStateCode()));

        	if(ManagerGlobals.featureEnabled("incubatingDbs")) {
        		stateWhere = stateWhere.or(new Where("State", Integer.valueOf(TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode())));
        	}
        	Criteria criteria = new Criteria().where(stateWhere);

        	databaseServerList = TenantDatabaseServerPeer.doSelect(criteria, c);
        	// Sorts by the address-and-instance description in the bean's locale, before the
        	// default server is put at the front.
        	Collections.sort(databaseServerList, (o1, o2) -> o1.getAddressAndInstanceDescription(locale).compareTo(o2.getAddressAndInstanceDescription(locale)));

        	TenantDatabaseServer primaryDb = Core.getDefaultTenantDatabaseServer();
        	// The default server is placed at index 0 unless its state is
        	// NO_LONGER_ACCEPTING_TENANT, so it normally heads the list regardless of the sort.
        	if (!Integer.valueOf(TenantDatabaseState.NO_LONGER_ACCEPTING_TENANT.getStateCode()).equals(primaryDb.getState()))
        	{
        		databaseServerList.add(0, primaryDb);
        	}

        	// An empty list shows an error but still loads the page; next then refuses every step.
        	if (databaseServerList.isEmpty())
        	{
        		setMessage(SEVERITY_ERROR, rm.getString("error.tenantCreation.noDatabaseAcceptTenants"));
        	}
        }
        catch (SQLException e) {
        	throw new ModelException("Unable to load databases: ", e);
        }
    }

    @Override
    public void next(String fromPage, String toPage) throws ValidationException
    {
    	// This check comes before any page branch, so no step can advance while no server is
    	// offered, including leaving Confirm.
    	if (databaseServerList.isEmpty())
    	{
    		throw new ValidationException(new Resource(CoreNamespace.CNS, "error.tenantCreation.noDatabaseAcceptTenants"));
    	}

        // Leaving Confirm does no validation of its own; it relies on the checks made on earlier
        // pages and starts creation.
        if (fromPage.equals(PAGE_CREATION_CONFIRM))
        {
            startCreateTenantThread();
        }
        else if (fromPage.equals(PAGE_CREATION_TENANT))
        {
            if (tenantName == null || tenantName.equals(""))
            {
                throw new ValidationException(PlatformResources.ERROR_TENANT_NAME_CAN_NOT_BE_BLANK);
            }

            // A name that fails isValidTenantName is reported with the too-long message and a
            // limit of 64.
            if (! ValidationUtilities.isValidTenantName(tenantName))
            {
                throw new ValidationException(PlatformResources.ERROR_TENANT_NAME_TOO_LONG.setFormatObjects(64));
            }

            // check if the tenant name is already used
            try (T0Connection c = context.beginT0Connection())
            {
                // The uniqueness check ignores case, so Sales is rejected when SALES exists.
                if(TenantPeer.doCount(Tenant.NAME.where(Where.EQUAL_CASE_INSENSITIVE, tenantName), c) > 0)
                {
                	throw new ValidationException(PlatformResources.ERROR_TENANT_NAME_IN_USE.setFormatObjects(tenantName));
                }
            }
            catch (SQLException e)
            {
            	// A database error is only logged. Validation goes on, and the name passes this
            	// check.
            	log.error("Could not check if the name is unique", e);
            }

            // if the tenant name is with reserved name
            final Properties supportedLocales = ManagerGlobals.getSupportedLocales();
            // The name is compared, ignoring case, with the primary tenant's name as translated in
            // each supported locale, so none of those translations can be taken. Inside this loop
            // the local rm shadows the bean's field.
            for(final String key : supportedLocales.stringPropertyNames()){

            	final Locale supportedLocale = LocaleUtilities.parseLocale(key);
            	final ResourceManager rm = ManagerGlobals.getCoreRM(supportedLocale);

            	final String primaryTenantName = rm.getString("all.tenant.primaryTenantName");
	            if (tenantName.equalsIgnoreCase(primaryTenantName))
	            {
	                throw new ValidationException(PlatformResources.ERROR_TENANT_NAME_RESERVED.setFormatObjects(tenantName));
	            }
            }

            Date now = new Date();
            // The admin email is checked when leaving the first page; an empty address fails
            // before the format check runs.
            if (adminEmail.length() <= 0 || !ValidationUtilities.isValidEmailAddress(adminEmail))
            {
                throw new ValidationException(PlatformResources.ERROR_INVALID_EMAIL_ADDRESS.setFormatObjects(adminEmail));
            }
        }
        else if (fromPage.equals(PAGE_CREATION_ADMIN))
        {
            if (adminAcct == null || adminAcct.equals(""))
            {
                throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
            }
            else
            {
                // Typed passwords are validated only in PASSWORD and CONFIRM modes; EMAIL mode
                // skips them because the worker generates the password.
                if ( passwordConfigType.equals(PASSWORD) || passwordConfigType.equals(CONFIRM) )
                {
                    // In developer mode, an account named admin bypasses every password rule
                    // below.
                    if (!(Globals.get().isDeveloperMode() && adminAcct.equals("admin")))
                    {
                        // These checks run in order and the first failure is reported: blank,
                        // mismatch, surrounding whitespace, below the configured minimum, above
                        // 128. With a minimum of 8, "abc12" fails on length, while " abcdefgh"
                        // fails earlier on whitespace.
                        if (adminPass == null || adminPass.trim().length() == 0)
                        {
                            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
                        }
                        else if (!adminPass.equals(adminPass2))
                        {
                            throw new ValidationException(PlatformResources.PASSWORD_ERROR_DO_NOT_MATCH);
                        }
                        else if (!adminPass.trim().equals(adminPass))
                        {
                            throw new ValidationException(PlatformResources.PASSWORD_ERROR_TRIM);
                        }
                        else if (adminPass.length() < passwordMinimumLength)
                        {
                             throw new ValidationException(PlatformResources.PASSWORD_ERROR_NOT_LONG_ENOUGH.setFormatObjects(passwordMinimumLength));
                        }
                        else if (adminPass.length() > 128)
                        {
                             throw new ValidationException(PlatformResources.PASSWORD_ERROR_TOO_LONG.setFormatObjects(128));
                        }

                        // The mix rule needs at least one alphabetic and one numeric character; a
                        // password missing either gets the same message.
                        if (passwordRequireMix)
                        {
                             if (!ValidationUtilities.stringContainsAlphaCharacters(adminPass))
                             {
                                 throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
                             }
                             else if (!ValidationUtilities.stringContainsNumericCharacters(adminPass))
                             {
                                 throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
                             }
                        }

                        // The case rule needs at least one upper-case and one lower-case
                        // character, and both failures share a message.
                        if (passwordRequireCase)
                        {
                             if (!ValidationUtilities.stringContainsUpperCharacters(adminPass))
                             {
                                 throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
                             }
                             else if (!ValidationUtilities.stringContainsLowerCharacters(adminPass))
                             {
                                 throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
                             }
                        }

                        if (passwordRequireSpecial && !ValidationUtilities.stringContainsSpecialCharacters(adminPass))
                        {
                            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_SPECIAL);
                        }

                        if (passwordRequireNotSameAsUser && !ValidationUtilities.isPasswordNotSameAsUsernameOrReverse(adminAcct, adminPass))
                        {
                            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_NOT_SAME_AS_USER);
                        }
                    }
                }

                // Both mailing modes need a configured SMTP mailer and a sender address. Any
                // exception from the mailer lookup, not only a null result, becomes the
                // no-connection error.
                if (passwordConfigType.equals(CONFIRM) ||  passwordConfigType.equals(EMAIL) )
                {
                    try
                    {
                        // Check for email Settings
                        if ( EmailUtilities.getConfiguredSMTPMailer(this.context) == null)
                        {
                             throw new Exception("Not Configured");
                        }
                    }
                    catch (Exception e)
                    {
                        throw new ValidationException(PlatformResources.ERROR_NO_SMTP_CONNECT);
                    }

                	// Checked after the mailer, so a missing mailer is reported first.
                	if ( fromEmailAddress.equals("") )
                    {
                        throw new ValidationException(PlatformResources.ERROR_NO_SMTP_SETTING);
                    }
                }
            }
        }
    }

    @Override
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        // Going back onto the Progress page returns 0 and restarts at Introduction; for example,
        // back from Results at index 4 lands at index 0. Any other move goes one page back.
        if (toPage.equals(PAGE_CREATION_PROGRESS))
        {
            return 0;
        }
        else
        {
            return currentIndex - 1;
        }
    }

    @Override
    public void close()
    {
        // Closes the dialog and notifies the opener with TENANT_CREATED and the Result's tenant
        // name. The name is empty when no Result is stored for this guid or when the Result never
        // set one.
        super.onloadClose();

        Result result = results.get(getGuid());
        String resultTenantName = "";
        if( result != null ) {
        	resultTenantName = result.getTenantName();
        }
        super.onloadPostOpener("TENANT_CREATED", resultTenantName);
    }

    @Override
    public boolean canContinue()
    {
        // Without the T0 context or multi-tenant readiness, the wizard shows an error and cannot
        // continue.
        if(! isT0Context() || ! isMultiTenantReady()) {
            log.error("No right to create tenant.");
            setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("error.noRightToTenantCreation"));
            return false;
        }

        // A Result flagged as an existing tenant blocks continuing; canGoBackAfterProgress lets
        // the user go back instead.
        if (isTenantExist())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public String getStartingPage()
    {
        return PAGE_CREATION_TENANT;
    }

    @Override
    public boolean canGoBackAfterProgress()
    {
        // Going back after progress is allowed only after a name collision, so the user can choose
        // another name; any other outcome is final.
        if (isTenantExist())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void startCreateTenantThread()
    {
        String language = null;
        String country = null;

        // Requires the language_country form, for example en_US gives language en and country US.
        String[] localeArray = (localeString.split("_"));
        language = localeArray[0];
        country = localeArray[1];

        String baseURL = "";
        try
        {
            // If the manager URL cannot be computed, the failure is logged and an empty base URL
            // is passed to the worker.
            baseURL = ManagerGlobals.getUrlPrefix(request);
        }
        catch (Exception e)
        {
            log.warn("Unable to get the manager URL", e);
        }

        // The Progress is taken from the pool by this wizard's guid. The worker stores its Result
        // under progress.getGuid(), and the result getters read it with getGuid(), so the two must
        // match.
        Progress progress = ProgressPool.getInstance(getGuid());
        // The worker receives the field values as they stand now; later requests that reassign
        // this bean's fields do not affect it.
        TenantCreationThread tenantCreationThread = new TenantCreationThread(tenantName, databaseServerID, language, country, timeZoneID, adminAcct, adminPass, adminEmail, fromEmailAddress, progress, context, baseURL, passwordConfigType);
        // A daemon thread, so a creation still running does not keep the JVM alive at shutdown.
        tenantCreationThread.setDaemon(true);
        tenantCreationThread.start();

        // Asks the page to start its client-side progress monitor once it loads.
        onloadCustom("startProgressCreationMonitor();");
    }

    /**
     * Success only when a Result exists with SUCCESS status; a missing Result, as while the worker
     * is still running, reads as not successful.
     */
    public boolean isResultSuccess()
    {
        Result result = results.get(getGuid());
        if (result != null && result.getOperationStatus().equals(OPERATION_STATUS.SUCCESS))
        {
            return true;
        }
        return false;
    }

    public String getResultMessage()
    {
        // Returns the stored message, or an empty string while no Result exists for this guid.
        Result result = results.get(getGuid());
        if (result != null && !result.getStatusMessage().equals(""))
        {
            return result.getStatusMessage();
        }
        return "";
    }

    public boolean isTenantExist()
    {
        Result result = results.get(getGuid());
        if (result != null && result.isTenantExist() )
        {
            return true;
        }
        return false;
    }

    public String getResultTenantName()
    {
        Result result = results.get(getGuid());
        if (result != null && result.getTenantName() != null )
        {
            return result.getTenantName();
        }
        return "";
    }

    /**
     * Background worker that creates one tenant and reports only through the Result it stores and
     * the Progress it completes.
     */
    public static class TenantCreationThread extends DSMLogThread
    {
    	protected static final Log log = LogFactory.getLog(TenantCreationThread.class);

        String tenantName = null;
        Integer databaseServerID = null;
        String language = null;
        String country = null;
        String timeZoneID = null;
        String adminAcct = null;
        String adminPass = null;
        String adminEmail = null;
        String fromEmailAddress = null;

        Progress progress = null;
        UserContext context = null;

        String baseURL = null;
        String createType = null;

        public TenantCreationThread(String tenantName, Integer databaseServerID, String language, String country, String timeZoneID,
                              String adminAcct, String adminPass, String adminEmail,
                              String fromEmailAddress, Progress progress, UserContext context,
                              String baseURL, String createType)
        {
            super(context);
            this.tenantName = tenantName;
            this.databaseServerID = databaseServerID;
            this.language = language;
            this.country = country;
            this.timeZoneID = timeZoneID;
            this.adminAcct = adminAcct;
            this.adminPass = adminPass;
            this.adminEmail = adminEmail;
            this.fromEmailAddress = fromEmailAddress;
            this.progress = progress;
            this.context = context;
            this.baseURL = baseURL;
            this.createType = createType;
        }

        @Override
        public void run() {
            Result result = new Result();
            TenantAPI tenantAPI = new TenantAPI();

            // Always true, so every tenant created through this wizard is passed to addTenant as a
            // trial account.
            boolean isTrialAccount = true;
            try
            {
                TenantElement tenantElement = new TenantElement(tenantName, language, country, timeZoneID);
                tenantElement.setDatabaseServerID(databaseServerID);
                // EMAIL mode generates a 12-character password, creates the tenant with it, and
                // then mails that same password to the admin address.
                if (createType.equals(EMAIL))
                {
                    try
                    {
                        String password = PasswordUtilities.generatePassword(12);
                        tenantAPI.addTenant(tenantElement, adminAcct, password, adminEmail, null, context, false, isTrialAccount, false, null);
                        tenantAPI.sendPasswordByEmail(tenantName, adminAcct, password, adminEmail, fromEmailAddress, baseURL, context);
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        log.error("can not generator password.");
                    }
                }
                else if (createType.equals(CONFIRM))
                {
                    // CONFIRM differs from PASSWORD only in passing true and the base URL to
                    // addTenant.
                    tenantAPI.addTenant(tenantElement, adminAcct, adminPass, adminEmail, null, context, true, isTrialAccount, false, baseURL);
                }
                else if (createType.equals(PASSWORD))
                {
                    tenantAPI.addTenant(tenantElement, adminAcct, adminPass, adminEmail, null, context, false, isTrialAccount, false, null);
                }
                else
                {
                    // The user-supplied value is sanitized before logging. The early return still
                    // runs the finally block, which stores a Result with UNDEFINED status.
                    log.error("Unsupported Create Type: " + StringUtilities.sanitizeUserInputForLog(createType));
                    return;
                }

                result.setOperationStatus(OPERATION_STATUS.SUCCESS);
                result.setStatusMessage("Create new tenant successful");
            }
            catch (ObjectExistsException e)
            {
                // A name collision is flagged so that canContinue blocks and
                // canGoBackAfterProgress allows a return to rename; the message is formatted in
                // the creating user's locale.
                result.setTenantExist(true);
                result.setTenantName(tenantName);
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());
                result.setStatusMessage(rm.format("tenantCreationWizard.failure.exist", tenantName));
            }
            catch (Exception e){
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());
                result.setStatusMessage(rm.getString("tenantCreationWizard.failure"));
                // Creation refused during an upgrade is logged at info and any other failure at
                // error; both show the same generic message.
                if (e instanceof TenantSchemaCreationLocker.MTTenantSchemaCreationDisallowedDuringUpgradeException) {
                    // this is an expected condition, so it is only logged as info
                    log.info("Unable to create tenant due to an exception, but this is expected",e);
                } else {
                    log.error("Unable to create tenant due to an exception",e);
                }
            }
            finally
            {
                // Stores the Result before marking Progress complete, so a page that reacts to
                // completion finds the Result. This runs on every exit path, including the early
                // return.
                setResult(progress.getGuid(), result);
                progress.setComplete();
            }
        }
    }

    /**
     * Column width resolved for the bean's current locale.
     */
    public int getModuleNameColumnWidth()
    {
        return TENANT_CREATION_WIZARD_COLUMN.getWidth(locale);
    }

    public boolean getErrors() {
        return errors;
    }

    public String getSummaryErrorMessage() {
        return summaryErrorMessage;
    }

    /**
     * Called from the worker thread; it replaces any earlier Result under the same guid.
     */
    public static void setResult(String guid, Result result)
    {
        results.put(guid, result);
    }

    /**
     * Wizard width looked up under the tenantCreationWizard key for the ResourceManager's locale,
     * usable without a bean instance.
     */
    public static int getWidth(ResourceManager rm)
    {
        return new CommonBean.Width(rm.getLocale()).wizardWidth(CoreNamespace.CNS, "tenantCreationWizard");
    }

    /**
     * Outcome of one creation attempt, filled by the worker and read by request threads through
     * the results map.
     */
    public static class Result
    {
        private OPERATION_STATUS  operationStatus;
        private String statusMessage;
        private String tenantName = "";
        private boolean isTenantExist = false;

        /**
         * A fresh Result is UNDEFINED, with an empty message, an empty tenant name and no exists
         * flag.
         */
        public Result()
        {
            this.operationStatus = OPERATION_STATUS.UNDEFINED;
            this.statusMessage = "";
        }

        /**
         * Sets status and message only; tenantName stays empty and isTenantExist stays false.
         */
        public Result(OPERATION_STATUS operationStatus, String statusMessage)
        {
            this.operationStatus = operationStatus;
            this.statusMessage = statusMessage;
        }

        public OPERATION_STATUS getOperationStatus()
        {
            return operationStatus;
        }

        public String getStatusMessage()
        {
            return statusMessage;
        }

        public void setOperationStatus(OPERATION_STATUS operationStatus)
        {
            this.operationStatus = operationStatus;
        }

        public void setStatusMessage(String statusMessage)
        {
            this.statusMessage = statusMessage;
        }

        public void setTenantExist(boolean isTenantExist )
        {
            this.isTenantExist  = isTenantExist;
        }

        public boolean isTenantExist()
        {
            return this.isTenantExist;
        }

        public void setTenantName(String tenantName )
        {
            this.tenantName  = tenantName;
        }

        public String getTenantName()
        {
            return this.tenantName;
        }
    }

    public String getTenantName()
    {
        return tenantName;
    }

    public List<TenantDatabaseServer> getDatabaseServerList()
    {
        return databaseServerList;
    }

    public Integer getDatabaseServerID() {
		return databaseServerID;
	}

	/**
	 * Scans the offered servers for the selected ID. It returns null when none matches, including
	 * when no ID is selected yet, and keeps the last match if an ID repeats.
	 */
	public TenantDatabaseServer getDatabaseServer() {
		TenantDatabaseServer databaseServer = null;

		for (TenantDatabaseServer db: getDatabaseServerList()) {
			if (db.getTenantDatabaseServerID().equals(databaseServerID)) {
				databaseServer = db;
			}
		}
		return databaseServer;
	}

    public String getLocale()
    {
        return localeString;
    }

    public String getLanguageOptions() {
        // Builds the language options from the current locale string and the user context.
        return LocaleUtilities.getLocaleOptionsByUserLocale(getLocale(), context);
    }


    public String getTimeZoneID()
    {
        return timeZoneID;
    }

    public String getPasswordConfigType()
    {
    	return passwordConfigType;
    }

    public String getAdminAcct()
    {
        return adminAcct;
    }

    public String getPassword()
    {
        return adminPass;
    }

    public String getPassword2()
    {
        return adminPass2;
    }

    public String getAdminEmail()
    {
        return adminEmail;
    }

    /**
     * Lists only the active rules under the header, one per line, each prefixed by a newline, a
     * tab and a bullet. It returns an empty string when no rule is active, so the header never
     * appears alone. With a minimum of 8 and the special rule on, the output is the header plus
     * two bullet lines.
     */
    public String getPasswordRules()
    {
    	StringBuilder buffer = new StringBuilder(PlatformResources.PASSWORD_RULE_HEADER.getString(locale));
    	String prefix = "\n\t" + "\u2022" + " ";
    	boolean show = false;

    	if (passwordMinimumLength > 0)
    	{
    		buffer.append(prefix + PlatformResources.PASSWORD_RULE_LENGTH.format(locale, passwordMinimumLength));
    		show = true;
    	}
    	if (passwordRequireMix)
    	{
    		buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_MIXED.getString(locale));
    		show = true;
    	}
    	if (passwordRequireCase)
    	{
    		buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_CASE.getString(locale));
    		show = true;
    	}
    	if (passwordRequireSpecial)
    	{
    		buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_SPECIAL.getString(locale));
    		show = true;
    	}
    	if (passwordRequireNotSameAsUser)
    	{
    		buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_NOT_SAME_AS_USER.getString(locale));
    		show = true;
    	}

    	if (show)
    	{
    		return buffer.toString();
    	}
    	else
    	{
    		return "";
    	}
    }

    public String getNewTenantTemplateFrom()
    {
        // Describes the template new tenants are built from: the installer's when no template is
        // stored, otherwise the source tenant's name and its last generation time formatted for
        // the user.
        TenantTemplate tenantCustomFile = TenantTemplateService.getInstance().getTenantTemplateWithoutFile();
        String message;

        if (tenantCustomFile == null)
        {
            message = rm.format("settings.fieldset.tenants.template.from", rm.getString("settings.fieldset.tenants.template.fromInstaller"));
        }
        else
        {
            String fromTenant = rm.format("settings.fieldset.tenants.template.fromTenant",
                    tenantCustomFile.getTenantName(), DateUtilities.getDatetimeWithSeconds(context, tenantCustomFile.getLastGeneration()));
            message = rm.format("settings.fieldset.tenants.template.from", fromTenant);
        }
        return message;
    }

    public boolean isT0Context()
    {
        return this.context.isT0();
    }

    public boolean isMultiTenantReady()
    {
        return MultiTenantHelper.isMultiTenantReady(this.context);
    }
}
