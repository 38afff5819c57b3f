/*
 * A plain ArrayList of CustomAttribute entries whose withComputer method adds the given attribute
 * and returns the list.
 */
package com.pelsavio.ds.api.base.computer.objects;

import java.util.ArrayList;

public class CustomAttributes extends ArrayList<CustomAttribute> {
    private static final long serialVersionUID = 1L;

    public CustomAttributes withComputer(CustomAttribute aCustomAttribute) {
        add(aCustomAttribute);

        return this;
    }
}
