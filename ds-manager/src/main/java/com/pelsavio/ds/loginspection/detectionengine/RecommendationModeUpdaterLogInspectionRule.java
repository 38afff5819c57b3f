/*
 * Adapts the generic RecommendationModeUpdater to log inspection rules. The element type tells the
 * base class which kind of element it handles, and loadPersistentObjects supplies the rules it
 * works on.
 */
package com.pelsavio.ds.loginspection.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.detectionengine.RecommendationModeUpdater;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class RecommendationModeUpdaterLogInspectionRule extends RecommendationModeUpdater<LogInspectionRule> {

    public RecommendationModeUpdaterLogInspectionRule(TNSession con) throws SQLException {
        super(con);
    }

    @Override
    protected SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
        return LogInspectionPluginConstants.LOGINSPECTIONRULE;
    }

    @Override
    protected List<LogInspectionRule> loadPersistentObjects(TNSession con) throws SQLException {
        // An empty Criteria applies no filter, so every stored LogInspectionRule is loaded.
        return LogInspectionRulePeer.doSelect(new Criteria(), con);
    }
}
