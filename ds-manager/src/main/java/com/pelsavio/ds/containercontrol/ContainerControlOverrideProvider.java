/*
 * Supplies the override-management view for container control: one provider exposing a single
 * override item that counts and clears container control overrides on hosts and security profiles.
 * Each item method casts the platform interface to the manager's Host or SecurityProfile, fetches
 * the container control extension stored under the plugin namespace, and hands counting or
 * clearing to it. Clearing uses the system setting manager's filter for the CCTRL key to limit
 * which settings are removed.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideItem;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideProvider;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContainerControlOverrideProvider extends AbstractOverrideProvider 
{
	/**
	 * Plugin context set once by the constructor; it resolves the localized names of the provider
	 * and its item.
	 */
	private PluginContext pc;

	public ContainerControlOverrideProvider(PluginContext pc) {
    	this.pc = pc;
    }

	@Override
	public Resource getName() {
		return pc.getResource("overrides.containerControl");
	}

	@Override
	public List<AbstractOverrideItem> getOverrideItems() {
		// Final local copy of the context, which the anonymous item below captures to look up its
		// name.
		final PluginContext p = pc;
		
		List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();
		
		// The list holds exactly one item, and a new item and list are built on every call.
		items.add(new AbstractOverrideItem() {

			@Override
			public Resource getName() {
				return p.getResource("overrides.containerControlSettings");
			}

			@Override
			public int getHostOverrideCount(IHost o, TNSession session) throws SQLException {
				// The casts throw ClassCastException if o is not a Host; the host plugin computes
				// the count from the extension and session.
				ContainerControlHost containerControlHost = (ContainerControlHost)((Host)o).getExtension(ContainerControlPluginConstants.NAMESPACE);
				return ContainerControlHostPlugin.countHostLevelContainerControlOverrides(containerControlHost, session);
			}

			@Override
			public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession session) throws Exception {
				ContainerControlHost containerControlHost = (ContainerControlHost)((Host)o).getExtension(ContainerControlPluginConstants.NAMESPACE);
				SystemSettingManager manager = Platform.getPlatform(ContainerControlPluginConstants.NAMESPACE).getSystemSettingManager();
				// The host's container control state is set to -1 first, then the host-level
				// settings matched by the CCTRL filter are cleared, with output written to
				// xmlWriter.
				containerControlHost.setContainerControlState(-1);
				((Host)o).clearHostLevelSettingsNotIncludingObjectOverride(session, manager.getSettingFilter(ContainerControlPluginConstants.CCTRL), xmlWriter);
			}

			@Override
			public int getProfileOverrideCount(ISecurityProfile o, TNSession session) throws SQLException {
				ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile)((SecurityProfile)o).getExtension(ContainerControlPluginConstants.NAMESPACE);
				return containerControlSecurityProfile.countSecurityProfileLevelContainerControlOverrides(session);
			}

			@Override
			public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession session) throws Exception {
				SystemSettingManager manager = Platform.getPlatform(ContainerControlPluginConstants.NAMESPACE).getSystemSettingManager();
				ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile)((SecurityProfile)o).getExtension(ContainerControlPluginConstants.NAMESPACE);
				// Same order as for hosts: the profile state is set to -1, then the settings for
				// this profile ID that match the CCTRL filter are removed.
				containerControlSecurityProfile.setContainerControlState(-1);
				// delete all container control settings configured at the profile level
				Settings.clearAllSettingsForSecurityProfile(o.getSecurityProfileID(), manager.getSettingFilter(ContainerControlPluginConstants.CCTRL), xmlWriter, session);
			}
		});

		
		return items;
	}

	@Override
	public boolean isVisible(boolean hideUnlicensedModules,
			ILimitedContext context) {
		// Visibility follows the manager-wide rule for the CCTRL module, including whether
		// unlicensed modules are hidden.
		return ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensedModules, context);
	}
	
}
