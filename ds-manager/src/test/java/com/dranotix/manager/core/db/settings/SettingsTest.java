/*
 * Runs Settings against a fresh PostgreSQL database holding the system setting, policy, relay
 * list, computer and per-object setting tables. One test saves a system setting and returns it to
 * its default across committed transactions. Another builds a two-level policy chain and a
 * computer in one transaction and moves a heartbeat setting from its default through system,
 * policy and computer values and back. A third checks the setting's own validate. The chain is
 * passed as a list with the nearest policy first, and the lookups take the first value they find
 * along it.
 */
package com.dranotix.manager.core.db.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.HostSystemSetting;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Settings are stored by key in the systemsettings table, with a computer's or a policy's own
 * values beside it: a computer takes its own value, else the nearest value up its policy chain,
 * else the system value, else the default; values are checked against the setting's rule before
 * they are saved.
 */
class SettingsTest
{
    /**
     * Dropped and recreated on each run, so values saved earlier cannot leak into the defaults
     * checked here.
     */
    private static final String DB = "ds_test_c2_settings";

    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase()
        throws Exception
    {
        // Connects to the postgres database, because PostgreSQL cannot drop or create the database
        // it is connected to.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
            Statement s = c.createStatement())
        {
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
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { SystemSetting.class, SecurityProfile.class, RelayList.class, Host.class, HostSummary.class,
            SecurityProfileSystemSetting.class, HostSystemSetting.class };
        // The schema run gets the full list of tables the settings and their owners need.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown()
    {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Saves a policy under parentID, which is null for a top-level policy, and returns the ID the
     * save assigned.
     */
    private static Integer policy(String name, Integer parentID, TNTransaction transaction)
        throws Exception
    {
        SecurityProfile policy = new SecurityProfile();
        policy.setName(name);
        policy.setParentSecurityProfileID(parentID);
        policy.save(transaction);
        return policy.getSecurityProfileID();
    }

    @Test
    void aSystemSettingIsItsDefaultUntilSavedAndAgainWhenDefaulted()
        throws Exception
    {
        ITNSystemSettingInfo minimumLength = SystemSettingEditable.administratorPasswordMinimumLength;
        // Nothing is saved yet, so the setting's default of 8 is read.
        assertEquals(8, Settings.loadSystemSettingAsInt(minimumLength, context));
        try (TNTransaction transaction = context.beginTransaction())
        {
            Settings.saveSystemSetting(minimumLength, 12, null, transaction);
            // Committed before the next load, which goes through the context, not through this
            // transaction.
            transaction.commit();
        }
        assertEquals(12, Settings.loadSystemSettingAsInt(minimumLength, context));
        try (TNTransaction transaction = context.beginTransaction())
        {
            // Inside a new transaction the saved 12 is still read before the setting is defaulted.
            assertEquals(12, Settings.loadSystemSettingAsInt(minimumLength, transaction));
            // Returning the setting to its default means the load after the commit gives 8 again.
            Settings.defaultSystemSetting(minimumLength, null, transaction);
            transaction.commit();
        }
        assertEquals(8, Settings.loadSystemSettingAsInt(minimumLength, context));
    }

    @Test
    void aComputerTakesItsOwnValueElseTheNearestPolicyValueElseTheSystemValue()
        throws Exception
    {
        IHostSettingInfo heartbeat = SystemSettingEditable.defaultHeartbeatPeriod;
        try (TNTransaction transaction = context.beginTransaction())
        {
            Integer parent = policy("Base", null, transaction);
            Integer child = policy("Servers", parent, transaction);
            // Nearest policy first: the computer's own policy, then its parent.
            List<Integer> chain = Arrays.asList(child, parent);
            Host host = new Host();
            host.setHostname("web-1");
            // The computer is saved with no policy of its own; the chain reaches the lookups only
            // through the list argument.
            host.save(transaction);
            Integer hostID = host.getHostID();

            Setting setting = Settings.loadHostSettingWithSecurityProfile(heartbeat, hostID, chain, transaction);
            // Nothing is set at any level, so the heartbeat's default of 10 comes back.
            assertEquals(10, setting.getValueAsInt(), "no value anywhere: the default");

            Settings.saveSystemSetting(heartbeat, 20, null, transaction);
            // System values are saved as ints and policy values as strings; the parent policy's 5
            // is nearer than the system 20, so it wins, and the setting records that it came from
            // that policy.
            Settings.saveSecurityProfileSetting(heartbeat, parent, "5", null, transaction);
            setting = Settings.loadHostSettingWithSecurityProfile(heartbeat, hostID, chain, transaction);
            assertEquals(5, setting.getValueAsInt(), "the parent policy's value is inherited");
            assertEquals(Setting.Scope.SECURITYPROFILE, setting.getScope());
            assertEquals(parent, setting.getObjectID());

            // With the child at 3, loadSecurityProfileSetting takes the first value along the
            // chain; loadInheritedSecurityProfileSetting skips the child's own value and finds the
            // parent's 5.
            Settings.saveSecurityProfileSetting(heartbeat, child, "3", null, transaction);
            assertEquals(3, Settings.loadSecurityProfileSetting(heartbeat, chain, transaction).getValueAsInt());
            assertEquals(5, Settings.loadInheritedSecurityProfileSetting(heartbeat, child, transaction).getValueAsInt(),
                "what the policy would inherit without its own value");

            // The computer's own 2 beats both policy values, and the scope turns to HOST.
            Settings.saveHostSetting(heartbeat, hostID, "2", null, transaction);
            setting = Settings.loadHostSettingWithSecurityProfile(heartbeat, hostID, chain, transaction);
            assertEquals(2, setting.getValueAsInt());
            assertEquals(Setting.Scope.HOST, setting.getScope());

            // Saving an empty string clears the value at that level, so with all three cleared the
            // search reaches the system 20, which is flagged as inherited.
            Settings.saveHostSetting(heartbeat, hostID, "", null, transaction);
            Settings.saveSecurityProfileSetting(heartbeat, child, "", null, transaction);
            Settings.saveSecurityProfileSetting(heartbeat, parent, "", null, transaction);
            setting = Settings.loadHostSettingWithSecurityProfile(heartbeat, hostID, chain, transaction);
            assertEquals(20, setting.getValueAsInt(), "cleared values fall back to the system value");
            assertTrue(setting.isInherited());
        }
    }

    @Test
    void valuesOutsideTheSettingsRuleAreRefused()
        throws Exception
    {
        IHostSettingInfo heartbeat = SystemSettingEditable.defaultHeartbeatPeriod;
        try (TNTransaction transaction = context.beginTransaction())
        {
            // 1440 is accepted and 1441 refused, so 1440 is the inclusive upper bound; 0 falls
            // below the range and a non-number is refused too.
            heartbeat.validate("1440", transaction);
            assertThrows(ValidationException.class, () -> heartbeat.validate("0", transaction));
            assertThrows(ValidationException.class, () -> heartbeat.validate("1441", transaction));
            assertThrows(ValidationException.class, () -> heartbeat.validate("ten", transaction));
        }
    }
}
