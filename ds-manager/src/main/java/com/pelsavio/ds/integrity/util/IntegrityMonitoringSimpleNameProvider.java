/*
 * Maps integrity rule IDs to their full names in one query, so the SimpleNameProvider base class
 * can label records through their IntegrityRuleID column.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityMonitoringSimpleNameProvider extends SimpleNameProvider {
    private static final Log log = LogFactory.getLog(IntegrityMonitoringSimpleNameProvider.class);
    @Override
    protected Map<Integer,String> getReasonMap(Set<? extends Number> ids, ITNSession session) {
        List<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();
        try {
            // Only IntegrityRuleID, Name and Identifier are populated, which getFullName must get
            // by with. The set is copied into an Integer array for the IN clause, so a non-Integer
            // element throws ArrayStoreException, which the catch below handles.
            integrityRules = IntegrityRulePeer.doSelect(new Criteria(new Where("IntegrityRuleID", Where.Operator.IN, Types.INTEGER,
            ids.toArray(new Integer[ids.size()]))).addPropertiesToPopulate(new String[]{"IntegrityRuleID", "Name",
                    "Identifier"}), session);
        } catch (Exception e) {
            // On any failure the list stays empty, so an empty map is returned and only the
            // message is logged.
            log.warn("Failed to retrieve integrity rule names: " + e.getMessage());
        }
        // Collectors.toMap throws IllegalStateException on a repeated rule ID and
        // NullPointerException if a full name is null.
        return integrityRules.stream().collect(Collectors.toMap(IntegrityRule::getIntegrityRuleID, IntegrityRule::getFullName));
    }

    @Override
    protected String getReasonSourceFkName() {
        return "IntegrityRuleID";
    }
}
