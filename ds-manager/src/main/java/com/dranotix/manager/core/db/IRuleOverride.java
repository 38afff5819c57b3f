package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * A policy's (SecurityProfileID) or computer's (HostID) override of the settings of a rule or
 * rule metadata (the overridden ID).
 *
 * @param <T> the overridden class
 */
public interface IRuleOverride<T>
{
    /**
     * Puts the override's values into the object; with calculateSummaryInformation also marks
     * them as overridden for display.
     */
    void applyTo(T object, boolean calculateSummaryInformation);

    Integer getOverriddenID();

    Integer getSecurityProfileID();

    Integer getHostID();

    String getTableName();

    String getOverriddenIDColumn();

    String getSecurityProfileIDColumn();

    String getHostIDColumn();

    /**
     * The overrides of the table that match (lets generic code query through an instance).
     */
    List<? extends IRuleOverride<T>> doSelect(Criteria criteria, TNSession session) throws SQLException;
}
