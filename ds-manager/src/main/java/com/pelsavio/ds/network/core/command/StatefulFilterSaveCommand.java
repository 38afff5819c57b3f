/*
 * Saves a stateful filter inside a transaction after checking permission and that no other filter
 * has its name, then writes an audit entry. Whether the save is a create or an update is fixed at
 * construction, and that choice steers the permission checked, the audit entry written and the
 * follow-up on hosts. An update flags every host using the filter for update inside the
 * transaction, and postTransactionBody pokes the host scheduler.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatefulFilterSaveCommand extends TransactionalCommand implements ISaveCommand {

  protected static final Log log = LogFactory.getLog(StatefulFilterSaveCommand.class);

  public StatefulFilterSaveCommand(StatefulFilter theStatefulFilter, ILimitedContext theContext) {
    super(theContext);
    this.theStatefulFilter = theStatefulFilter;
    // Captured once here so that every later step sees the state from before save runs.
    isNew = this.theStatefulFilter.isNew();
  }

  private boolean isNew = false;

  @Override
  public StatefulFilter getSaved() {
    return theStatefulFilter;
  }

  public boolean isNew() {
    return isNew;
  }

  protected void authorize() throws AuthorizationException {
    // A create needs STATEFUL_FILTER_CREATE and an update needs STATEFUL_FILTER_UPDATE; lacking
    // the matching right raises AuthorizationException.
    if (isNew() && !can(NetworkPluginConstants.STATEFUL_FILTER_CREATE)) {
      throw new AuthorizationException();
    }
    if (!isNew() && !can(NetworkPluginConstants.STATEFUL_FILTER_UPDATE)) {
      throw new AuthorizationException();
    }
  }

  protected void transactionBody(TNTransaction txn) throws SQLException, Exception {
    try {
      theStatefulFilter.validate();
      // Counts other filters with the same name; the ID condition leaves out this filter, so an
      // update that keeps its own name does not clash with itself.
      Criteria crit = new Criteria().where("Name", theStatefulFilter.getName());
      crit.where(Where.AND,
              new Where("StatefulFilterID", Where.NOT_EQUAL, Types.INTEGER, theStatefulFilter.getStatefulFilterID()));
      int count = StatefulFilterPeer.doCount(crit, txn);
      if (count != 0) {
        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.statefulFilterNameInUse"));
      } else {
        theStatefulFilter.save(txn);
        if (isNew()) {
          theStatefulFilter.auditCreated(txn);
        } else {
          theStatefulFilter.auditUpdated(txn);
        }
      }

      if (!isNew()) { // if updating update all hosts that use this stateful filter
        NetworkHostPeer.requireUpdateOnAllHostsUsingStatefulFilter(
        		theStatefulFilter.getStatefulFilterID(), txn);
      }

      return;
    } catch (Exception ex) {
    	// A validation failure is rethrown without logging; any other exception is logged at error
    	// level and then rethrown.
    	if (!(ex instanceof ValidationException)){
            log.error("Unable to save: ", ex);
        }
        throw ex;
    }
  }

  protected void postTransactionBody() {
    if (!isNew()) {
      // Only an update pokes the host scheduler, which matches the hosts flagged inside the
      // transaction.
      pokeScheduler(JobScheduler.Type.HOST);
    }
  }

  private StatefulFilter theStatefulFilter = null;

}
