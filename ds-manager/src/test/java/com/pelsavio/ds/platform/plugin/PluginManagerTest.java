/*
 * Starts the core on a scratch database and registers three test plug-ins, one per namespace, with
 * the static PluginManager. Because that registry is static, plug-ins registered in one test stay
 * registered, and plugin() finds them by scanning all registered plug-ins. The first test
 * registers USER, which requires BASE, before BASE: USER is deferred and starts only once BASE
 * runs. BASE then cannot be stopped while USER depends on it, nor registered twice. The second
 * test has VIEWING register a viewer through its platform while starting, and checks that stopping
 * it withdraws the viewer.
 */
package com.pelsavio.ds.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dranotix.persistence1.IReadablePropertiesMap;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

/**
 * The plug-in manager registers plug-ins and starts them (here on a minimal run level) only after
 * the plug-ins they require; a plug-in's registrations through its platform's managers are
 * withdrawn when it stops.
 */
class PluginManagerTest {

    /**
     * A database of its own, dropped and recreated before the tests.
     */
    private static final String DB = "ds_test_a_plugin";
    private static final String BASE = "com.pelsavio.ds.atest.base";
    private static final String USER = "com.pelsavio.ds.atest.user";
    private static final String VIEWING = "com.pelsavio.ds.atest.viewing";
    private static final String TARGET = "ATestTarget";

    /**
     * Unlike a context test, no context is built; Globals.init alone readies the primary tenant
     * used by the plug-ins.
     */
    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
    }

    @AfterAll
    static void shutdown() {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Requires nothing and does nothing beyond naming its namespace.
     */
    public static class BasePlugin extends AbstractPlugin {
        public BasePlugin() {
            super(new PluginNamespace(BASE));
        }

        @Override
        public String getNamespace() {
            return BASE;
        }
    }

    /**
     * Its requirement on BASE is given in the register call, not in the class.
     */
    public static class UserPlugin extends AbstractPlugin {
        public UserPlugin() {
            super(new PluginNamespace(USER));
        }

        @Override
        public String getNamespace() {
            return USER;
        }
    }

    /** Opens the events of TARGET, registered through its platform, and withdraws on stop. */
    public static class ViewingPlugin extends AbstractPlugin {
        public ViewingPlugin() {
            super(new PluginNamespace(VIEWING));
        }

        /**
         * The level is ignored; the viewer is registered under TARGET, and its link is "view("
         * plus the ID.
         */
        @Override
        public void startMinimal(int level) {
            platform.getSystemEventManager().registerViewer(TARGET, new AbstractSystemEventViewer<IReadablePropertiesMap>() {
                @Override
                public IReadablePropertiesMap getStoredObject(Long targetID, TNSession session) {
                    return null;
                }

                @Override
                public boolean canView(Long targetID, IReadablePropertiesMap persistentObject, TNSession session) {
                    return true;
                }

                @Override
                public String getViewLink(Long targetID, IReadablePropertiesMap persistentObject, TNSession session) {
                    return "view(" + targetID + ")";
                }
            });
        }

        @Override
        public void stop() {
            // Removes everything registered through the platform, the viewer included; without
            // this, getViewer(TARGET) would still find it after stop.
            platform.deregisterAll();
        }

        @Override
        public String getNamespace() {
            return VIEWING;
        }
    }

    /**
     * Linear search by context ID; returns null for an unregistered ID, and the isStarted calls
     * that follow would then throw.
     */
    private static IPlugin plugin(String id) {
        for (IPlugin p : PluginManager.getPlugins()) {
            if (p.getPluginContext().getID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Test
    void aPluginStartsOnlyAfterThePluginsItRequiresAndKeepsThemRunning() throws Exception {
        // register adds to this set the ID of each plug-in it could not start because a required
        // plug-in is not running.
        Set<String> deferred = new HashSet<>();
        PluginManager.register(USER, UserPlugin.class, "1.0.0", Collections.singleton(BASE), deferred, 50);
        // BASE is not yet registered, so USER is deferred and not started.
        assertEquals(Collections.singleton(USER), deferred);
        assertFalse(plugin(USER).isStarted());

        // BASE requires nothing and starts at once; USER is not started by this, hence the
        // explicit start below.
        PluginManager.register(BASE, BasePlugin.class, "1.0.0", Collections.<String>emptySet(), deferred, 50);
        assertTrue(plugin(BASE).isStarted());

        // With BASE running, USER's requirement is met.
        PluginManager.start(USER, false, 50);
        assertTrue(plugin(USER).isStarted());

        // USER still runs on BASE, so stopping BASE throws, naming USER, and BASE stays started.
        DependencyException e = assertThrows(DependencyException.class, () -> PluginManager.stop(BASE, false, true));
        assertEquals(Collections.singleton(USER), e.getDependencyIDs());
        assertTrue(plugin(BASE).isStarted());
        // A second registration of an existing ID is refused; USER and BASE stay running
        // afterwards.
        assertThrows(IllegalStateException.class,
                () -> PluginManager.register(BASE, BasePlugin.class, "1.0.0", Collections.<String>emptySet(), deferred, 50));
    }

    @Test
    void whatAPluginRegisteredThroughItsPlatformIsWithdrawnWhenItStops() throws Exception {
        PluginManager.register(VIEWING, ViewingPlugin.class, "1.0.0", Collections.<String>emptySet(), new HashSet<String>(), 50);
        assertTrue(plugin(VIEWING).isStarted());
        AbstractSystemEventViewer<IReadablePropertiesMap> viewer = AbstractSystemEventViewer.getViewer(TARGET);
        assertNotNull(viewer);
        // Calls the viewer registered in startMinimal directly: ID 7 gives "view(7)".
        assertEquals("view(7)", viewer.getViewLink(7L, null, null));

        // The stop goes through ViewingPlugin.stop, which deregisters the viewer.
        PluginManager.stop(VIEWING, false, false);
        assertFalse(plugin(VIEWING).isStarted());
        assertNull(AbstractSystemEventViewer.getViewer(TARGET));
    }
}
