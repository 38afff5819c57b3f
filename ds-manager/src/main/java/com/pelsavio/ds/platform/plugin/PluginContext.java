package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.util.FolderUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.MutableScreenPath;
import com.pelsavio.ds.platform.objects.RPCName;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This provides access to common functionality for the plug-in.
 * 
 */
public class PluginContext {
    /**
     * Holds per-plug-in state; properties and jar resources are loaded lazily and kept for the
     * life of this object.
     */
    private PluginNamespace namespace = null;
    private PluginVersion version = null;
    private String id = null;
    private Class clazz = null;
    private File jar = null;
    private File propertiesFile = null;
    private Properties properties = null;
    /**
     * Keyed by jar entry name. Holds only entries that were found, so a missing entry is searched
     * for again on every call.
     */
    private Map<String, byte[]> resourceCache = new HashMap<String, byte[]>();
    private Set<String> requires = null;

    protected static Log log = LogFactory.getLog(PluginContext.class);

    public PluginContext(PluginNamespace _namespace, PluginVersion _version, String _id, Class _clazz, File _jar,
                    File _propertiesFile, Set<String> _requires) {
        namespace = _namespace;
        version = _version;
        id = _id;
        clazz = _clazz;
        jar = _jar;
        propertiesFile = _propertiesFile;
        requires = _requires;
    }

    /**
     * @return The plug-in Namespace
     */
    public PluginNamespace getNamespace() {
        return namespace;
    }

    /**
     * @param _key
     *            The key for the resource
     * @return A resource in the plug-in namespace
     */
    public Resource getResource(String _key) {
        return new Resource(this.namespace, _key);
    }

    /**
     * @param _key
     *            The key for the resource
     * 
     * @param _args
     *            arguments for the localized string
     * 
     * @return A resource in the plug-in namespace
     */
    public Resource getResource(String _key, Object... _args) {
        return new Resource(this.namespace, _key, _args);
    }

    /**
     * @param _assetName
     *            - The asset path
     * @return An AssetPath in the plug-in namespace
     */
    public AssetPath getAssetPath(String _assetName) {
        return new AssetPath(this.namespace, _assetName);
    }

    /**
     * @param _screenName
     *            - The abstract screen name
     * @param _queryString
     *            - The query string to put after the "?"
     * @return A ScreenPath in the plug-in namespace
     */
    public ScreenPath getScreenPath(String _screenName, String _queryString) {
        return new ScreenPath(this.namespace, _screenName, _queryString);
    }

    /**
     * @param _screenName
     *            - The abstract screen name
     * @param _queryString
     *            - The query string to put after the "?"
     * @return A MutableScreenPath in the plug-in namespace
     */
    public MutableScreenPath getMutableScreenPath(String _screenName, String _queryString) {
        return new MutableScreenPath(this.namespace, _screenName, _queryString);
    }

    /**
     * @param _name
     *            - The RPC dispatch name
     * @return An RPCName in the plug-in namespace
     */
    public RPCName getRPCName(String _name) {
        return new RPCName(this.namespace, _name);
    }

    public PluginVersion getVersion() {
        return this.version;
    }

    public String getID() {
        return id;
    }

    public Class getPluginClass() {
        return clazz;
    }

    /**
     * Create and return the work directory for this plug-in.
     * 
     * Note that the work directory is not the directory for the plug-in jarfile or installation.
     * 
     * @return the working directory for this plug-in.
     */
    public File getWorkDirectory() {
        // No separator is added after the temp folder path, only between "plugins-work" and the
        // id.
        File dir = new File(FolderUtilities.getTempFolder(true) + "plugins-work" + File.separator + id);
        try {
            // The boolean result of mkdirs is not checked, so the returned directory may not
            // exist.
            dir.mkdirs();
        } catch (Exception ex) {
            log.error("Unable to create plug-in work directory", ex);
        }

        return dir;
    }

    /**
     * @return the property from the plug-in properties file
     */
    public String getPluginProperty(String key) {
        // A missing or unreadable file leaves properties null, so each call retries the load and
        // returns null.
        loadPropertiesFileIfNeeded();
        if (properties == null) {
            return null;
        } else {
            return properties.getProperty(key);
        }
    }

    /**
     * @return the properties from the plug-in properties file
     */
    public Properties getPluginProperties() {
        // Returns the cached instance itself. Changes made through it are seen by
        // getPluginProperty, but they reach the file only on the next setPluginProperty.
        loadPropertiesFileIfNeeded();
        if (properties == null) {
            return null;
        } else {
            return properties;
        }
    }

    /**
     * Save a property into the plug-in properties file
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     * @return true if successful
     */
    public boolean setPluginProperty(String key, String value) {
        // Never creates the file. If the properties file is absent, this returns false and nothing
        // is stored.
        loadPropertiesFileIfNeeded();
        if (properties == null) {
            return false;
        } else {
            try {
                // Memory is updated before the write, so the new value stays visible even when
                // saving fails.
                properties.setProperty(key, value);
                FileOutputStream fileOut = new FileOutputStream(propertiesFile);
                try {
                    // Rewrites the whole file from the in-memory set. Any comments in the file are
                    // lost, and a date comment line is added.
                    properties.store(fileOut, "");
                } finally {
                    fileOut.close();
                }
                return true;
            } catch (Exception ex) {
                log.error("Unable to save to " + propertiesFile.getAbsolutePath(), ex);
                return false;
            }
        }
    }

    /**
     * Reloads the plugin property file - call this if the file was modified
     * outside the plugin.
     */
    public void reloadPluginProperties() {
        // If the reload fails, properties stay null and later reads return null until a load
        // succeeds.
        properties = null;
        loadPropertiesFileIfNeeded();
    }

    /**
     * @return the property from the database
     */
    public String getDatabaseProperty(String key) {
        try {
            com.pelsavio.ds.platform.objects.mt.Context t0 = Tenants.getT0SystemContext();
            T0Connection con = null;
            try {
                con = t0.beginT0Connection();
                // On any error this returns null, which callers cannot tell apart from an absent
                // key.
                return PluginManager.getProperty(id, key, con);
            } finally {
                t0.close(con);
            }
        } catch (Exception ex) {
            log.error("Unable to get database plugin property", ex);
            return null;
        }
    }

    /**
     * Save a property into the database
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     */
    public void setDatabaseProperty(String key, String value) {
        try {
            com.pelsavio.ds.platform.objects.mt.Context t0 = Tenants.getT0SystemContext();
            T0Connection con = null;
            try {
                con = t0.beginT0Connection();
                PluginManager.setProperty(id, key, value, con);
            } finally {
                t0.close(con);
            }
        } catch (Exception ex) {
            // Failures are only logged. The caller gets no signal that the value was not saved.
            log.error("Unable to set database plugin property", ex);
        }
    }

    /**
     * @param key
     *            The key
     * @return A core system property
     */
    public String getSystemProperty(String key) {
        return ManagerGlobals.getProperty(key);
    }

    /**
     * @return The jar file (which could be null)
     */
    public File getJar() {
        return jar;
    }

    /**
     * @return The IDs that this plug-in requires
     */
    public Set<String> getRequires() {
        return requires;
    }

    /**
     * @param resourceName
     *            The resource name to extract the bytes for
     * 
     * @return The bytes for the supplied resource in the jar
     */
    public byte[] getBytesFromJar(String resourceName) throws IOException {
        // Returns null when there is no jar or no entry with exactly this name. Entry names carry
        // no leading slash.
        if (getJar() == null) {
            return null;
        }
        byte[] b = null;
        b = resourceCache.get(resourceName);
        if (null != b) {
            log.debug("Fetching resource from cache: " + resourceName);
            // The cached array itself is returned, so a caller that changes it also changes what
            // later callers get.
            return b;
        } else {
            JarFile jarFile = null;
            try {
                jarFile = new JarFile(getJar());
                // Linear scan over all entries. The jar is opened and closed on each cache miss.
                Enumeration resources = jarFile.entries();
                while (resources.hasMoreElements()) {
                    JarEntry je = (JarEntry) resources.nextElement();
                    if (je.getName().equals(resourceName)) {
                        BufferedInputStream in = new BufferedInputStream(jarFile.getInputStream(je));
                        ByteArrayOutputStream out = new ByteArrayOutputStream((int) je.getSize());
                        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                        int n = 0;
                        while (-1 != (n = in.read(buffer))) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        b = out.toByteArray();
                        log.debug("Fetching resource from jar: " + resourceName);
                        break;
                    }
                }
            } finally {
                if (jarFile != null) {
                    jarFile.close();
                }
            }
        }
        if (b != null) {
            resourceCache.put(resourceName, b);
        }
        return b;
    }

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Extracts the DLL from the jar into a temp folder and loads it through
     * System.load.
     * 
     * @param resourceName
     *            The resource name to extract the bytes for
     * 
     * @throws IOException
     *             if the resource could not be found in the jar, or the temp
     *             folder is not writable
     */
    public void loadDLLFromJar(String resourceName) throws IOException {
        // A missing resource is detected only after the folder is created, so the folder can exist
        // without the DLL.
        byte[] b = getBytesFromJar(resourceName);

        // Write the DLL file to a temp folder

        File tmpFolder = new File(FolderUtilities.getTempFolder(true) + "plugins-dll" + File.separator + id);
        try {
            tmpFolder.mkdirs();
        } catch (Exception ex) {
            log.error("Unable to create plug-in dll directory", ex);
        }

        log.debug("Loading DLL from JAR: " + resourceName + " into temp: " + tmpFolder);

        if (b != null) {
            if (tmpFolder.exists() && tmpFolder.canWrite()) {
                String fileName = resourceName;
                if (resourceName.contains("/")) {
                    // Only the last path segment is kept, e.g. "native/x64/foo.dll" becomes
                    // "foo.dll" under plugins-dll/<id>.
                    fileName = resourceName.substring(resourceName.lastIndexOf("/") + 1);
                }
                String fullDLLFileName = tmpFolder.getAbsolutePath() + File.separator + fileName;
                File dll = new File(fullDLLFileName);
                if (dll.exists()) {
                    // Any previous copy is removed before writing. The result of delete is
                    // ignored, and the FileOutputStream then truncates the file anyway.
                    dll.delete();
                }
                FileOutputStream os = new FileOutputStream(new File(fullDLLFileName));
                try {
                    os.write(b);
                } finally {
                    os.close();
                }
                // System.load requires an absolute path, which getAbsolutePath supplies.
                System.load(fullDLLFileName);
            } else {
                log.error("Unable to load dll, the temp folder does not exist");
                throw new IOException("Unable to load dll, the temp folder does not exist");
            }

        } else {
            log.error("Unable to load dll");
            throw new IOException("Unable to load dll");
        }
    }

    private void loadPropertiesFileIfNeeded() {
        if (properties != null) {
            return;
        }

        Properties props = new Properties();
        if (propertiesFile != null && propertiesFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(propertiesFile);
                props.load(in);
                properties = props;
            } catch (Exception ex) {
                log.error("Unable to open: " + propertiesFile.getAbsolutePath(), ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }
}
