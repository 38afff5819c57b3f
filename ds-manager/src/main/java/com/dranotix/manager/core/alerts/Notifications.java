/*
 * Builds localized alert e-mails and sends them to administrators chosen from the database.
 * notifyAlert builds a subject and message from resource keys derived from the event name and
 * offers them to the registered override first. Only when there is no override, or it returns
 * false, does it hand them to sendToAll with the notification recipients. sendAlertSummary opens
 * its own connection, writes one line per open alert and mails the text the same way. The override
 * is the only shared state, a static field read once per notification.
 */
package com.dranotix.manager.core.alerts;

import com.dranotix.commoncore.email.SMTPMailer;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Email;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.EmailJob;
import com.dranotix.manager.core.util.EmailUtilities;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * E-mails about alerts: when an alert starts, changes or ends (as its type's configuration asks), to the
 * administrators who receive notifications; and the scheduled alert summary. A registered override may send
 * the alert notifications another way instead.
 */
public class Notifications {

    protected static final Log log = LogFactory.getLog(Notifications.class);

    public enum AlertEvent {
        STARTED, CHANGED, ENDED
    }

    /**
     * Sends alert notifications in place of the e-mails.
     */
    public interface AlertEmailNotificationOverride {
        /**
         * @return true when the override sent the notification, so no e-mail is sent
         */
        boolean sendNotification(AlertEvent event, AbstractAlertType<?> alertType, Alert2 alert, String subject, String message, TNSession session)
                throws Exception;
    }

    /**
     * Shared by every caller of notifyAlert; volatile so an override set on one thread is seen by
     * the others, and null means e-mails are sent.
     */
    private static volatile AlertEmailNotificationOverride notificationOverride;

    public static void setNotificationOverride(AlertEmailNotificationOverride override) {
        notificationOverride = override;
    }

    public static AlertEmailNotificationOverride getNotificationOverride() {
        return notificationOverride;
    }

    /**
     * Administrators who receive notifications and have an e-mail address; with all, every administrator
     * with an address.
     */
    static List<Administrator> getRecipients(boolean all, TNSession session) throws SQLException {
        // Inactive administrators and those whose address is null or only whitespace are left out
        // even when all is true; all only lifts the receive-notifications check.
        List<Administrator> recipients = new ArrayList<Administrator>();
        for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(), session)) {
            if (administrator.getActive() && administrator.getEmailAddress() != null && !administrator.getEmailAddress().trim().isEmpty()
                    && (all || administrator.getReceiveNotifications())) {
                recipients.add(administrator);
            }
        }
        return recipients;
    }

    static String getAlertTypeName(AbstractAlertType<?> alertType, Locale locale) {
        // Reads the key alertTypes.<key>.name from the alert type's own namespace, so a type with
        // key diskFull reads alertTypes.diskFull.name.
        return new Resource(alertType.getNamespace(), "alertTypes." + alertType.getKey() + ".name").getString(locale);
    }

    /**
     * Notifies that an alert started, changed or ended. A failure to notify is logged; it does not stop the
     * processing of alerts.
     */
    public static void notifyAlert(AlertEvent event, AbstractAlertType<?> alertType, Alert2 alert, TNSession session) {
        try {
            Locale locale = session.getDefaultLocale();
            String typeName = getAlertTypeName(alertType, locale);
            // The event name is lower-cased with Locale.ROOT so the key does not depend on the
            // default locale; CHANGED gives all.alerts.email.subject.changed, with the type name
            // as its one argument.
            String subject = new Resource(CoreNamespace.CNS, "all.alerts.email.subject." + event.name().toLowerCase(Locale.ROOT), new Object[] { typeName })
                    .getString(locale);
            // The message arguments are the type name, the summary detail (an empty string when it
            // is null) and the time raised, in that order.
            String message = new Resource(CoreNamespace.CNS, "all.alerts.email.message." + event.name().toLowerCase(Locale.ROOT),
                    new Object[] { typeName, alert.getSummaryDetail() == null ? "" : alert.getSummaryDetail(), alert.getTimeRaised() }).getString(locale);
            // Read into a local once so the null check and the call use the same override even if
            // another thread replaces it in between.
            AlertEmailNotificationOverride override = notificationOverride;
            if (override != null && override.sendNotification(event, alertType, alert, subject, message, session)) {
                return;
            }
            sendToAll(getRecipients(false, session), subject, message, session.getContext(), session);
        } catch (Exception ex) {
            log.error("Unable to notify alert " + alert.getAlert2ID() + " " + event, ex);
        }
    }

    private static void sendToAll(List<Administrator> recipients, String subject, String message, ILimitedContext context, TNSession session)
            throws SQLException {
        // With no recipients it returns before looking up a mailer, so no SMTP configuration is
        // touched.
        if (recipients.isEmpty()) {
            return;
        }
        SMTPMailer mailer = null;
        try {
            // One mailer is looked up for the whole batch; if the lookup throws, mailer stays null
            // and that null is passed to EmailJob.sendEmail for each e-mail.
            mailer = EmailUtilities.getConfiguredSMTPMailer(context);
        } catch (Exception ex) {
            log.debug("No SMTP server; alert e-mails are queued", ex);
        }
        for (Administrator administrator : recipients) {
            // A separate Email for each administrator, so each address gets its own message with
            // the same subject and text.
            Email email = new Email();
            email.setDefaultRetryCount(session);
            email.setEmailTo(administrator.getEmailAddress());
            email.setSubject(subject);
            email.setMessage(message);
            EmailJob.sendEmail(email, mailer, session);
        }
    }

    /**
     * Sends the summary of the open alerts, a line for each, to the administrators who receive
     * notifications (or to all administrators, when the task says so).
     */
    public static void sendAlertSummary(ScheduledTask task, ILimitedContext context) throws SQLException {
        // The connection is closed by try-with-resources even when a query fails; unlike
        // notifyAlert, SQL errors reach the caller.
        try (TNConnection connection = context.beginConnection()) {
            Locale locale = connection.getDefaultLocale();
            AlertState state = AlertUtilities.getAlertState(null, true, null, true, false, locale, connection);
            List<AlertItem> items = AlertItem.convertList(state.getAlerts(), connection);
            StringBuilder message = new StringBuilder();
            message.append(new Resource(CoreNamespace.CNS, "all.alerts.email.summary.header", new Object[] { Integer.valueOf(items.size()) })
                    .getString(locale)).append("\n\n");
            // Each alert becomes one line of severity, type, optional target and date, in the form
            // "severity - type - target (date)".
            for (AlertItem item : items) {
                message.append(item.getAlertSeverity()).append(" - ").append(item.getAlertType());
                if (!item.getAlertTarget().isEmpty()) {
                    message.append(" - ").append(item.getAlertTarget());
                }
                message.append(" (").append(item.getAlertDate()).append(")\n");
            }
            String subject = new Resource(CoreNamespace.CNS, "all.alerts.email.summary.subject").getString(locale);
            // A null task and a null flag both mean false, so by default only administrators who
            // receive notifications get the summary.
            boolean all = task != null && Boolean.TRUE.equals(task.getAllAdministratorsFlag());
            sendToAll(getRecipients(all, connection), subject, message.toString(), context, connection);
        }
    }
}
