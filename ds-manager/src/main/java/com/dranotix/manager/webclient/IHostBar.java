/*
 * Contract for a host sidebar: it hands out the category lists and hosts it shows, the host filter
 * in effect, and a tree root for each category.
 */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.ui1.TreeviewItem;

import java.util.List;

public interface IHostBar {
	public List<SmartFolder> getSmartFolders();
	public List<HostGroup> getHostGroups();
	public List<SecurityProfile> getSecurityProfiles();
	public List<LightHost> getHosts();
	public HostFilter getHostFilter();
	
	/**
	 * Only the three categories get a tree root; hosts have none.
	 */
	public TreeviewItem getSmartFolderTreeRoot();
	public TreeviewItem getHostGroupTreeRoot();
	public TreeviewItem getSecurityProfileTreeRoot();
}
