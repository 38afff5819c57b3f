/*
 * Saves an SSL host configuration and its credential for one host in a single transaction, then
 * flags the host for update and pokes the host scheduler. The credential is validated and saved
 * first so its ID can be set on the configuration before that is validated and saved.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterfacePeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

public class SSLConfigurationSaveCommand extends TransactionalCommand implements ISaveCommand {

  private SSLHostConfiguration sslConfiguration;
  private boolean isNew;
  private SSLCredential sslCredential;

  public SSLConfigurationSaveCommand(SSLHostConfiguration sslConfiguration, SSLCredential sslCredential, Integer hostID, ILimitedContext context) {
    super (context);
    
    this.sslConfiguration = sslConfiguration;
    this.sslCredential = sslCredential;

    // The host ID is set before isNew is read and before authorize, which checks the right against
    // this host.
    this.sslConfiguration.setHostID(hostID);
    this.isNew = sslConfiguration.isNew();
  }

    @Override
    public PersistentObject<? extends IDBSession> getSaved() {
    return sslConfiguration;
  }

  @Override
  protected void transactionBody(TNTransaction transaction) throws Exception {
    sslCredential.validate();
    sslCredential.save(transaction);

    // Relies on the credential save above having given the credential its ID.
    sslConfiguration.setSSLCredentialID(sslCredential.getSSLCredentialID());
    sslConfiguration.validate(transaction);
    sslConfiguration.save(transaction);

    if (isNew) {
      sslConfiguration.auditCreated(transaction);
    } else {
      // On an update with all interfaces selected, the per-interface link rows of this
      // configuration are deleted; a new configuration skips this step.
      if (sslConfiguration.getAllInterfaces()) {
        SSLHostConfigurationHostInterfacePeer.doDelete(new Where("SSLHostConfigurationID", sslConfiguration.getSSLHostConfigurationID()), transaction);
      }
      sslConfiguration.auditUpdated(transaction);
    }

    // Runs for both new and updated configurations, inside the same transaction.
    HostPeer.requireUpdateOnHost(sslConfiguration.getHostID(), transaction);
  }

  @Override
  protected void authorize() throws AuthorizationException {
    if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, sslConfiguration.getHostID())) {
      throw new AuthorizationException();
    }
  }

  @Override
  protected void postTransactionBody() {
    // Pokes the host scheduler after every save, new or not.
    pokeScheduler(JobScheduler.Type.HOST);
  }
}
