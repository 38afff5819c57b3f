/*
 * Maps AppControl ruleset IDs to ruleset names for the shared simple name provider. A single query
 * loads only the ID and name columns for the whole requested ID set, and the result is keyed by
 * ruleset ID.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlSimpleNameProvider extends SimpleNameProvider
{
    private static final Log log = LogFactory.getLog(AppControlSimpleNameProvider.class);

    @Override
    protected Map<Long, String> getReasonMap(Set<? extends Number> ids, ITNSession session)
    {
        List<AppControlRuleset> rulesets = new ArrayList<>();
        try
        {
            // Any failure here is only logged with its message, leaving the list empty, so the
            // method returns an empty map instead of throwing.
            rulesets = AppControlRulesetPeer.doSelect(
                    new Criteria(new Where(AppControlRuleset.ACRULESETID, Where.Operator.IN, ids.toArray(new Long[ids.size()])))
                            .addPropertiesToPopulate(new SchemaColumn[]{AppControlRuleset.ACRULESETID, AppControlRuleset.NAME}),
                    session);
        }
        catch(Exception e)
        {
           log.warn("Failed to retrieve appcontrol ruleset names: " + e.getMessage());
        }
        // An ID in the request with no matching ruleset row is simply absent from the returned
        // map.
        return rulesets.stream().collect(Collectors.toMap(AppControlRuleset::getRulesetID, AppControlRuleset::getName));
    }

    @Override
    protected String getReasonSourceFkName()
    {
        return "ACRulesetID";
    }
}
