/*
 * Plugs connection types into the shared recommendation-mode update logic: it names the
 * APPLICATIONTYPE element type and loads the objects to update.
 */
package com.pelsavio.ds.network.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.detectionengine.RecommendationModeUpdater;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class RecommendationModeUpdaterConnectionType extends RecommendationModeUpdater<com.pelsavio.ds.network.db.ConnectionType> {

    public RecommendationModeUpdaterConnectionType(TNSession con) throws SQLException {
        super(con);
    }

    @Override
    protected SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
        return NetworkPluginConstants.APPLICATIONTYPE;
    }
 
    @Override
    protected List<com.pelsavio.ds.network.db.ConnectionType> loadPersistentObjects(TNSession con) throws SQLException {
	// An empty Criteria selects every ConnectionType row with all its columns.
	return com.pelsavio.ds.network.db.ConnectionTypePeer.doSelect(new Criteria(), con);
    }
 
}
