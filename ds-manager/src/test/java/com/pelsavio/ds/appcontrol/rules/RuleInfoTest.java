/*
 * Checks HashRuleInfo and FileRuleInfo as set keys, and the checks AppControlRule's factory
 * methods make when building a rule from them. The first test goes through HashSet, so it relies
 * on equals and hashCode agreeing for equal values. The second expects IllegalArgumentException
 * for each missing or out-of-range field.
 */
package com.pelsavio.ds.appcontrol.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.ds.appcontrol.db.AppControlRule;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Rule infos key the rules that AppControlRulesUpdate adds, updates and deletes, and decide which
 * rules may be made.
 */
class RuleInfoTest {

    @Test
    void infosWithTheSameValuesAreOneKey() {
        // Equal hash and size fold into one entry. A different size (11 against 10) makes a second
        // entry, so the set ends with 2.
        Set<HashRuleInfo> hashes = new HashSet<>();
        hashes.add(new HashRuleInfo("ab", 10L));
        hashes.add(new HashRuleInfo("ab", 10L));
        hashes.add(new HashRuleInfo("ab", 11L));
        assertEquals(2, hashes.size());

        // File infos also compare on the path: the same hash, size and name under /usr/bin instead
        // of /bin is not found.
        Set<FileRuleInfo> files = new HashSet<>();
        files.add(new FileRuleInfo("ab", "/bin", 10L, "ls"));
        assertTrue(files.contains(new FileRuleInfo("ab", "/bin", 10L, "ls")));
        assertFalse(files.contains(new FileRuleInfo("ab", "/usr/bin", 10L, "ls")));
    }

    @Test
    void ruleNeedsAHashAndAPositiveSizeAndAFileRuleAPathAndName() {
        // The lower-case hash "ab" comes back as "AB", and a rule made from a hash info has no
        // path.
        AppControlRule hashRule = AppControlRule.fromHashRuleInfo(new HashRuleInfo("ab", 1L), AppControlRule.ACTION_BLOCK);
        assertEquals("AB", hashRule.getSha256(), "rules keep the hash in upper case");
        assertNull(hashRule.getPath());
        // An empty hash, a size of 0 and a null size are each refused. The zero case shows the
        // size must be positive, not merely present.
        assertThrows(IllegalArgumentException.class, () -> AppControlRule.fromHashRuleInfo(new HashRuleInfo("", 1L), AppControlRule.ACTION_BLOCK));
        assertThrows(IllegalArgumentException.class, () -> AppControlRule.fromHashRuleInfo(new HashRuleInfo("ab", 0L), AppControlRule.ACTION_ALLOW));
        assertThrows(IllegalArgumentException.class, () -> AppControlRule.fromHashRuleInfo(new HashRuleInfo("ab", null), AppControlRule.ACTION_ALLOW));

        AppControlRule fileRule = AppControlRule.fromFileRuleInfo(new FileRuleInfo("ab", "/bin", 1L, "ls"), AppControlRule.ACTION_ALLOW);
        assertEquals("/bin", fileRule.getPath());
        // A file rule is refused when its path is empty or its name is null.
        assertThrows(IllegalArgumentException.class, () -> AppControlRule.fromFileRuleInfo(new FileRuleInfo("ab", "", 1L, "ls"), AppControlRule.ACTION_ALLOW));
        assertThrows(IllegalArgumentException.class, () -> AppControlRule.fromFileRuleInfo(new FileRuleInfo("ab", "/bin", 1L, null), AppControlRule.ACTION_ALLOW));
    }
}
