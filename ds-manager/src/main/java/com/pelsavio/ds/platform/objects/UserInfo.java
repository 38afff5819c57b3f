/*
 * Holds an administrator's ID and user name as an immutable value. Equality and hashing use both
 * fields, so instances built from the same pair are interchangeable as map keys.
 */
package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * The administrator a context acts for: the administrator ID and user name.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The user of contexts that have no signed-in administrator.
     */
    public static final UserInfo NO_USER = new UserInfo(-1, "");

    private final Integer id;
    private final String username;

    public UserInfo(Integer id, String username) {
        this.id = id;
        this.username = username;
    }

    public Integer getID() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        // Objects.equals lets either field be null: two null IDs match, so UserInfo(null, "a")
        // equals another UserInfo(null, "a").
        return Objects.equals(id, other.id) && Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, username);
    }

    @Override
    public String toString() {
        // For NO_USER this gives UserInfo[-1, ].
        return "UserInfo[" + id + ", " + username + "]";
    }
}
