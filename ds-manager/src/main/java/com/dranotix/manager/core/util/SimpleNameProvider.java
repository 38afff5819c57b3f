package com.dranotix.manager.core.util;

import com.dranotix.persistence1.ITNSession;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Names of the rules that events name as their reason, read for a whole set of IDs at once, for
 * events published outside the manager. Each module says which field of its events holds the
 * rule ID and how its rules are named.
 */
public abstract class SimpleNameProvider {

    /**
     * The names of the rules with the IDs; IDs with no rule are left out.
     */
    protected abstract Map<? extends Number, String> getReasonMap(Set<? extends Number> ids, ITNSession session);

    /**
     * The event field that holds the rule ID.
     */
    protected abstract String getReasonSourceFkName();

    public Map<? extends Number, String> getReasons(Set<? extends Number> ids, ITNSession session) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        return getReasonMap(ids, session);
    }

    public String getReasonSourceFieldName() {
        return getReasonSourceFkName();
    }
}
