/*
 * Connects log inspection rules to the generic dependency framework. Two resolvers tell it how to
 * create, read and delete the bridge rows that link rules to a security profile or to a host. The
 * provider holds both resolvers and supplies the list of rules, asking only for the listed
 * columns.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.db.IDependency;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LogInspectionDependencyUtilities {

    /**
     * Works on bridge rows between a security profile and log inspection rules.
     */
    static class LogInspectionDependencyResolverSecurityProfile extends DependencyUtilities.DependencyResolverSecurityProfile {

        @Override
        public SecurityProfileLogInspectionRule getNewBridge() {
            return new SecurityProfileLogInspectionRule();
        }

        /**
         * Returns every bridge row for the given security profile.
         */
        public List<SecurityProfileLogInspectionRule> getCurrentBridges(Integer ReferenceID, TNSession connection) throws SQLException {
            return SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where("SecurityProfileID", ReferenceID), connection);
        }

        /**
         * Both conditions are joined with AND, so only this profile's rows for the given rule IDs
         * are deleted and other profiles are untouched.
         */
        public void doDelete(Integer ReferenceID, Object[] DependentIDs, TNSession connection) throws SQLException {
            Where secProfID = new Where("SecurityProfileID", ReferenceID);
            Where objectID = new Where("LogInspectionRuleID", Where.IN, Types.INTEGER, DependentIDs);
            SecurityProfileLogInspectionRulePeer.doDelete(new Where(secProfID, Where.AND, objectID), connection);
        }
    }

    /**
     * Host counterpart of the security profile resolver, working on host to rule bridge rows.
     */
    static class LogInspectionDependencyResolverHost extends DependencyUtilities.DependencyResolverHost {

        @Override
        public HostLogInspectionRule getNewBridge() {
            return new HostLogInspectionRule();
        }

        public List<HostLogInspectionRule> getCurrentBridges(Integer ReferenceID, TNSession connection) throws SQLException {
            return HostLogInspectionRulePeer.doSelect(new Criteria().where("HostID", ReferenceID), connection);
        }

        /**
         * The variable named secProfID holds the HostID condition here; rows are removed only for
         * this host and the listed rule IDs.
         */
        public void doDelete(Integer ReferenceID, Object[] DependentIDs, TNSession connection) throws SQLException {
            Where secProfID = new Where("HostID", ReferenceID);
            Where objectID = new Where("LogInspectionRuleID", Where.IN, Types.INTEGER, DependentIDs);
            HostLogInspectionRulePeer.doDelete(new Where(secProfID, Where.AND, objectID), connection);
        }
    }

    public static class LogInspectionDependencyProvider extends DependencyUtilities.DependencyProvider {

        /**
         * Each provider builds its own host and security profile resolvers and hands them to the
         * base provider.
         */
        public LogInspectionDependencyProvider() {
            super(new LogInspectionDependencyResolverHost(), new LogInspectionDependencyResolverSecurityProfile());
        }

        /**
         * Selects log inspection rules and asks only for the six listed properties.
         */
        public List<? extends IDependency> getDependentObjects(TNSession con) throws SQLException {
            Criteria criteria = new Criteria();
            criteria.addPropertyToPopulate("TBUID");
            criteria.addPropertyToPopulate("LogInspectionRuleID");
            criteria.addPropertyToPopulate("RequiresTBUIDs");
            criteria.addPropertyToPopulate("Identifier");
            criteria.addPropertyToPopulate("Name");
            criteria.addPropertyToPopulate("Flags");
            return LogInspectionRulePeer.doSelect(criteria, con);
        }
    }
}
