package com.pelsavio.ds.platform.plugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.resources.UTF8Control;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugin resource manager.
 * 
 * This resource manager supports an "override" bundle which, if it exists, takes precedence over the initial
 * bundle.
 * 
 */
public class PluginResourceManager extends ResourceManager {
	protected static final Log log = LogFactory.getLog(PluginResourceManager.class);

    /**
     * Shared across instances and keyed by "<overrideKey>_<language>_<country>", e.g.
     * "msgs_en_US". A locale with no country gives "msgs_en_".
     */
    private static Map<String, ResourceBundle> overrideBundles = Collections
                    .synchronizedMap(new HashMap<String, ResourceBundle>());

	protected String overrideBundleKey = null;
	protected ResourceBundle overrideBundle = null;

    public PluginResourceManager(Locale locale, String bundle, String overrideBundleKey) {
		super(locale, bundle);
        this.overrideBundleKey = overrideBundleKey;
		cacheOverrideBundle();
	}

    /**
     * No override key is set and no bundle is cached, so get always uses the base bundle.
     */
    public PluginResourceManager(Locale locale, String bundle) {
		super(locale, bundle);
	}

	@Override
    public String get(String key, boolean bWarnIfMissing) {

		if (overrideBundle != null) {
			try {
				String returnValue = overrideBundle.getString(key);

				if (returnValue != null) {
					return returnValue;
				}
			} catch (MissingResourceException ex) {
				// If we get here, then the key was not in our custom bundle, just look in the regular spot
			}
		}

		return super.get(key, bWarnIfMissing);
	}

	/**
	 * Loads the override bundle for the current locale, caching it on the server side.
	 */
	public void cacheOverrideBundle() {
		String overrideBundleFullKey = overrideBundleKey + "_" + this.locale.getLanguage() + "_" + this.locale.getCountry();

		// This check runs outside the lock, so two threads may both load. The later put replaces
		// an equivalent bundle.
		if (overrideBundles.containsKey(overrideBundleFullKey)) {
			overrideBundle = overrideBundles.get(overrideBundleFullKey);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Resource overrideBundle (" + overrideBundleKey + ", " + locale + ") not found, loading...");
			}

			Exception failure = null;
			synchronized (overrideBundles) {
				try {
					// Resolves through the current thread's context class loader, so the bundle
					// must be visible to it.
					ClassLoader cl = Thread.currentThread().getContextClassLoader();

					overrideBundle = ResourceBundle.getBundle(overrideBundleKey, locale, cl, new UTF8Control());
                    overrideBundles.put(overrideBundleFullKey, overrideBundle);
				} catch (Exception ex) {
					// Failures are not cached. Every new manager for the same key and locale tries
					// the load again.
					failure = ex;
				}
			}
			// Logged outside the lock: a log handler that formats a message through another
			// resource manager must not wait on this lock while holding its own.
			if (failure != null) {
				log.error("Unable to load overrideBundle (" + overrideBundleKey + ", " + locale + ").", failure);
			}

			if (log.isDebugEnabled()) {
				log.debug("Bundle (" + overrideBundleKey + ", " + locale + ") Loaded.");
			}

		}
	}


}
