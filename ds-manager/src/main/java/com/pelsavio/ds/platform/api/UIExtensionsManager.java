package com.pelsavio.ds.platform.api;

import com.dranotix.commoncore.webclient.util.FooterGenerator;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.help.Help;
import com.dranotix.manager.webclient.ZIPServlet;
import com.dranotix.manager.webclient.localtags.StandardHeaderTag;
import com.dranotix.manager.webclient.screens.ApplicationBean;
import com.dranotix.manager.webclient.screens.IPListPropertiesBean;
import com.dranotix.manager.webclient.screens.ImportWizardBean;
import com.dranotix.manager.webclient.screens.OverridesBean;
import com.dranotix.manager.webclient.screens.PortListPropertiesBean;
import com.dranotix.manager.webclient.screens.RulesViewerBean;
import com.dranotix.manager.webclient.screens.ScanCachePolicyObjectPropertiesBean;
import com.dranotix.manager.webclient.screens.SchedulePropertiesBean;
import com.dranotix.manager.webclient.screens.SecurityUpdatesBean;
import com.dranotix.manager.webclient.screens.SignInBean;
import com.dranotix.persistence1.PersistentReadableObject;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.ui.AbstractAlertBarProvider;
import com.pelsavio.ds.platform.objects.ui.AbstractFooterGenerator;
import com.pelsavio.ds.platform.objects.ui.AbstractLinkMenuHandler;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideProvider;
import com.pelsavio.ds.platform.objects.ui.AbstractReferenceFinder;
import com.pelsavio.ds.platform.objects.ui.AbstractStatusProvider;
import com.pelsavio.ds.platform.rest.internalimpl.StatusBarAPI;

import java.util.Collection;

/**
 * Routes each UI extension registration to a static registry keyed by this platform's namespace.
 * deregisterAll clears those registries for the same namespace.
 */
public class UIExtensionsManager extends AbstractManager
{
	UIExtensionsManager(Platform platform)
	{
		super(platform);
	}

	/**
	 * Registers a participant that is called when determining hierarchical lookups for a given object type.
	 *
	 * @throws IllegalArgumentException
	 *          If the lookup cannot be registered for the objectType on this namespace
	 */
	public void registerRuleViewerObjectLookup(final String objectType, final RulesViewerBean.RuleViewerObjectLookup participant) throws IllegalArgumentException
	{
		// The registration is keyed by this platform's namespace. Per the javadoc, registerLookup
		// throws IllegalArgumentException when this namespace cannot take a lookup for objectType.
		RulesViewerBean.registerLookup(platform.getNamespace(), objectType, participant);
	}

	/**
	 * This field is static, so it holds scripts from every namespace. Each entry is filed under a
	 * namespace so that one namespace's scripts can be removed without touching the others.
	 */
	private static final ThingsByNamespace<RegisteredScript> registeredScripts = new ThingsByNamespace<RegisteredScript>();

	/**
	 * Equality and hash use only the title. Two scripts with the same title and different values
	 * therefore compare equal.
	 */
	public static class RegisteredScript
	{
		String title;
		String value;

		RegisteredScript(String title, String value)
		{
			// The constructor rejects nulls, so the null branches in hashCode and equals are not
			// reached for instances built here.
			if (title == null || value == null)
				throw new NullPointerException();

			this.title = title;
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public String getTitle()
		{
			return title;
		}

		@Override
		public int hashCode()
		{
			// For a title whose hashCode is 97, the result is 31 * 1 + 97 = 128. The value is
			// ignored.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Uses an exact class match rather than instanceof, so a subclass instance never
			// equals a base instance with the same title.
			if (getClass() != obj.getClass())
				return false;
			RegisteredScript other = (RegisteredScript)obj;
			if (title == null)
			{
				if (other.title != null)
					return false;
			}
			else if (!title.equals(other.title))
				return false;
			return true;
		}
	}

	/**
	 * The constructor throws NullPointerException on a null title or script before anything is
	 * added to the registry.
	 */
	public static void registerScript(Namespace namespace, String title, String script)
	{
		RegisteredScript registeredScript = new RegisteredScript(title, script);
		registeredScripts.addTo(namespace, registeredScript);
	}

	/**
	 * Returns scripts of all namespaces, not just one.
	 */
	public static Collection<RegisteredScript> getAllScripts()
	{
		return registeredScripts.getAll();
	}

	public static void deregisterScripts(Namespace namespace)
	{
		registeredScripts.removeAllFrom(namespace);
	}

	/**
	 * Files the script under this platform's namespace, so deregisterAll removes it.
	 */
	public void registerScript(String title, String script)
	{
		registerScript(platform.getNamespace(), title, script);
	}

	/**
	 * Registers three reference finder participants that are used when determining the name of a persistent object for display to the user.
	 *
	 * WARNING: Don't keep anything else in memory that you don't want surviving on the heap between page loads.
	 *
	 * @see AbstractReferenceFinder
	 */
	public void registerScanCachePolicyObjectReferenceFinders(AbstractReferenceFinder<? extends PersistentReadableObject, ScanCachePolicyObject> objectFinder,
			AbstractReferenceFinder<LightHost, ScanCachePolicyObject> hostFinder, AbstractReferenceFinder<LightSecurityProfile, ScanCachePolicyObject> securityProfileFinder)
	{
		// Each finder is optional. A null argument skips that registration and leaves any earlier
		// registration of that kind in place.
		if (objectFinder != null)
			ScanCachePolicyObjectPropertiesBean.registerScanCachePolicyObjectLookup(platform.getNamespace(), objectFinder);
		if (hostFinder != null)
			ScanCachePolicyObjectPropertiesBean.registerHostLookup(platform.getNamespace(), hostFinder);
		if (securityProfileFinder != null)
			ScanCachePolicyObjectPropertiesBean.registerSecurityProfileLookup(platform.getNamespace(), securityProfileFinder);
	}

	/**
	 * Registers three reference finder participants that are used when determining the name of a persistent object for display to the user.
	 *
	 * WARNING: Don't keep anything else in memory that you don't want surviving on the heap between page loads.
	 *
	 * @see AbstractReferenceFinder
	 */
	public void registerIPListReferenceFinders(AbstractReferenceFinder<? extends PersistentReadableObject, IPList> objectFinder,
			AbstractReferenceFinder<LightHost, IPList> hostFinder, AbstractReferenceFinder<LightSecurityProfile, IPList> securityProfileFinder)
	{
		// Each finder is optional. A null argument skips that registration and leaves any earlier
		// registration of that kind in place.
		if (objectFinder != null)
			IPListPropertiesBean.registerIPListLookup(platform.getNamespace(), objectFinder);
		if (hostFinder != null)
			IPListPropertiesBean.registerHostLookup(platform.getNamespace(), hostFinder);
		if (securityProfileFinder != null)
			IPListPropertiesBean.registerSecurityProfileLookup(platform.getNamespace(), securityProfileFinder);
	}

	/**
	 * Registers three reference finder participants that are used when determining the name of a persistent object for display to the user.
	 *
	 * WARNING: Don't keep anything else in memory that you don't want surviving on the heap between page loads.
	 *
	 * @see AbstractReferenceFinder
	 */
	public void registerPortListReferenceFinders(AbstractReferenceFinder<? extends PersistentReadableObject, PortList> objectFinder,
			AbstractReferenceFinder<LightHost, PortList> hostFinder, AbstractReferenceFinder<LightSecurityProfile, PortList> securityProfileFinder)
	{
		// Each finder is optional. A null argument skips that registration and leaves any earlier
		// registration of that kind in place.
		if (objectFinder != null)
			PortListPropertiesBean.registerPortListLookup(platform.getNamespace(), objectFinder);
		if (hostFinder != null)
			PortListPropertiesBean.registerHostLookup(platform.getNamespace(), hostFinder);
		if (securityProfileFinder != null)
			PortListPropertiesBean.registerSecurityProfileLookup(platform.getNamespace(), securityProfileFinder);
	}

	/**
	 * Registers three reference finder participants that are used when determining the name of a persistent object for display to the user.
	 *
	 * WARNING: Don't keep anything else in memory that you don't want surviving on the heap between page loads.
	 *
	 * @see AbstractReferenceFinder
	 */
	public void registerScheduleReferenceFinders(AbstractReferenceFinder<? extends PersistentReadableObject, Schedule> objectFinder, AbstractReferenceFinder<LightHost, Schedule> hostFinder,
			AbstractReferenceFinder<LightSecurityProfile, Schedule> securityProfileFinder)
	{
		// Each finder is optional. A null argument skips that registration and leaves any earlier
		// registration of that kind in place.
		if (objectFinder != null)
			SchedulePropertiesBean.registerScheduleLookup(platform.getNamespace(), objectFinder);
		if (hostFinder != null)
			SchedulePropertiesBean.registerHostLookup(platform.getNamespace(), hostFinder);
		if (securityProfileFinder != null)
			SchedulePropertiesBean.registerSecurityProfileLookup(platform.getNamespace(), securityProfileFinder);
	}

	/**
	 * Registers a reference finder participant that looks up the settings of a schedule.
	 *
	 * WARNING: Don't keep anything else in memory that you don't want surviving on the heap between page loads.
	 *
	 * @see AbstractReferenceFinder
	 */
	public void registerScheduleSettingsReferenceFinder(AbstractReferenceFinder<String, Schedule> settingsFinder)
	{
		// Unlike the three-finder methods above, this passes settingsFinder on even when it is
		// null.
		SchedulePropertiesBean.registerSettingsLookup(platform.getNamespace(), settingsFinder);
	}

	/**
	 * @see AbstractOverrideProvider
	 */
	public void registerOverrideProvider(AbstractOverrideProvider overrideProvider)
	{
		OverridesBean.registerOverrideProvider(platform.getNamespace(), overrideProvider);
	}

	/**
	 * @see ImportWizardBean.ImportProvider
	 */
	public void registerImportWizardProvider(ImportWizardBean.ImportProvider importProvider)
	{
		ImportWizardBean.registerImportProvider(platform.getNamespace(), importProvider);
	}

	/**
	 * @see ZIPServlet.ZIPServletPlugin
	 */
	public void registerZIPServletPlugin(ZIPServlet.ZIPServletPlugin plugin)
	{
		ZIPServlet.registerPlugin(platform.getNamespace(), plugin);
	}

	/**
	 * @see SecurityUpdatesBean
	 */
	public void registerUpdateableModule(ModuleCode moduleCode)
	{
		SecurityUpdatesBean.registerUpdateableModule(platform.getNamespace(), moduleCode);
	}

	/**
	 * @see AbstractStatusProvider
	 */
	public void registerStatusProvider(AbstractStatusProvider statusProvider)
	{
		StatusBarAPI.registerStatusProvider(platform.getNamespace(), statusProvider);
	}

	/**
	 * @see AbstractLinkMenuHandler
	 */
	public void registerHelpMenuProvider(AbstractLinkMenuHandler helpMenuProvider)
	{
		StandardHeaderTag.registerHelpMenuItemExtensions(platform.getNamespace(), helpMenuProvider);
	}

	/**
	 * @see Help.HelpVisibilityProvider
	 */
	public void registerHelpVisibilityProvider(Help.HelpVisibilityProvider helpVisibilityProvider)
	{
		Help.registerHelpVisibilityPlugin(platform.getNamespace(), helpVisibilityProvider);
	}

	/**
	 * Registers a screen path that is loaded before the sign in page is displayed.
	 */
	public void registerSignInLoad(ScreenPath signInLoadScreenPath)
	{
		//the screen is shown before sign in, so it has to be reachable without a session
		platform.getScreenManager().registerUnsecureScreenPath(signInLoadScreenPath);
		// Registered after the path has been made reachable without a session, so SignInBean never
		// holds a path the screen manager would still block.
		SignInBean.registerSignInLoad(platform.getNamespace(), signInLoadScreenPath);
	}

	/**
	 * @see AbstractFooterGenerator
	 */
	public void registerFooterGenerator(AbstractFooterGenerator footerGenerator)
	{
		FooterGenerator.registerFooterGenerator(platform.getNamespace(), footerGenerator);
	}

	/**
	 * @see AbstractAlertBarProvider
	 */
	public void registerAlertBarProvider(AbstractAlertBarProvider alertBarProvider)
	{
		ApplicationBean.registerAlertBarProvider(platform.getNamespace(), alertBarProvider);
	}

	/**
	 * Registers an account menu item
	 * 
	 * @see StandardHeaderTag#registerAccountMenuItemExtensions
	 */
	public void registerAccountMenuProvider(AbstractLinkMenuHandler accountMenuProvider)
	{
		StandardHeaderTag.registerAccountMenuItemExtensions(platform.getNamespace(), accountMenuProvider);
	}

	/**
	 * Every register call in this class must have a matching removal here. A registration added
	 * without one stays in its static registry after the namespace is deregistered.
	 */
	@Override
	public void deregisterAll()
	{
		// Read once, so that every registry is cleared for the same namespace.
		Namespace namespace = platform.getNamespace();

		RulesViewerBean.deregisterAllLookups(namespace);

		// Scripts live in this class's own static registry rather than in a bean, so they are
		// cleared through deregisterScripts.
		deregisterScripts(namespace);

		ScanCachePolicyObjectPropertiesBean.deregisterAllScanCachePolicyObjectLookups(namespace);
		ScanCachePolicyObjectPropertiesBean.deregisterAllHostLookups(namespace);
		ScanCachePolicyObjectPropertiesBean.deregisterAllSecurityProfileLookups(namespace);

		IPListPropertiesBean.deregisterAllIPListLookups(namespace);
		IPListPropertiesBean.deregisterAllHostLookups(namespace);
		IPListPropertiesBean.deregisterAllSecurityProfileLookups(namespace);

		PortListPropertiesBean.deregisterAllPortListLookups(namespace);
		PortListPropertiesBean.deregisterAllHostLookups(namespace);
		PortListPropertiesBean.deregisterAllSecurityProfileLookups(namespace);

		SchedulePropertiesBean.deregisterAllScheduleLookups(namespace);
		SchedulePropertiesBean.deregisterAllHostLookups(namespace);
		SchedulePropertiesBean.deregisterAllSecurityProfileLookups(namespace);
		SchedulePropertiesBean.deregisterAllSettingsLookups(namespace);

		OverridesBean.deregisterAllOverrideProviders(namespace);
		ImportWizardBean.deregisterAllImportProviders(namespace);

		ZIPServlet.deregisterAllPlugins(namespace);

		SecurityUpdatesBean.deregisterAllUpdateableModules(namespace);
		StatusBarAPI.deregisterAllStatusProviders(namespace);

		// registerHelpMenuProvider and registerAccountMenuProvider both register with
		// StandardHeaderTag. This is the only StandardHeaderTag removal in this method.
		StandardHeaderTag.deregisterAllMenuItemExtensions(namespace);

		SignInBean.deregisterAllSignInLoads(namespace);

		FooterGenerator.deregisterAllFooterGenerators(namespace);
		Help.deregisterHelpVisibilityPlugin(namespace);
		
		ApplicationBean.deregisterAllAlertBarProviders(namespace);
	}
}
