/*
 * Holds one binary change record for a host: the identity fields inherited from
 * DenormalizedBinaryInfo, plus when the change happened, which process and user made it, and how
 * it was authorized. The authorization is kept as an AuthorizationType decoded from an integer
 * code.
 */
package com.pelsavio.ds.appcontrol.inventory;

import com.dranotix.manager.core.db.Host;

import java.util.Date;

public class DenormalizedBinaryChangeInfo extends DenormalizedBinaryInfo {
    private Date changeEventTime;
    private String changeByProcess;
    private String changeByProcessID;
    private String changeByUser;
    private String changeByUserID;
    /**
     * Stays UNAUTHORIZED until setAuthorizationType is called, so a record built without a code
     * reads as unauthorized rather than UNKNOWN.
     */
    private AuthorizationType authorizationType = AuthorizationType.UNAUTHORIZED;


    /**
     * Copies only the host's ID, name, external ID and cloud external ID; the change fields start
     * null and are filled through the setters.
     */
    public DenormalizedBinaryChangeInfo(Host host) {
        setComputerId(host.getHostID());
        setComputerName(host.getName());
        setExternalId(host.getExternalID());
        setCloudExternalId(host.getCloudExternalID());
    }

    public Date getChangeEventTime() {
        return changeEventTime;
    }

    public void setChangeEventTime(Date changeEventTime) {
        this.changeEventTime = changeEventTime;
    }

    public String getChangeByProcess() {
        return changeByProcess;
    }

    public void setChangeByProcess(String changeByProcess) {
        this.changeByProcess = changeByProcess;
    }

    public String getChangeByProcessID() {
        return changeByProcessID;
    }

    public void setChangeByProcessId(String changeByProcessId) {
        this.changeByProcessID = changeByProcessId;
    }

    public String getChangeByUser() {
        return changeByUser;
    }

    public void setChangeByUser(String changeByUser) {
        this.changeByUser = changeByUser;
    }

    public String getChangeByUserID() {
        return changeByUserID;
    }

    public void setChangeByUserID(String changeByUserID) {
        this.changeByUserID = changeByUserID;
    }

    /**
     * Takes the raw integer code, not an enum, and decodes it through
     * AuthorizationType.fromIsAuthorizedInt, e.g. 1 becomes MAINTENANCE_MODE and 42 becomes
     * UNKNOWN.
     */
    public void setAuthorizationType(int isAuthorizedInt) {
        this.authorizationType = AuthorizationType.fromIsAuthorizedInt(isAuthorizedInt);
    }

    public AuthorizationType getAuthorizationType() {
        return authorizationType;
    }
}
