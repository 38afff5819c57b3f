package com.pelsavio.ds.platform.plugin;

import com.dranotix.commoncore.resources.IResourceManagerFactory;
import com.dranotix.commoncore.resources.ResourceManager;

import java.util.Locale;
import java.util.Map;

public class PluginResourceManagerFactory implements IResourceManagerFactory {
    protected Map<String, String> overrideBundles = null;

	/** Custom constructor for plugin resource location */
    public PluginResourceManagerFactory(Map<String, String> overrideBundles) {
        this.overrideBundles = overrideBundles;
	}

	/**
     * Creates a resource manager that looks up resources in the override bundle first
     * 
     * @param locale
     *            The locale to use for the ResourceManager
     * @param bundle
     *            The bundle string to use for the ResourceManager
     */
    @Override
    public ResourceManager getResourceManager(Locale locale, String bundle) {
        // Because of the fallback, the override key is never null. With no mapping, the override
        // bundle is the base bundle itself.
        String ob = getOverrideBundle(bundle);
        return new PluginResourceManager(locale, bundle, ob);
	}

	/**
	 * Get the bundle that overrides the specified default Bundle
	 *
	 * @param forBundle    The default Bundle name
     * @return The override Bundle name, or the default Bundle name if none is configured
	 */
	private String getOverrideBundle(String forBundle) {
        String ob = null;
		// A null map means no overrides are configured, and every bundle maps to itself.
		if (overrideBundles != null) {
			ob = overrideBundles.get(forBundle);
		}
		if (ob == null) {
			ob = forBundle;
		}
		return ob;
	}

}
