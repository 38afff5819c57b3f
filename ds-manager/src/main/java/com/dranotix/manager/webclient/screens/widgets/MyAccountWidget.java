/*
 * Gathers the signed-in administrator's account details for display: username, user ID, role name,
 * the current session's sign-in time, the most recent earlier sign-in in the past 30 days, and a
 * localized count of sign-ins in that window. The tenant name is also filled in and flagged for
 * display when the context is not T0. onLoad fills every field, and the getters return the initial
 * defaults until it runs.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.ClientSessionPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class MyAccountWidget extends BaseWidget {
    
    private boolean showAccountName = false;
    private String accountName = "";
    private String roleName = "";
    private String administratorUsername = "";
    private Integer administratorID = 0;
    private String lastSignIn = "";
    private String previousSignIn = "";
    private String totalSignIns = "";
    
    
    protected void onLoad() throws Exception {
        AdministratorRole administratorRole = AdministratorRolePeer.retrieveByPK(context.getRoleInfo().getID(), getConnection());
        administratorUsername = context.getUserInfo().getUsername();
        roleName = administratorRole.getName();
        administratorID = context.getUserInfo().getID();
        // The last sign-in shown is the creation time of the current session.
        lastSignIn = DateUtilities.getDatetime(context, context.getSessionCreated());
        // This localized text remains as the previous sign-in when no earlier session falls inside
        // the window.
        previousSignIn = PlatformResources.REPORTS_COMMON_PAST30DAYS.getString(getLocale());
        // The query selects this user's sessions created after the 30-day cutoff and strictly
        // before the current session, newest first, so element 0 is the immediately preceding
        // sign-in.
        List<ClientSession> clientSessions = ClientSessionPeer.doSelect(new Criteria()
                .where("AdministratorID", context.getUserInfo().getID())
                .where(Where.AND, new Where("Created", Where.LESS_THAN, Types.TIMESTAMP, context.getSessionCreated()))
                .where(Where.AND, new Where("Created", Where.GREATER_THAN, Types.TIMESTAMP, thirtyDaysAgo()))
                .orderBy(ClientSession.getSchemaTableStatic().get("Created"), false), getConnection());
        if (!clientSessions.isEmpty()) {
            previousSignIn = DateUtilities.getDatetime(context, clientSessions.get(0).getCreated());
        }
        // This count has no upper time bound, unlike the query above, so sessions created at or
        // after the current one are included too.
        totalSignIns = getLocalizedString(clientSessionsForLastThirtyDays().size());
        if (!context.isT0()) {
            showAccountName = true;
            accountName = context.getTenantInfo().getTenantName();
        }
                
    }
    
    /** All sessions of the current user created in the past
     * 30 days.
     */
    private List<ClientSession> clientSessionsForLastThirtyDays() throws SQLException {
        return ClientSessionPeer.doSelect(new Criteria()
                .where("AdministratorID", context.getUserInfo().getID())
                .where(Where.AND, new Where("Created", Where.GREATER_THAN, Types.TIMESTAMP, thirtyDaysAgo())), getConnection());
    }
    
    /**
     * LocalDate drops the time of day and toDate returns midnight in the default zone, so a
     * session created mid-afternoon gives a cutoff at the start of the day 30 days earlier.
     */
    private Date thirtyDaysAgo() {
        return LocalDate.fromDateFields(context.getSessionCreated()).minusDays(30).toDate();
    }
    
    /*** public methods */
    
    public Integer getAdministratorID() {
        return administratorID;
    }
    
    public String getAdministratorUsername() {
        return administratorUsername;
    }

    public String getLastSignIn() {
        return lastSignIn;
    }

    public String getPreviousSignIn() {
        return previousSignIn;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getTotalSignIns() {
        return totalSignIns;
    }

    public boolean isShowAccountName() {
        return showAccountName;
    }

    public String getAccountName() {
        return accountName;
    }
    
}
