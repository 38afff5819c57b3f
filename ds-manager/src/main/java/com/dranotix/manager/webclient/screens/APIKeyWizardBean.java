/*
 * Handles one request of the API key wizard. processRequest reads administratorID to pick the mode
 * and checks the matching right, then loads the key and the roles that can be assigned. On first
 * display it fills the form and returns. On a postback it reads the posted fields and runs the
 * posted command: saves, lock changes and new secrets go through APIKeyAPI.save with the loaded
 * Administrator, and deletion goes through APIKeyDeleteCommand. The fields set here are what
 * configureButtons, canSave, canDelete and the page's getters read afterwards.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.APIKeyDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.util.APIKeyCache;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.base.apikey.impl.APIKeyAPI;
import com.pelsavio.ds.api.base.apikey.objects.APIKey;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

/**
 * Wizard for API keys, which are administrator accounts that sign in with a secret key. Mode 0
 * makes a key (SCREEN_PROPERTIES, then SCREEN_SECRET, which shows its secret this once: the secret
 * is stored nowhere). Mode 1 shows an existing key's properties, which Finish saves; the key can be
 * locked, unlocked, deleted or given a new secret (shown once; the old one stops working). Without
 * a key ID (0, as the list's New gives) the wizard always makes a new key.
 */
public class APIKeyWizardBean extends WizardModelBean {
    public static final int MODE_NEW = 0;
    public static final int MODE_PROPERTIES = 1;

    public static final int SCREEN_PROPERTIES = 0;
    public static final int SCREEN_SECRET = 1;

    private int mode = MODE_NEW;
    private Integer administratorID = 0;

    private String keyName = "";
    private String description = "";
    /**
     * Null until it is copied from a stored key or read from a post; a new key's first display
     * leaves it null.
     */
    private Integer roleID = null;
    private String localeString = "";
    private String timeZoneID = "";
    private String expiryDate = "";
    /** The stored key's state and creation time (mode 1). */
    private Administrator administrator = new Administrator();
    /** The secret key ("keyGUID:secret", or "tenantGUID:keyGUID:secret"), set only on SCREEN_SECRET. */
    private String secretKey = "";
    /**
     * Reloaded on every request, postbacks included, so the role choice can be drawn again after
     * an error message.
     */
    private List<AdministratorRole> administratorRoles = null;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // A missing parameter counts as 0.
        administratorID = getParameterAsInteger("administratorID");
        if (administratorID == null) {
            administratorID = 0;
        }
        // ID 0 forces MODE_NEW whatever mode is posted, so administratorID=0 with mode=1 still
        // makes a new key; any other ID takes the posted mode.
        mode = administratorID == 0 ? MODE_NEW : getParameterAsInt("mode");

        // Only the create or view right is checked here; the update and delete rights feed canSave
        // and canDelete.
        if (!can(mode == MODE_NEW ? Rights.Right.API_KEY_CREATE : Rights.Right.API_KEY_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // The connection serves only this loading and is closed before any command runs.
        try (TNConnection connection = context.beginConnection()) {
            if (mode != MODE_NEW) {
                administrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                // Other administrators and microservice keys are not API keys of this wizard.
                if (!administrator.isAPIKey() || administrator.isMicroserviceAPIKey()) {
                    throw new ObjectNotFoundSQLException("Object not found.");
                }
            }
            administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
        } catch (Exception ex) {
            // Every loading failure, including the not-found thrown above, ends the request as a
            // ModelException.
            throw new ModelException("Error loading data", ex);
        }

        // First display: nothing posted is read and no command runs.
        if (!isPostback()) {
            if (mode == MODE_NEW) {
                Locale defaultLocale = context.getDefaultLocale();
                // Gives the language_country form, for example "en_US", which getLanguageOptions
                // and the posted locale also use.
                localeString = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
                timeZoneID = context.getTenantInfo().getTimeZone().getID();
            } else {
                keyName = administrator.getUsername();
                description = administrator.getDescription();
                roleID = administrator.getAdministratorRoleID();
                localeString = administrator.getLanguage() + "_" + administrator.getCountry();
                timeZoneID = administrator.getTimeZone().getID();
                // A key with no APIKeyDate shows an empty expiry field.
                expiryDate = administrator.getAPIKeyDate() == null ? "" : DateUtilities.getDate(context, administrator.getAPIKeyDate());
            }
            return configureButtons(SCREEN_PROPERTIES);
        }

        parseParameters();
        // An existing key keeps its stored username; a posted keyName is only read for a new key.
        keyName = mode == MODE_NEW ? getParameterAsString("keyName") : administrator.getUsername();
        description = getParameterAsString("description");
        roleID = getParameterAsInteger("roleID");
        localeString = getParameterAsString("locale");
        timeZoneID = getParameterAsString("timezone");
        expiryDate = getParameterAsString("expiryDate");

        try {
            if (getStep() == SCREEN_SECRET) {
                // Close: the secret is not kept, so the window closes and the list shows the key.
                onloadPostOpener();
                onloadClose();
            } else if (mode != MODE_NEW && !administrator.getUserEditable()) {
                // A service account is not edited by administrators.
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } else if (isCommand("NEXTORFINISH")) {
                // Turns "en_US" into "en-US" for the APIKey update.
                APIKey update = new APIKey().withKeyName(keyName).withDescription(description).withRoleID(roleID)
                        .withLocale(localeString.replace('_', '-')).withTimeZone(timeZoneID);
                if (expiryDate.isEmpty()) {
                    // An empty field clears the date on the loaded administrator itself, not
                    // through the update.
                    administrator.setAPIKEYDate(null);
                } else {
                    // A date is read as midnight in the context's time zone; text that cannot be
                    // parsed ends in the ParseException branch below.
                    update.setExpiryDate(DateUtilities.parseDateTime(context, expiryDate, "00:00", context.getTimeZone()).getTime());
                }
                // The third argument is true only when creating.
                APIKey saved = new APIKeyAPI().save(administrator, update, mode == MODE_NEW, context);
                if (mode == MODE_NEW) {
                    // Only a new key's save hands back its secret; next moves on to SCREEN_SECRET,
                    // which shows it.
                    secretKey = saved.getSecretKey();
                    next();
                } else {
                    onloadPostOpener();
                    onloadClose();
                }
            } else if (isCommand("LOCK") || isCommand("UNLOCK")) {
                // LOCK saves active=false and UNLOCK saves active=true. The window stays open
                // while its opener is refreshed.
                new APIKeyAPI().save(administrator, new APIKey().withActive(isCommand("UNLOCK")), false, context);
                onloadPostOpener();
            } else if (isCommand("DELETE")) {
                new APIKeyDeleteCommand(administratorID, context).execute();
                onloadPostOpener();
                onloadClose();
            } else if (isCommand("NEWSECRET")) {
                // A new key GUID voids the old secret.
                String secret = APIKeyCache.generateKey(administrator, context);
                new APIKeyAPI().save(administrator, new APIKey(), false, context);
                // A T0 tenant gets "keyGUID:secret"; any other tenant is prefixed with its tenant
                // GUID. The GUID is read after the save.
                secretKey = (context.getTenantInfo().isT0() ? "" : context.getTenantInfo().getTenantGUID() + ":")
                        + administrator.getAPIKeyGUID() + ":" + secret;
                next();
            }
        } catch (ValidationException ve) {
            // Each error below only sets a message. The step does not change, so the wizard stays
            // where it was.
            setMessage(ScreenBean.Severity.ERROR, ve.getMessage(locale));
        } catch (ParseException pe) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_INVALID_INPUT.getString(locale));
        } catch (ForbiddenException | AuthorizationException ae) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        } catch (Exception ex) {
            // Another account (administrator or key) already has the name.
            if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
                // An integrity constraint violation is taken to mean the name is already used.
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.administratorUsernameInUse"));
            } else {
                log.error("Unable to save the API key: ", ex);
                setMessage(ScreenBean.Severity.ERROR, mode == MODE_NEW ? PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale)
                        : PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
            }
        }

        // After next() this gives the Close button; after an error on the properties screen it
        // gives Finish and Cancel again.
        return configureButtons(getStep());
    }

    /**
     * SCREEN_PROPERTIES: Finish (disabled when the key may not be saved) and Cancel; SCREEN_SECRET:
     * Close.
     */
    private boolean configureButtons(int buttonsForScreen) {
        if (buttonsForScreen == SCREEN_SECRET) {
            setButtonStateClose();
        } else {
            // Back is never offered, because the secret screen follows only from a successful
            // save.
            setButtonState(BUTTON_STATE_NO_BACK, canSave() ? BUTTON_STATE_FINISH : BUTTON_STATE_NO_FINISH, BUTTON_STATE_CANCEL);
        }
        return true;
    }

    /**
     * Whether the key may be changed: a new key, or an administrator-editable key with the update
     * right.
     */
    public boolean canSave() {
        // A new key can always be saved; an existing one needs the update right and an editable
        // account.
        return mode == MODE_NEW || (can(Rights.Right.API_KEY_UPDATE) && administrator.getUserEditable());
    }

    public boolean canDelete() {
        // Always false for a new key, since there is nothing stored to delete.
        return mode != MODE_NEW && can(Rights.Right.API_KEY_DELETE) && administrator.getUserEditable();
    }

    @Override
    public boolean isNew() {
        return mode == MODE_NEW;
    }

    public int getMode() {
        return mode;
    }

    public Integer getAdministratorID() {
        return administratorID;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getRoleID() {
        return roleID;
    }

    public List<AdministratorRole> getAdministratorRoles() {
        return administratorRoles;
    }

    public String getLanguageOptions() {
        // The options are built from localeString in its language_country form.
        return LocaleUtilities.getLocaleOptions(localeString);
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isActive() {
        return administrator.getActive();
    }

    public String getCreated() {
        // Empty when there is no creation time, as for a key not yet loaded.
        return administrator.getTimeAdminCreated() == null ? "" : DateUtilities.getDatetime(context, administrator.getTimeAdminCreated());
    }

    public String getSecretKey() {
        return secretKey;
    }
}
