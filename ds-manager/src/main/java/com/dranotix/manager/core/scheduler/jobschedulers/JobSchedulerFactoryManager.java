/*
 * Keeps one registration per job scheduler type id in a map that every caller shares through the
 * single instance. addNewJobSchedulerFactory registers the scheduler's types and lock and then
 * builds its scheduler. It checks that the scheduler reports the id its factory declares, stores
 * it in place of any earlier one, and swaps it into the Scheduler. removeAllJobSchedulerFactory
 * undoes this for each registration of a namespace. The map is guarded by locking on itself, and
 * Scheduler calls are made after the lock is released.
 */
package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.pelsavio.ds.platform.objects.Namespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the job schedulers that plug-ins register, by namespace. Registering one registers its scheduler
 * type, manager job type and lock, and hands a new scheduler to the {@link Scheduler}, which runs it
 * (at once when the scheduler has already started).
 */
public class JobSchedulerFactoryManager {

    protected static final Log log = LogFactory.getLog(JobSchedulerFactoryManager.class);

    private static final JobSchedulerFactoryManager instance = new JobSchedulerFactoryManager();

    /**
     * Keeps the namespace so removal by namespace can find the entry, and the built scheduler so
     * the same object can later be taken out of the Scheduler.
     */
    private static class Registration {
        final Namespace namespace;
        final PluggableJobSchedulerData data;
        final JobScheduler jobScheduler;

        Registration(Namespace namespace, PluggableJobSchedulerData data, JobScheduler jobScheduler) {
            this.namespace = namespace;
            this.data = data;
            this.jobScheduler = jobScheduler;
        }
    }

    /**
     * By job scheduler type value.
     */
    private final Map<Integer, Registration> registrations = new LinkedHashMap<Integer, Registration>();

    public static JobSchedulerFactoryManager getInstance() {
        return instance;
    }

    public void addNewJobSchedulerFactory(Namespace namespace, PluggableJobSchedulerData data) {
        IPluggableJobScheduler ids = data.getPluggableJobScheduler();
        // These registrations happen before the scheduler is built and checked, so if the check
        // below throws they remain in place while nothing is stored in the map.
        JobScheduler.Type.registerType(ids.getJobSchedulerTypeId(), ids.getJobSchedulerTypeDescriptor());
        ManagerJobs.Type.registerType(ids.getManagerJobTypeId(), ids.getManagerJobTypeDescriptor(), ids.getManagerJobResource());
        registerLockInstance(ids.getLockInstanceDescriptor(), ids.getLockInstanceId());

        JobScheduler jobScheduler = data.getJobSchedulerFactory().getJobScheduler();
        // Removal keys the map by the scheduler's own getType().getDatabaseType(), so this check
        // keeps that value equal to the id used as the key here.
        if (jobScheduler.getType().getDatabaseType() != ids.getJobSchedulerTypeId()) {
            throw new IllegalArgumentException("Job scheduler " + jobScheduler + " reports type " + jobScheduler.getType()
                    + " but its factory registers " + ids.getJobSchedulerTypeId());
        }
        Registration old;
        synchronized (registrations) {
            // Registering id 7 twice returns the first registration here, and its scheduler is
            // then removed from the Scheduler before the new one is added.
            old = registrations.put(ids.getJobSchedulerTypeId(), new Registration(namespace, data, jobScheduler));
        }
        if (old != null) {
            Scheduler.removeJobScheduler(old.jobScheduler);
        }
        Scheduler.addJobScheduler(jobScheduler);
        log.debug("Registered job scheduler " + ids.getJobSchedulerTypeDescriptor() + " for " + namespace);
    }

    private static void registerLockInstance(String descriptor, int id) {
        // A lookup that throws a RuntimeException counts as not registered; an instance already
        // registered under the id is kept, whatever its descriptor.
        Locks.LockInstance existing = null;
        try {
            existing = Locks.LockInstance.getLockInstance(id);
        } catch (RuntimeException ex) {
            // not registered yet
        }
        if (existing == null) {
            Locks.LockInstance.createAndRegisterLockInstance(descriptor, id);
        }
    }

    public void removeAllJobSchedulerFactory(Namespace namespace) {
        List<Registration> removed = new ArrayList<Registration>();
        synchronized (registrations) {
            // Iterates a copy of the values so entries can be removed from the map inside the
            // loop.
            for (Registration registration : new ArrayList<Registration>(registrations.values())) {
                if (registration.namespace.equals(namespace)) {
                    registrations.remove(registration.jobScheduler.getType().getDatabaseType());
                    removed.add(registration);
                }
            }
        }
        // The Scheduler and type registries are updated after the lock is released, using the
        // entries collected above.
        for (Registration registration : removed) {
            Scheduler.removeJobScheduler(registration.jobScheduler);
            IPluggableJobScheduler ids = registration.data.getPluggableJobScheduler();
            JobScheduler.Type.deregisterType(ids.getJobSchedulerTypeId());
            ManagerJobs.Type.deregisterType(ids.getManagerJobTypeId());
        }
    }

    /**
     * The job schedulers registered now.
     */
    public List<JobScheduler> getJobSchedulers() {
        // Returns a new list in insertion order; re-registering an id keeps its old position, so
        // registering 3, 5, then 3 again gives the new 3 followed by 5.
        List<JobScheduler> list = new ArrayList<JobScheduler>();
        synchronized (registrations) {
            for (Registration registration : registrations.values()) {
                list.add(registration.jobScheduler);
            }
        }
        return list;
    }

    /**
     * The registration of a job scheduler type, or null.
     */
    public PluggableJobSchedulerData getData(JobScheduler.Type type) {
        synchronized (registrations) {
            Registration registration = registrations.get(type.getDatabaseType());
            return registration == null ? null : registration.data;
        }
    }
}
