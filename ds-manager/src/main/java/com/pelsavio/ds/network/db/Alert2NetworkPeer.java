package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.Alert2Network.LinkedToAdapterConnectionType;
import com.pelsavio.ds.network.db.Alert2Network.LinkedToAdapterPacketFilter;
import com.pelsavio.ds.network.db.Alert2Network.LinkedToAdapterPayloadFilter2;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Peer class for accessing Alert2Network table objects.</p>
 * <p>Here we store the boilerplate shared methods from the specialized Network Peers.</p>
 */
public class Alert2NetworkPeer extends PersistentPeer {

  public static Alert2Network retrieveByPK(final Integer primaryKeyID, final TNSession session) throws SQLException {
    return (Alert2Network) PersistentPeer.retrieveByPK(new Alert2Network(), primaryKeyID, session);
  }

  /** The overall select method for all Alert2Network Peer classes. */
  public static List<Alert2Network> doSelect(final Criteria criteria, final TNSession session) throws SQLException {
    return PersistentPeer.doSelect(Alert2Network.class, criteria, session);
  }

  public static int doCount(final Criteria criteria, final TNSession session) throws SQLException {
    return PersistentPeer.doCount(Alert2Network.class, criteria, session);
  }

  public static void doUpdate(final Values values, final Where where, final TNSession session) throws SQLException {
    PersistentPeer.doUpdate(Alert2Network.TABLE_NAME, values, where, session);
  }

  public static void doDelete(final Where where, final TNSession session) throws SQLException {
    PersistentPeer.doDelete(Alert2Network.TABLE_NAME, where, session);
  }

  public static void doBatchInsert(final List<Alert2Network> toInsert, final TNSession session) throws SQLException {
    PersistentPeer.doBatchInsert(toInsert, session);
  }

  /**
   * This many require some sql optimization. At that point we'll store intermediate results or do a join on the link table first.
   * @param alert IDatabaseAlert
   * @param session TNSession
   * @return the first Alert2Network row for the passed in alert, or null if there is none.
   * @throws SQLException
   */
  public static Alert2Network getForAlert(final IDatabaseAlert alert, final TNSession session) throws SQLException {
    // Several rows can share one Alert2ID, because many PayloadFilter2 lines map to one record.
    // This criteria sets no ordering, so which matching row comes first is up to the database.
    List<Alert2Network> matches = doSelect(new Criteria(new Where(Alert2Network.ALERT2ID, alert.getAlert2ID())), session);
    // An alert with no link row gives null rather than an exception.
    if (matches.size() > 0) {
      return matches.get(0);
    }
    return null;
  }

  /**
   * Return the packet filter ID for the Alert2Network record associated with the Alert using the session passed in.
   */
  public static Integer getPacketFilterID(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // Null covers two cases: no link row exists, or the row's packet filter column is null.
    // Callers cannot tell these apart.
    Alert2Network atn = getForAlert(databaseAlert, session);
    if (atn != null) {
      return atn.getPacketFilterID();
    }
    return null;
  }

  /**
   * Return the payloadfilter2 ID for the Alert2Network record associated with the Alert using the session passed in.
   */
  public static Integer getPayloadFilter2ID(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // Null covers two cases: no link row exists, or the row has no PayloadFilter2ID.
    Alert2Network atn = getForAlert(databaseAlert, session);
    if (atn != null) {
      return atn.getPayloadFilter2ID();
    }
    return null;
  }

  /**
   * Return the connectionType ID for the Alert2Network record associated with the Alert using the session passed in.
   */
  public static Integer getConnectionTypeID(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // Null covers two cases: no link row exists, or the row has no ConnectionTypeID.
    Alert2Network atn = getForAlert(databaseAlert, session);
    if (atn != null) {
      return atn.getConnectionTypeID();
    }
    return null;
  }

  /**
   * Translates from a list of Alert2Networks to a parallel list that aliases the linkToID field to the packet filter ID.
   */
  public static List<LinkedToAdapterPacketFilter> getLinkedToPacketFilterAdapters(final List<Alert2Network> inputList) {
    // The output has the same size and order as inputList, and wraps the rows rather than copying
    // their IDs. An empty input gives an empty list. A null input throws NullPointerException from
    // the for-each loop.
    List<LinkedToAdapterPacketFilter> returnList = new ArrayList<LinkedToAdapterPacketFilter>();
    for (Alert2Network atn : inputList) {
      returnList.add(new LinkedToAdapterPacketFilter(atn));
    }
    return returnList;
  }

  /**
   * Translates from a list of Alert2Networks to a parallel list that aliases the linkToID field to the payloadfilter2 ID.
   */
  public static List<LinkedToAdapterPayloadFilter2> getLinkedToPayloadFilter2Adapters(final List<Alert2Network> inputList) {
    // Same contract as getLinkedToPacketFilterAdapters, with the link ID read from the
    // PayloadFilter2ID column.
    List<LinkedToAdapterPayloadFilter2> returnList = new ArrayList<LinkedToAdapterPayloadFilter2>();
    for (Alert2Network atn : inputList) {
      returnList.add(new LinkedToAdapterPayloadFilter2(atn));
    }
    return returnList;
  }

  /**
   * Translates from a list of Alert2Networks to a parallel list that aliases the linkToID field into the ConnectionType table section of the object.
   */
  public static List<LinkedToAdapterConnectionType> getLinkedToConnectionTypeAdapters(final List<Alert2Network> inputList) {
    // Same contract as getLinkedToPacketFilterAdapters, with the link ID read from the
    // ConnectionTypeID column.
    List<LinkedToAdapterConnectionType> returnList = new ArrayList<LinkedToAdapterConnectionType>();
    for (Alert2Network atn : inputList) {
      returnList.add(new LinkedToAdapterConnectionType(atn));
    }
    return returnList;
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // The following methods are for association encapsulation.
  // They are never really meant to be called directly from handlers, because the search criteria might not be simple enough to process.
  // -------------------------------------------------------------------------------------------------------------------------------------

  /**
   * <p>Gets the ConnectionType corresponding to an Alert2's connectionTypeID.</p>
   * <p>This method must NOT query for the Alert2 locally, as the current session will be used for later queries and there may not be an Alert2 by
   * that ID in the current session.</p>
   */
  public static ConnectionType getConnectionType(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // This might be null if the relevant record was deleted.
    // To throw an exception here would seem to break the not null contract more than necessary.
    Alert2Network a2n = getForAlert(databaseAlert, session);
    // Only a non-null ID ever reaches retrieveByPK. A missing link row or empty column returns
    // null without a second query.
    if ((a2n != null) && (a2n.getConnectionTypeID() != null)) {
      return ConnectionTypePeer.retrieveByPK(a2n.getConnectionTypeID(), session);
    }
    return null;
  }

  /**
   * <p>Gets the PacketFilter corresponding to an Alert2's PacketFilterID.</p>
   * <p>This method must NOT query for the Alert2 locally, as the current session will be used for later queries and there may not be an Alert2 by
   * that ID in the current session.</p>
   */
  public static PacketFilter getPacketFilter(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // This might be null if the relevant record was deleted.
    // To throw an exception here would seem to break the not null contract more than necessary.
    Alert2Network a2n = getForAlert(databaseAlert, session);
    // Same two-step null check as getConnectionType, here on the packet filter column.
    if ((a2n != null) && (a2n.getPacketFilterID() != null)) {
      return PacketFilterPeer.retrieveByPK(a2n.getPacketFilterID(), session);
    }
    return null;
  }

  /**
   * <p>Gets the PayloadFilter2 corresponding to an Alert2's PayloadFilter2ID.</p>
   * <p>This method must NOT query for the Alert2 locally, as the current session will be used for later queries and there may not be an Alert2 by
   * that ID in the current session.</p>
   */
  public static PayloadFilter2 getPayloadFilter2(final IDatabaseAlert databaseAlert, final TNSession session) throws SQLException {
    // This might be null if the relevant record was deleted.
    // To throw an exception here would seem to break the not null contract more than necessary.
    Alert2Network a2n = getForAlert(databaseAlert, session);
    // Same two-step null check as getConnectionType, here on the PayloadFilter2 column.
    if ((a2n != null) && (a2n.getPayloadFilter2ID() != null)) {
      return PayloadFilter2Peer.retrieveByPK(a2n.getPayloadFilter2ID(), session);
    }
    return null;
  }
}
