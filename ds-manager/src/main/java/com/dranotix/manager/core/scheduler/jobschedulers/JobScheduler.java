package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Locks;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A job scheduler looks for work of one kind and runs it. The {@link com.dranotix.manager.core.scheduler.Scheduler
 * Scheduler} gives each registered scheduler its own thread, which calls {@link #runPass(Context)} once for
 * each tenant (or for T0 alone when {@link #isForT0Job()}) every {@link #getRunFrequencyInMinutes(ILimitedContext)}
 * minutes, and at once when the scheduler's type is poked.
 */
public abstract class JobScheduler implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(JobScheduler.class);

    /**
     * Minutes between passes when a scheduler does not override the frequency.
     */
    public static final long DEFAULT_RUN_FREQUENCY_IN_MINUTES = 1;

    /**
     * The kind of a job scheduler, stored in the database by its value. The core kinds are constants;
     * plug-ins add theirs through {@link #registerType(int, String)} when their factory is registered.
     */
    public static final class Type implements Serializable {

        private static final long serialVersionUID = 1L;

        private static final Map<Integer, Type> typesByValue = new ConcurrentHashMap<Integer, Type>();

        public static final Type HOST = registerType(1, "HOST");
        public static final Type SCHEDULEDTASK = registerType(2, "SCHEDULEDTASK");
        public static final Type EMAIL = registerType(3, "EMAIL");
        public static final Type DISCOVERY = registerType(4, "DISCOVERY");
        public static final Type HOSTCOMPONENTUPDATE = registerType(5, "HOSTCOMPONENTUPDATE");
        public static final Type TENANTSECURITYUPDATE = registerType(6, "TENANTSECURITYUPDATE");
        public static final Type APPLIANCE_SVM_UPGRADE = registerType(7, "APPLIANCE_SVM_UPGRADE");
        public static final Type MAINTENANCE = registerType(8, "MAINTENANCE");
        public static final Type SCAN = registerType(9, "SCAN");

        private final int databaseValue;
        private final String descriptor;

        private Type(int databaseValue, String descriptor) {
            this.databaseValue = databaseValue;
            this.descriptor = descriptor;
        }

        /**
         * Registers a kind under its value. Registering the same value again returns the kind already
         * held; a different descriptor for a value in use is refused.
         */
        public static synchronized Type registerType(int databaseValue, String descriptor) {
            Type existing = typesByValue.get(databaseValue);
            if (existing != null) {
                if (!existing.descriptor.equals(descriptor)) {
                    throw new IllegalArgumentException("Job scheduler type " + databaseValue + " is already registered as "
                            + existing.descriptor + ", not " + descriptor);
                }
                return existing;
            }
            Type type = new Type(databaseValue, descriptor);
            typesByValue.put(databaseValue, type);
            return type;
        }

        /**
         * Removes a plug-in kind. The core kinds stay.
         */
        public static synchronized void deregisterType(int databaseValue) {
            if (databaseValue > SCAN.databaseValue) {
                typesByValue.remove(databaseValue);
            }
        }

        /**
         * @throws IllegalArgumentException when no kind has that value
         */
        public static Type fromDatabaseValue(int databaseValue) {
            Type type = typesByValue.get(databaseValue);
            if (type == null) {
                throw new IllegalArgumentException("Unknown job scheduler type " + databaseValue);
            }
            return type;
        }

        public static List<Type> values() {
            List<Type> list = new ArrayList<Type>(typesByValue.values());
            Collections.sort(list, (a, b) -> Integer.compare(a.databaseValue, b.databaseValue));
            return list;
        }

        public int getDatabaseType() {
            return databaseValue;
        }

        public int getDatabaseValue() {
            return databaseValue;
        }

        public String getDescriptor() {
            return descriptor;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Type && ((Type) o).databaseValue == databaseValue;
        }

        @Override
        public int hashCode() {
            return databaseValue;
        }

        @Override
        public String toString() {
            return descriptor;
        }

        private Object readResolve() {
            Type registered = typesByValue.get(databaseValue);
            return registered != null ? registered : this;
        }
    }

    public abstract Type getType();

    /**
     * True when the scheduler works on T0 data only, so a pass runs in the T0 system context and not
     * once for each tenant.
     */
    public boolean isForT0Job() {
        return false;
    }

    /**
     * The lock held while this scheduler looks for work, so only one manager node does so at a time.
     * Null runs without a lock.
     */
    public Locks.LockInstance getLookingForJobsLockInstance() {
        return null;
    }

    /**
     * Asked before each pass for a tenant; false skips the pass.
     *
     * @param context - the context the pass would run in
     */
    public boolean startLookingForJobs(Context context) {
        return true;
    }

    /**
     * The minutes between passes, when a scheduler needs another interval than the default. Zero (or less)
     * keeps {@link #DEFAULT_RUN_FREQUENCY_IN_MINUTES}.
     */
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        return 0;
    }

    /**
     * The minutes the scheduler thread waits between passes, unless poked.
     */
    public final long getRunFrequencyInMinutes(ILimitedContext context) {
        long minutes = 0;
        try {
            minutes = runFrequencyInMinutesOverride(context);
        } catch (Exception ex) {
            log.warn("Unable to read the run frequency of job scheduler " + getType() + ", using the default", ex);
        }
        return minutes > 0 ? minutes : DEFAULT_RUN_FREQUENCY_IN_MINUTES;
    }

    /**
     * One pass for one tenant: look for work and do it.
     *
     * @param context - the system context of the tenant (T0 for a T0 scheduler)
     */
    public abstract void runPass(Context context) throws Exception;

    /**
     * Called by the scheduler thread when the scheduler stops, to end any work it still holds.
     */
    public void shutdown() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getType() + "]";
    }
}
