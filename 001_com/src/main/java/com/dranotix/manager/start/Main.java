package com.dranotix.manager.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The program's start: reads the settings (dsm.properties on the classpath, overridden by the file
 * that -Ddsm.settings or the first argument names), then serves the web application folder from an
 * embedded Tomcat on the manager port.
 */
public class Main {

    private static final Log log = LogFactory.getLog(Main.class);

    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings(args.length > 0 ? args[0] : System.getProperty("dsm.settings"));
        Tomcat tomcat = startWebServer(settings);
        tomcat.getServer().await();
    }

    static Properties loadSettings(String overridePath) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("dsm.properties")) {
            settings.load(in);
        }
        if (overridePath != null) {
            try (InputStream in = new FileInputStream(overridePath)) {
                settings.load(in);
            }
        }
        return settings;
    }

    static Tomcat startWebServer(Properties settings) throws Exception {
        int port = Integer.parseInt(settings.getProperty("manager.port", "4119"));
        File webapp = new File(settings.getProperty("manager.webapp", "001_com/src/main/webapp"));
        if (!webapp.isDirectory()) {
            webapp = new File("src/main/webapp");
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "dsm-tomcat-" + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", webapp.getAbsolutePath());
        // The application's classes and libraries come from the start's class path.
        context.setParentClassLoader(Main.class.getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        log.info("Web server listening on port " + port + ", serving " + webapp.getAbsolutePath());
        return tomcat;
    }
}
