/*
 * Runs the modal dialog that moves hosts into another host group. Each request reads its
 * parameters and checks view rights on the source group. A postback without allowPostMethod then
 * performs the move in one of two ways. With type "ids", the listed hosts are moved through
 * HostMoveToHostGroupCommand. Otherwise every host matching the source group is updated in one
 * transaction, an audit record is written for each, and a change notice is broadcast afterwards.
 * Every request ends by building the target-group tree, the label text and the preselected target
 * that the page reads through the getters.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostMoveToHostGroupCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.IHostGroupTreeListener;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.List;

/**
 * Move selected hosts to host group.<p/>
 */
public class MoveToHostGroupBean extends ModalBean
{
	private String move = "";
	private String ids = "";
	private Integer hostGroupID = 0;
	private TreeviewItem moveToRoot = null;
	private Integer moveToHostGroupID = null;
	private String type = "";
	private String allowPostMethod = ""; // a non-empty value skips the move on postback
	
	public static final int DIALOG_DEFAULT_WIDTH = 360;
	public static final int DIALOG_DEFAULT_HEIGHT = 320;

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		// A null hostGroupID stands for hosts in no group: the group path matches them with
		// IS_NULL, and the label uses allHostsInHosts.
		hostGroupID = this.getParameterAsInteger("hostGroupID");
        ids = this.getParameterAsString("ids");
        type = this.getParameterAsString("type");
        allowPostMethod = this.getParameterAsString("allowPostMethod"); 

		checkUserCanViewHostGroup(hostGroupID);
        
		// Only a postback with an empty allowPostMethod performs a move; every other request just
		// rebuilds the tree and label below.
		if (isPostback() && allowPostMethod.isEmpty())
		{
			try
			{
				// The target group is checked for view rights before either move path runs.
				moveToHostGroupID = this.getParameterAsInteger("moveToHostGroupID");
                checkUserCanViewHostGroup(moveToHostGroupID);
				if ("ids".equals(type))
				{
					// ids is a comma-delimited list, so "4,9,12" gives {4, 9, 12}.
					Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);

                    try {
                        // Moving hosts by ID
                        HostMoveToHostGroupCommand moveCommand = new HostMoveToHostGroupCommand(idsa, moveToHostGroupID, context);
                        moveCommand.execute();
                        // Reached only when execute returns normally; on any exception onloadClose
                        // is not called.
                        onloadClose();
                    }
                    catch (AuthorizationException ae) {
                        // Ensure that the user has the right on the new target host group
                        if (!this.canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, moveToHostGroupID))
                        {
                            // The command's AuthorizationException becomes the target-group
                            // message when HOST_UPDATE on the target is missing, and the generic
                            // rights message otherwise.
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToMoveHostsToGroup"));
                        } else {
                            throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS);
                        }
                    }
				}
				else
				{
					// Starts as null so that the rollback in finally receives null when a rights
					// check throws before the transaction begins.
					TNTransaction connection = null;
					try 
					{
						// This path checks HOST_UPDATE on both the source and the target itself,
						// while the ids path relies on the command's AuthorizationException.
						if (!this.canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID))
						{
							throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS);
						}
						// Ensure that the user has the right on the new target host group
						if (!this.canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, moveToHostGroupID))
						{
							throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToMoveHostsToGroup"));
						}
						
						// Moving hosts by group
						Where where = null;
						if (hostGroupID == null) 
						{
							where = new Where("HostGroupID", Where.IS_NULL);
						}
						else
						{
							where = new Where("HostGroupID", hostGroupID);
						}
						
						Values values = new Values();
						values.add("HostGroupID", Types.INTEGER, moveToHostGroupID);
						
						connection = context.beginTransaction();
						
						// Hosts are selected before the update because afterwards they no longer
						// match the old HostGroupID; only hosts in this list get audit records,
						// though the update uses the same where clause.
						List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria().setWhere(where), connection);
						
						HostPeer.doUpdate(values, where, connection);

						onloadClose();
						
						// update host audit records
						for(Host h : hosts)
						{
							// The selected host still carries the old group, so it is given the
							// target ID before auditMoved runs in the same transaction.
							h.setHostGroupID(moveToHostGroupID);
							h.auditMoved(connection); 	
						}
					
						context.commit(connection);
					}
					finally
					{
						// Runs on every exit from the try block, after the commit as well as after
						// any exception.
						context.rollback(connection);
					}
				}
				// Broadcast only after a move path finishes without exception; a failure jumps
				// past it to the catch blocks.
				ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
			}
			catch (ValidationException ex)
			{
				this.setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
			}
			catch (Exception ex)
			{
				// Any other failure is logged and shown as a generic message, and the request
				// still goes on to build the dialog below.
				log.error("Unable to perform operation: ", ex);
				this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		}
		
		// The tree is built on every request, including after a failed postback, so the dialog can
		// be shown again with its message.
		TNConnection connection = null;
		try
		{
            connection = context.beginConnection();

			// The listener disables the items of groups where the user lacks HOST_UPDATE.
			moveToRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 2, new HostGroupTreeListener(), 
                    connection), false, locale);
			moveToRoot.setRoot(true);
			
			if ("ids".equals(type))
			{
				Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
				
				move = rm.getString("moveToHostGroup.multipleHosts");
				// With an empty list the label stays multipleHosts and moveToHostGroupID keeps its
				// earlier value. Otherwise the first host's group is preselected and only the
				// first host is checked for view rights; with exactly one ID the label names that
				// host.
				if (idsa.length > 0)
				{
                    checkUserCanViewHost(idsa[0]);
					Host host = HostPeer.retrieveByPK(idsa[0], connection);
					moveToHostGroupID = host.getHostGroupID();
					if (idsa.length == 1)
					{
						move = rm.getString("moveToHostGroup.host") + " " + host.getName();
					}
				}
			}
			else
			{
				// Group mode preselects the source group itself, null included.
				moveToHostGroupID = hostGroupID;
				
				if (hostGroupID == null) 
				{
					move = rm.getString("moveToHostGroup.allHostsInHosts");
				}
				else
				{
					HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
					move = rm.getString("moveToHostGroup.allHostsIn") + " " + hostGroup.getName();
				}
			}
		}
		catch (SQLException ex)
		{
			log.error("Unable to load host groups: ", ex);
			this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToLoadHostGroups"));
			// A load failure also returns true, with the error message set and moveToRoot possibly
			// still null.
			return true;
		}
        finally {
            context.close(connection);
        }
		
		return true;
	}
	
	/**
	 * This class listens for individual host groups
	 * and disables the tree items of host groups
	 * in which the user cannot update hosts.<p/>
	 */
	public class HostGroupTreeListener implements IHostGroupTreeListener {

        /**
         * {@inheritDoc}
         */
        public void updateItem(MenuItem item, Integer aHostGroupID)
		{
			// Check to ensure that the user has host update rights
			if (!MoveToHostGroupBean.this.canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, aHostGroupID))
				item.setDisabled(true);
		}
	}

	public String getMove()
	{
		return move;
	}

	public String getIds()
	{
		return ids;
	}

	public Integer getHostGroupID()
	{
		return hostGroupID;
	}

	public TreeviewItem getMoveToRoot()
	{
		return moveToRoot;
	}

	/**
	 * After a postback this first holds the submitted target; the render step then overwrites it
	 * in every case except ids mode with an empty list.
	 */
	public Integer getMoveToHostGroupID()
	{
		return moveToHostGroupID;
	}

	public String getType()
	{
		return type;
	}

}
