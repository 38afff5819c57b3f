package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * The administrator role a context acts under. Rights are looked up by this ID.
 */
public class RoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The role of contexts that have no signed-in administrator (sign-in screens, start-up).
     */
    public static final RoleInfo NO_ROLE = new RoleInfo(-1);

    private final Integer id;

    public RoleInfo(Integer id) {
        this.id = id;
    }

    public Integer getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RoleInfo) && Objects.equals(id, ((RoleInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "RoleInfo[" + id + "]";
    }
}
