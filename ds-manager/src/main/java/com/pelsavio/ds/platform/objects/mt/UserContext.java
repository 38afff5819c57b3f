package com.pelsavio.ds.platform.objects.mt;

import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The context of a signed-in user (web console session or API key) or, with
 * {@link RoleInfo#NO_ROLE} and {@link UserInfo#NO_USER}, of a request that is not signed in yet.
 * It carries the session ID (sID), the request ID that posts must repeat (rID) and when the session
 * was created.
 */
public class UserContext extends Context {

    /**
     * Who the user is: an administrator signed in with a password, an API key, or the API key of a
     * microservice (which may act for other tenants).
     */
    public enum UserType {
        USER, API_KEY, MICROSERVICE_API_KEY
    }

    private final String sID;
    private final String rID;
    private final Date sessionCreated;
    private UserType userType = UserType.USER;
    private String apiKey;

    /**
     * @param tenantInfo the tenant
     * @param roleInfo the administrator role
     * @param userInfo the administrator
     * @param locale the user's locale
     * @param sID the session ID, empty when there is no session
     * @param rID the request ID of the session, empty when there is no session
     * @param sessionCreated when the session was created, or null
     * @param timeZone the user's time zone
     * @param timeFormat 12 or 24 (hour clock)
     */
    public UserContext(TenantInfo tenantInfo, RoleInfo roleInfo, UserInfo userInfo, Locale locale, String sID,
                    String rID, Date sessionCreated, TimeZone timeZone, int timeFormat) {
        super(tenantInfo, roleInfo, userInfo, locale, timeZone, timeFormat);
        this.sID = sID;
        this.rID = rID;
        this.sessionCreated = sessionCreated == null ? null : new Date(sessionCreated.getTime());
    }

    public String getSID() {
        return sID;
    }

    public String getRID() {
        return rID;
    }

    /**
     * @return when the session was created, or null when there is no session
     */
    public Date getSessionCreated() {
        return sessionCreated == null ? null : new Date(sessionCreated.getTime());
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType == null ? UserType.USER : userType;
    }

    /**
     * @return true for an API key, a microservice's included
     */
    public boolean isAPIKey() {
        return userType == UserType.API_KEY || userType == UserType.MICROSERVICE_API_KEY;
    }

    public boolean isMicroserviceAPIKey() {
        return userType == UserType.MICROSERVICE_API_KEY;
    }

    /**
     * @return true when a microservice's key acts for another tenant (see
     *         {@link MicroserviceUserContext})
     */
    public boolean isMicroserviceTenant() {
        return false;
    }

    /**
     * @return the API key secret the request was signed in with, or null
     */
    public String getAPIKey() {
        return apiKey;
    }

    public void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @return the same user in the same session with another locale
     */
    public UserContext cloneAndChangeLocale(Locale newLocale) {
        UserContext c = new UserContext(getTenantInfo(), getRoleInfo(), getUserInfo(), newLocale, sID, rID, sessionCreated,
                        getTimeZone(), getTimeFormat());
        c.userType = userType;
        c.apiKey = apiKey;
        return c;
    }

    /**
     * @return a context of another administrator of the same tenant, with this session's locale
     *         and time settings
     */
    public UserContext impersonateUser(RoleInfo role, UserInfo user) {
        return new UserContext(getTenantInfo(), role, user, getLocale(), sID, rID, sessionCreated, getTimeZone(),
                        getTimeFormat());
    }

    @Override
    public UserContext impersonateRole(RoleInfo role) {
        UserContext c = new UserContext(getTenantInfo(), role, getUserInfo(), getLocale(), sID, rID, sessionCreated,
                        getTimeZone(), getTimeFormat());
        c.userType = userType;
        c.apiKey = apiKey;
        return c;
    }
}
