/*
 * Computes how many seats the running appliance nodes provide, and counts a tenant's currently
 * protected agents. The seat total sums each appliance node's per-instance-type limit from
 * InstanceType, skipping nodes with no matching manager node, nodes whose manager has been
 * inactive longer than a hidden setting allows or whose status cannot be read, and instance types
 * absent from the limit map. Inactivity is measured by converting both the node's last activity
 * and the current time onto the database clock using stored time skews. Overloads without a
 * session open a T0 system connection and close it in a finally block; the class holds no state
 * and is shared through a lazily created instance.
 */
package com.pelsavio.ds.awsmarketplace.license;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TimeSkewJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.db.ApplianceNode;
import com.pelsavio.ds.awsmarketplace.db.ApplianceNodePeer;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseUtilities {

  /**
   * Created on first call to the synchronized getInstance; the object carries no fields, so every
   * caller shares the same stateless instance.
   */
  private static LicenseUtilities instance = null;

  protected final static Log log = LogFactory
      .getLog(LicenseUtilities.class);

  public static synchronized LicenseUtilities getInstance() {
    if (instance == null) {
      instance = new LicenseUtilities();
    }
    return instance;
  }

  /**
   * If getT0SystemContext throws, context stays null and nothing is closed; otherwise the
   * connection is closed even when the query fails.
   */
  public int getTotalSeatLimit() throws SQLException {
    Context context = null;
    T0Connection connection = null;
    try {
      context = Tenants.getT0SystemContext();
      connection = context.beginT0Connection();
      return getTotalSeatLimit(connection);
    } finally {
      if (context != null) {
        context.close(connection);
      }
    }
  }

  public int getTotalSeatLimit(T0Session connection) throws SQLException {
    List<ApplianceNode> applianceNodes = ApplianceNodePeer.doSelect(new Criteria(), connection);
    Map<Integer, ManagerNode> managerNodes = ManagerNodePeer.doSelectManagerMap(new Criteria(), connection);
    Map<String, Integer> seatLimitMap = InstanceType.getInstanceTypeSeatLimitMap();
    // Threshold in seconds; it is multiplied by 1000 before comparing with the millisecond
    // inactivity.
    int allowedInactivatedSeconds = Settings.loadSystemSetting(
        AWSMarketplaceSettingHidden.applianceNodeAllowedInactivatedSeconds, connection).getValueAsInt();
    Long databaseTimeSkewLong = TimeSkewJob.getCurrentDatabaseTimeSkew(connection);
    // Without the current database time skew no node's inactivity can be measured, so the method
    // reports zero seats instead of guessing.
    if (databaseTimeSkewLong == null) {
      log.warn("Got a null database time from the database, will not be able to set managers for recovery.");
      return 0;
    }
    long ourDatabaseTimeSkew = databaseTimeSkewLong.longValue();

    int seatLimit = 0;
    for (ApplianceNode applianceNode : applianceNodes) {
      ManagerNode managerNode = managerNodes.get(applianceNode.getManagerNodeID());
      if (managerNode == null) {
        log.warn("Failed to find correspondent manager node for appliance node " + applianceNode.getApplianceNodeID());
        continue;
      }
      long inactivatedMs = getManagerNodeInactivatedMs(managerNode, ourDatabaseTimeSkew);
      // inactivatedMs < 0 means something went wrong: we cant read manager node status from db.
      if (inactivatedMs < 0 || inactivatedMs > allowedInactivatedSeconds * 1000) {
        log.warn("Appliance node " + applianceNode.getApplianceNodeID()
                 + " has been in inactivated state over " + allowedInactivatedSeconds + " seconds.");
        continue;
      }
      String type = applianceNode.getInstanceType();
      // Checking the key first avoids unboxing a null Integer from get on an unknown type.
      if (!seatLimitMap.containsKey(type)) {
        log.warn("Failed to find instance type: " + type + " in seat limit map.");
        continue;
      }
      seatLimit += seatLimitMap.get(type);
      if (log.isDebugEnabled()) {
        log.debug("Count appliance node: " + applianceNode.getApplianceNodeID() + " instance type: "
                  + applianceNode.getInstanceType() + " seat: " + seatLimitMap.get(type));
      }
    }
    return seatLimit;
  }

  /**
   * Returns milliseconds elapsed since the referenced managerNode last checked
   * in. If we couldnt read its status return -1.
   */
  private long getManagerNodeInactivatedMs(ManagerNode managerNode, long ourDatabaseTimeSkew) {
    try {
      Long databaseTimeSkew = managerNode.getDatabaseTimeSkew();
      // A node with no recorded skew is reported as 0 ms inactive, so the caller still counts it.
      if (databaseTimeSkew == null) {
        if (log.isDebugEnabled()) {
          log.debug("Node has no database time skew marked, likely never started, cannot reliably determine if its offline, "
                    + managerNode.getManagerHostname() + " (ID:" + managerNode.getManagerNodeID());
        }
        return 0;
      }
      // get last activity date
      Date lastActivityDate = managerNode.getLastActivityDate();
      // A missing last activity date counts as an error (-1, excluded) only when a shutdown date
      // is set; otherwise the node is treated as active.
      if (lastActivityDate == null) {
        if (managerNode.getShutdownDate() != null) { // if monitor is shutdown, and its last activity date is null,
                                                    // then this node is in a error state.
          return -1;
        }
        else {
          return 0;
        }
      }
      // Both times are moved onto the database clock. Example: node skew 2000 and last activity
      // 100000 give 98000; now 200000 with our skew -1000 gives 201000, so inactivity is 103000
      // ms.
      long lastActivtyMsOnDb = lastActivityDate.getTime() - databaseTimeSkew;
      long absoluteInactivtyMs = new Date().getTime() - ourDatabaseTimeSkew - lastActivtyMsOnDb;

      if (log.isDebugEnabled()) {
        log.debug("About to check managerNode " + managerNode.getManagerHostname() + " (ID:"
                  + managerNode.getManagerNodeID() + ") for timeout"
                  + " - lastActivty in stored in db: " + lastActivityDate.getTime()
                  + ", db time skew: " + managerNode.getDatabaseTimeSkew()
                  + " - our db time skew: " + ourDatabaseTimeSkew
                  + ", absoluteInactivtyMs: " + absoluteInactivtyMs);
      }
      // A negative result, where the node's activity appears later than now after skew correction,
      // is clamped to 0, so such a node is still counted.
      if (absoluteInactivtyMs >= 0) {
        return absoluteInactivtyMs;
      } else {
        return 0;
      }
    } catch (Exception ex) {
      log.warn("Failed to get manager node's inactivated time. (Node ID:" + managerNode.getManagerNodeID() + ")", ex);
      return -1;
    }
  }

  /**
   * Counts usage rows for the tenant whose PROTECTIONSTOP is null, meaning protection has not
   * stopped; every matching row is loaded and only the list size is returned.
   */
  public int getCurrentAgentCount(Integer tenantID, T0Session session)
      throws SQLException
  {
    Criteria criteria = new Criteria();
    criteria.where(TenantHostUsage.TENANTID, tenantID);
    criteria.where(Where.AND, new Where(TenantHostUsage.PROTECTIONSTOP, Where.IS_NULL));
    List<TenantHostUsage> usageList = TenantHostUsagePeer.doSelect(criteria, session);
    return usageList.size();
  }

  /**
   * Same open-and-close pattern as getTotalSeatLimit, delegating with the tenant's ID.
   */
  public int getCurrentAgentCount(TenantInfo tenantInfo)
      throws SQLException
  {
    Context context = null;
    T0Connection connection = null;
    try {
      context = Tenants.getT0SystemContext();
      connection = context.beginT0Connection();
      return getCurrentAgentCount(tenantInfo.getID(), connection);
    }
    finally {
      if (context != null) {
        context.close(connection);
      }
    }
  }

}
