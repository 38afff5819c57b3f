/*
 * Runs a two-page forgot-password wizard: Input collects an account name and user name, and
 * Results follows once a reset email has been handled. canBegin requires multi-tenant mode, stores
 * the primary system context in t0Context and reads the feature setting, so it must run before
 * next or the SMTP checks use that context. loadData fills the fields from request parameters and,
 * on first load, from remembered sign-in cookies. Leaving Input checks the setting, the SMTP
 * configuration and the user name. It then calls getSignInModalCommand, which replaces the
 * administrator's temporary password and builds an encoded sign-in link that is emailed to them.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.email.Email;
import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.commoncore.exceptions.UserInputException;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.TemporaryPassword;
import com.dranotix.manager.core.db.TemporaryPasswordPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.EmailUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ModalWizardBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class PasswordResetBean extends ModalWizardBean {

    public static final String PAGE_INPUT = "Input";
    public static final String PAGE_RESULTS = "Results";

    public static enum ErrorMessageTextType {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * Page order is Input, Results, Close, which getStartingPage and the PAGE_ constants rely on.
     */
    public static FlowWizardModelBean.Flow FLOW = new FlowWizardModelBean.Flow(new String[] { PAGE_INPUT, PAGE_RESULTS, "Close" },
                                       new int[] { 0 },
                                       null,
                                       new int[] { 1 });

    /**
     * Stays null until canBegin runs; next and validateSmtpSettings use it for primary-tenant
     * settings, lookups and mail.
     */
    private Context t0Context = null;
    /**
     * Localized text of the last validation failure; getErrorMessage prefers it over the screen
     * message.
     */
    private String errorMessage = "";
    private ErrorMessageTextType errorMessageTextType = ErrorMessageTextType.ERROR;
    private boolean highlightTenantAccount = false;
    private boolean highlightUsername = false;
    private String tenantName = "";
    private String administratorName = "";

    public static final int DIALOG_DEFAULT_HEIGHT = 280;
    public static final int DIALOG_DEFAULT_WIDTH = 500;

    /**
     * Resolves the dialog width for the locale through CommonBean.Width, falling back to 500.
     */
    public static int getWidth(final ResourceManager rm) {
        return new CommonBean.Width(rm.getLocale()).screenWidth(CoreNamespace.CNS, "passwordReset", DIALOG_DEFAULT_WIDTH);
    }

    /**
     * Mirrors the forgot-password system setting; isNextDisabled and isPageDisabled read it, and
     * it is refreshed in canBegin and again in next.
     */
    private boolean showForgotPassword = false;

    @Override
    public boolean canBegin() throws ModelException {
        // Any failure here, including the multi-tenant check, is rethrown as a ModelException
        // carrying only the original message, so the dialog does not open.
        try {
            t0Context = Tenants.getT0SystemContext();
            if (!ManagerGlobals.isMultiTenant(t0Context)) {
                throw new ModelException(PlatformResources.ERROR_MULTITENANT_MODE_NOT_ENABLED.getString(context));
            }
        } catch (final Exception ex) {
            throw new ModelException(ex.getMessage());
        }
        try {
            validateShowForgotPassword();
        } catch (ValidationException ex) {
            // the dialog still opens but stays disabled; the setting is checked again in next().
        }
        return true;
    }

    @Override
    public FlowWizardModelBean.Flow getFlow() {
        return FLOW;
    }

    @Override
    public String getStartingPage() {
        return PAGE_INPUT;
    }

    @Override
    public void loadData() throws ModelException {
        // Parameters are read on every request, so a postback keeps whatever the user typed.
        tenantName = getParameterAsString("account");
        administratorName = getParameterAsString("username");
        if (!isPostback()) {
            String accountNameFromCookie = "";
            String userNameFromCookie = "";
            try {
                // The servlet API returns null rather than an empty array when the request has no
                // cookies, hence the check.
                final Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for (int i = 0; i < cookies.length; i++) {
                        final Cookie c = cookies[i];
                        final String name = c.getName();
                        if (c.getValue() != null) {
                            if ("lastAccountName".equals(name)) {
                                // Cookie values are Base64-encoded UTF-8, so a cookie holding the
                                // Base64 of "admin" yields the name "admin".
                                accountNameFromCookie = new String(Base64.decodeBase64(c.getValue()), "UTF-8");
                            }
                            if ("lastUsername".equals(name)) {
                                userNameFromCookie = new String(Base64.decodeBase64(c.getValue()), "UTF-8");
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException cannotOccur) {
                // UTF-8 support is guaranteed by the Java platform, so this branch cannot be
                // reached.
                ;
            }
            // Cookie values only fill fields that are still blank, so a parameter in the request
            // always wins.
            if (StringUtils.isNotBlank(accountNameFromCookie) && StringUtils.isBlank(tenantName)) {
                tenantName = accountNameFromCookie;
            }
            if (StringUtils.isNotBlank(userNameFromCookie) && StringUtils.isBlank(administratorName)) {
                administratorName = userNameFromCookie;
            }
        }
    }

    public static class GetSignInModalCommandResult {

        private String link = "";
        private String email = "";

        public GetSignInModalCommandResult(String link, String email) {
            this.link = link;
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public String getLink() {
            return link;
        }
    }

    /**
     * Resolves the tenant, then the administrator, then replaces their temporary password and
     * returns an encoded sign-in link with the administrator's email. Unknown tenants or users
     * raise UserInputException, while a missing email raises a plain Exception. When
     * forcePasswordUpdate is true no email is needed and an empty address is returned.
     */
    public static GetSignInModalCommandResult getSignInModalCommand(String userName, String accountName, final Context t0SystemContext, ResourceManager rm, boolean forcePasswordUpdate) throws UserInputException, Exception {
        Context tenantContext = null;
        Tenant tenant = new Tenant();
        // The primary tenant is served from the primary context itself, so no tenant row is looked
        // up and the default Tenant is never read.
        final boolean isT0 = Tenant.isNameOfPrimaryTenant(accountName);
        try (T0Connection t0Connection = t0SystemContext.beginT0Connection()) {
            // first, try to find the tenant.
            if (!isT0) {
                // The match is case-insensitive and the first row is taken when several match.
                final List<Tenant> tenantList = TenantPeer.doSelect(Tenant.NAME.where(Where.EQUAL_CASE_INSENSITIVE, accountName), t0Connection);
                if (tenantList.isEmpty()) {
                    throw new UserInputException("No such tenant " + accountName);
                }
                tenant = tenantList.get(0);
                tenantContext = Tenants.getTenantSystemContext(tenant.getTenantID());
            } else {
                tenantContext = t0SystemContext;
            }
            // next, find the administrator.
            Administrator administrator = null;
            try (TNConnection tnConnection = tenantContext.beginConnection()) {
                // The administrator is searched in the tenant's own database, again
                // case-insensitively, taking the first match.
                final Criteria administratorCriteria = new Criteria()
                        .where("Username", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, userName);
                List<Administrator> administratorList = null;
                administratorList = AdministratorPeer.doSelect(administratorCriteria, tnConnection);
                if (administratorList.isEmpty()) {
                    throw new UserInputException("No such administrator " + userName);
                }
                administrator = administratorList.get(0);
            }
            String emailAddress = "";
            if (!forcePasswordUpdate) {
                // next, find the email address and ensure it is a valid target
                emailAddress = administrator.getEmailAddress();
                if (emailAddress.isEmpty()) {
                    throw new Exception("No email address for " + userName);
                }
            }
            // delete all old temporary passwords
            Where where1 = null;
            if (isT0) {
                // Primary-tenant rows have a null TenantID, so the filter must use IS_NULL rather
                // than an equality.
                where1 = new Where("TenantID", Where.Operator.IS_NULL);
            } else {
                where1 = new Where("TenantID", tenant.getTenantID());
            }
            final Where where2 = new Where("AdministratorID", administrator.getAdministratorID());
            // Clearing earlier rows for this tenant and administrator pair leaves only the
            // password created below in force.
            TemporaryPasswordPeer.doDelete(new Where(where1, Where.AND, where2), t0Connection);
            // create a new password and save it.
            final TemporaryPassword password = new TemporaryPassword();
            if (!isT0) {
                password.setTenantID(tenant.getTenantID());
            }
            password.setAdministratorID(administrator.getAdministratorID());
            password.generatePassword();
            password.setDate(new Date());
            // Temporary passwords live in the primary database for every tenant, so they are saved
            // through the primary connection.
            password.save(t0Connection);
            // now make a URL that calls the dialog
            StringBuilder link = new StringBuilder();
            // The decoded text looks like
            // "password0=<value>&forcePasswordUpdate=false|<width>|401", three fields split by
            // '|'.
            link.append("password0=");
            link.append(password.getValue());
            link.append("&forcePasswordUpdate=");
            link.append(forcePasswordUpdate ? "true" : "false");
            link.append('|');
            link.append(PasswordUpdateBean.getWidth(rm));
            link.append('|');
            link.append(401);
            // URL-safe Base64 without padding lets the link sit in a query parameter unescaped;
            // getBytes uses the platform default charset.
            return new GetSignInModalCommandResult(Base64.encodeBase64URLSafeString(link.toString().getBytes()), emailAddress);
        }
    }

    @Override
    public void next(String fromPage, String toPage) throws ValidationException {
        // Only leaving the Input page does work; other transitions pass through unchanged.
        if (fromPage.equals(PAGE_INPUT)) {
            validateShowForgotPassword();
            try {
                // The detailed SMTP reason goes to the screen message, while the page error is
                // replaced by the generic could-not-send text.
                validateSmtpSettings();
            } catch (ValidationException ex) {
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                throw new ValidationException(new Resource(CoreNamespace.CNS, "passwordReset.couldNotSendEmail"));
            }
            // Runs after the setting and SMTP checks, so a blank user name is reported only when
            // email could actually be sent.
            validateInput();

            final Context context = t0Context;

            GetSignInModalCommandResult getSignInModalCommandResult;

            try {
                getSignInModalCommandResult = getSignInModalCommand(administratorName, tenantName, context, rm, false);
                // The resulting URL has the form <prefix>/SignIn.screen?modalCommand=<encoded
                // link>, which the sign-in screen opens as the update-password modal.
                String targetURL = getBaseURL();
                targetURL += "/SignIn.screen?modalCommand=";
                targetURL += getSignInModalCommandResult.getLink();

                Email email =new Email();
                email.addTo(getSignInModalCommandResult.getEmail());
                email.setSubject(rm.getString("passwordReset.emailSubject"));
                // The greeting uses the name as the user typed it, not the stored username, whose
                // case may differ.
                email.setMsg(rm.format("passwordReset.emailTemplate", new Object[] {administratorName, targetURL}));

                final SMTPMailer mailer = EmailUtilities.getConfiguredSMTPMailer(context);
                mailer.send(email);
            } catch (UserInputException ex) {
                // unknown tenant or administrator: only the message is logged and no error is shown.
                log.warn("Could not send password reset email: " + ex.getMessage());
            } catch (Exception ex) {
                // any other failure is reported to the user.
                log.warn("Could not send password reset email: " + ex.getMessage());
                throw new ValidationException(new Resource(CoreNamespace.CNS, "passwordReset.couldNotSendEmail"));
            }
        }
    }

    protected String getBaseURL() {
        return ManagerGlobals.getUrlPrefix();
    }

    private void validateShowForgotPassword() throws ValidationException {
        // The setting is always read from the primary tenant, whichever tenant the request names.
        showForgotPassword = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.showForgotPassword);
        if (!showForgotPassword) {
            final Resource errorMessageResource = PlatformResources.ERROR_PASSWORD_RESET_NOT_AVAILABLE;
            errorMessage = errorMessageResource.getString(locale);
            log.info(errorMessage);
            throw new ValidationException(errorMessageResource);
        }
    }

    private void validateSmtpSettings() throws ValidationException {
        TNConnection connection = null;
        // The SMTP URL is read for the current context, and the forceT0SMTPSettings flag is passed
        // alongside it; an empty URL stops the check before any connection is opened.
        final String smtpURL = Settings.loadTNSystemSettingAsString(SystemSettingEditable.smtpUrl, SystemSettingEditable.forceT0SMTPSettings, context);
        if (smtpURL.equals("")) {
            final Resource errorMessageResource = PlatformResources.ERROR_NO_SMTP_CONNECT;
            errorMessage = errorMessageResource.getString(locale);
            log.info(errorMessage);
            throw new ValidationException(errorMessageResource);
        }
        try {
            connection = t0Context.beginConnection();
            final String fromEmailAddress = Settings.loadSystemSetting(SystemSettingEditable.smtpFromEmail, connection).getValueAsString();
            if (fromEmailAddress.equals("")) {
                final Resource errorMessageResource = PlatformResources.ERROR_NO_SMTP_SETTING;
                errorMessage = errorMessageResource.getString(locale);
                log.info(errorMessage);
                // This throw sits inside the try, so the catch below also logs it as an error and
                // throws again with the same resource.
                throw new ValidationException(errorMessageResource);
            }
        } catch (Exception ex) {
            // wrap the exception
            final Resource errorMessageResource = PlatformResources.ERROR_NO_SMTP_SETTING;
            errorMessage = errorMessageResource.getString(locale);
            log.error("Unable to load SMTP setting.", ex);
            log.info(errorMessage);
            throw new ValidationException(errorMessageResource);
        } finally {
            t0Context.close(connection);
        }
        try {
            final SMTPMailer mailer = EmailUtilities.getConfiguredSMTPMailer(t0Context);
            if (mailer == null) {
                final Resource errorMessageResource = PlatformResources.ERROR_NO_SMTP_SETTING;
                errorMessage = errorMessageResource.getString(locale);
                log.info(errorMessage);
                // The catch below also takes this throw, so a null mailer surfaces as
                // ERROR_NO_SMTP_CONNECT rather than ERROR_NO_SMTP_SETTING.
                throw new ValidationException(errorMessageResource);
            }
        } catch (Exception ex) {
            // wrap the exception
            final Resource errorMessageResource = PlatformResources.ERROR_NO_SMTP_CONNECT;
            errorMessage = errorMessageResource.getString(locale);
            log.error(errorMessage, ex);
            throw new ValidationException(errorMessageResource);
        }
    }

    private void validateInput() throws ValidationException {
        // Resets the earlier message first, so a passing check leaves no stale error behind.
        errorMessage = "";
        if (administratorName.isEmpty()) {
            highlightUsername = true;
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
    }

    @Override
    public String getTitle() {
        return rm.getString("passwordReset.title");
    }

    @Override
    public String getNextLabel() {
        return PlatformResources.BUTTON_OK.getString(locale);
    }

    @Override
    public boolean isBackDisabled() {
        return true;
    }

    @Override
    public boolean isNextDisabled() {
        // Next is enabled only on Input and only while the feature is on; on Results it stays
        // disabled.
        return !isPage(PAGE_INPUT) || !showForgotPassword;
    }

    public boolean isPageDisabled() {
        return !showForgotPassword;
    }

    public ErrorMessageTextType getErrorMessageTextType() {
        return errorMessageTextType;
    }

    /**
     * Returns the local validation text if set, otherwise the screen message, otherwise an empty
     * string, so it never returns null.
     */
    public String getErrorMessage() {
        if ((errorMessage != null) && (!errorMessage.isEmpty())) {
            return errorMessage;
        }
        final String errorMessageText = getMessageText();
        if ((errorMessageText != null) && (!errorMessageText.isEmpty())) {
            return errorMessageText;
        }
        return "";
    }

    public boolean isHighlightTenantAccount() {
        return highlightTenantAccount;
    }

    public boolean isHighlightUsername() {
        return highlightUsername;
    }

    public String getAccount() {
        return tenantName;
    }

    public String getUsername() {
        return administratorName;
    }
}
