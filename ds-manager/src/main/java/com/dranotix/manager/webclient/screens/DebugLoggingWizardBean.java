/*
 * Serves the debug logging wizard, which edits the shared debug logging configuration for users
 * who may both view system information and create diagnostic packages. On a postback carrying the
 * SAVE command, saveStatus copies request parameters into the singleton DebugLoggingConfigCache:
 * the global switch, the timeout, the tenant, the caller's user context, each log option's checked
 * flag and each file option's maximum. After that it asks the cache to apply them. The label
 * lookups and the height values size and fill the dialog, which grows with the number of log
 * options.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.manager.core.DebugLoggingConfigCache;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugLoggingWizardBean extends WizardModelBean {

  protected static final Log log = LogFactory.getLog(DebugLoggingWizardBean.class);
  public static final String SCREEN_SETTING_KEY = "debugLoggingWizard.";
  public static final int DIALOG_MIN_CONTENT_HEIGHT = 420;
  public static final int NUM_OPTIONS_IN_MIN = 3;
  public static final int DIALOG_OPTION_HEIGHT = 23;
  /**
   * Adds 23 px for each log option beyond the first three, capped at 420, and is fixed once when
   * the class loads. With 8 options this is (8-3)*23=115. With 2 options it is max(-1,0)*23=0, and
   * with 30 options 27*23=621 is capped to 420.
   */
  public static final int DIALOG_FLEX_CONTENT_HEIGHT = Math.min(DIALOG_MIN_CONTENT_HEIGHT, Math.max(DebugLoggingConfigCache.LogOption.values().length - NUM_OPTIONS_IN_MIN, 0) * DIALOG_OPTION_HEIGHT);
  public static final int DIALOG_MULTI_TENANT_HEIGHT = 20;
  public static final int DIALOG_DEFAULT_WIDTH = 750;
  /**
   * The content height is at least 420 and at most 840; with 8 log options it is 420+115=535.
   */
  public static final int DIALOG_CONTENT_HEIGHT = DIALOG_MIN_CONTENT_HEIGHT + DIALOG_FLEX_CONTENT_HEIGHT;
  public static final int DIALOG_NON_CONTENT_HEIGHT = 70;
  /**
   * Static, so every constructor call reassigns it to the same singleton and all instances share
   * one cache.
   */
  public static DebugLoggingConfigCache cache = null;

  public DebugLoggingWizardBean() {
    cache = DebugLoggingConfigCache.getInstance();
  }

  @Override
  public boolean processRequest() throws AuthenticationException {
    // Both rights are checked before any parameter is read. If either is missing, both flags are
    // logged and an AuthenticationException ends the request, so nothing is saved.
    boolean canViewSystemInformationBean = SystemInformationBean.hasRightToView(context);
    boolean canCreateDiagnosticPackage = this.can(Rights.Right.DIAGNOSTIC_CREATE);

    if (!canViewSystemInformationBean || !canCreateDiagnosticPackage) {
        log.error("Access Denied : User does not have one or more of the following permissions:\n" +
          "Right to view the SystemInformation page: " + canViewSystemInformationBean + "\n" +
          "Right to generate diagnostic packages: " + canCreateDiagnosticPackage);
        throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
    }

    // A first load only renders the current cache state; only a SAVE postback writes to it.
    if (isPostback()) {
      if (isCommand("SAVE")) {
        saveStatus();
        // Runs after saveStatus, so the cache applies the values just copied from this request.
        cache.updateLoggingConfig();
      }
    }

    return true;
  }

  /**
   * The resource key is "debugLoggingWizard.option." followed by the option's toString, so every
   * LogOption constant needs a matching resource entry.
   */
  public String getLabel(DebugLoggingConfigCache.LogOption logOption) {
    return rm.getString(SCREEN_SETTING_KEY + "option." + logOption.toString());
  }

  /**
   * Same pattern as the LogOption label, but file options use the "select." key segment.
   */
  public String getLabel(DebugLoggingConfigCache.FileOption fileOption) {
    return rm.getString(SCREEN_SETTING_KEY + "select." + fileOption.toString());
  }

  private void saveStatus() {
    // save global debug log status
    cache.setGlobalDebugLogEnabled(getParameterAsBoolean("globalDebugLogEnable"));
    
    // save global debug log timeout
    cache.setTimeout(getParameterAsInt("debuglogtimeout"));

    // save user tenant id and the logged in user's context
    cache.setTenantId(getParameterAsInt("tenant"));
    // If the user context cannot be read, the error is only logged and setUserContext is skipped,
    // so the cache keeps its previous context while the options below are still saved.
    try {
      UserContext uc = Security.getUserContext(request, response, true, AllowType.ANY);
      cache.setUserContext(uc);
    } catch (SecurityException | TimeoutException | CookieNotFoundException | AccessTypeException | SQLException e) {
      log.error(e.getMessage(), e);
    }

    // save debug log options
    for (DebugLoggingConfigCache.LogOption logOption : DebugLoggingConfigCache.LogOption.values()) {
      logOption.setChecked(getParameterAsBoolean(logOption.toString()));
    }

    // save file options
    for (DebugLoggingConfigCache.FileOption fileOption : DebugLoggingConfigCache.FileOption.values()) {
      fileOption.setMax(getParameterAsInt(fileOption.toString()));
    }
  }

  public boolean isMultiTenantReady() {
    return MultiTenantHelper.isMultiTenantReady(context);
  }

  /**
   * Multi-tenant installs get 20 extra pixels for the tenant field; with three log options this
   * gives 420+20=440, otherwise 420.
   */
  public int getHeight() {
    return isMultiTenantReady() ? DIALOG_CONTENT_HEIGHT + DIALOG_MULTI_TENANT_HEIGHT : DIALOG_CONTENT_HEIGHT;
  }
}
