/*
 * Builds the login body once, in the constructor. The user ID and password are wrapped in a nested
 * SessionUser, which Jackson writes under "user" using the @JsonProperty names.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the scanner's login call (POST /api/sessions): {"user": {"userID": ..., "password": ...}}.
 */
public class SmartCheckCreateSessionRequest {

    @JsonProperty("user")
    private SessionUser user;

    /**
     * Neither argument is checked, so a null value is stored as given.
     */
    public SmartCheckCreateSessionRequest(String userID, String password) {
        this.user = new SessionUser(userID, password);
    }

    public SessionUser getUser() {
        return user;
    }

    public static class SessionUser {
        @JsonProperty("userID")
        private String userID;

        @JsonProperty("password")
        private String password;

        public SessionUser(String userID, String password) {
            this.userID = userID;
            this.password = password;
        }

        public String getUserID() {
            return userID;
        }

        public String getPassword() {
            return password;
        }
    }
}
