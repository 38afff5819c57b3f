package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;

import java.io.File;

/**
 * The manager's folders. Each path ends with the file separator. The root is the manager.root
 * setting, else the working folder of the process; temp and scripts are below it unless
 * manager.tempFolder or manager.scriptsFolder name other folders.
 */
public class FolderUtilities {

    private FolderUtilities() {
    }

    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    private static String folder(String setting, String defaultPath, boolean create) {
        String path = ManagerGlobals.getProperty(setting);
        if (path == null || path.trim().isEmpty()) {
            path = defaultPath;
        }
        path = withSeparator(path.trim());
        if (create) {
            File folder = new File(path);
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IllegalStateException("Unable to create the folder " + path);
            }
        }
        return path;
    }

    public static String getRootFolder() {
        return folder("manager.root", System.getProperty("user.dir"), false);
    }

    /**
     * @param create create the folder when it does not exist
     */
    public static String getTempFolder(boolean create) {
        return folder("manager.tempFolder", getRootFolder() + "temp", create);
    }

    /**
     * The folder of the scripts that event-based tasks and the run servlet may start.
     */
    public static String getScriptsFolder(boolean create) {
        return folder("manager.scriptsFolder", getRootFolder() + "scripts", create);
    }
}
