/*
 * Loads the Amazon accounts whose cross-account role ARN matches either of two LIKE patterns, for
 * the quick setup cleanup screen to display.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.List;

public class QuickSetupCleanupBean extends ScreenBean {
    /**
     * Starts empty, so the page sees an empty list rather than null until a query replaces it.
     */
    List<AmazonAccount> potentiallyImpactedAccounts = new ArrayList<>();

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        try (TNConnection connection = context.beginConnection()) {
                Criteria criteria = new Criteria();
                criteria.where("CrossAccountRoleArn", Where.Operator.LIKE, Types.VARCHAR, "arn:aws:iam::%:role/DeepSecurity-%");
                // The second pattern is ORed with the first, so an account matching either one is
                // returned.
                criteria.where(Where.OR, new Where("CrossAccountRoleArn", Where.Operator.LIKE, Types.VARCHAR,
                        "arn:aws:iam::%:role/DeepSecurity"));

                potentiallyImpactedAccounts = AmazonAccountPeer.doSelect(criteria, connection);

        } catch (Exception ex) {
            // Any query failure ends the request with a ModelException, and the list keeps its
            // empty value.
            throw new ModelException("Error loading data", ex);
        }

        return true;
    }

    public List<AmazonAccount> getPotentiallyImpactedAccounts(){
        return potentiallyImpactedAccounts;
    }

}
