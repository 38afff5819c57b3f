/*
 * Builds a tree of security profiles for the current user. processRequest loads only the ID, name
 * and parent ID of each profile, applies the context's view restrictions, and hands the rows to
 * SecurityProfileChainUtils.getTreeview. The page reads the resulting root through
 * getSecurityProfileTreeRoot.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyListBean extends ScreenBean
{
	private TreeviewItem securityProfileTreeRoot;

	public PolicyListBean()
	{
		super();
	}

	
	public boolean processRequest() throws ModelException
	{
		try
		{
			TNConnection connection = context.beginConnection();
			try
			{
				Criteria crit = new Criteria();
				crit.addPropertiesToPopulate("SecurityProfileID", "Name", "ParentSecurityProfileID");

				// Adds the context's profile view restrictions on
				// securityprofiles.SecurityProfileID to the same criteria before the select runs.
				Security.appendToCriteriaSecurityProfileViewRestrictions(context,crit,"securityprofiles", "SecurityProfileID");

				List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(crit, connection);
				
				Map<Integer,TreeviewItem> itemMap = new HashMap<>();
				this.securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(itemMap, securityProfiles, true, this.context.getLocale());
			}
			finally
			{
				// The inner finally closes the connection even when the select or the tree build
				// fails; the outer catch then wraps that failure as ModelException.
				if (connection != null)
					connection.close();
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		return true;
	}


	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return securityProfileTreeRoot;
	}
}
