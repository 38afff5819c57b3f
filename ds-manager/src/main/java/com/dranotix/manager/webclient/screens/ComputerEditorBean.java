/*
 * Builds the navigation menu and the first-screen link for a per-host editor dialog.
 * processMultiLevelRequest requires a current host, opens a connection, builds the menu at HOST
 * level when the host can run an agent and at LIMITED_HOST level otherwise, and keeps the root
 * item's children. getStartLink builds the URL of the first screen from an optional "goto"
 * parameter. getMenuItems returns null until processMultiLevelRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

public class ComputerEditorBean extends MultiLevelModelBean {
	public static final int DIALOG_DEFAULT_WIDTH = 1020;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;
	
	/**
	 * Filled by processMultiLevelRequest and null before it runs.
	 */
	private List<MenuItem> menuItems = null;
	
	public boolean processMultiLevelRequest() throws ModelException {
		if (getCurrentHost() == null) {
			throw new ModelException("Invalid request");
		}
		
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			// Only the children of the factory's root item are stored, so the root itself is
			// dropped from the list.
			menuItems = new MenuFactory((getCurrentHost().canRunAgent() ? MenuLevel.HOST : MenuLevel.LIMITED_HOST), getCurrentHost(), null, connection).getMenuItem().getChildren();
		} catch (SQLException ex) {
			throw new ModelException("Could not create menu factory", ex);
		} finally {
			// Closing in finally releases the connection whether or not menu building throws.
			context.close(connection);
		}
		
		return true;
	}
	
	public String getStartLink() {
		if(isParameterNull("goto")) {
			// With no "goto" parameter the dialog opens on the general host screen, e.g. host 12
			// gives "HostGeneral.screen?hostID=12".
			return "HostGeneral.screen?hostID=" + getHostID().intValue();
		} else {
			// The caller-supplied screen name is URL-encoded so characters such as "&" or spaces
			// cannot break the query. For example, goto "HostDisks" and host 12 give
			// "HostDisks.screen?hostID=12&" followed by the shareable parameters.
			return encodeScreenName(getParameterAsString("goto")) + ".screen?hostID=" + getHostID().intValue() + "&" + getShareableQueryParameters();
		}
	}
	
	private static String encodeScreenName(String screenName) {
		try {
			return URLEncoder.encode(screenName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Java requires every runtime to support UTF-8, so the checked exception is rewrapped
			// as unchecked.
			throw new IllegalStateException(ex);
		}
	}
	
	public List<MenuItem> getMenuItems() {
		return menuItems;
	}
	
	public String getTitle() {
		return getCurrentHost().getName();
	}
}
