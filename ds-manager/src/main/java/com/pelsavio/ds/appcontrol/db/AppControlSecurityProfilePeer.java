/*
 * Static queries for Application Control security profile rows. Selects and counts turn a Where
 * into Criteria and hand it to PersistentPeer along with the entity class, while updates address
 * the table by name. retrieveBySecurityProfileID builds its Where from the unique
 * SECURITYPROFILEID column and reads through the same select path.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AppControlSecurityProfilePeer extends PersistentPeer {

    /**
     * Returns null unless exactly one row matches, so both zero and several matches give null.
     */
    public static AppControlSecurityProfile retrieveBySecurityProfileID(Integer securityProfileID, TNSession session)
            throws SQLException {
        List<AppControlSecurityProfile> profileists = AppControlSecurityProfilePeer
                .doSelect(AppControlSecurityProfile.SECURITYPROFILEID.eq(securityProfileID), session);
        // Because of the unique key on SECURITYPROFILEID, this check in practice tells a profile
        // that has an extension row from one that has none.
        if (profileists.size() == 1) {
            return profileists.get(0);
        } else {
            return null;
        }
    }

    public static List<AppControlSecurityProfile> doSelect(Where where, TNSession session)
            throws SQLException {
        // The Where overloads only convert the condition, so selects and counts from either entry
        // point run through the Criteria overload.
        return doSelect(where.criteria(), session);
    }

    public static List<AppControlSecurityProfile> doSelect(Criteria criteria, TNSession session)
            throws SQLException {
        // Passing the class lets the generic select return its rows typed as
        // AppControlSecurityProfile.
        return PersistentPeer.doSelect(AppControlSecurityProfile.class, criteria, session);
    }

    public static int doCount(Where where, TNSession session)
            throws SQLException {
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, TNSession session)
            throws SQLException {
        return PersistentPeer.doCount(AppControlSecurityProfile.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
            throws SQLException {
        // Updates go straight to the table by name, bypassing object save hooks such as the
        // ruleset cleanup in saveExtensionOnly.
        PersistentPeer.doUpdate(AppControlSecurityProfile.TABLE_NAME, values, where, session);
    }
}
