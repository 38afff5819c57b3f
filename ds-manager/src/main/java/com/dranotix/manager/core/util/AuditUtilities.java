package com.dranotix.manager.core.util;

import com.dranotix.commoncore.email.Email;
import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Help for failures of the audit and event stores.
 */
public class AuditUtilities {

    private static final Log log = LogFactory.getLog(AuditUtilities.class);

    /** The SQL state PostgreSQL reports when the disk is full. */
    private static final String DISK_FULL_SQL_STATE = "53100";

    /** At most one emergency e-mail per hour. */
    private static final long EMAIL_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    private static final AtomicLong lastEmail = new AtomicLong(0);

    private AuditUtilities() {
    }

    /**
     * Whether the exception, or one of its causes, says the database is out of disk space.
     */
    static boolean isOutOfSpace(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException && DISK_FULL_SQL_STATE.equals(((SQLException) cause).getSQLState())) {
                return true;
            }
            String message = cause.getMessage();
            if (message != null) {
                String lower = message.toLowerCase();
                if (lower.contains("no space left on device") || lower.contains("disk full") || lower.contains("out of disk space")) {
                    return true;
                }
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }

    /**
     * When the database ran out of disk space, e-mails the primary tenant's administrators that
     * receive notifications (at most once an hour), since no alert can be stored. Failures here
     * are only logged.
     */
    public static void sendEmergencyEmailIfOutOfSpaceException(Exception e, TNTransaction transaction) {
        if (!isOutOfSpace(e)) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastEmail.get();
        if (now - last < EMAIL_INTERVAL_MS || !lastEmail.compareAndSet(last, now)) {
            return;
        }
        ILimitedContext t0 = Tenants.t0SystemContext();
        try (TNConnection connection = t0.beginConnection()) {
            SMTPMailer mailer = EmailUtilities.getConfiguredSMTPMailer(t0);
            String tenant = transaction == null ? "" : String.valueOf(transaction.getTenantInfo());
            for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(Administrator.getAdministratorWhere()), connection)) {
                if (administrator.getReceiveNotifications() && administrator.getEmailAddress() != null
                        && !administrator.getEmailAddress().isEmpty()) {
                    Email email = new Email();
                    email.addTo(administrator.getEmailAddress());
                    email.setSubject(ManagerGlobals.getCoreSystemDefaultRM().getString("all.emergencyEmail.outOfSpace.subject"));
                    email.setMsg(ManagerGlobals.getCoreSystemDefaultRM().format("all.emergencyEmail.outOfSpace.message",
                            new Object[] { ManagerGlobals.getManagerHostname(), tenant, e.getMessage() }));
                    mailer.send(email);
                }
            }
        } catch (Exception ex) {
            log.error("Unable to send the out of disk space e-mail", ex);
        }
    }
}
