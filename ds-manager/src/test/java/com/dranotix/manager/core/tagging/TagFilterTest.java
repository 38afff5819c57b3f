/*
 * Creates a fresh database with tables for tags, tag sets, administrator roles, administrators and
 * auto tag rules, then runs TaggingUtilities and TagFilter against it. Tag strings are turned into
 * tag set IDs, those sets are changed with updateTagSetID, and then a tag is deleted and created
 * again. TagFilter is tested by counting the auto tag rules its criteria select on the AddTagSetID
 * column. A separate test registers a property matcher factory on a platform and checks that
 * deregisterAll removes it.
 */
package com.dranotix.manager.core.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Tag;
import com.dranotix.manager.core.db.TagSet;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tags are kept as tag sets: adding and removing tags gives the set of the result, and a tag
 * filter finds the rows whose set holds a tag (as the tag wizard does before it deletes a tag
 * that an auto tag rule still uses). A deleted tag no longer shows. The property matcher factory a
 * platform registered is withdrawn with it.
 */
class TagFilterTest {

    /**
     * The database is dropped and created again in setup, so the tag sets start empty.
     */
    private static final String DB = "ds_test_e1_tags";
    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        // Connects to the default postgres database, because PostgreSQL cannot drop the database a
        // session is connected to.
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
        // Points the platform's database settings at the new database before the context and the
        // schema are created.
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { Tag.class, TagSet.class, AdministratorRole.class, Administrator.class, AutoTagRule.class };
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
        // Cleared after the schema is built, so lookups start from the new, empty tables.
        TaggingUtilities.clearCaches();
    }

    @AfterAll
    static void shutdown() {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Saves one auto tag rule whose AddTagSetID is the given set; null leaves the rule untagged.
     */
    private static void rule(String name, Integer addTagSetID, TNTransaction t) throws Exception {
        AutoTagRule rule = new AutoTagRule();
        rule.setName(name);
        rule.setAddTagSetID(addTagSetID);
        rule.save(t);
    }

    /**
     * Appends the filter's condition on autotagrules.AddTagSetID and counts the rules that match
     * it.
     */
    private static int count(TagFilter filter, TNTransaction t) throws Exception {
        Criteria criteria = new Criteria();
        filter.appendToCriteria(criteria, "autotagrules", "AddTagSetID", t);
        return AutoTagRulePeer.doCount(criteria, t);
    }

    @Test
    void tagSetsChangeByAddingAndRemovingAndFiltersFindThem() throws Exception {
        try (TNTransaction t = context.beginTransaction()) {
            // The blank entry and the repeated beta are dropped and the tags come back sorted, so
            // the result reads "alpha, beta"; "Beta" then resolves to the same tag as beta.
            Integer ab = TaggingUtilities.getTagSetIDFromDelimitedString("beta, alpha, ,beta", t);
            Integer b = TaggingUtilities.getTagSetIDFromDelimitedString("Beta", t);
            assertEquals("alpha, beta", TaggingUtilities.getDelimitedStringFromTagSetID(ab, t));
            // The same tags give the same set ID, whatever their order or spacing.
            assertEquals(ab, TaggingUtilities.getTagSetIDFromDelimitedString("alpha,beta", t), "the same tags are the same set");
            // A single-tag set, passed below as the tags to take away.
            Integer removeAlpha = TaggingUtilities.getTagSetIDFromDelimitedString("alpha", t);
            // With null as the second argument and {alpha} as the third, {alpha, beta} becomes
            // {beta}, which has the same ID as b.
            assertEquals(b, TaggingUtilities.updateTagSetID(ab, null, removeAlpha, t));
            // Taking away every tag gives null, not an empty set.
            assertNull(TaggingUtilities.updateTagSetID(b, null, b, t), "no tag left is no set");

            // Three rules: one with alpha and beta, one with beta, one with no set.
            rule("both", ab, t);
            rule("beta only", b, t);
            rule("none", null, t);
            // Tag matching ignores case: "ALPHA" finds only "both", beta finds two rules, gamma
            // none, UNTAGGED finds the rule with a null set, and the default filter finds all
            // three.
            assertEquals(1, count(new TagFilter(TagFilter.TAGS, "ALPHA", context), t));
            assertEquals(2, count(new TagFilter(TagFilter.TAGS, "beta", context), t));
            assertEquals(0, count(new TagFilter(TagFilter.TAGS, "gamma", context), t));
            assertEquals(1, count(new TagFilter(TagFilter.UNTAGGED, "", context), t));
            assertEquals(3, count(new TagFilter(), t));

            // Deleting alpha changes the existing set ab in place, so it reads "beta" and no rule
            // is found by alpha any more.
            TaggingUtilities.deleteTags(Arrays.asList("alpha"), t);
            assertEquals("beta", TaggingUtilities.getDelimitedStringFromTagSetID(ab, t));
            assertEquals(0, count(new TagFilter(TagFilter.TAGS, "alpha", context), t));
            // Passing true creates alpha again under a tag ID whose single-tag set reads "alpha".
            Integer alphaAgain = TaggingUtilities.getOrCreateTagIDFor("alpha", true, t);
            assertEquals("alpha", TaggingUtilities.getDelimitedStringFromTagSetID(TaggingUtilities.getTagSetIDForTagIDs(Arrays.asList(alphaAgain), t), t));
            t.commit();
        }
    }

    @Test
    void aPlatformThatDeregistersWithdrawsItsPropertyMatcherFactory() {
        // The platform is looked up by namespace, and 4096 is the key under which the factory is
        // registered and read back.
        Platform platform = Platform.getPlatform(Namespace.getNamespace("com.pelsavio.ds.atest.matchers"));
        platform.getTaggingManager().registerPropertyMatcherFactory(4096, (property, exampleValue) -> null);
        assertNotNull(CompiledAutoTaggingRule.getPropertyMatcherFactory(4096));
        platform.deregisterAll();
        assertNull(CompiledAutoTaggingRule.getPropertyMatcherFactory(4096));
    }
}
