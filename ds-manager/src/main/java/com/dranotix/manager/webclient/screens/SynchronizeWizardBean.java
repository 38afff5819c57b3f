/*
 * Drives a three-step synchronization wizard for editors: step 0 runs a pre-synchronize check and
 * shows its report, step 1 runs a full or normal synchronize, and step 2 closes the dialog. Each
 * postback reads the step and the fullSync flag from the request, acts on NEXTORFINISH for the
 * current step, then advances. The summary field carries the text shown at each step, and noFinish
 * changes the middle button state when a step failed or there is nothing to synchronize.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.vs.VSUVersion;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;

public class SynchronizeWizardBean extends WizardModelBean {
	private String summary = null;
	private boolean fullSync = false;
	/**
	 * Set on any caught error or when pre-synchronize reports nothing; the button-state block then
	 * passes 0 as the middle value instead of 1 or 3.
	 */
	private boolean noFinish = false;

	public final static int DIALOG_DEFAULT_WIDTH = 750;
	public final static int DIALOG_DEFAULT_HEIGHT = 485;

	public SynchronizeWizardBean() {
		summary = "";
	}

	@Override
	public boolean processRequest() throws ModelException {
		if (!isEditorMode())
			throw new ModelException("Editors only");

		if (isPostback()) {
			fullSync = getParameterAsBoolean("fullSync");
			setStep(getParameterAsInt("step"));

			if (getStep() == 0 && isCommand("NEXTORFINISH")) {
				TNConnection con = null;
				try {
					con = context.beginConnection();
					String results = SourceControlUtilities.preSynchronize(con);

					// An empty report means nothing needs synchronizing, so the wizard moves on
					// with only that message and noFinish set.
					if (results.length() > 0) {
						summary = rm.getString("synchronizeWizard.preSynchronize") + "\n\n";
						summary += results;
					} else {
						summary = rm.getString("synchronizeWizard.noSynchronize");
						noFinish = true;
					}

				} catch(SQLException se) {
					//show a generic message instead of the database error
					noFinish = true;
					log.error("Error on synchronize: ", se);
					summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
					
				} catch(Exception ex) {
					noFinish = true;
					log.error("Error on synchronize: ", ex);
					summary = ex.getMessage();
				} finally {
					context.close(con);
				}
				// Advances even after an error so the summary is displayed; noFinish then holds
				// back the forward button.
				next();
			} else if (getStep() == 1 && isCommand("NEXTORFINISH")) {
				TNConnection connection = null;
				try {
					connection = context.beginConnection();
					if (fullSync)
						SourceControlUtilities.fullSynchronize(connection);
					else
						SourceControlUtilities.synchronize(connection);

					// Once the data has changed, the detection engine is refreshed for the current
					// version and the rule group cache is cleared, so later reads pick up the
					// synchronized rules.
					DetectionEngineFactory.refresh(true, VSUVersion.getCurrentVSUVersion(connection), connection);
					RuleGroupPeer.clearCache(connection); //force reload from updated info
					onloadRefreshOpenerMenu();
					summary = rm.getString("synchronizeWizard.success");
				} catch (SQLException se) {
					//show a generic message instead of the database error
					noFinish = true;
					log.error("Error on synchronize: ", se);
					summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
					
				} catch (Exception ex) {
					noFinish = true;
					log.error("Error on synchronize: ", ex);
					summary = ex.getMessage();
				} finally {
					context.close(connection);
				}
				onloadPostOpener();
				next();
			} else if (getStep() == 2 && isCommand("NEXTORFINISH")) {
				onloadClose();
			}

			if (isCommand("BACK"))
				back();
		} else {
			setStep(0);
		}

		// On a first load the step is 0, so the page script at once calls doNextStep, which posts
		// NEXTORFINISH and runs the pre-synchronize check without a click.
		if (getStep() == 0) {
			setStep(0);
			onloadCustom("doNextStep()"); //run the pre-synchronize step right away
		}
		
		// button states
		if (getStep() == 0) {
			setButtonState(0, 0, 1);
		} else if (getStep() == 1) {
			setButtonState(0, noFinish? 0: 1, 1);
		} else if (getStep() == 2) {
			setButtonState(0, noFinish? 0: 3, 1);
		}

		return true;
	}

	/*==================================
	 *
	 * Getters
	 *
	 *==================================
	 */
	public String getSummary() {
		return summary;
	}

	public boolean isFullSync() {
		return fullSync;
	}
}
