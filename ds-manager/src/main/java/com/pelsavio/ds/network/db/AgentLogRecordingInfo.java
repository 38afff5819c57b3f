package com.pelsavio.ds.network.db;

import com.pelsavio.ds.network.util.NetworkCounterTracker;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>This is a class to pass around information needed by the DatabaseManager to properly insert an Alert2, and if Alert2Auditing is turned on,
 * give us a pattern for if we should insert an Alert2 at all, and some helper maps and objects to make sure we don't have to keep looking up values.</p>
 */
public class AgentLogRecordingInfo {
  /** The host ID. */
  private Integer hostID = null;
  /** The host asset value. */
  private int hostAssetValue = -1;
  /** The origin. */
  private int origin = 0;
  /** The packet action to rank map. */
  private Map<Integer, Integer> packetActionToRankMap = null;
  /** The severity to rank map. */
  private Map<Integer, Integer> severityToRankMap = null;
  /** The counter tracker. */
  private NetworkCounterTracker counterTracker = null;

  /**
   * <p>This is a complete initialization method to ensure that if a new field (fields, db or virtual) comes into AgentLogRecordingInfo it won't be
   * forgotten.</p>
   * @param hostID  Integer of the alert's Host (auditing level not adjusted)
   * @param hostAssetValue  int asset value of the alert (auditing level not adjusted)
   * @param session TNSession under which we will insert the alert, even though we won't if Alert2 Auditing is turned on.
   * @param origin  int origin of the alert (original packet was from client or server)
   * @param counterTracker NetworkCounterTracker
   */
  public void initAgentLogRecordingInfo(final Integer hostID, final int hostAssetValue, final TNSession session, final int origin,
      final NetworkCounterTracker counterTracker) {
    // Calling this again replaces host, asset value, origin and counter tracker, but leaves both
    // rank maps from any earlier host in place. Set those again whenever the host changes.
    this.hostID = hostID;
    this.hostAssetValue = hostAssetValue;
    this.origin = origin;
    this.counterTracker = counterTracker;
  }

  /**
   * <p>Sets the packetAction to rank map for the current host.</p>
   * @param packetActionToRankMap HashMap from Integer packetAction to Integer rank.
   */
  public void setPacketActionToRankMap(final HashMap<Integer, Integer> packetActionToRankMap) {
    // The caller's map is stored by reference, not copied, so later changes to it show through
    // getPacketActionToRankMap.
    this.packetActionToRankMap = packetActionToRankMap;
  }

  /**
   * <p>Sets the severity to rank map for the current host.</p>
   * @param severityToRankMap  HashMap from Integer severity to Integer rank.
   */
  public void setSeverityToRankMap(final HashMap<Integer, Integer> severityToRankMap) {
    // Stored by reference like the packet action map. It stays null until this setter has been
    // called.
    this.severityToRankMap = severityToRankMap;
  }

  /**
   * <p>Returns the ID of the Host associated with this bean.</p>
   * @return the ID of the Host associated with this bean.
   */
  public Integer getHostId() {
    // Null until initAgentLogRecordingInfo has run.
    return hostID;
  }

  /**
   * <p>Returns the host asset value for the host associated with this bean.</p>
   * @return the host asset value for the host associated with this bean.
   */
  public int getHostAssetValue() {
    // Stays at -1 until initAgentLogRecordingInfo has run.
    return hostAssetValue;
  }

  /**
   * <p>Gets the origin, an int representing if this was a client or server alert.</p>
   * @return origin of the alert, an int representing if this was a client or server alert.
   */
  public int getOrigin() {
    return origin;
  }

  /**
   * <p>Gets a helper map to get PacketAction ranks.</p>
   * @return PacketAction to rank map for the current host.
   */
  public Map<Integer, Integer> getPacketActionToRankMap() {
    // Null if setPacketActionToRankMap was never called, so callers must handle a missing map.
    return packetActionToRankMap;
  }

  /**
   * <p>Gets a helper map to get Severity ranks.</p>
   * @return Severity to rank map for the current host.
   */
  public Map<Integer, Integer> getSeverityToRankMap() {
    return severityToRankMap;
  }

  /**
   * Gets the counter tracker.
   * @return Returns the counter tracker.
   */
  public NetworkCounterTracker getCounterTracker() {
    return counterTracker;
  }
}
