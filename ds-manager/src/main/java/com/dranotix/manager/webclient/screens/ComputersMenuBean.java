/*
 * Supports the computers index menu screen. A static registry of context items keyed by namespace
 * is shared by every instance, and register and deregister calls lock it. Several getters emit
 * JavaScript text for the page: a visibility assignment per registered item, prefix-test functions
 * per external host and group type, an "||" chain of those tests, and else-if branches that open
 * group property windows. processRequest fixes the menu level before the inherited processing, and
 * the remaining boolean methods gate features on a user right plus a T0 system setting.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.general.ExternalHostAndGroupType;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.ComputersMenuContextItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

import java.util.Collection;

public class ComputersMenuBean extends MenuBean {

	/**
	 * Static, so it holds the items for all beans and requests; the two mutators synchronize on
	 * this object.
	 */
	private static final ThingsByNamespace<ComputersMenuContextItem> contextItemsByNamespace = new ThingsByNamespace<ComputersMenuContextItem>();
	
	public static void registerContextItem(Namespace namespace, ComputersMenuContextItem contextItem) {
		synchronized(contextItemsByNamespace) {
			contextItemsByNamespace.addTo(namespace, contextItem);
		}
	}

	/**
	 * Drops every item registered under the namespace in one call.
	 */
	public static void deregisterAllContextItems(Namespace namespace) {
		synchronized(contextItemsByNamespace) {
			contextItemsByNamespace.removeAllFrom(namespace);
		}
	}

	public static Collection<ComputersMenuContextItem> getRegisteredItems() {
		return contextItemsByNamespace.getAll();
	}
	
	public String getRegisteredItemSetDisplay() {
		StringBuilder html = new StringBuilder();
		
		for (ComputersMenuContextItem item : contextItemsByNamespace.getAll()) {
			// Each line is one JavaScript statement ANDing the screen-enabled flag with the item's
			// type-check text, which is inserted verbatim. For example, id "x", enabled true and
			// check "isHost()" give visibleItemArray['x'] = (true && isHost());
			html.append("visibleItemArray['" + item.getId() + "'] = (" + enabledForScreen(item.getId()) + " && " + item.getTypeCheck() + ");\n");
		}
		
		return html.toString();
	}
	
	public String getExternalTypeSelected() {
		StringBuilder html = new StringBuilder();
		
		for(ExternalHostAndGroupType type:ExternalHostAndGroupType.getAllRegisteredTypes()) {
			// Function names are built from the type name. For example, type "foo" with mid prefix
			// "F_" yields fooMidSelected, which is true when the selected value starts with "F_".
			html.append("function " + type.getType() + "MidSelected(menuSelected){\n\treturn (menuSelected.indexOf('" + type.getMidGroupPrefix() + "') ==0 );\n}\n");
			// A Top function is only emitted for types with a top prefix; the "||" chain below
			// uses the same null check so it only calls functions that exist.
			if (type.getTopGroupPrefix() != null) {
				html.append("function " + type.getType() + "TopSelected(menuSelected){\n\treturn (menuSelected.indexOf('" + type.getTopGroupPrefix() + "') == 0);\n}\n");
			}
		}

		return html.toString();
	}
	
	public String getExternalTypeDoPropertySetDisplay() {
		StringBuilder html = new StringBuilder();

		for(ExternalHostAndGroupType type:ExternalHostAndGroupType.getAllRegisteredTypes()) {
			if (type.getTopGroupPrefix() != null) {
				// Each fragment starts with "||" so the page can append it to an existing
				// condition; the result is empty when no type has a top prefix.
				html.append("|| " + type.getType() + "TopSelected(menuSelected)");
			}
		}
		
		return html.toString();
	}
	
	public String getExternalTypeDoProperty() {
		StringBuilder html = new StringBuilder();
		
		for(ExternalHostAndGroupType type:ExternalHostAndGroupType.getAllRegisteredTypes()) {
			// For example, with prefix "F_" and selected value "F_42", the branch opens the type's
			// group property screen with hostGroupID=42; the true, 460 and 540 arguments go to
			// windowOpen as written.
			html.append("" + 
					"else if (menuSelected.value.indexOf('" + type.getTopGroupPrefix() + "')==0) {\n" +
					"\twindowOpen('" + type.getGroupPropertyScreen() + "?hostGroupID='+menuSelected.value.replace('" + type.getTopGroupPrefix() + "',''), " +
					"true, " + 460 + ", " + 540 + ");\n" +
					"}\n");
		}
		
		return html.toString();
	}
	
	public static final String GCP_WIZARD_SPA_URL = "frontend/scenes/google-connector-wizard/index.html";
	public static final String GCP_PROPERTIES_SPA_URL = "frontend/scenes/google-connector-property/index.html";
	
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		// The level is set before delegating so that the inherited processing works with the
		// computers index level.
		level = MenuLevel.COMPUTERS_INDEX;
		return super.processRequest();
	}
	
	/**
	 * Rules:<p>
	 *  If not 'can(MANAGE_VIRTUAL)' right, will always return false.<br>
	 *  If T0, will always return true.<br>
	 *  Otherwise, returns <code>allowSyncWithVCenter</code> from T0's system settings.<br>
	 * @return true if current system supports Vmware/Citrix settings and the current user has the correct rights to view them  
	 */
	public boolean canVirtual() {
		if( ! can(Rights.Right.MANAGE_VIRTUAL))
			return false;
		if( context.isT0() )
			return true;
		return Settings.loadT0SystemSettingFromT0AsBoolean( SystemSettingEditable.allowSyncWithVCenter);
	}


	/**
	 * Rules:<p>
	 *  If not 'can(MANAGE_CLOUD)' right, will always return false.<br>
	 *  If T0, will always return true.<br>
	 *  Otherwise, returns <code>allowSyncWithCloudConnectors</code> from T0's system settings.<br>
	 * @return true if current system supports cloud connectors and the current user has the correct rights to view them  
	 */
	public boolean isAllowSyncWithCloudConnectors() {
		if( ! can(Rights.Right.MANAGE_CLOUD))
			return false;
		if( context.isT0() )
			return true;
		return Settings.loadT0SystemSettingFromT0AsBoolean( SystemSettingEditable.allowSyncWithCloudConnectors);
	}

	/**
	 * The same three-step rule as the two methods above, here for the directories right and the
	 * allowSyncWithDirectories setting.
	 */
	public boolean canDirectories() {
		if( ! can(Rights.Right.MANAGE_DIRECTORIES))
			return false;
		if( context.isT0() )
			return true;
		return Settings.loadT0SystemSettingFromT0AsBoolean( SystemSettingEditable.allowSyncWithDirectories);
	}

	public boolean isVCenterVisible() {
		return ManagerGlobals.isVCenterVisible(context);
	}

}
