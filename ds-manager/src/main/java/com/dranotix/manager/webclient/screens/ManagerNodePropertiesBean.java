/*
 * Backs the properties dialog of one manager node, open only to the T0 context and to users with
 * the system-information view right. Each request loads the node named by the managerNodeID
 * parameter and all performance profiles, sorted by name. On a postback it refills the form from
 * the posted values and runs DECOMISSION, SAVE or PERFORMANCE_PROFILE_IMPORTED; on first display
 * it copies the fields from the stored node. The edit commands recheck the MANAGE_NODES right read
 * at load time. A restart warning is added when the save reports that a restart is needed or when
 * the node already flags one.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ManagerNodeDeleteCommand;
import com.dranotix.manager.core.command.ManagerNodeSaveCommand;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PerformanceProfile;
import com.dranotix.manager.core.db.PerformanceProfilePeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerNodePropertiesBean extends ScreenBean 
{
    static final Log log = LogFactory.getLog(ManagerNodePropertiesBean.class);

    /**
     * Loaded afresh on each request; SAVE changes it in memory before running the save command.
     */
    private ManagerNode currentManagerNode = null;
    /**
     * Overwritten on each request by the parameter; a null value there ends in the invalid-id
     * ModelException.
     */
    private Integer managerNodeID = 0;
    private String hostname = "";
    private String description = "";
    private Integer performanceProfileID = null;
    /**
     * MANAGE_NODES right of the user, read by the page and rechecked by both edit commands.
     */
    private boolean canEditFlag = false;
    /**
     * Set only from the result of the save command in this request.
     */
    private boolean requiresRestart = false;
    /**
     * All performance profiles for the selector, sorted by summary name without regard to case;
     * empty until loaded.
     */
    private List<PerformanceProfile> pps = new ArrayList<>();
    
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;

    /**
     * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        // Both checks must pass: a tenant context is refused even when the user holds the right.
        if (!can(Rights.Right.SYSTEM_INFORMATION_VIEW) || !context.isT0())
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // When this is null, all loading is skipped and the request ends in the ModelException at
        // the bottom.
        managerNodeID = getParameterAsInteger("managerNodeID");
        if (managerNodeID != null)
        {
            // set the boolean for use in jsp
            canEditFlag = can(Rights.Right.MANAGE_NODES);
            
            T0Connection con = null;
            try 
            {
                // A single T0 connection serves both the node and the profile list, and it is
                // closed before any command below runs.
                con = context.beginT0Connection();
                // Retrieve the manager node data
                currentManagerNode = ManagerNodePeer.retrieveByPK(managerNodeID, con);
                currentManagerNode.populateSummaryFields(rm);
                pps = PerformanceProfilePeer.doSelect(new Criteria(), con);
                PerformanceProfilePeer.populateSummaryFields(pps, locale);
                // The comparison ignores case, so for example "alpha" sorts before "Beta".
                Collections.sort(pps, (o1, o2) -> o1.getSummaryName().compareToIgnoreCase(o2.getSummaryName()));    
            }
            catch (Exception ex) 
            {
                // Any load failure aborts the request, so none of the commands run.
                throw new ModelException("Unable to load manager node", ex);
            } 
            finally 
            {
                context.close(con);
            }
            
            //*************************************************************
            //These are data the user might input before a save
            //Fill them from the last isPostback first...
            // so that if there are multiple validation failures all the fields are filled again
            //*************************************************************
            if (isPostback())
            {
                hostname = getParameterAsString("hostname");
                description = getParameterAsString("description");
                performanceProfileID = getParameterAsInteger("performanceProfileID");
                
                if (isCommand("DECOMISSION")) 
                {
                    //check the rights again on postback, source may have been edited
                    if (!canEditFlag)
                    {
                        // Returning here skips the restart-warning check, so a refused command
                        // shows only the rights error.
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }
                        
                    try 
                    {
                        // Delete the decomissioned manager node
                        ManagerNodeDeleteCommand cmd = new ManagerNodeDeleteCommand(managerNodeID, context);
                        // On success the opener is refreshed and the dialog closed. On failure the
                        // error is only logged and shown as a generic message, and the dialog
                        // stays open.
                        cmd.execute();
                        onloadPostOpener();
                        onloadClose();
                    }
                    catch (Exception ex)
                    {
                        log.error("Error unable to perform operation: ", ex);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                    }
                }
                else if (isCommand("SAVE"))
                {
                    //check the rights again on postback, source may have been edited
                    if (!canEditFlag)
                    {
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }

                    // Update the data to be saved
                    currentManagerNode.setManagerHostname(hostname);
                    currentManagerNode.setDescription(description);
                    currentManagerNode.setPerformanceProfileID(performanceProfileID);

                    try
                    {
                        ManagerNodeSaveCommand saveCommand = new ManagerNodeSaveCommand(currentManagerNode, context);
                        saveCommand.execute();
                        // Read only after execute succeeds; if execute throws, requiresRestart
                        // stays false and only the node's own flag can raise the warning.
                        requiresRestart = saveCommand.isRestartRequired();
                        onloadPostOpener();
                        // The CLOSE argument closes the dialog after saving. Otherwise the dialog
                        // stays open and the changed flag is cleared.
                        if ("CLOSE".equals(getArgumentsAsString()))
                        {
                            onloadClose();
                        }
                        else
                        {
                            setChanged(false);
                        }
                    }
                    catch (AuthorizationException e)
                    {
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    }
                    catch (ValidationException e)
                    {
                        setMessage(Severity.ERROR, e.getMessage(locale));
                    }
                    catch (Exception e)
                    {
                        log.error("Error unable to save updates to manager node " + managerNodeID + ": ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                    }
                } else if (isCommand("PERFORMANCE_PROFILE_IMPORTED")) {
                    // The imported profile's ID arrives as the command argument and replaces the
                    // posted selection; nothing is saved by this command.
                    performanceProfileID = getArgumentsAsInteger();
                }
            }
            else
            {
                try
                {
                    // First display copies the stored node's values into the form fields.
                    hostname = currentManagerNode.getManagerHostname();
                    description = currentManagerNode.getDescription();
                    performanceProfileID = currentManagerNode.getPerformanceProfileID();
                }
                catch (Exception ex)
                {
                    throw new ModelException("Error loading data", ex);
                }
            }

            // Also checked after SAVE, so either the save result or the stored flag on the node is
            // enough to raise the warning.
            if (requiresRestart || currentManagerNode.getRequiresRestart()) 
            {
                setMessageIfNotSet(SEVERITY_WARNING, rm.getString("managerNodeProperties.requiresRestart"), false);
            }
            
            return true;
        }
        else
        {
            throw new ModelException("Invalid manager node id");
        }
    }
    
    /**
     * @see com.dranotix.manager.webclient.ScreenBean#getTitle()
     */
    @Override
    public String getTitle() 
    {
        // Formats the hostname field, which after a postback holds the posted value rather than
        // the stored one.
        return rm.format("managerNodeProperties.title", new Object[] {hostname});
    }

    ///////////////////////////////////////////
    //
    //The below methods supply data to the screen
    //  and should be accessed using the getters.
    //
    ///////////////////////////////////////////

    public ManagerNode getCurrentManagerNode()
    {
        return currentManagerNode;
    }

    /**
     * Reads currentManagerNode, which is only set in a request where the node loaded.
     */
    public boolean isOffline()
    {
        return currentManagerNode.isOffline();
    }

    public boolean isCurrentVersion()
    {
        // True only when the node's version string exactly equals this product's version string.
        return currentManagerNode.getVersion().equals(Version.productVersionString());
    }
    
    public Integer getManagerNodeID()
    {
        return managerNodeID;
    }

    public String getHostname()
    {
        return hostname;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean canEdit()
    {
        return canEditFlag;
    }

    public Integer getPerformanceProfileID() {
        return performanceProfileID;
    }

    public List<PerformanceProfile> getPps() {
        return pps;
    }
}
