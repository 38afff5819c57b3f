/*
 * Lighter view of a connection type row over the ConnectionType schema table, loading only its ID,
 * TBUID and recommendations mode. getObjectID returns the same ID as getConnectionTypeID for the
 * IGlobalIdentifiedObject interface.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.network.db.ConnectionType;

public class LightRecommendationConnectionType extends PersistentViewObject implements IGlobalIdentifiedObject {

    @Override
    public SchemaTable getSchemaTable() {
        return ConnectionType.getSchemaTableStatic();
    }

    public Integer getConnectionTypeID() {
        return getPropertyAsInteger("ConnectionTypeID");
    }

    public Integer getObjectID() {
        return getPropertyAsInteger("ConnectionTypeID");
    }

    public String getTBUID() {
        return getPropertyAsString("TBUID");
    }
    
    /**
     * Unboxes to int, so RecommendationsMode must be non-null or a NullPointerException is thrown.
     */
    public int getRecommendationsMode() {
        return getPropertyAsInteger("RecommendationsMode");
    }

    @Override
    public String[] getPropertiesSupported() {
        return new String[] { "ConnectionTypeID", 
                              "TBUID", 
                              "RecommendationsMode"
                            };
    }
}
