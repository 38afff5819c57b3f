/*
 * Loads properties bundles by reading the file through a UTF-8 reader. It finds the file from the
 * same bundle and resource name that the standard control builds, and reads it fresh when a reload
 * is asked for.
 */
package com.dranotix.commoncore.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads properties bundles as UTF-8 text instead of ISO-8859-1, so translated strings need no
 * escapes. Class bundles are loaded as usual.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Any other format, such as class bundles, goes to the standard loader.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For example, base name a.b.Msgs with Locale.GERMAN gives a/b/Msgs_de.properties.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = null;
        // When reloading, URL caches are turned off so that a changed file is read again.
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url != null) {
                URLConnection connection = url.openConnection();
                if (connection != null) {
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                }
            }
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }
        // Returning null lets ResourceBundle go on to the next candidate locale.
        if (stream == null) {
            return null;
        }
        // Closing the reader also closes the stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
