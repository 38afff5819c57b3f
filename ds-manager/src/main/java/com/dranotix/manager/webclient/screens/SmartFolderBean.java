/*
 * Backs the smart folder screen, which needs no request work; its one query checks the host-group
 * add-and-remove right, passing null as the second argument.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.security.Rights;

public class SmartFolderBean extends ScreenBean {

	@Override
	public boolean processRequest() throws ModelException
	{
		return true;
	}
	
	public boolean canCreateSmartFolders()
	{
		return canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, null);
	}
	
}
