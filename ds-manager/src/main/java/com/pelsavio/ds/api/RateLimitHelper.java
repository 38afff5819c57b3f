/*
 * Enforces sliding one-minute request limits per user, per tenant and per node, using DelayQueues
 * of events that expire 60 seconds after creation. validate checks the user, tenant and node
 * limits in that order. Each limit is read from T0 system settings, a value of zero or less turns
 * that check off, and the first exceeded limit throws RateLimiterException. The queues and warning
 * timestamps live in static maps shared by all threads, and each queue is locked while it is
 * drained, counted and appended to.
 */
package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.api.exceptions.RateLimiterException;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RateLimitHelper {

    private static final Log log = LogFactory.getLog(RateLimitHelper.class);
    /**
     * Lifetime of each recorded request in milliseconds, and also the minimum gap between repeated
     * warnings for the same key.
     */
    private static final int EXPIRE_AFTER = 60 * 1000;

    static DelayQueue<AuthorizationEvent> nodeQueue = new DelayQueue<>();
    static ConcurrentHashMap<String, DelayQueue<AuthorizationEvent>> tenantQueueMap = new ConcurrentHashMap<>();
    /**
     * Keyed by "tenantID.userID", while tenantQueueMap is keyed by tenant ID alone.
     */
    static ConcurrentHashMap<String, DelayQueue<AuthorizationEvent>> userQueueMap = new ConcurrentHashMap<>();
    static Map<String, Instant> warningMap = new ConcurrentHashMap<>();

    /**
     * Non-final, so code in this package can swap the time source used for both event expiry and
     * warning throttling.
     */
    static Clock clock = Clock.systemUTC();

    private RateLimitHelper()
    {
    }

    public static void validate(UserContext userContext) {

        Stats.get().apiRateLimiterRequestCount.incrementAndGet();

        String tenantID = userContext.getTenantInfo().getID().toString();
        String userID = userContext.getUserInfo().getID().toString();
        // One event is shared by all three queues. Its expiry is fixed at creation, so it leaves
        // each queue at the same moment.
        AuthorizationEvent event = new AuthorizationEvent();

        // User validation
        int userLimit = Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiRateLimiterUserLimit);
        if (userLimit > 0) {
            String user = tenantID + "." + userID;

            DelayQueue<AuthorizationEvent> userQueue = userQueueMap.computeIfAbsent(user, k -> new DelayQueue<>());

            synchronized (userQueue) {
                // Clean Queue
                AuthorizationEvent expiredEvent = userQueue.poll();
                while (expiredEvent != null) {
                    expiredEvent = userQueue.poll();
                }

                // Example: with a limit of 3 and three requests in the last 60 seconds, the fourth
                // is rejected and not recorded. A user event recorded here stays counted even if a
                // later tenant or node check rejects the request.
                if (userQueue.size() >= userLimit) {
                    Stats.get().apiRateLimiterUserFailureCount.incrementAndGet();
                    logWarning(tenantID, userID, "API requests per minute exceeds User limit of " + userLimit);
                    throw new RateLimiterException();
                }

                userQueue.offer(event);
            }

        }

        int tenantLimit = Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiRateLimiterTenantLimit);
        if (tenantLimit > 0) {
            DelayQueue<AuthorizationEvent> tenantQueue = tenantQueueMap.computeIfAbsent(tenantID, k -> new DelayQueue<>());

            synchronized (tenantQueue) {
                // Clean Queue
                AuthorizationEvent expiredEvent = tenantQueue.poll();
                while (expiredEvent != null) {
                    expiredEvent = tenantQueue.poll();
                }

                if (tenantQueue.size() >= tenantLimit) {
                    Stats.get().apiRateLimiterTenantFailureCount.incrementAndGet();
                    logWarning(tenantID, "", "API requests per minute exceeds Tenant limit of " + tenantLimit);
                    throw new RateLimiterException();
                }

                tenantQueue.offer(event);
            }
        }

        int nodeLimit = Settings.loadT0SystemSettingFromT0AsInt(APISettingHidden.apiRateLimiterNodeLimit);
        if (nodeLimit > 0) {
            synchronized (nodeQueue) {
                // Clean Queue
                AuthorizationEvent expiredEvent = nodeQueue.poll();
                while (expiredEvent != null) {
                    expiredEvent = nodeQueue.poll();
                }

                if (nodeQueue.size() >= nodeLimit) {
                    Stats.get().apiRateLimiterNodeFailureCount.incrementAndGet();
                    logWarning("", "", "API requests per minute exceeds Node limit of " + nodeLimit);
                    throw new RateLimiterException();
                }
                nodeQueue.offer(event);
            }
        }


        // Counts every request that passed all enabled checks, including when all limits are off.
        Stats.get().apiRateLimiterNodeSuccessCount.incrementAndGet();
    }


    /**
     * The delay is the time left until expiry, and ordering by expiry puts the oldest event at the
     * queue head.
     */
    private static class AuthorizationEvent implements Delayed {
        private final long expiryDate;

        public AuthorizationEvent() {
            this.expiryDate = clock.millis() + EXPIRE_AFTER;
        }

        @Override
        public int compareTo(Delayed o) {
            return expiryDate > ((AuthorizationEvent)o).expiryDate ? 1 : -1;
        }

        @Override
        public long getDelay(TimeUnit timeUnit) {
            return timeUnit.convert(this.expiryDate - clock.millis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The tenant check passes key "tenantID." and the node check passes ".". A key is logged at
     * most once per minute, and empty IDs are left out of the message.
     */
    private static void logWarning(String tenantID, String userID, String message) {
        String user = tenantID + "." + userID;
        Instant lastWarning = warningMap.get(user);

        if (lastWarning == null || Duration.between(lastWarning, clock.instant()).toMillis() >= EXPIRE_AFTER) {
            if (!tenantID.equals("")) {
                message = message + ". TenantID = " + tenantID;
            }

            if (!userID.equals("")) {
                message = message + ". UserID = " + userID;
            }

            message = message + ".";

            log.warn(message);
            warningMap.put(user, clock.instant());
        }

    }

}
