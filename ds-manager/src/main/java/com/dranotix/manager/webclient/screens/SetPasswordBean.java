/*
 * Backs a modal dialog that sets an administrator's password. Every request loads the target
 * administrator, checks the caller's set-password rights and reads the password policy settings
 * into fields, which serve both the save path and getPasswordRules. A postback for a non-external
 * account reads the submitted fields and requires them to match. It checks the old password when
 * the target is the signed-in user, stores a hash, validates against the policy, records a system
 * event and commits. Validation and save failures become error messages on the bean rather than
 * exceptions, and isAllowed and isCompleted tell the view how the request ended.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.SpecialAdministratorRights;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.Date;
import java.util.List;

public class SetPasswordBean extends ModalBean {
    private Integer administratorID = 0;
    private String password = "";
    private String password2 = "";
    private String adminName = "";
    private String oldPassword = "";
    private int passwordMinimumLength = 0;
    private boolean passwordRequireMix = false;
    private boolean passwordRequireCase = false;
    private boolean passwordRequireSpecial = false;
    private boolean passwordRequireNotSameAsUser = false;
    /**
     * True only when the target is the signed-in administrator; then the old password must verify
     * before anything is changed.
     */
    private boolean validateOldPassword = false;
    /**
     * For an external account the dialog still loads, but processRequest returns before any
     * submitted field is read.
     */
    private boolean external = false;

    /**
     * Stays false when the rights check fails, so the view can hide the form.
     */
    private boolean allowed = false;
    /**
     * Set only after a successful commit.
     */
    private boolean completed = false;
    
    public static final int DIALOG_DEFAULT_WIDTH = 430;
    public static final int DIALOG_DEFAULT_HEIGHT = 330;

    @Override
    public boolean processRequest() throws ModelException {
        administratorID = getParameterAsInteger("administratorID");
        {
            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                // Builds the rights object from the list fetched for the requested ID, and the
                // next check looks up its flag by that same ID.
                List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria().where("AdministratorID", administratorID), connection);
                SpecialAdministratorRights rights = new SpecialAdministratorRights(administrators, connection);
                // A denied caller gets an error message and an early return, so neither the
                // account details nor the policy settings are loaded.
                if (!rights.getAdministratorSetPasswordRights().get(administratorID)) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    return true;
                } else {
                    allowed = true;
                }
                adminName = administrators.get(0).getUsername();
                external = administrators.get(0).isExternal();
                // Loaded on every request, not only on postback, so getPasswordRules can list the
                // policy when the form first renders.
                passwordMinimumLength           = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength,             connection).getValueAsInt();
                passwordRequireMix              = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix,                connection).getValueAsBoolean();
                passwordRequireCase             = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase,               connection).getValueAsBoolean();
                passwordRequireSpecial          = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial,            connection).getValueAsBoolean();
                passwordRequireNotSameAsUser    = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser,      connection).getValueAsBoolean();
            } catch (Exception ex) {
                throw new ModelException("Unable to load: ", ex);
            } finally {
                context.close(connection);
            }
        }

        validateOldPassword = administratorID.equals(context.getUserInfo().getID());

        // A first display ends here, with the fields empty and the policy loaded.
        if (!isPostback() || isExternal())
            return true;

        {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                // Read without trimming, so leading or trailing spaces are part of the password
                // and of the match check.
                password = getParameterAsStringNoTrim("password");
                password2 = getParameterAsStringNoTrim("password2");
                oldPassword = getParameterAsStringNoTrim("oldPassword");

                // A mismatch is caught below as a ValidationException: the user sees the message
                // and nothing is saved.
                if (!password.equals(password2))
                    throw new ValidationException(PlatformResources.PASSWORD_ERROR_DO_NOT_MATCH);

                // permission to set this password has already been processed
                Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, transaction);

                if (validateOldPassword) {
                    String existingPassword = administrator.getPassword();
                    if (!HashService.verify(oldPassword, existingPassword))
                        throw new ValidationException(new Resource(CoreNamespace.CNS,"error.incorrectOldPassword"));
                }

                // Both the hash and the cleartext are set before validate runs, so a policy
                // failure throws before save and no commit happens.
                administrator.setPassword(HashService.hash(password));
                administrator.setCleartextPassword(password);

                administrator.validate(true, passwordMinimumLength, passwordRequireMix,
                        passwordRequireCase, passwordRequireSpecial, false,
                        passwordRequireNotSameAsUser, transaction);

                // The change time is stamped only after validation has passed.
                administrator.setLastPasswordChange(new Date());
                administrator.save(transaction);

                SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_PASSWORD_SET,
                        Administrator.class, administrator.getAdministratorID(), administrator.getUsername(),
                        transaction);

                // The commit comes before the completed flag and the alert poke, so a failed
                // commit leaves completed false.
                context.commit(transaction);
                this.completed = true;
                Alerts.poke(context);
            } catch (ValidationException ex) {
                // Validation failures show their own localized message; the catch below logs
                // anything else and shows only a generic text.
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            } finally {
                // Runs on every path, including after a successful commit.
                context.rollback(transaction);
            }
            // Returns true whether the save succeeded or failed; the outcome is carried by the
            // message and isCompleted.
            return true;
        }
    }

    public Integer getAdministratorID() { return administratorID; }

    public String getPassword() { return password; }
    public String getPassword2() { return password2; }
    public boolean validateOldPassword() { return validateOldPassword; }

    public boolean isExternal() { return external; }

    public String getOldPassword() { return oldPassword; }
    public String getAdminName()    { return adminName; }

    /**
     * Starts with the header and appends one bullet line per active rule. For example, a minimum
     * length of 8 plus the case rule gives the header, a length line and a case line. When no rule
     * is active it returns an empty string, so the header is never shown alone.
     */
    public String getPasswordRules() {
        StringBuilder buffer = new StringBuilder(PlatformResources.PASSWORD_RULE_HEADER.getString(locale));
        // Each rule starts on a new line, indented by a tab and a bullet.
        String prefix = "\n\t\u2022 "; //bullet
        boolean show = false;
        if (passwordMinimumLength > 0) { buffer.append(prefix + PlatformResources.PASSWORD_RULE_LENGTH.format(locale, passwordMinimumLength)); show = true; }
        if (passwordRequireMix) { buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_MIXED.getString(locale)); show = true; }
        if (passwordRequireCase) { buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_CASE.getString(locale)); show = true; }
        if (passwordRequireSpecial) { buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_SPECIAL.getString(locale)); show = true; }
        if (passwordRequireNotSameAsUser) { buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_NOT_SAME_AS_USER.getString(locale)); show = true; }

        if (show)
            return buffer.toString();
        else
            return "";
    }

    public boolean isAllowed() { return allowed; }
    public boolean isCompleted() { return completed; }
}
