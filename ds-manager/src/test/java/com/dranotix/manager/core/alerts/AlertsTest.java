/*
 * Builds a fresh PostgreSQL database, creates the tables for the alert entities, and registers the
 * agent-offline alert type the way the platform does at start. The test then opens and closes
 * heartbeat errors for hosts and runs Alerts.process after each change. Every change is committed
 * in its own transaction before process runs, so the alert processing sees it. All helpers share
 * one static SystemContext, set once in the BeforeAll method, and results are read back as Alert2
 * and Alert2Host rows.
 */
package com.dranotix.manager.core.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dranotix.manager.core.alerts.alerttypes.AllAlertDataFactories;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.alerts.alerttypes.AlertProcessingAlgorithm;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentOffline;
import com.dranotix.manager.core.alerts.alerttypes.dataproviders.AlertDataFactoryCore;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Administrator;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostPeer;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.HostVolatile;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A core alert follows the active host errors mapped to it: raised on the computers with an open
 * error, following them as errors open and close, resolved when none is left.
 */
class AlertsTest {

    /**
     * The database is dropped and created again on each run, so counts such as the single raised
     * alert do not pick up rows from earlier runs.
     */
    private static final String DB = "ds_test_e1_alerts";
    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Connects to the postgres maintenance database, because PostgreSQL cannot drop or create
        // a database from a connection to that same database.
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
        // Globals.init has to run before the context is created and before the schema step, which
        // works through it.
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { RelayList.class, Host.class, HostVolatile.class, HostSummary.class, ActiveHostError.class,
                AlertTypeConfiguration.class, Alert2.class, Alert2Host.class, AdministratorRole.class, Administrator.class, Alert2Administrator.class,
                ManagerNode.class };
        // Prepares the tables for the listed entity classes in the new database under the T0
        // tenant context.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);

        // as the core platform registers its alert types at start
        AlertTypeAgentOffline agentOffline = new AlertTypeAgentOffline();
        // The data factory and the processing algorithm are set up before the type is added; the
        // mapping then ties AGENT_HEARTBEAT_STATUS errors, the kind offline() writes, to this
        // alert type.
        AllAlertDataFactories.addDataFactory(new AlertDataFactoryCore(), CoreNamespace.CNS);
        agentOffline.setAlertProcessingAlgorithm(new AlertProcessingAlgorithm());
        AllAlertTypes.addAlertType(agentOffline, CoreNamespace.CNS);
        AlertManager.registerAlertToActiveHostErrorMapping(agentOffline, ActiveHostError.Type.AGENT_HEARTBEAT_STATUS);
    }

    @AfterAll
    static void shutdown() {
        // Releases the T0 tenant's persistence after all tests have finished.
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Saves in the caller's transaction and reads the generated ID after the save.
     */
    private static Integer host(String name, TNTransaction t) throws Exception {
        Host host = new Host();
        host.setHostname(name);
        host.save(t);
        return host.getHostID();
    }

    /**
     * An error with a start time and no end time counts as open; the type code is the heartbeat
     * status mapped to the alert in setup.
     */
    private static ActiveHostError offline(Integer hostID, TNTransaction t) throws Exception {
        ActiveHostError error = new ActiveHostError();
        error.setHostID(hostID);
        error.setErrorType(Integer.valueOf(ActiveHostError.Type.AGENT_HEARTBEAT_STATUS.getTypeCode()));
        error.setStartTime(new Date());
        error.save(t);
        return error;
    }

    /**
     * Closes the error by giving it an end time, committed in its own transaction.
     */
    private static void end(ActiveHostError error) throws Exception {
        try (TNTransaction t = context.beginTransaction()) {
            error.setEndTime(new Date());
            error.save(t);
            t.commit();
        }
    }

    /**
     * Hosts still attached to the alert are the link rows whose resolved time is null.
     */
    private static List<Alert2Host> openHosts(Alert2 alert) throws Exception {
        try (TNTransaction t = context.beginTransaction()) {
            return Alert2HostPeer.doSelect(new Criteria(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()))
                    .and(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), t);
        }
    }

    private static List<Alert2> alerts() throws Exception {
        try (TNTransaction t = context.beginTransaction()) {
            return Alert2Peer.doSelect(new Criteria(), t);
        }
    }

    @Test
    void anAlertFollowsTheOpenErrorsOfItsHosts() throws Exception {
        ActiveHostError first;
        ActiveHostError second;
        Integer secondHost;
        // web1 gets an open error; web2 is created without one, to be used in the second step.
        try (TNTransaction t = context.beginTransaction()) {
            first = offline(host("web1", t), t);
            secondHost = host("web2", t);
            t.commit();
        }
        Alerts.process(context);
        List<Alert2> raised = alerts();
        assertEquals(1, raised.size(), "the alert is raised");
        Alert2 alert = raised.get(0);
        assertNull(alert.getTimeResolved());
        // Only web1 has an open error, so the alert holds one open host.
        assertEquals(1, openHosts(alert).size());

        try (TNTransaction t = context.beginTransaction()) {
            second = offline(secondHost, t);
            t.commit();
        }
        // Now web2's error is open and web1's is closed, so the same alert should move to web2
        // rather than a second alert being raised.
        end(first);
        Alerts.process(context);
        List<Alert2Host> open = openHosts(alert);
        assertEquals(1, open.size(), "one alert follows the hosts");
        assertEquals(secondHost, open.get(0).getHostID());
        assertEquals(1, alerts().size());

        end(second);
        // With both errors closed, the alert gets a resolved time and keeps no open host.
        Alerts.process(context);
        assertNotNull(alerts().get(0).getTimeResolved(), "no open error left: resolved");
        assertEquals(0, openHosts(alert).size());
    }
}
