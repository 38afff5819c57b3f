package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdministratorSettingPeer;
import com.dranotix.manager.core.db.AdministratorSettingValue;
import com.dranotix.manager.core.db.AdministratorSettingValuePeer;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.widget.RansomwareWidgetProvider;
import com.dranotix.manager.webclient.screens.DashboardBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.ui.AbstractDashboardWidget;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetLayout;

import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API component for registering dashboard components, such as widgets, widget groups, 
 * and widget layouts.
 * <p>
 * This component is also responsible for migrating dashboard widget settings.
 */
public class DashboardWidgetManager extends AbstractManager
{
	private static final Log log = LogFactory.getLog(DashboardWidgetManager.class);
	
    DashboardWidgetManager(Platform platform)
    {
        super(platform);
    }

    /**
     * Registers a widget group to this Product (Namespace) using the default visibility tester
     * @param iconPath - path of the icon for the widget group
     */
    public DashboardWidgetGroup registerWidgetGroup(String groupId, Resource groupDescription, AssetPath iconPath)
    {
    	DashboardWidgetGroup widgetGroup = registerWidgetGroup(
    			groupId, 
    			groupDescription, 
    			AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER, 
    			iconPath);
    	
    	return widgetGroup;
    }

    /**
     * Registers a widget group to this Product (Namespace)
     * @param iconPath - path of the icon for the widget group
     */
    public DashboardWidgetGroup registerWidgetGroup(String groupId, Resource groupDescription, AbstractVisibilityTester visibilityTester, AssetPath iconPath)
    {
    	DashboardWidgetGroup widgetGroup = DashboardWidgetGroup.registerWidgetGroup(
    			platform.getNamespace(),
    			groupId,
    			groupDescription,
    			visibilityTester,
    			iconPath);

    	return widgetGroup;
    }

	/**
	 * @param description A Resource containing the label of the widget.
	 * @param icon        The path of the widget icon.
	 *
	 * @throws IllegalArgumentException If the widget class is abstract
	 */
	public void registerDashboardWidget(String id, Resource description, int width, int height, DashboardWidgetGroup group,
										Class<? extends AbstractDashboardWidget> widgetClass, AssetPath icon)
			throws IllegalArgumentException
	{
		// An abstract widget class cannot be instantiated. It is rejected here before anything is
		// registered.
		if (Modifier.isAbstract(widgetClass.getModifiers()))
		{
			throw new IllegalArgumentException("Widget class must not be abstract");
		}

		new DashboardBean.Widgets(id, description, width, height, group, widgetClass, platform.getNamespace())
				.setIcon(icon).register();
	}

	/**
	 * Registers a widget using the icon of its group.
	 *
	 * @param description A Resource containing the label of the widget.
	 *
	 * @throws IllegalArgumentException If the widget class is abstract
	 */
	public void registerDashboardWidget(String id, Resource description, int width, int height, DashboardWidgetGroup group,
										Class<? extends AbstractDashboardWidget> widgetClass)
			throws IllegalArgumentException
	{
		// The group must be non-null, because its icon is read here.
		registerDashboardWidget(id, description, width, height, group, widgetClass, group.getGroupIcon());
	}

	/**
	 * Handles the migration of widget keys
	 */
	public void migrateDashboardSettings(String[] widgetsToUpdate,
			ITNSystemSettingInfo migratedSetting,
			Context context) throws SQLException
	{
		// The flag is saved in the same transaction as the renames. A failed run is therefore
		// repeated in full, and a completed one is skipped.
		if (Settings.loadSystemSettingAsBoolean(migratedSetting, context))
		{
			log.debug("Skipping Rights Migration (Aready Complete)");
			return;
		}

		TNTransaction transaction = null;
		// An old key is this prefix plus the widget id. For example, "clock" gives
		// "dashboard.widget.clock".
		final String SETTINGPREFIX = "dashboard.widget.";
		try
		{
			transaction = context.beginTransaction();

			/* Update the administrator settings */
			Criteria criteria = new Criteria();
			// The empty Criteria loads every administrator setting. They are indexed by unique key
			// so that old and new keys are both map lookups.
			List<AdministratorSetting> allSettings = AdministratorSettingPeer.doSelect(criteria, transaction);

			Map<String, AdministratorSetting> settingMap = new HashMap<String, AdministratorSetting>();
			for (AdministratorSetting setting : allSettings)
			{
				settingMap.put(setting.getUniqueKey(), setting);
			}

			for (String settingSuffix : widgetsToUpdate)
			{
				String oldKey = SETTINGPREFIX + settingSuffix;
				AdministratorSetting setting = settingMap.get(oldKey);
				if (setting != null)
				{
					// The new key is the old full key encoded with the platform namespace.
					String newKey = new AdminSettingKey(platform.getNamespace(), oldKey).encode();
					//verify new setting doesn't exist
					if (settingMap.get(newKey) == null)
					{
						//this migration path doesn't overwrite new settings
						setting.setUniqueKey(newKey);
						setting.save(transaction);
					}
				}
			}

			/* Now do the same for the layout setting */
			AdministratorSetting layoutSetting = AdministratorSettingPeer.retrieveByUniqueKey(
					"dashboard.layout", transaction);
			if (layoutSetting != null)
			{
				// The default layout is rewritten first, then each stored value of that setting
				// with the same widget list.
				String newSettingValue = updateLayout(layoutSetting.getValue(), widgetsToUpdate, platform.getNamespace());
				layoutSetting.setValue(newSettingValue);
				layoutSetting.save(transaction);

				/* Update the administrator setting values */
				criteria.clear();
				// The criteria object is reused after clear, so only the AdministratorSettingID
				// condition applies.
				criteria.where("AdministratorSettingID", layoutSetting.getPropertyAsInteger(
						"AdministratorSettingID"));
				List<AdministratorSettingValue> layoutValues =
						AdministratorSettingValuePeer.doSelect(criteria, transaction);

				for (AdministratorSettingValue layoutValue : layoutValues)
				{
					newSettingValue = updateLayout(layoutValue.getValue(), widgetsToUpdate, platform.getNamespace());
					layoutValue.setValue(newSettingValue);
					layoutValue.save(transaction);
				}
			}

			// Passing the transaction commits the done-flag together with the key and layout
			// changes.
			Settings.saveSystemSetting(migratedSetting, true, null, transaction);

			context.commit(transaction);
		}
		finally
		{
			// This runs on every path, after a commit too. If an exception occurs before commit,
			// it discards the renames and the flag together. The transaction is still null if
			// beginTransaction failed.
			context.rollback(transaction);
		}
		
		// clear the entire admin settings cache so the new setting keys are used
		Security.clearAdministratorSettingCacheForTenant(context);
	}

	/**
	 * Utility method for modify the layout string
	 *
	 * @param currentLayout - The original layout string
	 * @param widgetsToUpdate - The old widget IDs
	 * @return the updated layout string, with new widget IDs
	 */
	private String updateLayout(String currentLayout, String[] widgetsToUpdate, Namespace namespace)
	{
		// Doubling the length is only a capacity hint, since renamed ids grow by the namespace
		// encoding.
		StringBuilder sb = new StringBuilder(currentLayout.length() * 2);
		// A layout is components separated by '|', each an id followed by comma-separated
		// parameters. With widgetsToUpdate ["a"], "a,1,2|b,3" becomes the namespace-encoded "a"
		// plus ",1,2|b,3".
		String[] layoutArray = currentLayout.split("\\|");
		for (String layoutComponent : layoutArray)
		{
			// Empty components, for example from "||" or a leading '|', are dropped. The separator
			// is added only between components that are written out.
			if (!layoutComponent.isEmpty())
			{
				String[] parts = layoutComponent.split(",");
				boolean appendedName = false;
				if (sb.length() > 0)
				{
					sb.append("|");
				}
				for (String oldStyleId : widgetsToUpdate)
				{
					// Only the id is compared, and the first match wins. Parameters are copied
					// unchanged.
					if (oldStyleId.equals(parts[0]))
					{
						sb.append(new NamespaceKey(namespace, oldStyleId).encode());
						appendedName = true;
						break;
					}
				}
				if (!appendedName)
				{
					sb.append(parts[0]);//unknown widget ID, kept as is
				}
				for (int i = 1; i < parts.length; i++)
				{
					sb.append(',').append(parts[i]);//remaining parameters
				}
			}
		}
		return sb.toString();
	}

    /**
     * Registers a layout that a user can choose from
     */
    public void registerWidgetLayout(DashboardWidgetLayout layout)
    {
        DashboardWidgetLayout.registerLayout(platform.getNamespace(), layout);
    }

	/**
	 * Registers an object to provide ransomware widget data for the given namespace.
	 */
	public void registerRansomwareWidgetModuleAdapter(Namespace ns, RansomwareWidgetProvider.RansomwareWidgetModuleAdapter rwma)
			throws IllegalArgumentException
	{
		// This uses the namespace passed in, not the platform's. deregisterAll removes adapters
		// only for the platform namespace.
		RansomwareWidgetProvider.registerModuleAdaptor(ns, rwma);
	}

    @Override
    public void deregisterAll()
    {
    	// Removes everything this namespace registered: widgets, groups, layouts and ransomware
    	// adapters.
    	DashboardBean.Widgets.deregisterAllWidgets(platform.getNamespace());
        DashboardWidgetGroup.deregisterAllWidgetGroups(platform.getNamespace());
        DashboardWidgetLayout.deregisterAllLayouts(platform.getNamespace());
        RansomwareWidgetProvider.deregisterAllModuleAdaptors(platform.getNamespace());
    }
}
