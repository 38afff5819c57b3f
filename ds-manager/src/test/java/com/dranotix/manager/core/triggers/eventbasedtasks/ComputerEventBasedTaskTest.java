/*
 * Builds computer-created tasks that have conditions and no actions, and calls matches with a map
 * of facts keyed by Condition. Condition field names are strings mapped to Condition values, for
 * example "hostname" to HOSTNAME and "vcenter" to VCENTER_NAME. A regular expression must match a
 * whole value, a list of values matches if any element does, a metadata condition matches a key
 * and value in the same pair, a vendor matches regardless of case, an unknown field never matches
 * and a missing value counts as empty. The last test registers unsupported conditions from two
 * platforms and deregisters them one at a time.
 */
package com.dranotix.manager.core.triggers.eventbasedtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.Condition;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask.TaskCondition;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.Namespace;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An event-based task runs on a computer only when every condition matches what is known of it:
 * the whole value against the regular expression, any of several values, a key and value pair
 * of the cloud metadata, a cloud vendor by name. The conditions a platform marks unsupported are
 * withdrawn with that platform alone.
 */
class ComputerEventBasedTaskTest {

    /**
     * Fixed ID 1, name "t" and no actions, so only the given conditions decide a match.
     */
    private static ComputerEventBasedTask task(TaskCondition... conditions) {
        return new ComputerEventBasedTask(1, "t", CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM, Arrays.asList(conditions),
                Collections.<ComputerEventBasedTask.TaskAction>emptyList());
    }

    @Test
    void conditionsMatchTheWholeValueAndAllMustHold() throws Exception {
        // The third argument is null for conditions that do not read cloud metadata.
        ComputerEventBasedTask task = task(new TaskCondition("hostname", "web-\\d+", null), new TaskCondition("vcenter", "vc1", null));
        Map<Condition, Object> facts = new HashMap<Condition, Object>();
        // A list of host names matches because "web-12" fully matches web-\d+, even though "db-1"
        // does not.
        facts.put(Condition.HOSTNAME, Arrays.asList("db-1", "web-12"));
        facts.put(Condition.VCENTER_NAME, "vc1");
        assertTrue(task.matches(null, facts, null), "any of the host names may match");

        // web-\d+ covers only the start of "web-12.example.com", so the condition fails.
        facts.put(Condition.HOSTNAME, "web-12.example.com");
        assertFalse(task.matches(null, facts, null), "a part of the value is not a match");

        // The host name now matches but the vCenter name does not, so the task fails.
        facts.put(Condition.HOSTNAME, "web-3");
        facts.put(Condition.VCENTER_NAME, "vc2");
        assertFalse(task.matches(null, facts, null), "every condition must hold");
    }

    @Test
    void metadataVendorsAndUnknownFields() throws Exception {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        tags.put("env", "prod");
        tags.put("team", "blue");
        Map<Condition, Object> facts = new HashMap<Condition, Object>();
        facts.put(Condition.CLOUD_INSTANCE_METADATA, tags);
        facts.put(Condition.CLOUD_VENDOR, "aws");

        // The third argument is the metadata key: env=prod matches, while team has the value blue,
        // so team with prod does not.
        assertTrue(task(new TaskCondition("cloudInstanceMetadata", "prod", "env")).matches(null, facts, null));
        assertFalse(task(new TaskCondition("cloudInstanceMetadata", "prod", "team")).matches(null, facts, null),
                "key and value must match in the same pair");
        // "AWS" matches the fact "aws".
        assertTrue(task(new TaskCondition("cloudVendor", "AWS", null)).matches(null, facts, null));
        assertFalse(task(new TaskCondition("cloudVendor", "GCP", null)).matches(null, facts, null));
        assertFalse(task(new TaskCondition("noSuchField", ".*", null)).matches(null, facts, null), "an unknown field never matches");
        // No NSX security group is in the facts, so its value is empty and "^$" matches.
        assertTrue(task(new TaskCondition("nsxSecurityGroup", "^$", null)).matches(null, facts, null), "an unknown value is empty");
    }

    @Test
    void aPlatformThatDeregistersWithdrawsOnlyItsOwnUnsupportedConditions() {
        CoreEventBasedTaskType.Type type = CoreEventBasedTaskType.Type.COMPUTER_CREATED_BYSYSTEM;
        Platform first = Platform.getPlatform(Namespace.getNamespace("com.pelsavio.ds.atest.conditionsfirst"));
        Platform second = Platform.getPlatform(Namespace.getNamespace("com.pelsavio.ds.atest.conditionssecond"));
        first.getEventBasedTaskConditionManager().registerUnSupportCondition(type, Arrays.asList(Condition.VCENTER_NAME));
        second.getEventBasedTaskConditionManager().registerUnSupportCondition(type, Arrays.asList(Condition.CLOUD_VENDOR));
        // After the first platform deregisters, only the second platform's condition is left;
        // finally deregisters the second platform even when the assertion fails.
        try {
            first.deregisterAll();
            assertEquals(Arrays.asList(Condition.CLOUD_VENDOR), ComputerEventBasedTask.getUnsupportedConditions(type));
        } finally {
            second.deregisterAll();
        }
    }
}
