/*
 * Deletes an SSL host configuration that belongs to the given host, together with its interface
 * links and its credential, after checking the host-update right for that host.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.SSLCredentialPeer;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterfacePeer;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Objects;

public class SSLConfigurationDeleteCommand extends DeleteCommand<Integer> {

  /**
   * Host the configuration must belong to, used both for the right check and to reject a
   * configuration of another host.
   */
  private Integer hostID;

  public SSLConfigurationDeleteCommand(Integer id, Integer hostID, ILimitedContext context) {
    super(id, context);
    this.hostID = hostID;
  }

 @Override
  protected void authorize() throws AuthorizationException {
    // The right is checked against the host passed in; getDeleteObject then makes sure the
    // configuration really belongs to that host.
    if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
      throw new AuthorizationException();
    }
  }

    @Override
    protected SSLHostConfiguration getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
    // A configuration of another host is skipped like a missing one.
    SSLHostConfiguration configuration = SSLHostConfigurationPeer.retrieveByPK(id, transaction);
    // Objects.equals also handles a null hostID or a null stored host ID; a missing row and a
    // mismatched host both yield null.
    return configuration != null && Objects.equals(hostID, configuration.getHostID()) ? configuration : null;
  }

  @Override
  protected void postDeleteAction(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
    // Interface link rows are removed by configuration ID, and the credential by the ID held on
    // the deleted configuration.
    SSLHostConfigurationHostInterfacePeer.doDelete(new Where("SSLHostConfigurationID", ((SSLHostConfiguration)deleteObject).getSSLHostConfigurationID()), transaction);
    SSLCredentialPeer.doDelete(new Where("SSLCredentialID", ((SSLHostConfiguration)deleteObject).getSSLCredentialID()), transaction);
  }
}
