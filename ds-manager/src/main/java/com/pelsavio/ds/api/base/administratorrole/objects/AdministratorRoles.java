/*
 * Holds a list of administrator roles: withAdministratorRole appends through the inherited add and
 * returns this list for chaining, and list() exposes the inherited objectList under the JSON
 * property "roles".
 */
package com.pelsavio.ds.api.base.administratorrole.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class AdministratorRoles extends APIArrayList<AdministratorRole> {
    public AdministratorRoles withAdministratorRole(final AdministratorRole administratorRole) {
        add(administratorRole);
        return this;
    }

    @JsonProperty(value = "roles")
    public List<AdministratorRole> list() {
        return objectList;
    }
}
