/*
 * Exposes a smaller column subset than LightIntegrityRule over the same integrity-rule schema: ID,
 * TBUID, recommendations mode and the requires-configuration flag, and it serves as an
 * IGlobalIdentifiedObject.
 */
package com.pelsavio.ds.integrity.db.view;

import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.integrity.db.IntegrityRule;

public class LightRecommendationIntegrityRule extends PersistentViewObject implements IGlobalIdentifiedObject
{
    @Override
    public SchemaTable getSchemaTable()
    {
        return IntegrityRule.getSchemaTableStatic();
    }

    public Integer getIntegrityRuleID()
    {
        return getPropertyAsInteger("IntegrityRuleID");
    }

    public Integer getObjectID()
    {
        // Reads the IntegrityRuleID column, so the object ID equals the rule ID.
        return getPropertyAsInteger("IntegrityRuleID");
    }

    public String getTBUID() 
    {
        return getPropertyAsString("TBUID");
    }
    
    public int getRecommendationsMode()
    {
        return getPropertyAsInteger("RecommendationsMode");
    }

    public boolean getRequiresConfiguration()
    {
        return getPropertyAsBoolean("RequiresConfiguration");
    }

    /**
     * Lists exactly the four columns read by this class's getters.
     */
    public String[] getPropertiesSupported()
    {
        return new String[]{ "IntegrityRuleID", "TBUID", "RecommendationsMode", "RequiresConfiguration" };
    }
}
