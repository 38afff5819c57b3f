package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.Globals;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.scannotation.AnnotationDB;
import org.scannotation.ClasspathUrlFinder;
import org.scannotation.WarUrlFinder;

/**
 * A utility class for finding implementors of, or classes annotated with, annotations from
 * the class path or the WEB-INF/lib and WEB-INF/classes directories via scannotation.
 * 
 */
public class CodeScanningUtilities {

    private static Log log = LogFactory.getLog(CodeScanningUtilities.class);
    private static DSAnnotationDB annotationsDbInstance;

    /**
     * Exposes scannotation's protected implementsIndex. Keys are class names and values are the
     * interface names recorded for each class.
     */
    public static class DSAnnotationDB extends AnnotationDB {
        private static final long serialVersionUID = 1L;

        public Map<String, Set<String>> getImplementsIndex() {
            return implementsIndex;
        }
    }

    /**
     * Gets an annotations database object that contain information about classes available on the classpath
     * with annotations or interfaces supported by the database (so we don't have to look through all classes
     * every time we are looking for a specific annotation or interface).
     *
     * @return the annotations database object
     * @throws IOException if there is trouble loading jar or class files
     */
    public static synchronized DSAnnotationDB getAnnotationsDB() throws IOException {
        // The scan result is built once and shared until releaseAnnotationsDB. Methods are
        // synchronized, so concurrent first callers do not scan twice.
        if (annotationsDbInstance != null) {
            return annotationsDbInstance;
        }    	
    	
        DSAnnotationDB db = new DSAnnotationDB();

        // Only class-level annotations are indexed. Method, field and parameter annotations are
        // skipped to keep the scan small.
        db.setScanClassAnnotations(true);
        db.setScanMethodAnnotations(false);
        db.setScanFieldAnnotations(false);
        db.setScanParameterAnnotations(false);

        // This is the root package where we look for annotations and interfaces. (null for everything)
        db.setScanPackages(new String[]{"com.pelsavio"});

        // if we're in tomcat, look at all jar files in WEB-INF/lib, and in the WEB-INF/classes directory
        List<URL> urlList = new ArrayList<URL>();
        // Without a servlet context, as when running outside the container, the WEB-INF sources
        // are skipped. In that case only developer mode adds anything to scan.
        ServletContext servletContext = ManagerGlobals.getServletContext();
        if (servletContext != null) {
            URL classesUrl = WarUrlFinder.findWebInfClassesPath(servletContext);
            if (classesUrl != null)
                urlList.add(classesUrl);
            URL[] libsUrl = WarUrlFinder.findWebInfLibClasspaths(servletContext);
            if (libsUrl != null) {
                for (URL url : libsUrl) {
                    urlList.add(url);
                }
            }
        }
        // if running from the IDE / tests, look at classpath entries
        if (Globals.get().isDeveloperMode()) {
            URL [] classpathLibs = ClasspathUrlFinder.findClassPaths();
            for (URL url : classpathLibs) {
                urlList.add(url);
            }
        }
        // scan for annotations
        db.scanArchives(urlList.toArray(new URL[urlList.size()]));

        // The dump walks the whole index, so it is built only when debug logging is on. The
        // implements part lists sorted class names, not their interfaces.
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Annotations:").append("\n");
            for (Map.Entry<String, Set<String>> entry: db.getAnnotationIndex().entrySet()) {
                sb.append("\t").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            sb.append("\n\nImplements:\n");
            TreeSet<String> sortedClassNames = new TreeSet<String>();
            for (Map.Entry<String, Set<String>> entry: db.getImplementsIndex().entrySet()) {
                sortedClassNames.add(entry.getKey());
            }
            for (String className: sortedClassNames) {
                sb.append("\t").append(className).append("\n");
            }
            log.debug(sb.toString());
        }
        // Cached only after a complete scan. If scanArchives throws IOException, nothing is cached
        // and the next call scans again.
        annotationsDbInstance = db;
        return db;
    }

    /**
     * Drops the cached index; the next getAnnotationsDB call performs a full rescan.
     */
    public static synchronized void releaseAnnotationsDB() {
        annotationsDbInstance = null;

    }

    /**
     * Matches on the exact interface name in each class's implements set. Classes that fail to
     * load are logged and left out, and the result is empty when nothing matches.
     * Class.forName(String) also initializes each class it loads.
     */
    public static Set<Class<?>> getSubTypesOf(Class<?> interfaceClass, DSAnnotationDB annotationDB) {
        Set<Class<?>> subTypes = new HashSet<Class<?>>();
        String interfaceClassName = interfaceClass.getName();
        for (Map.Entry<String, Set<String>> entry: annotationDB.getImplementsIndex().entrySet()) {
            String className = entry.getKey();
            Set<String> values = entry.getValue();
            if (values.contains(interfaceClassName)) {
                try {
                    subTypes.add(Class.forName(className));
                } catch (ClassNotFoundException e) {
                    log.error("Could not load class "+className, e);
                }
            }
        }
        return subTypes;
    }
}
