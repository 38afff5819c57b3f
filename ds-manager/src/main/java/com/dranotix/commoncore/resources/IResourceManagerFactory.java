package com.dranotix.commoncore.resources;

import java.util.Locale;

/**
 * Makes the resource managers that ResourceManager.getInstance hands out, in place of the plain
 * ones (see ResourceManager.setFactory).
 */
public interface IResourceManagerFactory {
    ResourceManager getResourceManager(Locale locale, String bundle);
}
