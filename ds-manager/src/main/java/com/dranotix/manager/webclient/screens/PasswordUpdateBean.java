/*
 * Runs a two-page wizard that lets an administrator set a new password using a temporary password
 * value passed in the request. getStartingPage looks up that value in the T0 database and records
 * whether a row matched and whether it belongs to T0 or to a tenant. loadData then loads the
 * matching tenant's password policy and the administrator's username for the input page. next
 * validates the submitted pair against that policy, saves the new hash on the administrator,
 * records an event and deletes the temporary password. canBegin must run first, because every
 * database step goes through the T0 context it stores.
 */
package com.dranotix.manager.webclient.screens;

import com.google.common.base.Strings;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.TemporaryPassword;
import com.dranotix.manager.core.db.TemporaryPasswordPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.ClientSecurityManager;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ModalWizardBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PasswordUpdateBean extends ModalWizardBean {

  public static final int DIALOG_DEFAULT_HEIGHT = 375 + 26;
  public static final int DIALOG_DEFAULT_WIDTH = 400;

  public enum ErrorMessageTextType {
    ERROR,
    WARNING,
    INFO
  }

  public enum PAGE_RESULTS_MSG {
    SUCCESS,
    RESETLINK_EXPIRE
  }

  /**
   * Asks CommonBean.Width for the "passwordUpdate" screen width in the resource manager's locale,
   * passing DIALOG_DEFAULT_WIDTH (400) as the default value.
   */
  public static int getWidth(ResourceManager rm) {
    return new CommonBean.Width(rm.getLocale()).screenWidth(CoreNamespace.CNS, "passwordUpdate", DIALOG_DEFAULT_WIDTH);
  }

  public static final String PAGE_INPUT = "Input";
  public static final String PAGE_RESULTS = "Results";

  /**
   * Page names in flow order; getStartingPage, loadData, next and isNextDisabled compare against
   * PAGE_INPUT and PAGE_RESULTS.
   */
  public static final FlowWizardModelBean.Flow FLOW = new FlowWizardModelBean.Flow(
      new String[]{PAGE_INPUT, PAGE_RESULTS, "Close"},
      new int[]{0},
      null,
      new int[]{1});

  public static final String DEFAULT_T0_TENANT_NAME = "";

  /**
   * Set by canBegin and used by every method that opens a T0 connection or, for T0 users, an
   * administrator connection.
   */
  private Context t0Context = null;

  private String errorMessage = "";
  private ErrorMessageTextType errorMessageTextType = ErrorMessageTextType.ERROR;
  private boolean highlightPassword1 = false;
  private boolean highlightPassword2 = false;

  private String tenantName = DEFAULT_T0_TENANT_NAME;
  private String administratorName = "";
  private String password0 = "";
  /**
   * These policy fields keep their defaults until loadData fills them on the input page; a minimum
   * of 0 never triggers the length check, and the false flags skip their checks.
   */
  private int passwordMinimumLength = 0;
  private boolean passwordRequireMix = false;
  private boolean passwordRequireCase = false;
  private boolean passwordRequireSpecial = false;
  private boolean passwordRequireNotSameAsUser = false;
  private PAGE_RESULTS_MSG resultsMessage = null;

  private TemporaryPassword temporaryPassword = null;
  /**
   * True when the matched temporary password has no TenantID, so its administrator is looked up
   * through the T0 context itself.
   */
  private boolean isUserFromT0 = false;
  /**
   * Set when no temporary password row matched; loadData maps it to RESETLINK_EXPIRE on the
   * results page.
   */
  private boolean isPWNotExisInDB = false;
  /**
   * Set when the lookup in getStartingPage throws, so that loadData can fail the input page at
   * once.
   */
  private boolean isUnableToLoad = false;
  private boolean multiTenant = false;

  /**
   * Compared with the literal "true"; it selects the instructions text and turns on the reuse
   * check and the expired-password handling in next.
   */
  private String forcePasswordUpdate = "";

  @Override
  public boolean canBegin() throws ModelException {
    try {
      t0Context = Tenants.getT0SystemContext();
    } catch (Exception ex) {
      throw new ModelException(ex.getMessage());
    }
    return true;
  }

  @Override
  public FlowWizardModelBean.Flow getFlow() {
    return FLOW;
  }

  @Override
  public final String getStartingPage() {
    // The flag is read here, before the lookup, and formHiddenInputs sends it back with each later
    // request.
    forcePasswordUpdate = getParameterAsString("forcePasswordUpdate");
    return getStartingPage(getParameterAsString("password0"));
  }

  /**
   * An empty or null value goes straight to the input page with temporaryPassword still null, so
   * loadData then fails with "Missing password". A value with several matching rows takes the
   * first one.
   */
  public String getStartingPage(String password) {
    password0 = password;
    if (!Strings.isNullOrEmpty(password)) {
      // look up the temporary password
      try {
        List<TemporaryPassword> pwdList = getTempPasswordList(password);
        if (!pwdList.isEmpty()) {
          temporaryPassword = pwdList.get(0);
          if (temporaryPassword.getPropertyAsInteger("TenantID") == null) {
            isUserFromT0 = true;
          }
          return PAGE_INPUT;
        } else {
          isPWNotExisInDB = true;
          return PAGE_RESULTS;
        }

      } catch (SQLException ex) {
        // The input page is still returned; the failure surfaces when loadData checks
        // isUnableToLoad.
        isUnableToLoad = true;
        return PAGE_INPUT;
      }
    } else {
      return PAGE_INPUT;
    }
  }

  /**
   * Returns every T0 row whose Value equals the given string, or an empty list when none match.
   * Both failure paths throw a new SQLException with a fixed message, and the finally block closes
   * the T0 connection in every case.
   */
  protected List<TemporaryPassword> getTempPasswordList(String password) throws SQLException {
    T0Connection t0Connection = null;

    // get T0 connection
    try {
      t0Connection = t0Context.beginT0Connection();
    } catch (SQLException ex) {
      log.error("T0 database can't coneection.");
      throw new SQLException("T0 database can't coneection.");
    }

    try {
      Criteria passwordCriteria = new Criteria().where("Value", password);
      List<TemporaryPassword> passwordList = TemporaryPasswordPeer.doSelect(passwordCriteria, t0Connection);
      if (passwordList.size() > 1) {
        log.warn("duplicate password value Value");
      }

      return passwordList;
    } catch (SQLException ex) {
      log.warn("No such password");
      throw new SQLException("No such password");
    } finally {
      if (t0Context != null && t0Connection != null) {
        t0Context.close(t0Connection);
      }
    }
  }

  @Override
  public void loadData() throws ModelException {
    // Set by getStartingPage on a lookup failure; it is checked before any page-specific work.
    if (isUnableToLoad) {
      throw new ModelException("The getStartingPage method has an exception.");
    }

    if (isPage(PAGE_INPUT)) {
      Context tenantContext = null;
      T0Connection t0Connection = null;
      TNConnection tnConnection = null;

      try {
        // validate passowrd0 exist
        if (Strings.isNullOrEmpty(password0)) {
          throw new Exception("Missing password");
        }

        if (temporaryPassword == null) {
          throw new Exception("No such password");
        }

        // context, connections
        if (ManagerGlobals.isMultiTenant(t0Context)) {
          multiTenant = true;
        }
        // T0 users need no extra connection; for tenant users a T0 connection is opened only to
        // read the Tenant row and get that tenant's system context.
        if (isUserFromT0) {
          tenantContext = t0Context;
          tenantName = DEFAULT_T0_TENANT_NAME;
        } else {
          // multi mode
          // get T0 Connection
          t0Connection = t0Context.beginT0Connection();

          try {
            Tenant tenant = TenantPeer.retrieveByPK(temporaryPassword.getTenantID(), t0Connection);
            tenantContext = Tenants.getTenantSystemContext(tenant.getTenantID());
            tenantName = tenant.getName();
          } catch (SQLException ex) {
            throw new Exception("No such tenant " + temporaryPassword.getTenantID());
          }
        }

        // Policy settings and the administrator row are read from the tenant's own database, so
        // each tenant's rules apply to its administrators.
        tnConnection = tenantContext.beginConnection();

        // get Password policy
        passwordMinimumLength = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength,
            tnConnection).getValueAsInt();
        passwordRequireMix = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix,
            tnConnection).getValueAsBoolean();
        passwordRequireCase = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase,
            tnConnection).getValueAsBoolean();
        passwordRequireSpecial = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial,
            tnConnection).getValueAsBoolean();
        passwordRequireNotSameAsUser = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser,
            tnConnection).getValueAsBoolean();

        // get accout username
        try {
          Administrator administrator = AdministratorPeer.retrieveByPK(temporaryPassword.getAdministratorID(), tnConnection);
          // Kept for display and for the not-same-as-username check in validateInput.
          administratorName = administrator.getUsername();
        } catch (SQLException ex) {
          throw new Exception("No such administrator " + temporaryPassword.getAdministratorID());
        }
      } catch (SQLException ex) {
        throw new ModelException("Could not get connection: " + ex.getMessage());
      } catch (Exception ex) {
        throw new ModelException("Could not load data: " + ex.getMessage());
      } finally {
        // Each connection is closed only if it was opened, so T0 users, who never open a T0
        // connection here, skip the first close.
        if (t0Context != null && t0Connection != null) {
          t0Context.close(t0Connection);
        }

        if (tenantContext != null && tnConnection != null) {
          tenantContext.close(tnConnection);
        }
      }
    } else if (isPage(PAGE_RESULTS)) {
      // A missing temporary password leads straight to the results page, so the same page shows
      // either the expired-link message or the success message.
      resultsMessage = (isPWNotExisInDB) ? PAGE_RESULTS_MSG.RESETLINK_EXPIRE : PAGE_RESULTS_MSG.SUCCESS;
    }
  }

  @Override
  public void next(String fromPage, String toPage) throws ValidationException {

    // Only the input page submits data; the results page falls through with nothing to do.
    if (fromPage.equals(PAGE_INPUT)) {
      //Get form's parameters
      String newPassowrd = getParameterAsString("password1");
      String confirmNewPassword = getParameterAsString("password2");

      // Runs before any connection is opened, so a blank, mismatched or policy-breaking password
      // costs no database work.
      validateInput(newPassowrd, confirmNewPassword);

      //Init
      Context tenantContext = null;
      T0Connection t0Connection = null;
      TNConnection tnConnection = null;

      try {

        // validate passowrd0 exist
        if (Strings.isNullOrEmpty(password0)) {
          throw new Exception("Missing password");
        }

        if (temporaryPassword == null) {
          throw new Exception("No such password");
        }

        // get T0 Connection
        t0Connection = t0Context.beginT0Connection();

        // context, connections
        if (isUserFromT0) {
          tenantContext = t0Context;
          tenantName = DEFAULT_T0_TENANT_NAME;
        } else {
          // multi mode
          try {
            Tenant tenant = TenantPeer.retrieveByPK(temporaryPassword.getTenantID(), t0Connection);
            tenantContext = Tenants.getTenantSystemContext(tenant.getTenantID());
            tenantName = tenant.getName();
          } catch (SQLException ex) {
            throw new Exception("No such tenant " + temporaryPassword.getTenantID());
          }
        }

        tnConnection = tenantContext.beginConnection();

        // get accout username
        Administrator administrator = null;
        try {
          administrator = AdministratorPeer.retrieveByPK(temporaryPassword.getAdministratorID(), tnConnection);
        } catch (SQLException ex) {
          throw new Exception("No such administrator " + temporaryPassword.getAdministratorID());
        }

        // check the password are same
        String adminPassword = administrator.getPassword();
        // The reuse check applies only to forced updates and compares the new cleartext with the
        // stored hash through HashService.verify.
        if (forcePasswordUpdate.equals("true")
            && HashService.verify(newPassowrd, adminPassword)) {
          throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_REUSE);
        }

        // check the user password is expired or not
        boolean isAdministratorsPasswordExpired = false;
        // Evaluated before the new hash and change date are set, so it uses the administrator as
        // loaded.
        int administratorPasswordExpiry = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordExpiry,
            tenantContext).getValueAsInt();
        if (ClientSecurityManager.shouldAdministratorPasswordExpire(administrator, administratorPasswordExpiry)) {
          isAdministratorsPasswordExpired = true;
        }

        // Stores the hash, keeps the cleartext on the object for validatePassword, and stamps the
        // change time.
        administrator.setPassword(HashService.hash(newPassowrd));
        administrator.setCleartextPassword(newPassowrd);
        administrator.setLastPasswordChange(new Date());
        administrator.validatePassword(0, false, false, false, false, tnConnection);
        // On a forced update of an expired password the administrator's MFA disabled-until field
        // is set from DateUtilities.getSecondsFromNow(30).
        if (forcePasswordUpdate.equals("true")) {
          if (isAdministratorsPasswordExpired) {
            administrator.setMFfaDisabledUntil(DateUtilities.getSecondsFromNow(30));
          } else {
            // forced update without an expired password is an invalid state
            log.error("Invalid state, the force password flag is set but the user's password has not expired");
          }
        }
        // reset the failed logins to 0.
        administrator.setUnsuccessfulSignInAttempts(0);
        // Sign-in attempts are reset and the account is activated before the save, so both changes
        // are stored with the new password.
        administrator.setActive(true);
        administrator.save(tnConnection);
        administrator.auditUpdated(tnConnection);
        SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_PASSWORD_SET,
            Administrator.class, administrator.getAdministratorID(), administrator.getUsername(), tnConnection);

        administratorName = administrator.getUsername();

        //delete temporary password
        temporaryPassword.delete(t0Connection);

        resultsMessage = PAGE_RESULTS_MSG.SUCCESS;

      } catch (SQLException ex) {
        log.error("Could not get coneection: " + ex.getMessage());
        throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD);
      } catch (ValidationException ex) {
        throw ex;
      } catch (Exception ex) {
        log.warn("Could not update password: " + ex.getMessage());
        throw new ValidationException(new Resource(CoreNamespace.CNS, "passwordUpdate.couldNotUpdatePassword"));
      } finally {
        if (t0Context != null && t0Connection != null) {
          t0Context.close(t0Connection);
        }

        if (tenantContext != null && tnConnection != null) {
          tenantContext.close(tnConnection);
        }
      }
    }
  }

  /**
   * Checks stop at the first failure, which sets the matching highlight flag and throws. For
   * example, with a minimum length of 8 and mix required, "abcdefgh" passes the length checks but
   * has no digit, so it fails with REQUIRE_MIX.
   */
  private void validateInput(String password1, String password2) throws ValidationException {
    // reset error message
    errorMessage = "";

    // Checked before the match test, so a blank first field is reported as blank even when the
    // second field differs.
    if (password1.isEmpty()) {
      highlightPassword1 = true;
      throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
    }

    if (!password1.equals(password2)) {
      highlightPassword2 = true;
      throw new ValidationException(PlatformResources.PASSWORD_ERROR_DO_NOT_MATCH);
    }

    if (Globals.get().isDeveloperMode() && password1.equals("admin")) {
      return;
    }

    if (password1.length() < passwordMinimumLength) {
      highlightPassword1 = true;
      throw new ValidationException(PlatformResources.PASSWORD_ERROR_NOT_LONG_ENOUGH.setFormatObjects(new Object[]{passwordMinimumLength}));
    }

    // The 128-character upper bound is fixed here and is not a policy setting.
    if (password1.length() > 128) {
      highlightPassword1 = true;
      throw new ValidationException(PlatformResources.PASSWORD_ERROR_TOO_LONG.setFormatObjects(new Object[]{128}));
    }

    if (passwordRequireMix) {
      if (!ValidationUtilities.stringContainsAlphaCharacters(password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
      }
      if (!ValidationUtilities.stringContainsNumericCharacters(password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
      }
    }

    //Password must contain lower case characters and upper case characters
    if (passwordRequireCase) {
      if (!ValidationUtilities.stringContainsUpperCharacters(password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
      }
      if (!ValidationUtilities.stringContainsLowerCharacters(password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
      }
    }

    //Password must contain special characters.
    if (passwordRequireSpecial) {
      if (!ValidationUtilities.stringContainsSpecialCharacters(password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_SPECIAL);
      }
    }

    //Password must not be the same as the username or reverse
    if (passwordRequireNotSameAsUser) {
      // Uses the administratorName loaded by loadData.
      if (!ValidationUtilities.isPasswordNotSameAsUsernameOrReverse(administratorName, password1)) {
        highlightPassword1 = true;
        throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_NOT_SAME_AS_USER);
      }
    }
  }

  /**
   * Builds the header plus one bullet line for each active rule among minimum length, mix, case
   * and special characters; the not-same-as-username rule is not listed. For example, a minimum of
   * 8 with special characters required gives the header, a length bullet with 8 and a
   * special-characters bullet. If no rule applies, it returns an empty string rather than the bare
   * header.
   */
  public String getPasswordRules() {
    StringBuilder buffer = new StringBuilder(PlatformResources.PASSWORD_RULE_HEADER.getString(locale));
    String prefix = "\n\t\u2022 ";

    boolean show = false;
    if (passwordMinimumLength > 0) {
      buffer.append(prefix + PlatformResources.PASSWORD_RULE_LENGTH.format(locale,
          new Object[]{Integer.valueOf(passwordMinimumLength)}));
      show = true;
    }

    if (passwordRequireMix) {
      buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_MIXED.getString(locale));
      show = true;
    }

    if (passwordRequireCase) {
      buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_CASE.getString(locale));
      show = true;
    }

    if (passwordRequireSpecial) {
      buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_SPECIAL.getString(locale));
      show = true;
    }

    if (show) {
      return buffer.toString();
    }
    return "";
  }

  @Override
  public void formHiddenInputs(Map<String, String> map) {
    // Copies both request values into hidden inputs so that the next request can read them again
    // through getParameterAsString.
    super.formHiddenInputs(map);
    map.put("password0", getParameterAsString("password0"));
    map.put("forcePasswordUpdate", getParameterAsString("forcePasswordUpdate"));
  }

  @Override
  public String getTitle() {
    return rm.getString("passwordUpdate.title");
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
    // Next is enabled only on the input page, so the results page can only be closed.
    return !isPage(PAGE_INPUT);
  }

  public ErrorMessageTextType getErrorMessageTextType() {
    return errorMessageTextType;
  }

  public String getErrorMessage() {
    // The local errorMessage takes priority; otherwise the text from getMessageText is used, and
    // an empty string is returned when neither is set.
    if (!Strings.isNullOrEmpty(errorMessage)) {
      return errorMessage;
    }

    String errorMessageText = getMessageText();
    if (!Strings.isNullOrEmpty(errorMessageText)) {
      return errorMessageText;
    }

    return "";
  }

  public boolean isHighlightPassword1() {
    return highlightPassword1;
  }

  public boolean isHighlightPassword2() {
    return highlightPassword2;
  }

  /**
   * Returns the tenant name set by loadData or next, which is DEFAULT_T0_TENANT_NAME for T0
   * administrators.
   */
  public String getAccount() {
    return tenantName;
  }

  public String getUsername() {
    return administratorName;
  }

  public String getPassword0() {
    return password0;
  }

  public PAGE_RESULTS_MSG getResultMSG() {
    return resultsMessage;
  }

  public boolean isMultiTenant() {
    return multiTenant;
  }

  public String getInstructions() {
    // Picks the forced-update instructions only when the request flag was exactly "true".
    if (forcePasswordUpdate.equals("true")) {
      return rm.getString("passwordUpdate.instructions.force");
    } else {
      return rm.getString("passwordUpdate.instructions");
    }
  }

}
