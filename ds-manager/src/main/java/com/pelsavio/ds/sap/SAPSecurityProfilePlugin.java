package com.pelsavio.ds.sap;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.sap.db.SAPSecurityProfile;

import java.sql.SQLException;

/**
 * Adds the SAP extension (SAPSecurityProfile) to policies: joined with policy queries, cached on
 * the policy under its table name, and saved with the policy.
 */
public class SAPSecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin {

    @Override
    public void addJoinForExtension(Criteria criteria) {
        criteria.join(SAPSecurityProfile.class);
    }

    @Override
    public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
        if (securityProfile.containsProperty(SAPSecurityProfile.TABLE_NAME)) {
            SAPSecurityProfile model = (SAPSecurityProfile) securityProfile.getProperty(SAPSecurityProfile.TABLE_NAME);
            model.setSecurityProfile(securityProfile);
            return model;
        }
        return createNewSAPSecurityProfile(securityProfile);
    }

    /**
     * newExtension forces an insert of an existing extension and creates a missing one; without
     * it, only an extension already on the policy is saved.
     */
    @Override
    public void saveExtension(SecurityProfile securityProfile, boolean newExtension, ITNSession session) throws SQLException {
        SAPSecurityProfile model = securityProfile.containsProperty(SAPSecurityProfile.TABLE_NAME)
                ? (SAPSecurityProfile) securityProfile.getProperty(SAPSecurityProfile.TABLE_NAME) : null;
        if (model != null) {
            if (newExtension) {
                model.setNew(true);
            }
            if (!securityProfile.getSecurityProfileID().equals(model.getSecurityProfileID())) {
                model.setSecurityProfileID(securityProfile.getSecurityProfileID());
            }
            model.setSecurityProfile(securityProfile);
            model.saveExtensionOnly(session);
        } else if (newExtension) {
            createNewSAPSecurityProfile(securityProfile).saveExtensionOnly(session);
        }
    }

    private SAPSecurityProfile createNewSAPSecurityProfile(SecurityProfile securityProfile) {
        SAPSecurityProfile model = new SAPSecurityProfile();
        model.setSecurityProfileID(securityProfile.getSecurityProfileID());
        model.setSecurityProfile(securityProfile);
        securityProfile.getProperties().put(SAPSecurityProfile.TABLE_NAME, model);
        return model;
    }
}
