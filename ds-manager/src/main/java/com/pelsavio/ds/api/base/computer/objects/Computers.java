/*
 * A typed APIArrayList of Computer objects with a chainable add method and a list view that
 * Jackson serializes under the key computers.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * An APIArrayList of Computer objects.
 */
public class Computers extends APIArrayList<Computer> {
    public Computers withComputer(Computer aComputer) {
        add(aComputer);

        return this;
    }

    @JsonProperty("computers")
    public List<Computer> list() {
        return objectList;
    }


}
