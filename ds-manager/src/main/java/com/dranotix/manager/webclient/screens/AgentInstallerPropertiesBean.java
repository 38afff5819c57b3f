/*
 * Handles the agent installer properties dialog, where an installer's notes are viewed and edited.
 * On first load it reads the stored notes. On postback it takes the ID and notes from the request,
 * and on SAVE it stores them in a T0 transaction. Afterwards it always reloads the installer with
 * its summary fields and visible platform, which the getters and title use.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.List;
import java.util.Map;

public class AgentInstallerPropertiesBean extends ScreenBean {
    private Integer agentInstallerID = 0;
    private String notes = "";
    private AgentInstaller currentAgentInstaller = null;
    
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    private String visiblePlatform = "";
    
    @Override
    public boolean processRequest() throws ModelException {
        if (isPostback()) {
            agentInstallerID = getParameterAsInteger("agentInstallerID");
            notes = getParameterAsString("notes");
            // Saving is allowed only in the T0 context with the AGENT_INSTALLER_UPDATE right;
            // otherwise a rights error is shown and nothing is written.
            if (isCommand("SAVE")) {
                if (isT0() && can(Rights.Right.AGENT_INSTALLER_UPDATE)) {
                    T0Transaction t0transaction = null;
                    try {
                        t0transaction = context.beginT0Transaction();
                        AgentInstaller agentInstaller = AgentInstallerPeer.retrieveByPK(agentInstallerID, t0transaction);
                        agentInstaller.setNotes(notes);
                        // Validation runs before save, and a ValidationException shows its
                        // localized message instead of the generic save error.
                        agentInstaller.validate();
                        agentInstaller.save(t0transaction);
                        // The audit record is written in the same transaction, so it is committed
                        // together with the notes.
                        agentInstaller.auditUpdated(t0transaction);
                        context.commit(t0transaction);
                        // After commit the opener is refreshed. A "CLOSE" argument closes the
                        // dialog; otherwise it is marked unchanged and stays open.
                        onloadPostOpener();
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        }
                        else {
                            setChanged(false);
                        }
                        
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch (Exception e) {
                        log.error("Unable to save: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    } finally {
                        // If any step threw before the commit, this rollback discards the
                        // uncommitted notes and audit changes.
                        context.rollback(t0transaction);
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }
        else {
            T0Connection t0connection = null;
            try {
                t0connection = context.beginT0Connection();
                agentInstallerID = getParameterAsInteger("agentInstallerID");
                AgentInstaller agentInstaller = AgentInstallerPeer.retrieveByPK(agentInstallerID, t0connection);
                notes = agentInstaller.getNotes();
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(t0connection);
            }

        }
        // Runs for both postback and first load, so the displayed installer reflects the stored
        // state after any save.
        T0Connection t0Connection = null;
        try {
            t0Connection = context.beginT0Connection();
            currentAgentInstaller = AgentInstallerPeer.retrieveByPK(agentInstallerID, t0Connection);
            final Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0Connection);
            List<AgentInstaller> allInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0Connection);
            currentAgentInstaller.populateSummaryFields(allInstallers, latestEntries, t0Connection);
            visiblePlatform = StringUtilities.getVisiblePlatformFromInstallerName(currentAgentInstaller.getName());
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(t0Connection);
        }
        return true;
    }
    
    public boolean isT0() {
        return context.isT0();
    }

    @Override
    public String getTitle() {
        // Needs currentAgentInstaller to have been loaded by processRequest.
        return rm.format("agentInstallerProperties.title", new Object[] {currentAgentInstaller.getName()});
    }

    public Integer getAgentInstallerID() {
        return agentInstallerID;
    }
    
    public AgentInstaller getCurrentAgentInstaller() {
        return currentAgentInstaller;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public String getVisiblePlatform() {
        return visiblePlatform;
    }
    
    /**
     * Returns true only for agent types 6 and 7.
     */
    public boolean isLego() {
        int type = this.currentAgentInstaller.getAgentType();
        if (type == 6) {
            return true;
        }
        if (type == 7) {
            return true;
        }
        return false;
    }
    
    public String getSignatureText() {
        // Localized text from the CNS namespace, resolved with the current context.
        return new Resource(CoreNamespace.CNS, "agentInstallerProperties.signature.verifying").getString(context);
    }
    
    public String getSignatureIcon() {
        return "";
    }
}
