/*
 * Builds the dashboard screen for one request. It applies any command first: change timescale,
 * switch, add or delete a saved dashboard tab, auto-arrange, or dismiss the ransomware notice. It
 * then works out the current and previous time windows, loads the administrator's saved
 * dashboards, creates each opened and visible widget with one shared read-only parameter map, and
 * caches the widgets under a fresh per-request instance ID. The nested Widgets type is a static
 * registry of widget definitions grouped by namespace, with grid sizes in units and helpers that
 * turn units into pixels. Per-user state lives in administrator settings: a SavedDashboard stores
 * a snapshot of those settings, and changeDashboard writes a snapshot back. autoArrange packs the
 * opened widgets first-fit into a column grid, following their existing row-then-column order.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SavedDashboard;
import com.dranotix.manager.core.db.SavedDashboardPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.widgets.AlertHistoryWidget;
import com.dranotix.manager.webclient.screens.widgets.AlertStatusWidget;
import com.dranotix.manager.webclient.screens.widgets.ComponentStatusWidget;
import com.dranotix.manager.webclient.screens.widgets.EventHistoryWidget;
import com.dranotix.manager.webclient.screens.widgets.HostStatusWidget;
import com.dranotix.manager.webclient.screens.widgets.MyAccountWidget;
import com.dranotix.manager.webclient.screens.widgets.MyHistoryWidget;
import com.dranotix.manager.webclient.screens.widgets.NodeStatusWidget;
import com.dranotix.manager.webclient.screens.widgets.RansomwareHistoryWidget;
import com.dranotix.manager.webclient.screens.widgets.RansomwareWidget;
import com.dranotix.manager.webclient.screens.widgets.SoftwarePackageWidget;
import com.dranotix.manager.webclient.screens.widgets.TenantInfoWidget;
import com.dranotix.manager.webclient.screens.widgets.TenantsWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsByDBSizeWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsByInstanceHoursWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsByJobsWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsByLoginsWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsBySecurityEventsWidget;
import com.dranotix.manager.webclient.screens.widgets.Top5TenantsBySystemEventsWidget;
import com.dranotix.manager.webclient.screens.widgets.WidgetCache;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractDashboardWidget;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;

import java.awt.Dimension;
import java.awt.Point;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request-scoped screen model. processRequest must run before the getters, because widgets,
 * savedDashboards, hostFilter, tagFilter and hostFilterLists are all null until it fills them.
 */
public class DashboardBean extends ScreenBean implements IHostBar, ITagFilter {
	/**
	 * Pixel height of the content area of a widget one unit high. The multi-unit heights in
	 * Widgets are built from this value.
	 */
	public static final int WIDGET_CONTENT_HEIGHT = 204;
	/**
	 * Default one-unit content width in pixels. DASHBOARD_WIDGET_DEFAULT uses it as its fallback,
	 * and the locale-specific width from that key is what the size helpers actually read.
	 */
	public static final int WIDGET_CONTENT_WIDTH = 294;
	public static final int WIDGET_HORIZONTAL_SPACE = 18;
	
	public static final int WIDGET_FIRST_HORIZONTAL_OFFSET = 12;	// number of pixels from the left edge of the dashboard to the left of the left widgets
	public static final int WIDGET_FIRST_VERTICAL_OFFSET = 12;	// number of pixels from the top of the dashboard to the top of the top widgets

	public static final int WIDGET_TITLEBAR_HEIGHT = 35;
	public static final int WIDGET_BOTTOM_SHADOW_HEIGHT = 0;
	public static final int WIDGET_BOTTOM_BORDER_AND_SHADOW_HEIGHT = 0;
	public static final int WIDGET_VERTICAL_SPACE = 18;
	/**
	 * Vertical pixels each widget adds beyond its content: 35 + 0 + 0 + 18 = 53. Adding
	 * WIDGET_BORDER_VERTICAL gives the 55 used between stacked units.
	 */
	public static final int WIDGET_VERTICAL_EXTRAS = WIDGET_TITLEBAR_HEIGHT + WIDGET_BOTTOM_SHADOW_HEIGHT + WIDGET_BOTTOM_BORDER_AND_SHADOW_HEIGHT + WIDGET_VERTICAL_SPACE;

	public static final int WIDGET_BORDER_TOP = 1;
	public static final int WIDGET_BORDER_BOTTOM = 1;
	public static final int WIDGET_BORDER_LEFT = 1;
	public static final int WIDGET_BORDER_RIGHT = 1;

	/**
	 * 1 + 1 = 2 pixels each way. WIDGET_BORDER_HORIZONTAL is joined to the 18-pixel horizontal
	 * gap, giving 20 pixels between adjacent units.
	 */
	public static final int WIDGET_BORDER_VERTICAL = WIDGET_BORDER_TOP + WIDGET_BORDER_BOTTOM;
	public static final int WIDGET_BORDER_HORIZONTAL = WIDGET_BORDER_LEFT + WIDGET_BORDER_RIGHT;

	/**
	 * Timescale codes. They are stored in ADMIN_SETTING_TIMESCALE and in SavedDashboard, and
	 * processRequest branches on them to size the date window.
	 */
	public static final int TIMESCALE_7DAY = 1;
	public static final int TIMESCALE_24HOUR = 2;

	/**
	 * Layout string read by autoArrange: entries of the form name,x,y joined by "|". The name is a
	 * widget ID string, and x and y are grid column and row.
	 */
	static final AdminSettingKey ADMIN_SETTING_LAYOUT = new AdminSettingKey(CoreNamespace.CNS, "dashboard.layout");
	static final AdminSettingKey ADMIN_SETTING_TIMESCALE = new AdminSettingKey(CoreNamespace.CNS, "dashboard.timescale");
    /**
     * Holds epoch milliseconds as a decimal string. An empty value means no counter-upgrade
     * warning is pending.
     */
    static final AdminSettingKey ADMIN_SETTING_UPGRADE = new AdminSettingKey(CoreNamespace.CNS, "dashboard.counterUpgradeTimestamp");
	//tab support
	static final AdminSettingKey ADMIN_SETTING_CURRENT_ID = new AdminSettingKey(CoreNamespace.CNS, "dashboard.currentDashboardID");
	/**
	 * These host and tag filter keys are copied into a SavedDashboard by copyCurrentDashboardView
	 * and restored from one by changeDashboard. A stored ID of 0 stands for no selection and maps
	 * to null in the saved dashboard.
	 */
	static final AdminSettingKey ADMIN_SETTING_HOST_FILTER = new AdminSettingKey(CoreNamespace.CNS, "dashboard.hostFilter");
	static final AdminSettingKey ADMIN_SETTING_HOST_GROUP_ID = new AdminSettingKey(CoreNamespace.CNS, "dashboard.hostGroupID");
	static final AdminSettingKey ADMIN_SETTING_SMART_FOLDER_ID = new AdminSettingKey(CoreNamespace.CNS, "dashboard.smartFolderID");
	static final AdminSettingKey ADMIN_SETTING_SECURITY_PROFILE_ID = new AdminSettingKey(CoreNamespace.CNS, "dashboard.securityProfileID");
	static final AdminSettingKey ADMIN_SETTING_HOST_ID = new AdminSettingKey(CoreNamespace.CNS, "dashboard.hostID");
	static final AdminSettingKey ADMIN_SETTING_TAG_FILTER = new AdminSettingKey(CoreNamespace.CNS, "dashboard.tagFilter");
	static final AdminSettingKey ADMIN_SETTING_TAG_FILTER_STRING = new AdminSettingKey(CoreNamespace.CNS, "dashboard.tagFilterString");

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; SEVEN_DAYS is seven times that, 604,800,000 ms. Each is
	 * subtracted from now to get previousNow.
	 */
	private static final long TWENTY_FOUR_HOURS = 86400000L;
	private static final long SEVEN_DAYS = 604800000L;

	/**
	 * Set to a new GUID on each processRequest, so widgets cached in one request are not mixed
	 * with those of another page load.
	 */
	private String instanceID = null;
	/**
	 * Widget instances built in this request, keyed by their definition ID. Only opened widgets
	 * that pass the visibility checks are present.
	 */
	private HashMap<NamespaceKey, AbstractDashboardWidget> widgets = null;
	private int timescale = TIMESCALE_7DAY;
	/**
	 * Starts at 10 but is always replaced by the trendTolerance system setting while
	 * processRequest loads data.
	 */
	private int trendTolerance = 10;

	//tab support
	private List<SavedDashboard> savedDashboards = null;
	/**
	 * Largest number of saved dashboards one administrator may hold. It is loaded per request and
	 * compared by canAddNewDashboard.
	 */
	private int saveLimit;
	/**
	 * ID of the selected saved dashboard. -1 means none is known yet, which makes processRequest
	 * create or adopt a default one.
	 */
	private int currentId = -1;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;
	private TagFilter tagFilter = null;
    /**
     * True only when the upgrade timestamp setting lies within the last week.
     */
    private boolean warnCounterUpgrade = false;

	protected static final Log m_log = LogFactory.getLog(DashboardBean.class);
	
	
	/**
	 * Definition of one kind of dashboard widget plus a static registry of all definitions. Width
	 * and height are in grid units, and the static helpers turn units into pixels.
	 */
	public static class Widgets
	{
		private static final Namespace CNS = CoreNamespace.CNS;
		/**
		 * Shared by every bean in the process. Other namespaces can add or remove definitions
		 * through registerWidget, deregisterWidget and deregisterAllWidgets.
		 */
		private static ThingsByNamespace<Widgets> widgetsByNamespace = new ThingsByNamespace<Widgets>();

		/**
		 * The three groups are registered once, when the class loads, before the static block
		 * below uses them.
		 */
		private static final DashboardWidgetGroup MONITORING_GROUP  = DashboardWidgetGroup.registerWidgetGroup(CNS, "monitoringGroup", new Resource(CNS, "all.widgetGroup.monitoringGroup"), null);
		private static final DashboardWidgetGroup SYSTEM_GROUP = DashboardWidgetGroup.registerWidgetGroup(CNS, "systemGroup", new Resource(CNS, "all.widgetGroup.systemGroup"), null);
		private static final DashboardWidgetGroup RANSOMWARE_GROUP = DashboardWidgetGroup.registerWidgetGroup(CNS, "ransomwareGroup", new Resource(CNS, "all.widgetGroup.ransomwareGroup"), null);

		/**
		 * Registers the core widgets. The numeric pair is width then height in units, so
		 * alertHistory spans two columns and nodeStatus three. The icon defaults to the group's
		 * icon unless setIcon replaces it.
		 */
		static
		{
			new Widgets("alertStatus", new Resource(CNS, "all.widget.alertStatus"), 1, 1, MONITORING_GROUP, AlertStatusWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_ALERT).register();
			new Widgets("alertHistory", new Resource(CNS, "all.widget.alertHistory"), 2, 1, MONITORING_GROUP, AlertHistoryWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_ALERT).register();
			new Widgets("hostStatus", new Resource(CNS, "all.widget.hostStatus"), 1, 1, MONITORING_GROUP, HostStatusWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_HOST).register();
			new Widgets("componentStatus", new Resource(CNS, "all.widget.patternStatus"), 1, 1, MONITORING_GROUP, ComponentStatusWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_SECURITY_UPDATE).register();
			// nodeStatus and the tenant widgets below get visibility testers, so they appear only
			// when those testers allow it. The rest keep the default always-visible tester.
			new Widgets("nodeStatus", new Resource(CNS, "all.widget.nodeStatus"), 3, 1, MONITORING_GROUP, NodeStatusWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_MANAGER_NODE_STATUS).setVisibilityTester(NonTenantVisibilityTester.getInstance()).register();
			new Widgets("tenants", new Resource(CNS, "all.widget.tenants"), 1, 1, MONITORING_GROUP, TenantsWidget.class, CNS)
									.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
									.setIcon(PlatformAssetPaths.ICON_TENANTS)
									.register();
			new Widgets("tenantinfo", new Resource(CNS, "all.widget.tenantinfo"), 1, 1, MONITORING_GROUP, TenantInfoWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_ACTIVITY_OVERVIEW).register();
			new Widgets("top5TenantsByDBSize", new Resource(CNS, "all.widget.top5TenantsByDBSize"), 1, 1, MONITORING_GROUP, Top5TenantsByDBSizeWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();
			new Widgets("top5TenantsByInstanceHours", new Resource(CNS, "all.widget.top5TenantsByInstanceHours"), 1, 1, MONITORING_GROUP, Top5TenantsByInstanceHoursWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();
			new Widgets("top5TenantsByJobs", new Resource(CNS, "all.widget.top5TenantsByJobs"), 1, 1, MONITORING_GROUP, Top5TenantsByJobsWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();
			new Widgets("top5TenantsByLogins", new Resource(CNS, "all.widget.top5TenantsByLogins"), 1, 1, MONITORING_GROUP, Top5TenantsByLoginsWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();
			new Widgets("top5TenantsBySecurityEvents", new Resource(CNS, "all.widget.top5TenantsBySecurityEvents"), 1, 1, MONITORING_GROUP, Top5TenantsBySecurityEventsWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();
			new Widgets("top5TenantsBySystemEvents", new Resource(CNS, "all.widget.top5TenantsBySystemEvents"), 1, 1, MONITORING_GROUP, Top5TenantsBySystemEventsWidget.class, CNS)
					.setVisibilityTester(MultiTenantVisibilityTester.getInstance())
					.setIcon(PlatformAssetPaths.ICON_TENANTS).register();

			new Widgets("eventHistory", new Resource(CNS, "all.widget.eventHistory"), 2, 1, SYSTEM_GROUP, EventHistoryWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_EVENT_HISTORY).register();
			new Widgets("myAccount", new Resource(CNS, "all.widget.myAccount"), 2, 1, SYSTEM_GROUP, MyAccountWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_USER).register();
			new Widgets("myHistory", new Resource(CNS, "all.widget.myHistory"), 1, 1, SYSTEM_GROUP, MyHistoryWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_USER).register();

			// Shows the software package widget only to users with the MANAGE_UPDATE_VIEW right.
			// The hideUnlicensedModules flag makes no difference to this tester.
			AbstractVisibilityTester manageUpdateViewTester = new AbstractVisibilityTester()
			{
				@Override
				public boolean isVisible(ILimitedContext context) {
					return (Security.can(context, Rights.Right.MANAGE_UPDATE_VIEW));
				}

				@Override
				public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
					return isVisible(context);
				}
			};
			new Widgets("softwarePackage", new Resource(CNS, "all.widget.softwarePackage"), 1, 1, SYSTEM_GROUP, SoftwarePackageWidget.class, CNS).setVisibilityTester(manageUpdateViewTester).setIcon(PlatformAssetPaths.ICON_SOFTWARE_UPDATE).register();

			new Widgets("ransomware", new Resource(CNS, "all.widget.ransomware"), 1, 1, RANSOMWARE_GROUP, RansomwareWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_RANSOMWARE).register();
			new Widgets("ransomwareHistory", new Resource(CNS, "all.widget.ransomwareHistory"), 3, 1, RANSOMWARE_GROUP, RansomwareHistoryWidget.class, CNS).setIcon(PlatformAssetPaths.ICON_RANSOMWARE).register();
		}
		public static DashboardWidgetGroup getMonitoringWidgetGroup() { return MONITORING_GROUP; }

		/**
		 * Adds the definition under its own namespace and returns it, which lets the fluent chain
		 * in the static block end with register().
		 */
		public static Widgets registerWidget(Widgets w)
		{
			widgetsByNamespace.addTo(w.getNamespace(), w);
			return w;
		}

		/**
		 * Removes only the first definition in the namespace whose key matches, then stops. An
		 * unknown ID leaves the registry unchanged.
		 */
		public static void deregisterWidget(String id, Namespace namespace)
		{
			Collection<Widgets> widgets = widgetsByNamespace.getAllFrom(namespace);
			Iterator<Widgets> it = widgets.iterator();
			while (it.hasNext())
			{
				Widgets w = it.next();
				if (w.getID().getKey().equals(id))
				{
					widgetsByNamespace.removeFrom(namespace, w);
					break;
				}
			}
			return;
		}
		
		public static void deregisterAllWidgets(Namespace namespace)
		{
			widgetsByNamespace.removeAllFrom(namespace);
		}
		
		/**
		 * Visibility starts as the default visible tester, and the icon starts as the group's
		 * icon. Both can be overridden by the chained setters.
		 */
		public Widgets(String id, Resource description, int width, int height, DashboardWidgetGroup group, Class<? extends AbstractDashboardWidget> widgetClass, Namespace namespace)
		{
			this.id = new NamespaceKey(namespace, id);
			this.width = width;
			this.height = height;
			this.widgetGroup = group;
			this.description = description;
			this.namespace = namespace;
			this.widgetClass = widgetClass;
			this.visibilityTester = AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER;
			this.icon = group.getGroupIcon();
		}

		public NamespaceKey getID() { return id; }
		/**
		 * Builds the per-administrator boolean key "dashboard.widget.<key>" in the widget's
		 * namespace. getOpen builds the same key from a NamespaceKey, so the two must stay in
		 * step.
		 */
		public AdminSettingKey getSettingID() { return new AdminSettingKey(this.namespace, "dashboard.widget." + id.getKey()); }
		/**
		 * Returns an empty string when no icon is set, so callers never receive null.
		 */
		public String getIcon() { return (icon != null) ? icon.getEffectivePath() : ""; }
		public String toString() { return id.encode(); }
		public Resource getResourceString() { return description; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public AbstractVisibilityTester getVisibilityTester() { return visibilityTester; }
		public Namespace getNamespace() { return namespace; }
		public Widgets setVisibilityTester(AbstractVisibilityTester visibilityTester) { this.visibilityTester = visibilityTester; return this; }
		public Widgets setIcon(AssetPath icon) { this.icon = icon; return this; }
		public Widgets register() { return registerWidget(this); }
		public int getInnerContentHeight() { return getInnerContentHeight(height); }
		/**
		 * Units are stacked with 55 pixels between them (53 extras + 2 border). For two units
		 * high: (204 + 55) × 2 − 55 = 463. One unit gives 204 either way.
		 */
		public static int getInnerContentHeight(int unitsHigh)
		{
			if (unitsHigh == 1)
				return WIDGET_CONTENT_HEIGHT;
			else
			{
				int widgetOuterContentHeight = WIDGET_CONTENT_HEIGHT;
				int extraHeightPerWidget = WIDGET_VERTICAL_EXTRAS + WIDGET_BORDER_VERTICAL;
				int widgetContentHeight = ((widgetOuterContentHeight + extraHeightPerWidget) * unitsHigh) - extraHeightPerWidget;
				return widgetContentHeight;
			}
		}
		public int getInnerContentWidth(Locale locale) { return getInnerContentWidth(locale, width); }
		/**
		 * Uses the locale-specific single width with 20 pixels between units (18 gap + 2 border).
		 * With the default 294 and three units: (294 + 20) × 3 − 20 = 922.
		 */
		public static int getInnerContentWidth(Locale locale, int unitsWide)
		{
			int singleWidgetContentWidth = DASHBOARD_WIDGET_DEFAULT.getWidth(locale);
			if (unitsWide == 1)
				return singleWidgetContentWidth;
			else
			{
				int widgetOuterContentWidth = singleWidgetContentWidth;
				int extraWidthPerWidget = WIDGET_HORIZONTAL_SPACE + WIDGET_BORDER_HORIZONTAL;
				int widgetContentWidth = ((widgetOuterContentWidth + extraWidthPerWidget) * unitsWide) - extraWidthPerWidget;
				return widgetContentWidth;
			}
		}
		public int getOuterContentHeight() { return getOuterContentHeight(height); }
		/**
		 * Computed the same way as getInnerContentHeight. Two units again give 463.
		 */
		public static int getOuterContentHeight(int unitsHigh)
		{
			int widgetOuterContentHeight = WIDGET_CONTENT_HEIGHT;
			if (unitsHigh == 1)
				return widgetOuterContentHeight;
			else
			{
				int extraHeightPerWidget = WIDGET_VERTICAL_EXTRAS + WIDGET_BORDER_VERTICAL;
				return ((widgetOuterContentHeight + extraHeightPerWidget) * unitsHigh) - extraHeightPerWidget;
			}
		}
		public int getOuterContentWidth(Locale locale) { return getOuterContentWidth(locale, width); }
		/**
		 * Same formula as getInnerContentWidth. Two units at the default width give (314 × 2) − 20
		 * = 608.
		 */
		public static int getOuterContentWidth(Locale locale, int unitsWide)
		{
			int widgetOuterContentWidth = DASHBOARD_WIDGET_DEFAULT.getWidth(locale);
			if (unitsWide == 1)
				return widgetOuterContentWidth;
			else
			{
				int extraWidthPerWidget = WIDGET_HORIZONTAL_SPACE + WIDGET_BORDER_HORIZONTAL;
				return ((widgetOuterContentWidth + extraWidthPerWidget) * unitsWide) - extraWidthPerWidget;
			}
		}

		/**
		 * Adds one unit's 55-pixel spacing to the outer height. One unit gives 204 + 55 = 259.
		 */
		public static int getTotalWidgetHeight(int unitsHigh)
		{
			int widgetOuterContentHeight = getOuterContentHeight(unitsHigh);
			int extraHeightPerWidget = WIDGET_VERTICAL_EXTRAS + WIDGET_BORDER_VERTICAL;
			return widgetOuterContentHeight + extraHeightPerWidget;
		}
		
		/**
		 * Adds one unit's 20-pixel spacing to the outer width. One unit at the default width gives
		 * 294 + 20 = 314, the step autoArrange uses per column.
		 */
		public static int getTotalWidgetWidth(Locale locale, int unitsWide)
		{
			int widgetOuterContentWidth = getOuterContentWidth(locale, unitsWide);
			int extraWidthPerWidget = WIDGET_HORIZONTAL_SPACE + WIDGET_BORDER_HORIZONTAL;
			return widgetOuterContentWidth + extraWidthPerWidget;
		}

		public DashboardWidgetGroup getWidgetGroup() { return this.widgetGroup; }
		public Class<? extends AbstractDashboardWidget> getWidgetClass() { return widgetClass; }
		
		public static Collection<Widgets> values() { return widgetsByNamespace.getAll(); }
		
		/**
		 * Returns the widgets this user may add, sorted by localized name ignoring case. A widget
		 * is kept only if its group is visible, its own tester passes and its "screen.Dashboard."
		 * feature flag is on. Because the TreeSet compares names only, a widget whose name equals
		 * an earlier one ignoring case is not added.
		 */
		public static TreeSet<NamedWidget> getSortedWidgets(Locale locale, UserContext context)
		{
			TreeSet<NamedWidget> treeSet = new TreeSet<NamedWidget>((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
				for (Widgets widget : Widgets.values()) {
					// The hide-unlicensed setting is read again for each widget. It does not
					// depend on the widget.
					boolean hideUnlicensedModules = Security.getAdministratorSettingAsBoolean(context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES);
					if (widget.getWidgetGroup().isGroupVisible(hideUnlicensedModules, context))
					{
						if (widget.getVisibilityTester().isVisible(hideUnlicensedModules, context))
						{
							if (ManagerGlobals.featureEnabled("screen.Dashboard." + widget.getID()))
							{
								NamedWidget nw = new NamedWidget(widget.getResourceString().getString(locale), widget);
								treeSet.add(nw);
							}
						}
					}
				}
			return treeSet;
		}
		
		private NamespaceKey id;
		private Resource description;
		private int width;
		private int height;
		private DashboardWidgetGroup widgetGroup;
		private Class<? extends AbstractDashboardWidget> widgetClass;
		private AbstractVisibilityTester visibilityTester;
		private Namespace namespace;
		private AssetPath icon;
	}

	/**
	 * Pairs a localized display name with its definition, for sorted menus. toString returns the
	 * name.
	 */
	public static class NamedWidget
	{
		NamedWidget()
		{
			name = null;
			widget = null;
		}
		
		NamedWidget(String name, Widgets widget)
		{
			this.name = name;
			this.widget = widget;
		}

		public String getName() { return name; }
		public Widgets getWidget() { return widget; }
		public String toString() { return name; };

		private String name;
		private Widgets widget;
	}
	
	/**
	 * Runs commands first, so their changes to settings, timescale and the current ID are in place
	 * before the data load reads them. After the load it sets the selected tab and builds the host
	 * filter lists. Any failure during the load becomes a ModelException.
	 */
	public boolean processRequest() throws ModelException
	{
		long startTime = 0L;

		if (DashboardBean.m_log.isDebugEnabled()) {
			DashboardBean.m_log.debug("DashboardBean processing begun.");
			startTime = new Date().getTime();
		}

		// Per-request unique ID for this page; widgets are cached under it.
		instanceID = (new GUIDGenerator()).toString();
		
		//tab support
		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), "dashboard.");
		// Both filters take the "dashboard." prefix and a persist flag from the administrator's
		// settings. When a dashboard is switched, changeDashboard may replace either one.
		tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), "dashboard.");
		// Any code other than 1 or 2 matches neither branch below. In that case from, to and the
		// previous window all stay at the current time.
		timescale = getAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE);

		if (DashboardBean.m_log.isDebugEnabled()) {
			DashboardBean.m_log.debug("Preload DashboardBean: " + (new Date().getTime() - startTime) + "ms");
		}

		// CHANGEFILTER carries the new timescale code as its integer argument. The code is saved
		// and also applied to this request.
		if (isCommand("CHANGEFILTER")) {
			setAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE, getArgumentsAsInt());
			timescale = getArgumentsAsInt();
		}
		//tab support
		else if (isCommand("CHANGEDASHBOARD"))
		{
			// Try-with-resources closes the connection even if the switch throws. The catch turns
			// any failure into a generic error message.
			try (TNConnection connection = context.beginConnection())
			{
				Integer dashboardID = getArgumentsAsInteger();
				// Only a dashboard owned by the current administrator can be loaded. Any other ID,
				// or a missing one, only sets an error message.
				if (isOwnDashboard(dashboardID, connection))
				{
					SavedDashboard savedDashboard = SavedDashboardPeer.retrieveByPK(dashboardID, connection);
					// Passing true first saves the current view into the previously selected
					// dashboard, so its unsaved changes are kept.
					changeDashboard(savedDashboard, true, connection);
				}
				else
				{
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
				}
			}
			catch (Exception ex)
			{
				log.error("Unable to change dashboard: ", ex);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		}
		else if (isCommand("DELETESAVEDDASHBOARD"))
		{
			try (TNConnection connection = context.beginConnection())
			{
				deleteDashboard(connection);
			}
			catch (Exception ex)
			{
				log.error("Error unable to delete dashboard: ", ex);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		}
		else if (isCommand("ADDNEWDASHBOARD"))
		{
			try (TNConnection connection = context.beginConnection())
			{
				addNewDashboard(connection);
			}
			catch (Exception ex)
			{
				log.error("Unable to add new dashboard: ", ex);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		}
		else if (isCommand("AUTOARRANGE"))
		{
			// The AUTOARRANGE argument is the available width in pixels, which autoArrange turns
			// into a column count.
			try (TNConnection connection = context.beginConnection())
			{
				autoArrange(getArgumentsAsInt(), connection);
			}
			catch (Exception ex)
			{
				log.error("Unable to compress dashboard: ", ex);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		}
		else if (isCommand("DISMISSRANSOMWAREWIDGETNOTICE"))
		{
			dismissRansomwareWidgetNotice();
		}

		// For 7 days, from is the start of today minus 6 days and to is from plus 7 days, so today
		// is included. For example, a request on the 10th gives the 4th at 00:00 to the 11th at
		// 00:00. For 24 hours, from is the start of this hour minus 23 hours and to is one day
		// later.
		Calendar fromCalendar = Calendar.getInstance(context.getTimeZone());
		
		if (timescale == TIMESCALE_7DAY)
		{
			Date today = DateUtilities.getToday(context.getTimeZone());
			fromCalendar.setTime(today);
			fromCalendar.add(Calendar.DAY_OF_MONTH, -6);
		}
		else if (timescale == TIMESCALE_24HOUR)
		{
			Date thisHour = DateUtilities.getThisHour();
			fromCalendar.setTime(thisHour);
			fromCalendar.add(Calendar.HOUR, -23);
		}
		
		Date from = fromCalendar.getTime();

		Calendar toCalendar = Calendar.getInstance(context.getTimeZone());
		toCalendar.setTime(from);
		if (timescale == TIMESCALE_24HOUR)
			toCalendar.add(Calendar.DAY_OF_MONTH, 1);
		else if (timescale == TIMESCALE_7DAY)
			toCalendar.add(Calendar.DAY_OF_MONTH, 7);
		
		Date to = toCalendar.getTime();
		
		// The previous window has the same length and ends at from. This calendar uses the default
		// time zone, whereas the ones above use the user's.
		Calendar previousFromCalendar = Calendar.getInstance();
		if (timescale == TIMESCALE_7DAY)
		{
			previousFromCalendar.setTime(from);
			previousFromCalendar.add(Calendar.DAY_OF_MONTH, -7);
		}
		else if (timescale == TIMESCALE_24HOUR)
		{
			previousFromCalendar.setTime(from);
			previousFromCalendar.add(Calendar.HOUR, -24);
		}
		
		Date previousFrom = previousFromCalendar.getTime();
		Date previousTo = from;
		Date now = new Date();
		// previousNow is the same moment one period earlier, so widgets can compare progress so
		// far in the current window with the previous one.
		long previousNowMillis = now.getTime();
		if (timescale == TIMESCALE_24HOUR)
			previousNowMillis -= TWENTY_FOUR_HOURS;
		else if (timescale == TIMESCALE_7DAY)
			previousNowMillis -= SEVEN_DAYS;
		
		Date previousNow = new Date(previousNowMillis);

		// Reads run at read-uncommitted isolation. Every exception in this block is wrapped into a
		// ModelException below.
		try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
			//tab support
			savedDashboards = SavedDashboardPeer.doSelect(new Criteria().where("AdministratorID", context.getUserInfo().getID()).orderBy("SavedDashboardID", Types.Type.INTEGER, true), connection);
			saveLimit = Settings.loadSystemSettingAsInt(SystemSettingHidden.maximumNumberOfSavedDashboards, connection);
			
			// A missing current ID (-1) makes the code create or adopt a default dashboard. An ID
			// that no longer matches any saved dashboard is handled the same way by
			// ensureSavedDashboardExists.
			currentId = getAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID, -1);
			if (currentId < 0)
				createDefaultSavedDashboard(connection);
			else
				ensureSavedDashboardExists(connection);

			trendTolerance = Settings.loadSystemSetting(SystemSettingHidden.trendTolerance, connection).getValueAsInt();

			List<HostGroup> allHostGroups = null;
			allHostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
			boolean includeNonHost = canViewNonHost();
			// Host filter types other than 0 and 4 exclude non-host items, even for users who
			// could view them.
			if (hostFilter.getType() != 0 && hostFilter.getType() != 4)
				includeNonHost = false;

			widgets = new HashMap<NamespaceKey, AbstractDashboardWidget>();

			Map<String, Object> widgetParameters = new HashMap<String, Object>();
			widgetParameters.put("from", from);
			widgetParameters.put("to", to);
			widgetParameters.put("previousFrom", previousFrom);
			widgetParameters.put("previousTo", previousTo);
			widgetParameters.put("now", now);
			widgetParameters.put("previousNow", previousNow);
			widgetParameters.put("timescale", Integer.valueOf(timescale));
			widgetParameters.put("trendTolerance", Integer.valueOf(trendTolerance));
			widgetParameters.put("hostFilter", hostFilter);
			widgetParameters.put("tagFilter", tagFilter);
			widgetParameters.put("allHostGroups", allHostGroups);
			widgetParameters.put("includeNonHost", Boolean.valueOf(includeNonHost));
			widgetParameters.put("context", context);

			// Every widget receives this same map. Wrapping it as unmodifiable stops one widget
			// from changing values another widget reads.
			widgetParameters = Collections.unmodifiableMap(widgetParameters);

			AbstractDashboardWidget widget;
			for (Widgets w : Widgets.values()) {
				// Only widgets the administrator has opened and that the screen has not disabled
				// are built.
				if (getAdministratorSettingAsBoolean(w.getSettingID()) && !disabledForScreen(w.getID().encode())) {
					if (w.getWidgetClass() != null) {
						// A widget or group that fails its visibility check is also marked closed
						// in the settings, so it stays closed on later loads and in saved
						// snapshots.
						if (w.getVisibilityTester().isVisible(context) == false) {
							setAdministratorSettingAsBoolean(w.getSettingID(), false);
						}
						else if (w.getWidgetGroup().isGroupVisible(context) == false) {
							setAdministratorSettingAsBoolean(w.getSettingID(), false);
						} else {
							// Needs an accessible no-argument constructor. A reflection failure is
							// caught by the outer catch and fails the whole request.
							widget = w.getWidgetClass().newInstance();
							ResourceManager widgetRM = ResourceManager.getInstance(locale, w.getNamespace().getResourceBundleKey());
							widget.init(w.getNamespace(), locale, widgetRM, w.getInnerContentHeight(), w.getInnerContentWidth(locale), widgetParameters);
							// Cached under the session context and this request's instance ID, so
							// later requests can look the widget up by that ID.
							WidgetCache.cacheWidget(context, instanceID, widget);
							widgets.put(w.getID(), widget);
						}
					}
				}
			}

            // A stored timestamp younger than one week turns the warning on. An older one is
            // cleared, so the check stops on later requests.
            String timestampString = getAdministratorSettingAsString(ADMIN_SETTING_UPGRADE);
            if (timestampString.length() > 0) {
                if (DateUtilities.getOneWeekAgo().before(new Date(Long.parseLong(timestampString)))) {
                    warnCounterUpgrade = true;
                } else {
                    setAdministratorSettingAsString(ADMIN_SETTING_UPGRADE, "");
                }
            }
			if (DashboardBean.m_log.isDebugEnabled()) {
				DashboardBean.m_log.debug("Total time to process DashboardBean: " + (new Date().getTime() - startTime) + "ms");
			}
		} catch (Exception ex) {
			// Wraps every load failure, including widget construction, into the screen's
			// ModelException.
			throw new ModelException("Error loading data", ex);
		}
		//tab support
		setSelectedDashboardTab();
		// Built after the load with the final host filter, which may have been replaced by a
		// dashboard switch earlier in this request.
		hostFilterLists = getHostFilterLists(hostFilter, true);
		return true;
	}
	
	//tab support
	private void setSelectedDashboardTab()
	{
		// Publishes the index of the selected dashboard within savedDashboards. If none matches
		// currentId, the request attribute is not set.
		for (int i = 0; i< this.savedDashboards.size(); i++)
		{
			if (this.isDashboardSelected(this.savedDashboards.get(i)))
			{
				request.setAttribute("tabGroup_selectedIndex", String.valueOf(i));
				return;
			}
		}
	}

	/**
	 * Adopts the first saved dashboard whose name equals the localized default name or whose
	 * layout equals the current layout setting. If none matches, it saves a new dashboard from the
	 * current settings and makes it current. Failures only log and show an error message.
	 */
	private void createDefaultSavedDashboard(TNSession session)
	{
		try
		{
			String dashboardName = new Resource(CoreNamespace.CNS, "all.defaultDashboardName").getString(locale);
			String currentLayout = getAdministratorSettingAsString(ADMIN_SETTING_LAYOUT, "");

			for (SavedDashboard savedDashboard : savedDashboards)
			{
				if (!dashboardName.equals(savedDashboard.getName()) && !currentLayout.equals(savedDashboard.getLayout()))
					continue;

				// false: there is no previous selection whose view needs saving.
				changeDashboard(savedDashboard, false, session);
				return;
			}

			SavedDashboard savedDashboard = new SavedDashboard();
			savedDashboard.setName(dashboardName);
			savedDashboard.setAdministratorID(context.getUserInfo().getID());
			copyCurrentDashboardView(savedDashboard);
			savedDashboard.save(session);
			// The ID exists only after save, so the setting, the list and currentId are updated
			// afterwards.
			setAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID, savedDashboard.getSavedDashboardID().intValue());
			savedDashboards.add(savedDashboard);
			currentId = savedDashboard.getSavedDashboardID().intValue();
		}
		catch (ModelException e)
		{
			log.warn("Could not create user's initial saved dashboard", e);
			setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
		}
		catch (SQLException e)
		{
			log.warn("Could not create user's initial saved dashboard", e);
			setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
		}
	}
	
	/**
	 * Snapshots the current settings into the dashboard. Zero IDs are stored as null. Opened
	 * widgets are written as a comma-separated list of encoded IDs, in registry order.
	 */
	private void copyCurrentDashboardView(SavedDashboard savedDashboard)
	{
		savedDashboard.setTimescale(getAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE));
		savedDashboard.setLayout(getAdministratorSettingAsString(ADMIN_SETTING_LAYOUT));
		savedDashboard.setHostFilter(getAdministratorSettingAsInt(ADMIN_SETTING_HOST_FILTER));

		int hostGroupID = getAdministratorSettingAsInt(ADMIN_SETTING_HOST_GROUP_ID);
		savedDashboard.setHostGroupID(hostGroupID == 0 ? null : Integer.valueOf(hostGroupID));
		long smartFolderID = getAdministratorSettingAsLong(ADMIN_SETTING_SMART_FOLDER_ID);
		savedDashboard.setSmartFolderID(smartFolderID == 0 ? null : Long.valueOf(smartFolderID));
		int securityProfileID = getAdministratorSettingAsInt(ADMIN_SETTING_SECURITY_PROFILE_ID);
		savedDashboard.setSecurityProfileID(securityProfileID == 0 ? null : Integer.valueOf(securityProfileID));
		int hostID = getAdministratorSettingAsInt(ADMIN_SETTING_HOST_ID);
		savedDashboard.setHostID(hostID == 0 ? null : Integer.valueOf(hostID));
		
		savedDashboard.setTagFilter(getAdministratorSettingAsInt(ADMIN_SETTING_TAG_FILTER));
		savedDashboard.setTagString(getAdministratorSettingAsString(ADMIN_SETTING_TAG_FILTER_STRING));

		StringBuilder open = new StringBuilder();
		for (Widgets w : Widgets.values())
		{
			if (getAdministratorSettingAsBoolean(w.getSettingID()))
			{
				if (open.length() > 0)
					open.append(",");
				open.append(w.getID().encode());
			}
		}
		savedDashboard.setOpenedWidgets(open.toString());
	}
	
	/**
	 * Keeps currentId if it names a dashboard in the loaded list. Otherwise it falls back to
	 * createDefaultSavedDashboard.
	 */
	private void ensureSavedDashboardExists(TNSession session)
	{
		for (SavedDashboard savedDashboard : this.savedDashboards)
		{
			if (this.currentId == savedDashboard.getSavedDashboardID().intValue())
				return;
		}
		
		createDefaultSavedDashboard(session);
	}
	
	/**
	 * Deletes only a dashboard the administrator owns. If the deleted one was current, it switches
	 * to a dashboard named like PlatformResources.DEFAULT (ignoring case), otherwise to the first
	 * remaining one. If none remains, it clears the current ID to -1.
	 */
	private void deleteDashboard(TNSession session) throws SQLException, ModelException
	{
		if (this.currentId < 0)
			this.currentId = getAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID, -1);
		
		Integer deleteId = getArgumentsAsInteger();
		if (!isOwnDashboard(deleteId, session))
			return;
		SavedDashboardPeer.doDelete(new Where("SavedDashboardID", deleteId), session);
		if (this.currentId == deleteId.intValue())
		{
			// This list is unordered. processRequest reloads savedDashboards in ID order after the
			// command runs, so the tabs still come out ordered.
			this.savedDashboards = SavedDashboardPeer.doSelect(new Criteria().where("AdministratorID", context.getUserInfo().getID()), session);
			
			String defaultDashboardName = PlatformResources.DEFAULT.getString(locale);
			
			boolean updatedDashboard = false;
			for (SavedDashboard savedDashboard : this.savedDashboards)
			{
				if (defaultDashboardName.equalsIgnoreCase(savedDashboard.getName()))
				{
					changeDashboard(savedDashboard, false, session);
					updatedDashboard = true;
					break;
				}
			}
			if (!updatedDashboard)
			{
				if (this.savedDashboards.size() > 0)
				{
					changeDashboard(this.savedDashboards.get(0), false, session);
					return;
				}
				else
				{
					// With -1 stored, the next data load creates or adopts a default dashboard.
					setAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID, -1);
					this.currentId = -1;
				}
			}
		}
	}
	
	/**
	 * Returns false for null. Otherwise it reloads the administrator's dashboards and scans them
	 * for a matching ID.
	 */
	private boolean isOwnDashboard(Integer dashboardID, TNSession session) throws SQLException, ModelException
	{
		if (dashboardID == null)
			return false;
		for (SavedDashboard savedDashboard : SavedDashboardPeer.doSelect(new Criteria().where("AdministratorID", context.getUserInfo().getID()), session))
		{
			if (savedDashboard.getSavedDashboardID().intValue() == dashboardID.intValue())
				return true;
		}
		return false;
	}

	public boolean isOpen(Widgets w)
	{
		return getOpen(w.getID());
	}

	/**
	 * Open means the per-widget setting is true and the screen has not disabled this widget.
	 */
	public boolean getOpen(NamespaceKey id)
	{
		return getAdministratorSettingAsBoolean(new AdminSettingKey(id.getNamespace(), "dashboard.widget." + id.getKey())) && !disabledForScreen(id.encode());
	}
	
	/**
	 * Keeps the input's sorted order. The group is compared with equals.
	 */
	public static ArrayList<NamedWidget> getWidgetsInGroup(TreeSet<NamedWidget> sortedWidgets, DashboardWidgetGroup group)
	{
		ArrayList<NamedWidget> widgetsInGroup = new ArrayList<NamedWidget>();
		Iterator<NamedWidget> it = sortedWidgets.iterator();
		while (it.hasNext())
		{
			NamedWidget namedWidget = it.next();
			if (namedWidget.getWidget().getWidgetGroup().equals(group))
				widgetsInGroup.add(namedWidget);
		}
		
		return widgetsInGroup;
	}

	/**
	 * Returns null for a widget that was not built in this request, such as a closed or hidden
	 * one.
	 */
	public AbstractDashboardWidget getWidget(NamespaceKey id)
	{
		return widgets.get(id);
	}

	public int getTimescale()
	{
		return timescale;
	}
	
	public List<SavedDashboard> getSavedDashboards()
	{
		return this.savedDashboards;
	}
	
	/**
	 * The last remaining tab cannot be closed.
	 */
	public boolean isTabCloseable()
	{
		return this.savedDashboards.size() > 1;
	}
	
	/**
	 * Uses the list and limit from the latest load. addNewDashboard reloads both before calling
	 * this.
	 */
	public boolean canAddNewDashboard()
	{
		return this.savedDashboards.size() < this.saveLimit;
	}
	
	public boolean isDashboardSelected(SavedDashboard savedDashboard)
	{
		return this.currentId == savedDashboard.getSavedDashboardID().intValue();
	}

	public int getTrendTolerance()
	{
		return trendTolerance;
	}
	
	//tab support
	public List<SmartFolder> getSmartFolders()
	{
		// hostFilterLists is filled at the end of processRequest. These delegates fail if called
		// before that.
		return this.hostFilterLists.getSmartFolders();
	}
	
	public List<HostGroup> getHostGroups()
	{
		return this.hostFilterLists.getHostGroups();
	}

	public List<SecurityProfile> getSecurityProfiles()
	{
		return this.hostFilterLists.getSecurityProfiles();
	}

	public List<LightHost> getHosts()
	{
		return this.hostFilterLists.getHosts();
	}

	public TreeviewItem getSmartFolderTreeRoot()
	{
		return this.hostFilterLists.getSmartFolderTreeRoot();
	}
	public TreeviewItem getHostGroupTreeRoot()
	{
		return this.hostFilterLists.getHostGroupTreeRoot();
	}
	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return this.hostFilterLists.getSecurityProfileTreeRoot();
	}
	public HostFilter getHostFilter()
	{
		return this.hostFilter;
	}
	public boolean isWarnCounterUpgrade()
	{
		return warnCounterUpgrade;
	}
    
    public boolean isActiveDirectoryDisabled()
    {
        return (ManagerGlobals.isActiveDirectoryDisabled());
    }

	public TagFilter getTagFilter()
	{
		return this.tagFilter;
	}

	public String getInstanceID()
	{
		return instanceID;
	}

	/**
	 * Read straight from the system setting through the context on each call.
	 */
	public boolean isNewReleaseForRansomwareWidget() {
		return Settings.loadSystemSettingAsBoolean(SystemSettingHidden.displayRansomwareWidgetNotice, context);
	}

	/**
	 * Turns off the notice system-wide. A failure is logged without the exception and not reported
	 * to the user, and the connection is closed in finally either way.
	 */
	public void dismissRansomwareWidgetNotice() {
		TNConnection tnConnection = null;
		try {
			tnConnection = context.beginConnection();
			Settings.saveSystemSetting(SystemSettingHidden.displayRansomwareWidgetNotice, false, null, tnConnection);
		} catch (Exception e) {
			log.error("Unable to save displayRansomwareWidgetNotice setting");
		} finally {
			context.close(tnConnection);
		}

	}

	/**
	 * Reloads the list and the limit, because processRequest has not loaded them yet when commands
	 * run. The new dashboard is either a copy of the current view or a blank one with the 24-hour
	 * timescale, no filters and no widgets.
	 */
	private void addNewDashboard(TNSession session) throws SQLException, ModelException
	{
		this.savedDashboards = SavedDashboardPeer.doSelect(new Criteria().where("AdministratorID", context.getUserInfo().getID()), session);
		this.saveLimit = Settings.loadSystemSettingAsInt(SystemSettingHidden.maximumNumberOfSavedDashboards, session);
		
		//check for too many
		if (!canAddNewDashboard())
		{
			setMessage(ScreenBean.Severity.ERROR, rm.getString("saveDashboard.tooManySaved"));
			return;
		}
		
		String dasboardName = getParameterAsString("newDashboardName");
		boolean duplicateCurrent = getParameterAsBoolean("newDashboardDuplicateCurrent");
		
		SavedDashboard savedDashboard = new SavedDashboard();
		savedDashboard.setName(dasboardName);
		savedDashboard.setAdministratorID(context.getUserInfo().getID());
		if (duplicateCurrent)
		{
			copyCurrentDashboardView(savedDashboard);
		}
		else
		{
			savedDashboard.setTimescale(TIMESCALE_24HOUR);
			savedDashboard.setLayout("");
			savedDashboard.setHostFilter(0);
			savedDashboard.setHostGroupID(null);
			savedDashboard.setSmartFolderID(null);
			savedDashboard.setSecurityProfileID(null);
			savedDashboard.setHostID(null);
			savedDashboard.setTagFilter(0);
			savedDashboard.setTagString("");
			savedDashboard.setOpenedWidgets("");
		}
		
		try
		{
			// Validation failures are shown to the user, and nothing is saved.
			savedDashboard.validate();
		}
		catch (ValidationException e)
		{
			setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
			return;
		}
		savedDashboard.save(session);
		
		// true: the current view is saved into the previous dashboard before the new one becomes
		// current.
		changeDashboard(savedDashboard, true, session);
	}
	
	/**
	 * Optionally saves the current view into the previously selected dashboard, then writes the
	 * new dashboard's timescale, layout, opened widgets and ID into the settings. Host and tag
	 * filters are replaced only when the dashboard stores them.
	 */
	private void changeDashboard(SavedDashboard newDashboard, boolean updateCurrentSavedDashboard, TNSession session) throws ModelException
	{
		if (updateCurrentSavedDashboard)
		{
			// Reads the setting rather than the field, so the view is saved to the dashboard that
			// was selected when the request began.
			this.currentId = getAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID);
			
			try
			{
				SavedDashboard currentDashboard = SavedDashboardPeer.retrieveByPK(this.currentId, session);
				copyCurrentDashboardView(currentDashboard);
				currentDashboard.save(session);
			}
			catch (Exception e)
			{
				// A failure to save the old view is only logged. The switch still goes ahead.
				log.warn("Could not update saved dashboard with current settings: ", e);
			}
		}
		
		setAdministratorSettingAsInt(ADMIN_SETTING_TIMESCALE, newDashboard.getTimescale());
		this.timescale = newDashboard.getTimescale();

		setAdministratorSettingAsString(ADMIN_SETTING_LAYOUT, newDashboard.getLayout());
		
		// Every registered widget has its flag set, so any widget missing from the list is closed.
		// An empty string splits to a single empty entry, which matches no ID and closes all
		// widgets.
		String[] opened = newDashboard.getOpenedWidgets().split(",");
		for (Widgets w : Widgets.values())
		{
			String encodedId = w.getID().encode(); 
			boolean open = false;
			for (String o : opened)
			{
				if (o.equals(encodedId))
				{
					open = true;
					break;
				}
			}
			setAdministratorSettingAsBoolean(w.getSettingID(), open);
		}

		setAdministratorSettingAsInt(ADMIN_SETTING_CURRENT_ID, newDashboard.getSavedDashboardID().intValue());
		this.currentId = newDashboard.getSavedDashboardID().intValue();
		
		// A null host filter leaves the current filter and its settings untouched. Null IDs are
		// stored as 0.
		if (newDashboard.getHostFilter() != null)
		{
			this.hostFilter = new HostFilter(newDashboard.getHostFilter().intValue(), newDashboard.getSmartFolderID(), newDashboard.getHostGroupID(), newDashboard.getSecurityProfileID(), newDashboard.getHostID(), context);

			setAdministratorSettingAsInt(ADMIN_SETTING_HOST_FILTER, newDashboard.getHostFilter());
			int groupID = newDashboard.getHostGroupID() == null ? 0 : newDashboard.getHostGroupID().intValue();
			setAdministratorSettingAsInt(ADMIN_SETTING_HOST_GROUP_ID, groupID);
			long smartFolderID = newDashboard.getSmartFolderID() == null ? 0 : newDashboard.getSmartFolderID().longValue();
			setAdministratorSettingAsLong(ADMIN_SETTING_SMART_FOLDER_ID, smartFolderID);
			int securityProfileID = newDashboard.getSecurityProfileID() == null ? 0 : newDashboard.getSecurityProfileID().intValue();
			setAdministratorSettingAsInt(ADMIN_SETTING_SECURITY_PROFILE_ID, securityProfileID);
			int hostID = newDashboard.getHostID() == null ? 0 : newDashboard.getHostID().intValue();
			setAdministratorSettingAsInt(ADMIN_SETTING_HOST_ID, hostID);
		}

		if (newDashboard.getTagFilter() != null)
		{
			this.tagFilter = new TagFilter(newDashboard.getTagFilter().intValue(), newDashboard.getTagString(), context);
			setAdministratorSettingAsInt(ADMIN_SETTING_TAG_FILTER, newDashboard.getTagFilter());
			setAdministratorSettingAsString(ADMIN_SETTING_TAG_FILTER_STRING, newDashboard.getTagString());
		}
	}

	/**
	 * Keeps 20 pixels of margin, then counts columns of one unit each. With 1000 pixels: 980 /
	 * (294 + 2 + 18) = 980 / 314 = 3 columns. The row count is the sum of the open widgets'
	 * heights, which is enough to stack them all in one column.
	 */
	private void autoArrange(int totalWidth, TNSession session)
	{
		totalWidth -= 20;
		if (totalWidth < 0)
			totalWidth = 0;

		log.debug("totalWidth = " + totalWidth);
		int oneWidgetWidth = Widgets.getOuterContentWidth(session.getLocale(), 1) + (DashboardBean.WIDGET_BORDER_HORIZONTAL) + DashboardBean.WIDGET_HORIZONTAL_SPACE;
		log.debug("oneWidth = " + oneWidgetWidth);

		int maxColumns = totalWidth / oneWidgetWidth;
		log.debug("maxColumns = " + maxColumns);
		if (maxColumns < 1)
			maxColumns = 1;

		int maxRows = 0;
		Map<String, Dimension> sizeMap = new HashMap<String, Dimension>();
		for (Widgets w : Widgets.values())
		{
			if (getAdministratorSettingAsBoolean(w.getSettingID()))
			{
				// The key must match the name field of the layout entries, which is why it uses
				// the same ID string form.
				sizeMap.put(w.getID().toString(), new Dimension(w.getWidth(), w.getHeight()));
				maxRows += w.getHeight();
			}
		}

		// With no open widgets there is nothing to place, and the layout is left as it was.
		if (maxRows < 1)
			return;

		int[][] grid = new int[ maxRows][ maxColumns];

		String layout = getAdministratorSettingAsString(ADMIN_SETTING_LAYOUT, "");
		// Entries are sorted by row, then column, so widgets keep their reading order when packed.
		// An entry without numeric second and third fields makes the comparator throw, and
		// processRequest reports that as an error.
		List<String> layouts = Arrays.asList(layout.split("\\|"));
		Collections.sort(layouts, (a, b) -> {
			int aX = Integer.parseInt(a.split(",")[1]);
			int aY = Integer.parseInt(a.split(",")[2]);
			int bX = Integer.parseInt(b.split(",")[1]);
			int bY = Integer.parseInt(b.split(",")[2]);

			if (aY < bY)
				return -1;
			if (aY > bY)
				return 1;
			if (aX < bX)
				return -1;
			if (aX > bX)
				return 1;
			return 0;
		});
		
		StringBuilder newLayout = new StringBuilder();
	
		for (String part : layouts)
		{
			String name = part.split(",")[0];
			// Entries for closed or unknown widgets are skipped. Only widgets that have a layout
			// entry are placed in the new string.
			Dimension size = sizeMap.get(name);
			if (size == null)
				continue;

			Point position = findOpenPosition(grid, maxRows, maxColumns, size);
			// If a widget cannot be placed, the method returns without saving, so the old layout
			// stays.
			if (position == null)
				return;

			log.debug(name + " = " + position);

			if (newLayout.length() > 0)
				newLayout.append("|");
			newLayout.append(name);
			newLayout.append(",");
			newLayout.append(position.x);
			newLayout.append(",");
			newLayout.append(position.y);
		}
		setAdministratorSettingAsString(ADMIN_SETTING_LAYOUT, newLayout.toString());
	}

	/**
	 * First-fit scan, row by row and left to right. It marks the chosen cells as used and returns
	 * the point as (column, row). For example, with cell (0,0) taken in a three-column grid, a
	 * two-wide widget lands at (1,0).
	 */
	private Point findOpenPosition(int[][] grid, int rows, int cols, Dimension size)
	{
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
			{
				boolean candidate = true;

				for (int x = 0; x < size.width; x++)
				{
					// A widget wider than the remaining columns is rejected at this position. A
					// column count of at least one is assumed.
					if ((col + x) >= cols)
						candidate = false;
					else
						for (int y = 0; y < size.height; y++)
							if (grid[ row+y][ col + x] != 0)
								candidate = false;
				}

				if (candidate)
				{
					for (int x = 0; x < size.width; x++)
						for (int y = 0; y < size.height; y++)
							grid[ row + y][ col + x] = 1;
					return new Point(col, row);
				}
			}
		return null;
	}

	/**
	 * Locale-dependent width of one widget unit, with 294 as the default. Every pixel-width helper
	 * in Widgets reads it.
	 */
	public static final WidthKey DASHBOARD_WIDGET_DEFAULT = new WidthKey(CoreNamespace.CNS, "dimensions.dashboardWidget.width", WIDGET_CONTENT_WIDTH);
}
