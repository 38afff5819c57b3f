package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the commands that flag hosts for an action the host scheduler then carries out. The
 * context needs HOST_UPDATE on every listed host. The default body writes the subclass's column
 * values on the listed hosts that the context may see, records the subclass's audit event for
 * each, and pokes the host scheduler after the commit.
 */
public abstract class HostActionCommand extends TransactionalCommand {

    protected List<Integer> hostIDs;

    public HostActionCommand(ILimitedContext context) {
        super(context);
        this.hostIDs = new ArrayList<>();
    }

    public HostActionCommand(Integer hostID, ILimitedContext context) {
        super(context);
        this.hostIDs = hostID == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(hostID));
    }

    public HostActionCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(context);
        this.hostIDs = hostIDs == null ? new ArrayList<>() : new ArrayList<>(hostIDs);
    }

    public List<Integer> getHostIDs() {
        return Collections.unmodifiableList(hostIDs);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        for (Integer hostID : hostIDs) {
            if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                throw new AuthorizationException();
            }
        }
    }

    /**
     * The hosts of hostIDs that this context may see.
     */
    protected List<Host> selectHosts(TNTransaction transaction) throws SQLException {
        if (hostIDs.isEmpty()) {
            return new ArrayList<>();
        }
        Where where = new Where(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray(new Integer[hostIDs.size()])),
                Where.AND, Security.getWhereForMyHosts("hosts", "HostID", context));
        return HostPeer.doSelect(new Criteria(where), transaction);
    }

    /**
     * Whether the action applies to the host (hosts it does not apply to are left alone). All by
     * default.
     */
    protected boolean appliesTo(Host host) {
        return true;
    }

    /** The hosts the last run acted on. */
    protected final List<Host> actedOn = new ArrayList<>();

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        actedOn.clear();
        List<Host> hosts = new ArrayList<>();
        for (Host host : selectHosts(transaction)) {
            if (appliesTo(host)) {
                hosts.add(host);
            }
        }
        actedOn.addAll(hosts);
        if (hosts.isEmpty()) {
            return;
        }
        List<Integer> ids = new ArrayList<>(hosts.size());
        for (Host host : hosts) {
            ids.add(host.getHostID());
        }
        Values values = new Values();
        updateValues(values);
        if (!values.getValues().isEmpty()) {
            HostPeer.doUpdate(values, new Where("HostID", Where.IN, Types.INTEGER, ids.toArray(new Integer[ids.size()])), transaction);
        }
        SystemEventType eventType = getAuditEventType();
        for (Host host : hosts) {
            hostAction(host, transaction);
            if (eventType != null) {
                SystemEventPeer.saveEvent(eventType, Host.class, host.getHostID(), host.getName(), transaction);
            }
        }
    }

    /**
     * Work on one selected host, after the column values are written. Nothing by default.
     */
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
    }

    /**
     * The host columns to write. None by default.
     */
    protected void updateValues(Values values) {
    }

    /**
     * The event recorded for each host, or null for none.
     */
    protected SystemEventType getAuditEventType() {
        return null;
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }

    /**
     * Queues a host job with the action for each host acted on that it may run for (unless one is
     * queued already); force queues it whatever the state of the agent.
     */
    protected void queueJobs(HostUpdaterJob.Action action, boolean force) throws Exception {
        if (actedOn.isEmpty()) {
            return;
        }
        JobScheduler jobScheduler = Scheduler.getJobScheduler(JobScheduler.Type.HOST);
        HostJobScheduler hostJobScheduler = jobScheduler instanceof HostJobScheduler ? (HostJobScheduler) jobScheduler : new HostJobScheduler();
        Context jobContext = context instanceof Context ? (Context) context : Tenants.getTenantSystemContext(context.getTenantInfo());
        hostJobScheduler.queueHostJobs(actedOn, force, action, jobContext);
    }
}
