/*
 * Scheduled task that meters host usage for AWS Marketplace once per hourly interval. performTask
 * works out the last finished interval from a configured start minute. It skips the run if billing
 * rows already exist for that interval end. Otherwise it saves one MeteredBillingData row per
 * billed variant and sends each to the metering service through sendBillingData. That method
 * records SUCCESS or FAILURE on the row and logs a system event. The task only runs in
 * metered-billing license mode, in tenant-zero context. sendAWSHeartbeat separately reports zero
 * usage for every billed variant.
 */
package com.pelsavio.ds.awsmarketplace.scheduledtasks;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.netflix.servo.monitor.Stopwatch;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreTaskContext;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingDataPeer;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.awsmarketplace.license.AmazonMeteringServiceUsagePublisher;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MeteredBillingTaskType extends AbstractScheduledTaskType {
    private static final long serialVersionUID = 1L;
    /**
     * Task type ID; it also completes the resource key for the display name, giving
     * "all.scheduledTasks.type.10001".
     */
    public static final int TYPE = 10001;
    protected static final Log log = LogFactory.getLog(MeteredBillingTaskType.class);

    /**
     * The eight variants billed for each interval. performTask and sendAWSHeartbeat both walk this
     * list in this order.
     */
    protected static List<TenantHostUsage.Variant> billedVariants =
                    Stream.of(TenantHostUsage.Variant.AWS_MEDIUM_OR_SMALLER, TenantHostUsage.Variant.AWS_LARGE, TenantHostUsage.Variant.AWS_XLARGE_OR_BIGGER, TenantHostUsage.Variant.AWS_WORKSPACE,
                            TenantHostUsage.Variant.OTHER_MEDIUM_OR_SMALLER, TenantHostUsage.Variant.OTHER_LARGE, TenantHostUsage.Variant.OTHER_XLARGE_OR_BIGGER, TenantHostUsage.Variant.NOT_CLOUD)
                          .collect(Collectors.toList());

    /**
     * One publisher per task-type instance, shared by every sendBillingData call on it.
     */
    AmazonMeteringServiceUsagePublisher publisher = new AmazonMeteringServiceUsagePublisher();
    
    public MeteredBillingTaskType() {
        super(new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.scheduledTasks.type" + "." + TYPE));
    }
        
    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * The task is listed only when the platform runs in developer mode.
     */
    @Override
    public boolean isVisible(TNSession session) {
        return Globals.get().isDeveloperMode();
    }
    
    @Override
    public boolean canRun(TNSession session) {
        // Reads the license mode from the system setting on each check, so a mode change takes
        // effect on the next scheduling decision.
        LicenseMode  licenseMode = LicenseMode.loadFromSystemSetting(session);
        return licenseMode.isMode(LicenseMode.Mode.METERED_BILLING);
    }

    @Override
    public boolean isVisible(ScheduledTask scheduledTask, TNSession session) {
        return isVisible(session);
    }

    @Override
    public boolean isT0Only(ILimitedContext context) {
        return true;
    }

    @Override
    public void performTask(TaskContext taskContext, Context context) throws SQLException {
        TNConnection tnConnection = null;
        T0Connection t0Connection = null;
        Date intervalEnd = null;
        CoreTaskContext coreContext = (CoreTaskContext) taskContext;
        Stopwatch stopWatch = Stats.start(Stats.CounterType.SCHEDULED_TASK, coreContext.scheduledTask.getName());
        try {
            // Computes the last completed interval. For example, with start minute 5 at 14:03,
            // 14:05 is still ahead, so the end moves back to 13:05 and the start to 12:05. At
            // 14:10, the end is 14:05 and the start is 13:05.
            int startMinute = Settings.loadSystemSettingAsInt(AWSMarketplaceSettingHidden.meteredBillingStartMinute, context);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, startMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTime().after(new Date())) {
                calendar.add(Calendar.HOUR_OF_DAY, -1);
            }
            // Set before the connections open, so a later failure still leaves intervalEnd
            // non-null for the manager message below.
            intervalEnd = calendar.getTime();
            log.debug("intervalEnd = " + intervalEnd.toString());
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            Date intervalStart = calendar.getTime();
            log.debug("intervalStart = " + intervalStart.toString());

            tnConnection  = context.beginConnection();
            t0Connection  = context.beginT0Connection();
            
            // Any existing row with this IntervalEnding marks the interval as handled, which stops
            // a rerun in the same hour from billing twice.
            Criteria countCriteria = new Criteria()
                            .where("IntervalEnding", Where.Operator.EQUAL, Types.TIMESTAMP, intervalEnd);
            int recordCount = MeteredBillingDataPeer.doCount(countCriteria, t0Connection);
            log.debug("found " + recordCount +" records for " +intervalEnd.toString());
            
            // Returning here still closes both connections in finally, but it skips the manager
            // message, the alert poke and the stopwatch stop that follow the try.
            if (recordCount > 0) {
                // this interval has already been processed.
                return;
            }

            // Maps each variant to the distinct hosts billed for it in [intervalStart,
            // intervalEnd], read from tenant and tenant-zero data.
            Map<TenantHostUsage.Variant, List<MeteredBillingData.BilledHostDetails>> variantToQuantityMap = 
                    MeteredBillingDataPeer.getUniqueHostCountByVariant(intervalStart, intervalEnd, tnConnection, t0Connection);
            // Iterates the fixed variant list, not the map keys, so every variant gets a row, even
            // one with no hosts; its quantity is then never set here.
            for (TenantHostUsage.Variant variant : billedVariants) {
                MeteredBillingData data = new MeteredBillingData();
                data.setVariant(variant);
                data.setIntervalEnding(intervalEnd);
                List<MeteredBillingData.BilledHostDetails> billedHosts = variantToQuantityMap.get(variant);
                if (billedHosts != null) {
                    data.setQuantity(billedHosts.size());
                    log.debug("found " + billedHosts.size() + " hosts for " + variant.asString());
                }
				// Each row is saved before it is sent. If a later variant throws, the rows already
				// saved stay, and the count check makes later runs skip this interval.
				data.save(t0Connection);
				sendBillingData(data, t0Connection);
            } 
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the scheduler sees a normal return and the
            // connections still close in finally.
            log.error("Failed to perform metered billing job.", ex);
        } finally {
            context.close(tnConnection);
            context.close(t0Connection);
        }

        // log manager message.
        if (intervalEnd != null) {
            // only log when we have some content.
            ManagerMessages.createManagerMessage(ManagerMessages.Type.getManagerMessageType(10000), null,
                            String.valueOf(intervalEnd.getTime()), context);
        }
        Alerts.poke(context);
        stopWatch.stop();

    }

    /**
     * Publishes one saved row to the metering service, then saves it again with its final billed
     * state and logs a success or failure system event. Most failures are handled here, so
     * performTask moves on to the next variant.
     */
    private void sendBillingData(MeteredBillingData data, T0Session t0Session) {
        ResourceManager rm = ResourceManager.getInstance(t0Session.getLocale(), AWSMarketplacePluginConstants.NAMESPACE);
        // Fills the summary fields through the session locale's resources; the resulting summary
        // variant labels both the events and the log lines.
        data.populateSummaryFields(rm, t0Session);
        String variant = data.getSummaryVariant();
        try {
            try {
                /*
                 * Set billed state to FAILURE first to catch any exception before awsservice returns. The state will be set to
                 * SUCCESS after awsservice returns and then save the data. If the state does not show SUCCESS in database, you
                 * know it was not sent out successfully for any reason such as network issue or connecting to AWS Metering
                 * service.
                 */
                data.setBilledState(MeteredBillingData.BilledState.FAILURE);
                
                // The product code comes from the current license mode setting, read on each send.
                LicenseMode licenseMode = LicenseMode.loadFromSystemSetting(t0Session);
                publisher.submitUsageData(data.getVariant(), data.getQuantity(), data.getIntervalEnding(),
                                licenseMode.getProductCode());

                data.setBilledState(MeteredBillingData.BilledState.SUCCESS);

                // The success event text is formatted with the interval end (date and time with
                // seconds in the session's format), the variant label and the quantity.
                String usageDate = DateUtilities.getDatetimeWithSeconds(t0Session, data.getIntervalEnding());
                String quantity = Integer.toString(data.getQuantity());
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingSuccess.description")
                                .setFormatObjects(new Object[] { usageDate, variant, quantity});
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_SUCCESS,
                                MeteredBillingData.class, null, variant, description, t0Session.getContext());
            } catch (AmazonServiceException ex) {
                // possible permission issue.
                log.error("Failed to submit metered billing data.  Most likely a permission issue.  Make sure the DSM instance has the aws-marketplace:MeterUsage permission", ex);
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingFailure.AmazonServiceException")
                        .setFormatObjects(new Object[] { ex.getMessage()});
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE, MeteredBillingData.class, null, variant, description, t0Session.getContext());
            } catch (AmazonClientException ex) {
                // this could be a number of errors, so the displayed error message includes the exception message.
                log.error("Failed to submit metered billing data.  Most likely a network access to AWS MMS end point issue.", ex);
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingFailure.AmazonClientException")
                        .setFormatObjects(new Object[] { ex.getMessage()});
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE, MeteredBillingData.class, null, variant, description, t0Session.getContext());
            }

            // Runs after success or after either AWS failure, so the stored state shows whether
            // this row was actually published.
            data.save(t0Session);
            log.debug("published " + data.toString());
        } catch (SQLException ex) {
            log.error("Failed to submit metered billing data.", ex);
            Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingFailure.SQLException")
                            .setFormatObjects(new Object[] { ex.getMessage()});
            SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE,
                            MeteredBillingData.class, null, variant, description, t0Session.getContext());
        }
    }

    /**
     * Sends a zero quantity for each billed variant for the given interval end, without saving any
     * billing rows. Each variant's AWS error is logged and stored as a system event, and the loop
     * then continues. Any other exception propagates to the caller.
     */
    public static void sendAWSHeartbeat(Date intervalEnd, String productCode, Context context) throws Exception {
        AmazonMeteringServiceUsagePublisher publisher = new AmazonMeteringServiceUsagePublisher();
        for (TenantHostUsage.Variant variant : billedVariants) {
            try {
                publisher.submitUsageData(variant, 0, intervalEnd, productCode);
            } catch (AmazonServiceException ex) {
                // possible permission issue.
                log.error("Failed to submit metered billing data.  Most likely a permission issue.  Make sure the DSM instance has the aws-marketplace:MeterUsage permission", ex);
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingFailure.AmazonServiceException")
                        .setFormatObjects(new Object[] { ex.getMessage()});
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE, description, context);
            } catch (AmazonClientException ex) {
                // this could be a number of errors, so the displayed error message includes the exception message.
                log.error("Failed to submit metered billing data.  Most likely a network access to AWS MMS end point issue.", ex);
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBillingFailure.AmazonClientException")
                        .setFormatObjects(new Object[] { ex.getMessage()});
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_FAILURE, description, context);
            }
        }
        // This is logged even when some or all of the submissions failed.
        log.debug("sent AWS heartbeat for " + intervalEnd.toString());
    }
}
