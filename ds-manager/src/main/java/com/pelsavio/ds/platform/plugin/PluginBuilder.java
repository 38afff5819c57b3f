/*
 * Provides a command-line tool for packaging plug-ins, with the first argument choosing the mode.
 * renamejar reads PluginID and PluginVersion from a jar's manifest, renames the jar to include
 * them, and can publish it into a library folder after deleting older jars of the same plug-in.
 * updatemanifest copies a plain-text manifest, filling version fields and Requires from the
 * @Plugin annotation when a version is missing. Bad input ends in error(), which throws
 * IllegalArgumentException.
 */
package com.pelsavio.ds.platform.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.scannotation.ClasspathUrlFinder;

public class PluginBuilder {

    public static void main(String[] args) throws Throwable {
        // Every mode needs a mode name and at least one path, so fewer than two arguments print
        // usage, which then throws.
        if (args.length < 2) {
            usage();
            return;
        }
        if (args[0].equals("renamejar"))
            renamejar(args);
        else if (args[0].equals("updatemanifest"))
            updatemanifest(args);
        else
            usage();
    }

    static void renamejar(String[] args) throws IOException {
        // read jar from jar file
        File jar = new File(args[1]);
        JarFile jarFile = new JarFile(jar);
        // Read id and version from the jar archive manifest
        Manifest manifest = jarFile.getManifest();
        // JarFile.getManifest returns null for a jar without a manifest, so the input jar must
        // carry one.
        Attributes attributes = manifest.getMainAttributes();
        String id = attributes.getValue("PluginID");
        String version = attributes.getValue("PluginVersion");
        jarFile.close();

        // The prefix defaults to plugin- and is replaced by a non-empty fourth argument; with id
        // alpha and version 1.0 the jar becomes plugin-alpha-1.0.jar in the same folder.
        String prefix = "plugin-";
        if(args.length>3 && args[3].length()>0) {
            prefix = args[3];
        }
        File postFile = new File(jar.getParentFile().getAbsolutePath() +
                File.separator + prefix+id+"-"+version + ".jar");
        System.out.println(jar.getAbsolutePath() + " -> " + postFile);
        // An existing file with the target name is removed first so renameTo can take its place;
        // the rename's boolean result is only printed.
        postFile.delete();
        // Rename the jar file
        System.out.println("Renamed: " + jar.renameTo(postFile));
        // The optional third argument is a library folder to publish into; it is created, with its
        // parents, if absent.
        if(args.length>2 && args[2].length()>0) {

            File libDir = new File(args[2]);
            libDir.mkdirs();
            // make sure we are working with lowercase
            final String lcID = id.toLowerCase();

            // Matches names that, lowercased and split on hyphens, have more than two parts, start
            // with plugin, have the plug-in id as second part and end in .jar; for id Alpha,
            // Plugin-ALPHA-0.9.jar splits into plugin, alpha, 0.9.jar and is matched.
            FileFilter deleteFilter = canidate -> {
                String fileName = canidate.getName().toLowerCase();
                String[] canidateParts = fileName.split("-");

                // file in not deleted if first part is not "plugin-", second part does not match plugin id
                // or the file does not end with ".jar"
                return (canidateParts.length > 2 && "plugin".equals(canidateParts[0])
                        && lcID.equals(canidateParts[1])
                        && fileName.endsWith(".jar"));
            };

            for(File f : libDir.listFiles(deleteFilter)) {
                try {
                    System.out.println("Removing existing plugin in WEB-INF lib directory: " + f.getName());
                    // File.delete reports most failures by returning false, which is ignored, and
                    // anything thrown is swallowed, so removal never stops the copy below.
                    f.delete();
                } catch (Throwable ignore) {
                }
            }
            String newName = postFile.getName();
            // The renamed jar is copied, not moved, so it also stays beside the input jar.
            FileUtils.copyFile(postFile,new File(libDir + File.separator + newName));
            System.out.println("Publishing plugin in WEB-INF lib directory: " + newName);
            System.out.println("-- Refresh WebClient (If Not Automatically Configured) and Publish --");
            System.out.println("-- Do not check in JAR or JSP files --");
        }
    }

    static void updatemanifest(String[] args) throws IOException {
        if (args.length != 3) {
            usage();
            return;
        }
        File inputManifest = new File(args[1]);
        File outputManifest = new File(args[2]);
        // read the manifest fields we are expecting
        String pluginPackage = null;
        String pluginClassName = null;
        String pluginVersion = null;
        String minimumVersion = null;
        String requires = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(inputManifest));
            // Each line is trimmed and matched by key prefix, and a repeated key keeps its last
            // value; PluginID: alpha yields alpha, which is later used as the package of the
            // plug-in class.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                line = line.trim();
                if (line.startsWith("PluginID:"))
                    pluginPackage = line.substring("PluginID:".length()).trim();
                else if (line.startsWith("PluginClassName:"))
                    pluginClassName = line.substring("PluginClassName:".length()).trim();
                else if (line.startsWith("PluginVersion:"))
                    pluginVersion = line.substring("PluginVersion:".length()).trim();
                else if (line.startsWith("MinimumVersion:"))
                    minimumVersion = line.substring("MinimumVersion:".length()).trim();
                else if (line.startsWith("Requires:"))
                    requires = line.substring("Requires:".length()).trim();
            }
        } finally {
            if (br != null)
                br.close();
        }
        // make sure minimum fields of plugin ID and plugin class are present
        if (pluginPackage == null) {
            error("Error: manifest does not have PluginID: entry.");
            return;
        }
        if (pluginClassName == null) {
            error("Error: manifest does not have PluginClassName: entry.");
            return;
        }
        // if we don't have the version entry or the minimum version entry,
        // grab them from the annotation
        if (pluginVersion == null || minimumVersion == null) {
            // Reached when either version is missing, and then both are overwritten from the
            // annotation even if the manifest held one of them.
            try {
                // The class name is the PluginID value, a dot and PluginClassName, loaded without
                // running static initializers; a class without @Plugin leaves p null, and the
                // resulting NullPointerException is caught below.
                Class<?> pluginClass = Class.forName(pluginPackage+"."+pluginClassName, false, PluginBuilder.class.getClassLoader());
                com.pelsavio.ds.platform.plugin.Plugin p = pluginClass.getAnnotation(com.pelsavio.ds.platform.plugin.Plugin.class);

                System.out.println("------updatemanifest-------");
                System.out.println(Plugin.class.toString());
                minimumVersion = p.minimumVersion();
                pluginVersion = p.pluginVersion();
                // in the special case that the manifest contained a "Requires" field, do not
                // override it with the info from the plugin annotation
                if (requires == null) {
                    // The annotation's requires defaults to an empty string, so after this step
                    // requires is non-null and a Requires line is always written, possibly empty.
                    requires = p.requires();
                }
            } catch (Exception e) {
                System.out.println("Error loading data from plugin class: "+e.getMessage());
                e.printStackTrace(System.out);
                // Load or annotation failures end the JVM with status -1 instead of throwing as
                // error() does.
                System.exit(-1);
                return;
            }
        } else {
            System.out.println("Manifest file already has PluginVersion and MinimumVersion entries; skipping code scan.");
        }
        // final sanity check
        if (pluginVersion == null) {
            error("Error: could not find plugin version.");
            return;
        }
        if (minimumVersion == null) {
            error("Error: could not find minimum required platform version.");
            return;
        }
        // write new manifest
        PrintWriter pw = new PrintWriter(outputManifest);
        // Fields are written in a fixed order and each is echoed to standard output; Requires is
        // written only when it is non-null.
        pw.println("PluginID: "+pluginPackage);
        System.out.println("PluginID: "+pluginPackage);
        pw.println("PluginClassName: "+pluginClassName);
        System.out.println("PluginClassName: "+pluginClassName);
        pw.println("PluginVersion: "+pluginVersion);
        System.out.println("PluginVersion: "+pluginVersion);
        pw.println("MinimumVersion: "+minimumVersion);
        System.out.println("MinimumVersion: "+minimumVersion);
        if (requires != null) {
            System.out.println("Requires: "+requires);
            pw.println("Requires: "+requires);
        }
        pw.close();
        System.out.println("Updated manifest file written to "+outputManifest.getCanonicalPath());
    }

    /**
     * Builds a new database on every call from class-path entries alone, scanning only class-level
     * annotations in com.pelsavio packages, and prints each entry before scanning.
     */
    public static CodeScanningUtilities.DSAnnotationDB getAnnotationsDB() throws IOException {
        CodeScanningUtilities.DSAnnotationDB db = new CodeScanningUtilities.DSAnnotationDB();
        db.setScanClassAnnotations(true);
        db.setScanMethodAnnotations(false);
        db.setScanFieldAnnotations(false);
        db.setScanParameterAnnotations(false);
        // This is the root package where we look for annotations.  Typically com.x.
        // We could use null, for everything.
        db.setScanPackages(new String[]{"com.pelsavio"});

        // get the class path entries to scan
        URL [] classpathLibs = ClasspathUrlFinder.findClassPaths();
        for (URL url : classpathLibs) {
            System.out.println("Will scan "+url);
        }

        db.scanArchives(classpathLibs);
        return db;
    }

    private static void usage() throws IllegalArgumentException {
        // After the help text, error(null) throws an IllegalArgumentException with no message, so
        // usage never returns normally.
        System.out.println("Usage:");
        System.out.println("PluginBuilder updatemanifest <inputmanifest> <outputmanifest>");
        System.out.println("  Take a manifest that has PluginID and PluginClassName entries, and");
        System.out.println("  copy the other attributes from the plugin's annotations");
        System.out.println();
        System.out.println("PluginBuilder renamejar <inputjar> [<outputfolder> [<filenameprefix]]");
        System.out.println("  Rename a plugin JAR file to include the plugin ID and version.");

        error(null);
    }

    private static void error(String errorMessage) throws IllegalArgumentException{
        // A null message throws without printing anything; otherwise the message goes to standard
        // error and also becomes the exception's message.
        if (errorMessage == null) {
            throw new IllegalArgumentException();
        } else {
            System.err.println(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
