/*
 * Runs a four-step wizard that switches demo mode on or off. The first load records the current
 * demo mode setting and creates a GUID that keys a Progress object across requests. Each postback
 * reads the wizard's fields back from request parameters. Step 0 advances, step 1 starts the
 * change and the client progress monitor, step 2 refreshes the opener and step 3 closes and
 * deregisters the progress. Users lacking either right get only an error message.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.demo.DynamicDemoModeManager;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.security.Rights;

public class DemoModeWizardBean extends WizardModelBean {

  // members
  private String summary = "";
  /**
   * Captured from the system setting on the first load and then echoed through the form, so later
   * steps act on the state the wizard was opened with.
   */
  private boolean demoModeOnAtStart = false;
  private boolean conditionsChecked = false;
  /**
   * Defaults to 1, which turns demo mode off and deletes its data.
   */
  private int option = OPTION_OFF_AND_DELETE;
  
  // constants
  public static final int DIALOG_DEFAULT_WIDTH = 750;
  public static final int DIALOG_DEFAULT_HEIGHT = 485;
  public static final int OPTION_OFF_AND_DELETE = 1;
  public static final int OPTION_OFF = 2;

  public DemoModeWizardBean() {
  }

  @Override
  public boolean processRequest() throws ModelException {
    // Both rights are required; otherwise no step logic runs.
    if (can(Rights.Right.SETTINGS_UPDATE) && can(Rights.Right.SYSTEM_INFORMATION_VIEW)) {
      if (this.isPostback()) {
        parseParameters();
        demoModeOnAtStart = getParameterAsBoolean("demoModeOnAtStart");
        conditionsChecked = getParameterAsBoolean("conditionsChecked");
        option = getParameterAsInt("option");
        if (isCommand("BACK")) {
          back();
        } else if (isCommand("NEXTORFINISH")) {
          if (getStep() == 0) {
            next();
          } else if (getStep() == 1) {
            // action
            Progress progress = ProgressPool.getInstance(getGuid());
            try {
              // Requests the opposite of the starting state. Deletion is requested only when
              // option is 1; with option 2 the second argument is false.
              DynamicDemoModeManager.dynamicChange(!demoModeOnAtStart, option == OPTION_OFF_AND_DELETE, progress, context);
              next();
              // The wizard advances only if dynamicChange returns normally. On an exception it
              // stays at step 1 and shows the error.
              onloadCustom("startProgressMonitor();");
            } catch (Exception ex) {
              log.error("Unable to change demo mode state", ex);
              setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("demoModeWizard.unableToChange"));
            }
          } else if (getStep() == 2) {
            next();
            onloadRefreshOpenerMenu();
            onloadPostOpener();
          } else if (getStep() == 3) {
            // close
            onloadClose();
            // Removes the Progress entry that was keyed by this wizard's GUID at step 1.
            ProgressPool.deregister(getGuid());
          }
        }
      } else {
        // init
        setStep(0);
        demoModeOnAtStart = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.demoMode, context);
        // Generated once per wizard, so steps 1 through 3 all address the same Progress entry.
        setGuid(new GUIDGenerator().toString());
      }
      
      // determine button states
      if (getStep() == 0) {
        // Button states are chosen by the step after any transition, so they reflect the step
        // about to be shown.
        setButtonState(0, 1, 1);
      } else if (getStep() == 1) {
        setButtonState(1, 3, 1);
      } else if (getStep() == 2) {
        setButtonState(0, 0, 0);
      } else if (getStep() == 3) {
        setButtonStateClose();
      }
      
    } else {
      setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
      // The rights-denied path still sets button states, because the step branches above are
      // skipped.
      setButtonState(0, 0, 1);
    }
    return true;
  }

  // getters and setters
  public String getSummary() {
    return summary;
  }
  
  public boolean isDemoModeOnAtStart() {
    return demoModeOnAtStart;
  }

  public boolean isConditionsChecked() {
    return conditionsChecked;
  }

  public int getOption() {
    return option;
  }
  
}
