/*
 * Runs a three-step check-in wizard for editors. Step 0 loads the selected checked-out objects
 * through every source-control plugin, scans them and builds a summary of warning and error counts
 * and object names. Step 1 checks them in inside a transaction and records success or the error.
 * Step 2 closes the dialog. populateObjects resets and refills plugin state per context and sets
 * totalObjects before both the scan and the check-in. noFinish makes the middle argument of
 * setButtonState 0 on every step.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.webservice.util.CheckInScanner;
import com.dranotix.manager.core.webservice.util.SourceControlPlugin;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckInWizardBean extends WizardModelBean {

    /**
     * objectType is resolved to a persistent class by SourceControlPlugin.getClassForName.
     * objectIDs is a comma-delimited id list that is ignored when checkinAll is set.
     */
    private String objectType = null;
    private String objectIDs = null;
    private String summary = null;
    private String comment = null;
    private boolean checkinAll = false;
    /**
     * Sum of plugin counts from the last populateObjects call; 0 selects the "no valid objects"
     * summary and blocks finishing.
     */
    private int totalObjects = 0;
    /**
     * Set true on a check-in failure, a scan error or an empty selection; nothing in this class
     * sets it back to false.
     */
    private boolean noFinish = false;
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Fields start as empty strings so the getters return text even before the first request.
     */
    public CheckInWizardBean() {
        objectType = "";
        objectIDs = "";
        summary = "";
        comment = "";
    }

    @Override
    public boolean processRequest() throws ModelException {
        if (!isEditorMode()) {
            throw new ModelException("Editors only");
        }
        // These parameters are read on every request, first load included, so each step rebuilds
        // its selection from the form.
        objectType = getParameterAsString("objectType");
        objectIDs = getParameterAsString("objectIDs");
        checkinAll = getParameterAsBoolean("checkinAll");
        if (isPostback()) {
            comment = getParameterAsString("comment");
            // The current step comes from the posted form, and the command is then dispatched on
            // that step.
            setStep(getParameterAsInt("step"));
            if (getStep() == 0 && isCommand("NEXTORFINISH")) {
                next();
            } else if (getStep() == 1 && isCommand("NEXTORFINISH")) {
                try {
                    // Reloads plugin state and totalObjects just before checking in, the same way
                    // step 0 did for the summary.
                    this.populateObjects();
                    TNTransaction transaction = null;
                    try {
                        transaction = context.beginTransaction();
                        SourceControlUtilities.checkIn(comment, null, transaction);
                        context.commit(transaction);
                    } finally {
                        // Runs in finally, so it runs whether checkIn and commit succeed or throw;
                        // transaction is still null if beginTransaction threw.
                        context.rollback(transaction);
                    }
                    summary = rm.getString("checkInWizard.success");
                } catch (SQLException ex) {
                    noFinish = true;
                    log.error("Error on check in: ", ex);
                    summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
                } catch (Exception ex) {
                    noFinish = true;
                    log.error("Error on check in: ", ex);
                    summary = ex.getMessage();
                }
                // Runs after both success and failure, so the opener windows are posted and the
                // wizard moves on to the result step either way.
                onloadPostOpenerOpener();
                onloadPostOpener();
                next();
            } else if (getStep() == 2 && isCommand("NEXTORFINISH")) {
                onloadClose();
            }
            // BACK is checked after the step handlers; the step it goes back from is the one left
            // by those handlers.
            if (isCommand("BACK")) {
                back();
            }
        } else {
            setStep(0);
        }
        // Runs on the first load and on any postback that ends on step 0, so the summary always
        // reflects freshly loaded objects.
        if (getStep() == 0) {
            try {
                StringBuilder sb = new StringBuilder();
                // Must run before the scanner and the plugin name listing, because it resets the
                // plugins and recomputes totalObjects.
                this.populateObjects();
                CheckInScanner vss = new CheckInScanner();
                vss.scan(null, context);
                sb.append(rm.getString("checkInWizard.warnings") + " " + vss.getWarnings());
                sb.append("\n");
                sb.append(rm.getString("checkInWizard.errors") + " " + vss.getErrors());
                sb.append("\n");
                sb.append("\n");
                // Any scan error blocks finishing; warnings are only listed.
                if (vss.getErrors() > 0) {
                    noFinish = true;
                }
                for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins()) {
                    plugin.appendObjectNames(sb, context);
                }
                if (vss.getErrors() > 0 || vss.getWarnings() > 0) {
                    sb.append("\n");
                    sb.append(rm.getString("checkInWizard.warningsAndErrors"));
                    sb.append("\n");
                    sb.append("\n");
                    sb.append(vss.getResults());
                }
                // For example, 0 objects gives the "none valid" text and sets noFinish, 1 object
                // uses the singular heading, and 3 objects use the plural heading.
                if (totalObjects == 0) {
                    noFinish = true;
                    summary = rm.getString("checkInWizard.noValidForCheckIn");
                } else if (totalObjects == 1) {
                    summary = rm.getString("checkInWizard.theFollowingObjectIsReadyToCheckIn") + "\n\n" + sb.toString();
                } else if (totalObjects > 1) {
                    summary = rm.getString("checkInWizard.theFollowingObjectsAreReadyToCheckIn") + "\n\n" + sb.toString();
                }
            } catch (Exception ex) {
                log.error("Error on check in: ", ex);
                summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
            }
        }
        // Step 2 passes 3 instead of 1 as the middle argument when finishing is allowed; every
        // step passes 0 there when noFinish is set.
        if (getStep() == 0) {
            setButtonState(0, noFinish ? 0 : 1, 1);
        } else if (getStep() == 1) {
            setButtonState(1, noFinish ? 0 : 1, 1);
        } else if (getStep() == 2) {
            setButtonState(0, noFinish ? 0 : 3, 1);
        }
        return true;
    }

    public String getSummary() {
        return summary;
    }

    public String getComment() {
        return comment;
    }

    public String getObjectIDs() {
        return objectIDs;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * Builds the id list unless checkinAll is set. It then resets and loads each plugin, follows
     * cascaded objects until none remain, and loads the detection expressions whose names were
     * collected last.
     */
    private void populateObjects() throws SQLException {
        Set<String> detectionExpressionNames = new HashSet<String>();
        List<Integer> ids = new ArrayList<Integer>();
        if (!checkinAll) {
            for (Integer id : IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(objectIDs)) {
                ids.add(id);
            }
        }
        Class<? extends TNPersistentObject> c = SourceControlPlugin.getClassForName(objectType);
        // Cleared first so that repeated calls within one request do not accumulate counts.
        totalObjects = 0;
        TNConnection con = null;
        try {
            con = context.beginConnection();
            // All checked-out rows are fetched once with an empty Criteria and shared with every
            // plugin load.
            List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), con);
            // Every plugin is reset before any plugin loads, so one plugin's load is never cleared
            // by another plugin's later reset.
            for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins()) {
                plugin.reset(context);
            }
            for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins()) {
                plugin.loadFromDatabase(c, ids, checkinAll, checkedOutObjects, locale, detectionExpressionNames, con);
                // Only the primary loads count toward totalObjects; cascaded and
                // detection-expression loads below do not add to it.
                totalObjects += plugin.getTotalObjects();
            }
            // Loading can add class-to-ids entries to the per-context cascaded map, so the loop
            // repeats until a pass leaves the map empty. Handled classes are removed after
            // iterating keySet rather than during it. Classes with no plugin are removed too, so
            // they cannot keep the loop running.
            while (!SourceControlPlugin.getCascadedObjectMap(context).isEmpty()) {
                List<Class<? extends TNPersistentObject>> classList = new ArrayList<Class<? extends TNPersistentObject>>();
                for (Class<? extends TNPersistentObject> c2 : SourceControlPlugin.getCascadedObjectMap(context).keySet()) {
                    List<Integer> ids2 = SourceControlPlugin.getCascadedObjectMap(context).get(c2);
                    SourceControlPlugin p2 = SourceControlPlugin.getPluginForClass(c2);
                    if (p2 != null) {
                        p2.loadFromDatabase(c2, ids2, checkinAll, checkedOutObjects, locale, detectionExpressionNames, con);
                    }
                    classList.add(c2);
                }
                for (Class<? extends PersistentObject> c2 : classList) {
                    SourceControlPlugin.getCascadedObjectMap(context).remove(c2);
                }
            }
            // Loads add names to the shared set as they go. The expressions are then loaded by
            // name, with an empty id list and checkinAll false.
            if (!detectionExpressionNames.isEmpty()) {
                SourceControlPlugin p2 = SourceControlPlugin.getPluginForClass(DetectionExpression.class);
                if (p2 != null) {
                    p2.loadFromDatabase(DetectionExpression.class, new ArrayList<Integer>(0), false, checkedOutObjects, locale, detectionExpressionNames, con);
                }
            }
        } finally {
            // The connection is closed on every path, including when a plugin load throws.
            context.close(con);
        }
    }

    public boolean getCheckinAll() {
        return checkinAll;
    }
}
