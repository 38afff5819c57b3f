/*
 * Adds and removes scheduled task types in the shared AllTaskTypes registry. By default they are
 * filed under this platform's namespace, and overloads accept an explicit namespace instead. Two
 * static helpers work directly on the database through a Context: one deletes every scheduled task
 * stored under a non-core namespace and flags all hosts for update, and the other asks
 * ScheduledTaskPeer for a unique task name.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.sql.SQLException;

public class ScheduledTaskManager extends AbstractManager {
  protected ScheduledTaskManager(Platform p) {
    super(p);
  }

  public void registerScheduledTaskType(AbstractScheduledTaskType st) {
    AllTaskTypes.addTaskType(st, this.platform.getNamespace());
  }

  public void registerScheduledTaskType(AbstractScheduledTaskType st, Namespace ns) {
    AllTaskTypes.addTaskType(st, ns);
  }

  /**
   * Looks the type code up within this platform's namespace only.
   */
  public AbstractTaskType getTaskOfType(int type) {
    return AllTaskTypes.getTaskOfType(type, this.platform.getNamespace());
  }

  public void deregisterScheduledTaskType(AbstractScheduledTaskType st) {
    AllTaskTypes.removeScheduledTaskType(st, this.platform.getNamespace());
  }

  public void deregisterScheduledTaskType(AbstractScheduledTaskType st, Namespace ns) {
    AllTaskTypes.removeScheduledTaskType(st, ns);
  }

  public void deregisterAll() {
    AllTaskTypes.removeAllScheduledTaskTypes(this.platform.getNamespace());
  }

  public static void dropScheduledTasks(Namespace ns, Context ctx) throws Exception {
    // Refuses the core namespace and any namespace whose string form is empty, before any database
    // work starts.
    if ((ns.isCore()) || (ns.toString().length() == 0))
      throw new Exception("Permission denied.  Cannot drop scheduled tasks for core namespace");
    Where whereNamespace = new Where("Namespace", ns.toString());
    TNTransaction tx = null;
    try {
      tx = ctx.beginTransaction();
      ScheduledTaskPeer.doDelete(whereNamespace, tx);
      // The hosts are flagged in the same transaction as the delete, so both commit together or
      // neither does.
      HostPeer.requireUpdateOnAllHosts(tx);
      ctx.commit(tx);
    } finally {
      ctx.rollback(tx);
    }
  }

  public static String getUniqueTaskName(String name, Context ctx) throws SQLException {
    TNConnection conn = null;
    try {
      conn = ctx.beginConnection();
      // A connection is enough for this read-only lookup, and it is closed in finally whether or
      // not the lookup throws.
      return ScheduledTaskPeer.getUniqueName(name, conn);
    } finally {
      ctx.close(conn);
    }
  }
}
