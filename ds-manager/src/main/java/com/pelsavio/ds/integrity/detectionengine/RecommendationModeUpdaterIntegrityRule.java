/*
 * Supplies the integrity-rule specifics to the generic recommendation-mode updater: the element
 * type it handles and the full set of integrity rules it processes.
 */
package com.pelsavio.ds.integrity.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.detectionengine.RecommendationModeUpdater;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class RecommendationModeUpdaterIntegrityRule extends
	RecommendationModeUpdater<IntegrityRule> {

    public RecommendationModeUpdaterIntegrityRule(TNSession con)
	    throws SQLException {
	super(con);
    }

    @Override
    protected SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
	return IntegrityPluginConstants.INTEGRITYRULE;
    }

    @Override
    protected List<IntegrityRule> loadPersistentObjects(TNSession con)
	    throws SQLException {
	// An empty Criteria applies no filter, so every stored integrity rule is loaded on each call.
	return IntegrityRulePeer.doSelect(new Criteria(), con);
    }
}
