/*
 * Resolves a packet filter ID to its name, first from the persistent object cache and then from
 * the audit history as of now. A localized unknown-packet-filter string is the fallback text.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FirewallNameProvider extends NameProvider<Integer> {

  public FirewallNameProvider(TNSession session) {
    super(session);
  }

  /**
   * Single-ID lookup through the batch cache API, returning the first result's name, or null when
   * the list is empty.
   */
  @Override
  protected String getNameFromCache(Integer id) throws SQLException {
    List<Integer> ids = new ArrayList<Integer>(1);
    ids.add(id);
    List<PacketFilter> rules = PersistentObjectCache.getObjects(PacketFilter.class, ids, getSession(), false);
    if (rules.size() > 0) {
      return (rules.get(0)).getName();
    }

    return null;
  }

  @Override
  protected String getNameFromAudit(Integer id) throws SQLException {
    // Null when history has no object for this ID at the current time.
    PacketFilter o = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, new Date(), getSession());
    if (o != null) {
      return o.getName();
    }
    return null;
  }
  
  /**
   * The text comes from the network plugin resource bundle for the given locale.
   */
  protected String getUnknown(Locale locale) {  
    return Resource.getString(NetworkPluginConstants.NAMESPACE,locale,"all.packetLog.unknownPacketFilter");
  }
}
