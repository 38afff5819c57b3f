/*
 * Saves a syslog configuration through ObjectSaveCommand, which supplies the object, the create or
 * update rights and the transaction. The configuration validates itself in that transaction. After
 * an update, every host using it is flagged in the same transaction, and the host job scheduler is
 * poked once the transaction ends.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an event forwarding (syslog) configuration (SYSLOG_CONFIGURATION_CREATE for a new one,
 * SYSLOG_CONFIGURATION_UPDATE otherwise); the computers that use a changed configuration are updated.
 */
public class SyslogConfigurationSaveCommand extends ObjectSaveCommand<SyslogConfiguration> {

    public SyslogConfigurationSaveCommand(SyslogConfiguration syslogConfiguration, ILimitedContext context) {
        // Both rights are passed, and the base class picks which one applies.
        super(syslogConfiguration, Rights.Right.SYSLOG_CONFIGURATION_CREATE, Rights.Right.SYSLOG_CONFIGURATION_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate(transaction);
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        // A newly created configuration cannot be in use yet, so only an update flags hosts.
        if (!created) {
            HostPeer.requireUpdateOnAllHostsUsingSyslogConfiguration(object.getSyslogConfigurationID(), transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Runs after the transaction, so the scheduler can see the update flags already written.
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
