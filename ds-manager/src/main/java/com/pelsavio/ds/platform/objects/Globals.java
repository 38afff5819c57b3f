package com.pelsavio.ds.platform.objects;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager's start-up settings (dsm.properties on the class path, overridden key by key by the
 * file that -Ddsm.settings names, or the settings the start hands to {@link #init(Properties)}),
 * and the run modes read from them.
 * <p>
 * Modes: {@value #PROP_DEVELOPER_MODE} (HTTP allowed, scripts, source maps, extra checks),
 * {@value #PROP_TESTER_MODE}, {@value #PROP_EDITOR_MODE} (security rule editing) and
 * {@value #PROP_HIDDEN_SETTING_MODE} (hidden settings shown). Each is "true" or "false"
 * (the default).
 */
public class Globals {
    private static final Log log = LogFactory.getLog(Globals.class);

    public static final String SETTINGS_FILE_PROPERTY = "dsm.settings";
    public static final String PROP_DEVELOPER_MODE = "mode.developer";
    public static final String PROP_TESTER_MODE = "mode.tester";
    public static final String PROP_EDITOR_MODE = "mode.editor";
    public static final String PROP_HIDDEN_SETTING_MODE = "mode.hiddenSettings";
    /** The default locale of the primary tenant, as a language tag such as en-US. */
    public static final String PROP_T0_DEFAULT_LOCALE = "locale.default";
    /** Replaces the marketplace product code when the instance metadata cannot give one. */
    public static final String PROP_PRODUCT_CODE_OVERRIDE = "awsmarketplace.productCodeOverride";

    private static volatile Globals instance;

    private final Properties properties;

    private Globals(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the settings in force; on first use without {@link #init(Properties)} they are read
     *         from dsm.properties and the -Ddsm.settings file.
     */
    public static Globals get() {
        Globals g = instance;
        if (g == null) {
            synchronized (Globals.class) {
                if (instance == null) {
                    instance = new Globals(loadDefaultSettings());
                }
                g = instance;
            }
        }
        return g;
    }

    /**
     * Called by the start with the settings it has read, before anything else uses them.
     */
    public static synchronized Globals init(Properties settings) {
        instance = new Globals(settings);
        return instance;
    }

    private static Properties loadDefaultSettings() {
        Properties settings = new Properties();
        try (InputStream in = Globals.class.getClassLoader().getResourceAsStream("dsm.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            log.error("Unable to read dsm.properties", e);
        }
        String overridePath = System.getProperty(SETTINGS_FILE_PROPERTY);
        if (overridePath != null) {
            try (InputStream in = new FileInputStream(overridePath)) {
                settings.load(in);
            } catch (IOException e) {
                log.error("Unable to read the settings file " + overridePath, e);
            }
        }
        return settings;
    }

    public Properties getProperties() {
        return properties;
    }

    private boolean isSet(String key) {
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }

    public boolean isDeveloperMode() {
        return isSet(PROP_DEVELOPER_MODE);
    }

    public boolean isTesterMode() {
        return isSet(PROP_TESTER_MODE);
    }

    public boolean isEditorMode() {
        return isSet(PROP_EDITOR_MODE);
    }

    public boolean isHiddenSettingMode() {
        return isSet(PROP_HIDDEN_SETTING_MODE);
    }

    public Locale getT0DefaultLocale() {
        String tag = properties.getProperty(PROP_T0_DEFAULT_LOCALE);
        if (tag == null || tag.trim().isEmpty()) {
            return Locale.US;
        }
        return Locale.forLanguageTag(tag.trim().replace('_', '-'));
    }

    /**
     * @return the configured product code, or null when none is set
     */
    public String getProductCodeOverride() {
        String code = properties.getProperty(PROP_PRODUCT_CODE_OVERRIDE);
        return (code == null || code.trim().isEmpty()) ? null : code.trim();
    }
}
