/*
 * Applies the selected auto tag rules to events already logged, inside one transaction, once the
 * context holds AUTO_TAG_RULE_RUN. transactionBody first loads all host groups, security profiles
 * and administrators. Then, for each rule ID, it compiles the rule against them. It runs the
 * compiled rule through TaggingSystem.runRule for every registered type whose bits are set in the
 * rule's type mask.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.tagging.CompiledAutoTaggingRule;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs auto tag rules now over the events already logged (AUTO_TAG_RULE_RUN): each rule tags the
 * events of every type in its type mask that it matches.
 */
public class AutoTagRuleRunCommand extends TransactionalCommand {

    private final List<Integer> autoTagRuleIDs;

    public AutoTagRuleRunCommand(List<Integer> autoTagRuleIDs, ILimitedContext context) {
        super(context);
        this.autoTagRuleIDs = autoTagRuleIDs;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.AUTO_TAG_RULE_RUN)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), transaction);
        List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), transaction);
        // These are loaded once, before the loop, so every rule compiles against the same data
        // without another query per rule. Administrators are keyed by their ID for lookup.
        Map<Integer, Administrator> administrators = new HashMap<Integer, Administrator>();
        for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(), transaction)) {
            administrators.put(administrator.getAdministratorID(), administrator);
        }
        for (Integer id : autoTagRuleIDs) {
            AutoTagRule rule = AutoTagRulePeer.retrieveByPK(id, transaction);
            CompiledAutoTaggingRule compiled = CompiledAutoTaggingRule.compile(rule, hostGroups, securityProfiles, administrators, transaction);
            // A null compile result means this rule is not run. The remaining IDs still run
            // instead of the whole command failing.
            if (compiled == null) {
                continue;
            }
            for (Integer type : TaggingStatics.getRegisteredTypes()) {
                // The mask and the type are tested as bit sets. For example, a mask of 5 with
                // types 1, 2 and 4 runs the rule for types 1 and 4 only, because 5 & 2 is 0.
                if ((rule.getTypeMask() & type.intValue()) != 0) {
                    TaggingSystem.runRule(compiled, type.intValue(), null, transaction);
                }
            }
        }
    }
}
