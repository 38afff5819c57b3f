package com.pelsavio.ds.platform.objects.db;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * A tenant object whose changes are recorded as system events (created, updated, deleted), with a
 * description of the object and of what changed for the audit history.
 */
public interface ITNAuditable {

    String getName();

    void auditCreated(TNSession session) throws SQLException;

    void auditUpdated(TNSession session) throws SQLException;

    void auditDeleted(TNSession session) throws SQLException;

    /**
     * @return the object as it was at the date, described for the audit history ("" when it is
     *         not shown in the context)
     */
    String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException;

    /**
     * @return what changed between the earlier object and this one, described for the audit
     *         history
     */
    String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate,
                    Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException;
}
