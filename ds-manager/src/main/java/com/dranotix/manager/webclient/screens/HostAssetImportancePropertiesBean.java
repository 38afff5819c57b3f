/*
 * Backs the properties dialog for one host asset importance record, which has a name and a rank.
 * processRequest loads or creates the record on its own connection. On postback it applies the
 * form values, and on the SAVE command it runs a save command, notifies the opener and then closes
 * or clears the changed flag, turning failures into messages. On a first request for a new record
 * it fills in a unique default name and rank 1. For an existing record that is not closing, it
 * then loads the hosts using it, ordered by hostname. Each database step opens and closes its own
 * connection.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostAssetImportanceSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

public class HostAssetImportancePropertiesBean extends ScreenBean {

    private HostAssetImportance assetImportance;
    private List<LightHost> hosts;
    
    /**
     * Rights list offered to the page; processRequest adds the update right on every request.
     */
    private List<Rights> rightlist = new ArrayList<Rights>();

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 400;

    public HostAssetImportancePropertiesBean() {
        // Stays null for new records and closing dialogs, since the host query is skipped in those
        // cases.
        hosts = null;
    }

    @Override
    public boolean processRequest()
            throws ModelException {
        TNConnection con = null;

        try {
            con = context.beginConnection();
            assetImportance = HostAssetImportancePeer.createOrRetrieveHostAssetImportance(this, con);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
            con = null;
        }

        rightlist.add(Rights.Right.HOST_ASSET_IMPORTANCE_UPDATE);     
        
	if (isPostback()) {
            // Form values are applied on every postback, so edits survive even when the command is
            // not SAVE.
            assetImportance.readParameters(this);
            if (isCommand("SAVE")) {
                try {

                    HostAssetImportanceSaveCommand saveCommand = new HostAssetImportanceSaveCommand(assetImportance, context);
                    saveCommand.execute();
                    // The opener receives the saved record's id as a string.
                    this.onloadPostOpener("HOST_ASSET_IMPORTANCE_CREATED", String.valueOf(saveCommand.getSaved().getHostAssetImportanceID()));
                    // The "CLOSE" argument closes the dialog after saving; otherwise it stays open
                    // and is marked unchanged.
                    if ("CLOSE".equals(getArgumentsAsString())) {
			onloadClose();
                    } else {
                        setChanged(false);
                    }
                } catch (AuthorizationException ae) {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // An integrity-constraint violation is reported as the name being already in
                    // use, as a warning rather than an error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        this.setMessage(Severity.WARNING, rm.getString("error.hostAssetImportanceNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        // The fallback message depends on whether the record was new.
                        if (isNew()) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                }
            }
        } else {
	    
            try {
		 con = context.beginConnection();
		    if (isNew()) {
                        // A unique default name is derived from the localized base name, and rank
                        // 1 is set.
                        assetImportance.setName(HostAssetImportancePeer.getUniqueName(rm.getString("hostAssetImportanceProperties.new.name"), con));
                        assetImportance.setRank(1);
                    }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(con);
                con = null;
            }
        }

        try {
            // get the hosts that this asset importance is applied to
            con = context.beginConnection();
            // New records have no id yet, and a closing dialog will not render the list.
            if (!isClosing() && !isNew()) {
                Criteria crit = new Criteria();
                crit.setWhere(new Where("HostAssetImportanceID", assetImportance.getHostAssetImportanceID()));

                crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
                // Distinct keeps each host once even if the query yields it several times.
                crit.setDistinct();
                hosts = LightHostPeer.doSelectNoHidden(crit, con);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
            con = null;
        }
        return true;
    }

    public Integer getHostAssetImportanceID() {
        return assetImportance.getHostAssetImportanceID();
    }

    public String getName() {
        return assetImportance.getName();
    }

    public String getRank() {
        // Rank is returned as a string for the form field.
        return String.valueOf(assetImportance.getRank());
    }

    @Override
    public String getTitle() {
        return assetImportance.getName();
    }

    public boolean isNew() {
        return assetImportance.isNew();
    }

    public List<LightHost> getHosts() {
        return hosts;
    }

    public String getMaxRankValue() {
        return String.valueOf(HostAssetImportance.MAXIMUM_RANK);
    }

    public String getMinRankValue() {
        return String.valueOf(HostAssetImportance.MINIMUM_RANK);
    }

    public String getBadRankErrorMsg() {
        // Double quotes are escaped with a backslash so the message can sit inside a double-quoted
        // script string; "x" becomes \"x\".
        return rm.format("error.invalidRankRange", new Object[]{HostAssetImportance.MINIMUM_RANK, HostAssetImportance.MAXIMUM_RANK}).replace("\"", "\\\"");
    }
    
    public List<Rights> getRightlist() {
        return rightlist;
    }
}
