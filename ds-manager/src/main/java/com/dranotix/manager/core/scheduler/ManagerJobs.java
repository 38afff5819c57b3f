package com.dranotix.manager.core.scheduler;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The queue of manager jobs: rows of the T0 managerjobs table, one for each piece of work that a job
 * scheduler spooled. A job is queued while it has no own date, running while it has an own date and no
 * completed date, and done once it has a completed date. Any manager node may claim a queued job; the
 * claim is an update that only succeeds while the job is still unowned.
 */
public class ManagerJobs {

    protected static final Log log = LogFactory.getLog(ManagerJobs.class);

    /**
     * The kind of a manager job, stored in the Type column. Plug-ins add theirs through
     * {@link #registerType(int, String, Resource)}.
     */
    public static final class Type implements Serializable {

        private static final long serialVersionUID = 1L;

        private static final Map<Integer, Type> typesByValue = new ConcurrentHashMap<Integer, Type>();

        public static final Type HOST_UPDATE = registerType(1, "HOST_UPDATE", "systemInformation.jobType.hostUpdate");
        public static final Type SCAN = registerType(2, "SCAN", "systemInformation.jobType.scan");
        public static final Type DISCOVERY = registerType(3, "DISCOVERY", "systemInformation.jobType.discovery");
        public static final Type HOST_DEPLOY_AGENT_SOFTWARE = registerType(4, "HOST_DEPLOY_AGENT_SOFTWARE", "systemInformation.jobType.deployAgentSoftware");
        public static final Type HOST_UNDEPLOY_AGENT_SOFTWARE = registerType(5, "HOST_UNDEPLOY_AGENT_SOFTWARE", "systemInformation.jobType.undeployAgentSoftware");
        public static final Type HOST_CHECK_AGENT_STATE = registerType(6, "HOST_CHECK_AGENT_STATE", "systemInformation.jobType.checkAgentState");
        public static final Type VIRTUAL_SYNCHRONIZATION = registerType(7, "VIRTUAL_SYNCHRONIZATION", "systemInformation.jobType.virtualSynchronization");
        public static final Type TAGGING = registerType(8, "TAGGING", "systemInformation.jobType.tagging");

        private final int databaseValue;
        private final String descriptor;
        private final Resource resource;

        private Type(int databaseValue, String descriptor, Resource resource) {
            this.databaseValue = databaseValue;
            this.descriptor = descriptor;
            this.resource = resource;
        }

        private static Type registerType(int databaseValue, String descriptor, String resourceKey) {
            return registerType(databaseValue, descriptor, new Resource(CoreNamespace.CNS, resourceKey));
        }

        /**
         * Registers a kind under its value. Registering the same value again returns the kind already
         * held; a different descriptor for a value in use is refused.
         */
        public static synchronized Type registerType(int databaseValue, String descriptor, Resource resource) {
            Type existing = typesByValue.get(databaseValue);
            if (existing != null) {
                if (!existing.descriptor.equals(descriptor)) {
                    throw new IllegalArgumentException("Manager job type " + databaseValue + " is already registered as "
                            + existing.descriptor + ", not " + descriptor);
                }
                return existing;
            }
            Type type = new Type(databaseValue, descriptor, resource);
            typesByValue.put(databaseValue, type);
            return type;
        }

        /**
         * Removes a plug-in kind. The core kinds stay.
         */
        public static synchronized void deregisterType(int databaseValue) {
            if (databaseValue > TAGGING.databaseValue) {
                typesByValue.remove(databaseValue);
            }
        }

        /**
         * @throws IllegalArgumentException when no kind has that value
         */
        public static Type fromDatabaseValue(int databaseValue) {
            Type type = typesByValue.get(databaseValue);
            if (type == null) {
                throw new IllegalArgumentException("Unknown manager job type " + databaseValue);
            }
            return type;
        }

        public static List<Type> values() {
            List<Type> list = new ArrayList<Type>(typesByValue.values());
            Collections.sort(list, (a, b) -> Integer.compare(a.databaseValue, b.databaseValue));
            return list;
        }

        public int getInt() {
            return databaseValue;
        }

        public int getDatabaseType() {
            return databaseValue;
        }

        public String getDescriptor() {
            return descriptor;
        }

        /**
         * The name shown for the kind on the system information screen.
         */
        public Resource getResource() {
            return resource;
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

    /**
     * Where for the jobs of one kind and tenant, narrowed to one object when objectID is not null.
     */
    static Where getWhereTypeTenantAndObject(Type type, Integer objectID, TenantInfo tenantInfo) {
        Where where = ManagerJob.TYPE.eq(Integer.valueOf(type.getInt()));
        where = where.and(ManagerJobPeer.getWhereTenant(tenantInfo));
        if (objectID != null) {
            where = where.and(ManagerJob.OBJECTID.eq(objectID));
        }
        return where;
    }

    /**
     * Counts the jobs of the kind (for one object when objectID is not null) that are queued or running
     * for the context's tenant.
     */
    public static int getUncompletedJobsCount(Type type, Integer objectID, ILimitedContext context) throws SQLException {
        Criteria criteria = new Criteria(getWhereTypeTenantAndObject(type, objectID, context.getTenantInfo()));
        criteria.where(Where.AND, ManagerJob.COMPLETEDDATE.isNull());
        try (T0Connection connection = context.beginT0Connection()) {
            return ManagerJobPeer.doCount(criteria, connection);
        }
    }

    /**
     * True when a job of the kind (for one object when objectID is not null) has been claimed by a manager
     * node and has not completed yet.
     */
    public static boolean isManagerJobOwnedAndNotCompleted(Type type, Integer objectID, ILimitedContext context) throws SQLException {
        Criteria criteria = new Criteria(getWhereTypeTenantAndObject(type, objectID, context.getTenantInfo()));
        criteria.where(Where.AND, ManagerJob.COMPLETEDDATE.isNull());
        criteria.where(Where.AND, ManagerJob.OWNDATE.isNotNull());
        try (T0Connection connection = context.beginT0Connection()) {
            return ManagerJobPeer.doCount(criteria, connection) > 0;
        }
    }

    /**
     * Deletes the jobs of the kind (for one object when objectID is not null) that no node has claimed yet.
     * Running and completed jobs stay.
     *
     * @return the number of jobs deleted
     */
    public static int deleteQueuedManagerJobs(Type type, Integer objectID, ILimitedContext context) throws SQLException {
        Where where = getWhereTypeTenantAndObject(type, objectID, context.getTenantInfo());
        where = where.and(ManagerJob.OWNDATE.isNull());
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            int count = ManagerJobPeer.doCount(new Criteria(where), transaction);
            ManagerJobPeer.doDelete(where, transaction);
            context.commit(transaction);
            return count;
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Adds a queued job.
     */
    public static ManagerJob spool(Type type, Integer objectID, String flags, Date earliestRunDate, ILimitedContext context) throws SQLException {
        ManagerJob job = new ManagerJob();
        job.setType(Integer.valueOf(type.getInt()));
        job.setObjectID(objectID);
        job.setFlags(flags == null ? "" : flags);
        job.setTenantID(context.getTenantInfo().getID());
        job.setCreateDate(new Date());
        job.setEarliestRunDate(earliestRunDate);
        job.setFailedCount(Integer.valueOf(0));
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            job.save(transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
        return job;
    }

    /**
     * The queued jobs of the kind for the context's tenant whose earliest run date has come, oldest first.
     *
     * @param maxJobs - the most jobs returned; 0 or less for all
     */
    public static List<ManagerJob> getRunnableJobs(Type type, int maxJobs, ILimitedContext context) throws SQLException {
        Criteria criteria = new Criteria(getWhereTypeTenantAndObject(type, null, context.getTenantInfo()));
        criteria.where(Where.AND, ManagerJob.OWNDATE.isNull());
        criteria.where(Where.AND, ManagerJob.COMPLETEDDATE.isNull());
        criteria.where(Where.AND, new Where(ManagerJob.EARLIESTRUNDATE.isNull(), Where.OR,
                ManagerJob.EARLIESTRUNDATE.where(Where.LESS_THAN_OR_EQUAL_TO, new Date())));
        criteria.orderBy(ManagerJob.MANAGERJOBID, true);
        if (maxJobs > 0) {
            criteria.setLimitAndOffset(maxJobs, 0);
        }
        try (T0Connection connection = context.beginT0Connection()) {
            return ManagerJobPeer.doSelect(criteria, connection);
        }
    }

    /**
     * Claims a queued job for this manager node. Of several nodes that try at once, one wins.
     *
     * @return true when this node now owns the job
     */
    public static boolean claim(ManagerJob job, ILimitedContext context) throws SQLException {
        Date now = new Date();
        Values values = new Values();
        values.add(ManagerJob.OWNDATE, now);
        values.add(ManagerJob.OWNERMANAGERNODEID, ManagerGlobals.getManagerNodeID());
        Where where = ManagerJob.MANAGERJOBID.eq(job.getManagerJobID());
        where = where.and(ManagerJob.OWNDATE.isNull());
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            int updated = PersistentPeer.doUpdate(ManagerJob.TABLE_NAME, values, where, transaction);
            context.commit(transaction);
            if (updated == 1) {
                job.setOwnDate(now);
                job.setOwnerManagerNodeID(ManagerGlobals.getManagerNodeID());
                return true;
            }
            return false;
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Marks a claimed job done, counting a failure when it failed.
     */
    public static void complete(ManagerJob job, boolean failed, ILimitedContext context) throws SQLException {
        Date now = new Date();
        int failedCount = (job.getFailedCount() == null ? 0 : job.getFailedCount().intValue()) + (failed ? 1 : 0);
        Values values = new Values();
        values.add(ManagerJob.COMPLETEDDATE, now);
        values.add(ManagerJob.FAILEDCOUNT, Integer.valueOf(failedCount));
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            ManagerJobPeer.doUpdate(values, ManagerJob.MANAGERJOBID.eq(job.getManagerJobID()), transaction);
            context.commit(transaction);
            job.setCompletedDate(now);
            job.setFailedCount(Integer.valueOf(failedCount));
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Puts back the jobs that a manager node claimed and did not complete, as after that node stopped.
     *
     * @return the number of jobs put back
     */
    public static int releaseJobsOwnedBy(Integer managerNodeID, ILimitedContext context) throws SQLException {
        if (managerNodeID == null) {
            return 0;
        }
        Values values = new Values();
        values.add(ManagerJob.OWNDATE, (Date) null);
        values.add(ManagerJob.OWNERMANAGERNODEID, (Integer) null);
        Where where = ManagerJob.OWNERMANAGERNODEID.eq(managerNodeID);
        where = where.and(ManagerJob.COMPLETEDDATE.isNull());
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            int updated = PersistentPeer.doUpdate(ManagerJob.TABLE_NAME, values, where, transaction);
            context.commit(transaction);
            return updated;
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Deletes completed jobs older than the date.
     */
    public static void purgeCompletedJobs(Date olderThan, ILimitedContext context) throws SQLException {
        Where where = ManagerJob.COMPLETEDDATE.where(Where.LESS_THAN, olderThan);
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            ManagerJobPeer.doDelete(where, transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }
}
