/*
 * Prepares a policy editor dialog for one security profile. processMultiLevelRequest requires a
 * current profile, builds that profile's SECURITY_PROFILE menu through MenuFactory, keeps the
 * menu's children, and reads the profile's name for the title. The page then reads the menu items,
 * the title and a start link that points to the general screen of the same profile.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.sql.SQLException;
import java.util.List;

public class PolicyEditorBean extends MultiLevelModelBean
{
	public static final int DIALOG_DEFAULT_WIDTH = 1020;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;
	private List<MenuItem> menuItems = null;
	private String title = ""; 


	public PolicyEditorBean() {}

	public boolean processMultiLevelRequest() throws ModelException
	{
		TNConnection connection = null;
		// The check runs before a connection is opened, so a request without a profile fails
		// without database work.
		if (this.getCurrentSecurityProfile() == null)
		{
			throw new ModelException("Invalid request");
		}
		try
		{
			connection = context.beginConnection();

			MenuFactory menuDesc = new MenuFactory(MenuLevel.SECURITY_PROFILE, null, getCurrentSecurityProfile(), connection);

			MenuItem menuParent = menuDesc.getMenuItem();
			this.menuItems = menuParent.getChildren();
			List<LightSecurityProfile> spList = LightSecurityProfilePeer.doSelect(new Criteria().where("SecurityProfileID", this.getSecurityProfileID()), connection);
			// The title stays empty when no row matches the profile ID; if several rows match,
			// only the first is used.
			if (spList.size() > 0)
			{
				LightSecurityProfile sp = spList.get(0);
				this.title = sp.getName();
			}
		}
		catch (SQLException ex)
		{
			throw new ModelException("Could not create menu factory", ex);
		}
		finally
		{
			// The connection is handed back whether or not the menu and title were loaded.
			context.close(connection);
		}


		return true;
	}
	
	public String getStartLink()
	{
		return "SecurityProfileGeneral.screen?securityProfileID="+this.getSecurityProfileID().intValue();
	}

	public List<MenuItem> getMenuItems()
	{
		return this.menuItems;
	}

	public String getTitle()
	{
		return this.title;
	}
}
