/*
 * Runs a modal dialog that gives one role to a set of administrators whose IDs arrive as a
 * comma-delimited string. On postback it checks that the role is among the caller's
 * equal-or-lesser roles and that every chosen administrator may be updated. It then saves the new
 * role and an audit record for each one in a single transaction, and after commit updates the
 * in-memory Security mapping and notifies other parts of the manager. Every request that is not
 * closing also loads the label, the preselected role and the role list for display.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.SpecialAdministratorRights;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.List;

public class AssignAdministratorRoleBean extends ModalBean 
{
    private int mode = 0;
    private String assign = "";
    private String ids = "";
    private Integer administratorRoleID = null;
    private List<AdministratorRole> administratorRoles = null;

	// Panel Constants.
    public static final int DIALOG_DEFAULT_WIDTH = 400;
    public static final int DIALOG_DEFAULT_HEIGHT = 150;

    /**
     * mode, ids and administratorRoleID are re-read from the request on every call, so the dialog
     * form must post all three back.
     */
    public boolean processRequest() throws ModelException {

    	// Scoop up parameters from the request.
    	mode = getParameterAsInt("mode");
    	ids = getParameterAsString("ids");
    	administratorRoleID = getParameterAsInteger("administratorRoleID");

    	if(isPostback()) {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                boolean found = false;
				// The list serves two purposes: it checks the posted role, and it is reused below
				// for display so it is not queried again.
				administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(transaction);

                for (AdministratorRole role : administratorRoles) {
                    if (role.getAdministratorRoleID().equals(administratorRoleID)) found = true;
                }
                // the selected role must be one of the equal or lesser roles, otherwise show an error
                if (!found) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    return true;
                }
            	
	    		Where where = null;
		        // The IDs go into an IN clause, so only administrators that exist end up in the
		        // list; unknown IDs are simply absent.
		        Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
		        
		        where = new Where(
		        		"AdministratorID",
		        		Where.IN,
		        		Types.INTEGER,
		        		idsa
		        );
	    		List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria().setWhere(where),transaction);
	    		
	            SpecialAdministratorRights rights = new SpecialAdministratorRights(administrators,transaction);

	            // Every administrator is checked before any row changes, so one refusal rejects
	            // the whole batch and nothing is saved.
	            for(Administrator currentAdministrator : administrators)
            	{
            		if(!rights.getAdministratorUpdateRights().get(currentAdministrator.getAdministratorID()))
            		{
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
            		}
            	}
	            
	            for(Administrator administrator : administrators) {
					administrator.setAdministratorRoleID(administratorRoleID);
					administrator.save(transaction);
					administrator.auditUpdated(transaction);
		    	}
	            
	            // The Security mapping is updated only after the commit, so in-memory roles never
	            // run ahead of the stored rows.
	            context.commit(transaction);    			
	            for(Administrator administrator : administrators) {
	    			// Keeps the Security role mapping in line with the committed row for each
	    			// administrator.
	    			Security.setAdministratorRoleIDForAdministratorID(administrator.getAdministratorID(),administratorRoleID,context);
		    	}
				try {
					// Reloads rights for the role by impersonating it; any failure is ignored, so
					// the dialog still closes and the broadcast still goes out.
					Security.reloadRightsFor(context.impersonateRole(new RoleInfo(administratorRoleID)));
				} catch(Exception e) {}
                this.onloadRefreshOpenerMenu();    			
                this.onloadClose();

                ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE,context);               
                }
            catch(Exception ex) {
            		log.error("Error unable to perform operation: ",ex);
                
            	setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }

            finally {
                // Rollback runs on every exit path, including the early rights-error returns and
                // any exception, as well as after a successful commit.
                context.rollback(transaction);
            }
    	}

		TNConnection connection = null;
		try {
			connection = context.beginConnection();
		    if(!isClosing())
		    {
		        // With no IDs, the label stays as the multiple-administrators text and the posted
		        // role ID is kept. Otherwise the role is replaced by the first administrator's
		        // stored role, and the label becomes that administrator's username only when
		        // exactly one ID is given; for example, "7" shows administrator 7's name, while
		        // "7,9" shows the multiple label.
		        Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
		        assign = rm.getString("assignAdministratorRole.multipleAdministrators");
		        if(idsa.length > 0)
		        {    
		            Administrator admin = AdministratorPeer.retrieveByPK(idsa[0],connection);
		            administratorRoleID = admin.getAdministratorRoleID();
		            if(idsa.length == 1){
		            	assign = admin.getUsername();
		            }
		        }
		        // Loaded here only when the postback did not load it already, for example on the
		        // first request.
		        if (administratorRoles == null) {	
					administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection); 
				}
		    }
        } catch(SQLException e) {
    		log.error("Error unable to load administrator roles: ",e);
            setMessage(ScreenBean.Severity.ERROR,rm.getString("error.unableToLoadAdministratorRoles"));
    		return true;
        } finally {
            context.close(connection);
        }
        return true;
    }

    /*
     * ACCESSOR METHODS
     */
	public int getMode() {
		return mode;
	}

	public String getAssign() {
		return assign;
	}

	public String getIds() {
		return ids;
	}

	public Integer getAdministratorRoleID() {
		return administratorRoleID;
	}

	public List<AdministratorRole> getAdministratorRoles() {
		return administratorRoles;
	}
}
