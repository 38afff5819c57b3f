package com.dranotix.manager.core.db;

import com.dranotix.commoncore.rulescript.Metadata;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;

import java.util.List;

/**
 * A rule whose script fields may hold enhanced rule script, processed for each computer (with
 * the rule's metadata) before the rule is sent to its agent.
 */
public interface IEnhancedRuleScript
{
    Integer getObjectID();

    /**
     * The names of the fields that hold rule script.
     */
    String[] getEnhancedRuleScriptFields();

    /**
     * The clear text of the field; null for a field not among getEnhancedRuleScriptFields.
     */
    String getRuleScript(String field, ITenantInfoProvider contextOrSession);

    List<Metadata> getAssociatedMetadata();

    void setAssociatedMetadata(List<Metadata> metadata);
}
