/*
 * Resolves a connection type ID to its display name, first from the persistent object cache and
 * then from the audit history as of now. It supplies a localized not-available string for the
 * unknown case.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConnectionTypeNameProvider extends NameProvider<Integer> {

  public ConnectionTypeNameProvider(TNSession session) {
    super(session);
  }

  /**
   * Wraps the single ID in a one-element list for the batch cache lookup and returns the first
   * hit's name, or null when none is found.
   */
  @Override
  protected String getNameFromCache(Integer id) throws SQLException {
    List<Integer> ids = new ArrayList<Integer>(1);
    ids.add(id);
    List<ConnectionType> rules = PersistentObjectCache.getObjects(ConnectionType.class, ids, getSession(), false);
    if (rules.size() > 0) {
      return (rules.get(0)).getName();
    }

    return null;
  }

  @Override
  protected String getNameFromAudit(Integer id) throws SQLException {
    // Looks the object up in history as of the current time and yields null when none is recorded.
    ConnectionType o = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, new Date(), getSession());
    if (o != null) {
      return o.getName();
    }
    return null;
  }
  
  protected String getUnknown(Locale locale) {
    return PlatformResources.NA.getString(locale);
  }
}
