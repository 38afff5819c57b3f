/*
 * Builds a throwaway PostgreSQL database that holds one IP list, one port list and one schedule.
 * It registers two provider factories under two namespaces, plus a final protocol callback under
 * the first. It then has HostUpdaterCommandUpdateSecurityConfiguration.createSecurityConfiguration
 * build a configuration for an unsaved host and checks the XML it writes. Each provider adds
 * attributes named after itself and asks for common objects by the IDs saved in setup, so setup
 * must finish before any provider runs. The test checks that every referenced object is written,
 * that the port list both providers share is written once, that the callback's attribute is
 * present and that both providers spooled resolved errors.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.configuration.SecurityConfigurationFactory;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.protocol.objects.AllSCCPFactories;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration sent to an agent holds every provider's parts, the IP lists, port lists and
 * schedules their rules refer to by ID, and what the final callbacks add; each provider records
 * its active host errors in the job.
 */
class HostUpdaterCommandUpdateSecurityConfigurationTest {

    /**
     * The database is dropped and created again in setup, so each run starts from empty tables.
     */
    private static final String DB = "ds_test_e1_config";
    /**
     * Each of the two namespaces gets one factory, so the configuration is built from two
     * providers.
     */
    private static final Namespace FIRST = Namespace.getNamespace("e1first");
    private static final Namespace SECOND = Namespace.getNamespace("e1second");
    /**
     * Context of tenant T0 with no role, used to create the schema, to open transactions and as
     * the context for building the configuration.
     */
    private static SystemContext context;
    /**
     * The three IDs are assigned when setup saves the objects and are read later by Provider,
     * which puts them into its required common objects.
     */
    private static int ipListID;
    private static int portListID;
    private static int scheduleID;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Connects to the server's default postgres database, because PostgreSQL cannot drop the
        // database a session is connected to.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            // Dropping first clears what an earlier run left, since CREATE DATABASE fails when the
            // name already exists.
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        // Points the platform's database settings at the new database before any context, schema
        // or transaction is created.
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { IPList.class, PortList.class, Schedule.class };
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
        // All three objects are saved in one transaction and committed together; each ID is read
        // right after its save.
        try (TNTransaction t = context.beginTransaction()) {
            IPList ipList = new IPList();
            ipList.setName("servers");
            ipList.setItems("10.0.0.1");
            ipList.save(t);
            ipListID = ipList.getIPListID();
            PortList portList = new PortList();
            portList.setName("web");
            portList.setItems("80,443");
            portList.save(t);
            portListID = portList.getPortListID();
            // The schedule only has to exist under a name, because the test looks for "nights" in
            // the written XML.
            Schedule schedule = new Schedule();
            schedule.setName("nights");
            schedule.setHourOfWeek("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
            schedule.save(t);
            scheduleID = schedule.getScheduleID();
            t.commit();
        }
    }

    @AfterAll
    static void shutdown() {
        // Removes the global factory and callback registrations this class made, then shuts down
        // T0's persistence.
        AllSCCPFactories.factories.removeAllFrom(FIRST);
        AllSCCPFactories.factories.removeAllFrom(SECOND);
        SecurityConfigurationFactory.deregisterFinalProtocolCallback(FIRST);
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /** A plug-in's provider: its rules, its agent settings, the lists it refers to, an error it resolves. */
    static class Provider extends AbstractSecurityConfigurationComponentProvider {
        /**
         * The name prefixes the attributes the provider writes ("first" gives firstRules and
         * firstSetting) and picks which common objects it asks for.
         */
        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost, IHostUpdaterJob job,
                long startTime, TNSession session) {
            SecurityConfigurationComponents components = new SecurityConfigurationComponents();
            ConfigurationSet rules = new ConfigurationSet();
            rules.addAttribute(name + "Rules", "1");
            components.setSecurityConfigComponents(rules);
            AgentConfigurationSet agentConfig = new AgentConfigurationSet();
            agentConfig.addAttribute(name + "Setting", "on");
            components.setAgentConfigComponents(agentConfig);
            // "first" asks for the IP list and the port list, and any other name asks for the
            // schedule and the port list, so the port list is requested twice.
            if ("first".equals(name)) {
                components.requiredCommonObjects.ipListIDs.add(ipListID);
                components.requiredCommonObjects.portListIDs.add(portListID);
            } else {
                components.requiredCommonObjects.scheduleIDs.add(scheduleID);
                components.requiredCommonObjects.portListIDs.add(portListID);
            }
            return components;
        }

        @Override
        public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost) {
            // Each call adds one Resource, named after the provider, to the job as resolved, so
            // two providers give two entries.
            job.spoolActiveErrorsOnSuccess(null, new Resource(FIRST, name), null);
        }

        /**
         * Each of these three methods returns a new empty list, so no item is reported as
         * incompatible and no host as overriding.
         */
        @Override
        public List<Object> getIncompatibleDueToAgentVersionList() {
            return new ArrayList<Object>();
        }

        @Override
        public List<Object> getIncompatibleDueToManagerVersionList() {
            return new ArrayList<Object>();
        }

        @Override
        public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) {
            return new ArrayList<Integer>();
        }
    }

    @Test
    void theConfigurationHoldsEveryProvidersPartsAndTheListsTheyReferTo() throws Exception {
        // The cast selects ISCCPFactory as the lambda's target type, and every call of the factory
        // makes a new Provider.
        AllSCCPFactories.factories.addTo(FIRST, (ISCCPFactory) () -> new Provider("first"));
        AllSCCPFactories.factories.addTo(SECOND, (ISCCPFactory) () -> new Provider("second"));
        // The callback casts the object to SecurityConfiguration and writes into the agent
        // settings of its provided components, which is where the finalCallback attribute in the
        // XML comes from.
        SecurityConfigurationFactory.registerFinalProtocolCallback(FIRST, new ProtocolObjectCallback() {
            @Override
            public void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context callbackContext) {
                ((SecurityConfiguration) object).getProvidedComponents().getAgentConfigComponents().addAttribute("finalCallback", "ran");
            }
        });
        // Collects every Resource the providers spool as resolved.
        List<Resource> resolved = new ArrayList<Resource>();
        // The job records successes only; errors spooled through the second method are ignored.
        IHostUpdaterJob job = new IHostUpdaterJob() {
            public void spoolActiveErrorsOnSuccess(ActiveHostErrorType type, Resource description, Object[] parameters) {
                resolved.add(description);
            }

            public void spoolActiveErrorsOnError(ActiveHostErrorType type, ErrorCode errorCode, Resource description, String details,
                    Object[] parameters) {
            }
        };
        // ID 5 is set on a host held only in memory, and the same object is passed as both the
        // configuration host and the state host.
        Host host = new Host();
        host.setHostID(Integer.valueOf(5));

        SecurityConfiguration configuration;
        // The transaction is never committed, because building the configuration only reads from
        // the database.
        try (TNTransaction t = context.beginTransaction()) {
            configuration = HostUpdaterCommandUpdateSecurityConfiguration.createSecurityConfiguration(host, host, job, context, t);
        }
        // The configuration is written out as XML, and every check below is a substring test on
        // that text, which also serves as the failure message.
        XMLWriter writer = new XMLWriter();
        configuration.writeBean(writer);
        String xml = writer.toString();

        assertTrue(xml.contains("firstRules=\"1\"") && xml.contains("secondRules=\"1\""), xml);
        assertTrue(xml.contains("firstSetting=\"on\"") && xml.contains("secondSetting=\"on\"") && xml.contains("finalCallback=\"ran\""), xml);
        // The IP list carries the ID, name and addresses saved in setup.
        assertTrue(xml.contains("<IPList ID=\"" + ipListID + "\" name=\"servers\" IPs=\"10.0.0.1\""), xml);
        // With limit -1, split keeps trailing empty strings, so the count of matches is the number
        // of pieces minus one: "a<PortList>b" splits into 2 pieces, which means 1 match.
        assertEquals(1, xml.split("<PortList>", -1).length - 1, "a list two providers refer to is sent once: " + xml);
        // The port list and the schedule are written with their names as child elements.
        assertTrue(xml.contains("<name>web</name>") && xml.contains("<name>nights</name>"), xml);
        // One spooled entry per provider.
        assertEquals(2, resolved.size(), "each provider spooled its errors");
    }
}
