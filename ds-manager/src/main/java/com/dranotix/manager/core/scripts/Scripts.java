package com.dranotix.manager.core.scripts;

import com.dranotix.manager.core.util.FolderUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The scripts an administrator placed in the manager's scripts folder: BeanShell scripts (.bsh)
 * for the run-script scheduled task and SQL scripts (.sql) offered as predefined queries.
 */
public class Scripts
{
    public static List<File> getAvailableBshScripts()
    {
        return getScripts(".bsh");
    }

    public static List<File> getAvailableSqlScripts()
    {
        return getScripts(".sql");
    }

    /**
     * The files in the scripts folder with this extension (case ignored), sorted by name. A
     * missing folder gives an empty list.
     */
    static List<File> getScripts(final String extension)
    {
        File folder = new File(FolderUtilities.getScriptsFolder(true));
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ENGLISH).endsWith(extension));
        if (files == null)
        {
            return Collections.emptyList();
        }
        List<File> list = new ArrayList<File>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * The text of a script in the scripts folder. Only a plain file name is accepted, so a name
     * cannot reach outside the folder.
     */
    public static String getScript(String name) throws IOException
    {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")
                || name.equals("."))
        {
            throw new IOException("Invalid script name: " + name);
        }
        File file = new File(FolderUtilities.getScriptsFolder(true), name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
